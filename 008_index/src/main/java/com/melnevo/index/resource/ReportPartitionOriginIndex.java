package com.melnevo.index.resource;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IAbbreviationStoreCapability;
import org.solmerio.engine.persistence.store.util.IStorageAbbreviator;
import org.solmerio.engine.persistence.store.util.KeyValueCollectingCallback;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Stores origin connectors for all partitions of reports for a project. This index is branched, as the origin
 * connectors may be different for different branches.
 * <p>
 * Logs an error if a partition is overwritten in this index.
 */
@Index(name = ReportPartitionOriginIndex.INDEX_NAME, options = {EStorageOption.BRANCHED,
		EStorageOption.ABBREVIATE_STRINGS}, valueClasses = ReportPartitionOriginIndex.ReportPartitionOrigin.class)
public class ReportPartitionOriginIndex implements IProjectIndex {

	/** The technical identifier of this index. */
	public static final String INDEX_NAME = "report-partition-origin";

	private static final Logger LOGGER = LogManager.getLogger();
	private final IStore store;
	private final IStorageAbbreviator abbreviator;

	/**
	 * Constructor.
	 */
	public ReportPartitionOriginIndex(IStore store) {
		this.store = store;
		// Construction fails if the store does not provide the abbreviation capability.
		this.abbreviator = store.getCapability(IAbbreviationStoreCapability.class).orElseThrow().abbreviator();
	}

	/**
	 * Stores the relationship between report partition names and origin connector IDs.
	 * <p>
	 * Whenever an old partition is overwritten, an error is logged through the logger of this index.
	 */
	public void storePartitionOrigins(Set<ReportPartitionOrigin> reportPartitionOrigins) throws StorageException {
		if (reportPartitionOrigins.isEmpty()) {
			return;
		}

		PairList<byte[], byte[]> partitionOrigins = new PairList<>();

		for (ReportPartitionOrigin reportPartitionOrigin : reportPartitionOrigins) {
			// Null elements in the set are skipped rather than causing a failure.
			if (reportPartitionOrigin == null) {
				continue;
			}

			// Two origins with the same partition name get the same key. When both are in one
			// call, the one put last wins and the earlier one's overwrite is not logged.
			byte[] key = createKey(reportPartitionOrigin);
			byte[] value = serializeValue(reportPartitionOrigin);
			partitionOrigins.add(key, value);
		}

		// The old values come back in the same order as the keys and are null when no entry exists
		// for a key.
		List<byte @Nullable []> oldValues = store.get(partitionOrigins.getFirstList());
		for (int i = 0; i < oldValues.size(); i++) {
			byte[] oldValue = oldValues.get(i);
			// Only a stored value that differs is logged, so rewriting an identical origin stays
			// silent.
			if (oldValue != null && !Arrays.equals(oldValue, partitionOrigins.getSecond(i))) {
				logPartitionOriginOverwrite(partitionOrigins.getSecond(i), oldValue);
			}
		}

		// Values are written even when an overwrite was logged; logging does not block the update.
		store.put(partitionOrigins);
	}

	private static void logPartitionOriginOverwrite(byte @NonNull [] newPartitionOrigin,
													byte @NonNull [] oldPartitionOrigin) throws StorageException {
		try {
			ReportPartitionOrigin newValue = deserializeValue(newPartitionOrigin);
			ReportPartitionOrigin oldValue = deserializeValue(oldPartitionOrigin);
			LOGGER.error(
					"Overwriting partition origin for partition {}. Previously this partition was imported from connector {}. Now it is imported from connector {}. This should happen only when you moved reports from one connector to another one (i.e., at special points in the project history). If it happens frequently, this might lead to unexpected results.",
					newValue.partitionName, oldValue.originConnectorId, newValue.originConnectorId);
		} catch (IOException | ClassNotFoundException e) {
			// Deserialization failures that occur only while logging still abort the whole store
			// operation.
			throw new StorageException(e);
		}
	}

	private static byte[] serializeValue(ReportPartitionOrigin reportPartitionOrigin) throws StorageException {
		try {
			return SerializationUtils.serializeToByteArray(reportPartitionOrigin);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	private static @NonNull ReportPartitionOrigin deserializeValue(byte @NonNull [] serializedOrigin)
			throws IOException, ClassNotFoundException {
		return (ReportPartitionOrigin) SerializationUtils.deserializeFromByteArray(serializedOrigin);
	}

	private byte[] createKey(ReportPartitionOrigin reportPartitionOrigin) throws StorageException {
		// The key depends only on the partition name, so there is one origin per partition.
		return abbreviator.abbreviate(reportPartitionOrigin.partitionName).toByteArray();
	}

	/**
	 * Loads all partition origins stored in this index and returns a
	 * map from partition name to the {@link ReportPartitionOrigin}.
	 */
	public Map<String, ReportPartitionOrigin> loadAllPartitionOrigins() throws StorageException {
		try {
			PairList<byte[], byte[]> resultList = new PairList<>();
			store.scan(new byte[0], new KeyValueCollectingCallback(resultList));
			Map<String, ReportPartitionOrigin> deserializedResults = new HashMap<>();
			for (byte[] serializedOrigin : resultList.getSecondList()) {
				ReportPartitionOrigin reportPartitionOrigin = deserializeValue(serializedOrigin);
				// Names are taken from the deserialized values, not from the keys, so the
				// abbreviated keys never need to be expanded.
				deserializedResults.put(reportPartitionOrigin.partitionName, reportPartitionOrigin);
			}
			return deserializedResults;
		} catch (IOException | ClassNotFoundException e) {
			throw new StorageException(e);
		}
	}

	/** Behavior of a report partition for when a report is deleted. */
	@IndexValueClass
	public enum EReportDeletionBehavior {
		IGNORE_REPORT_DELETION_IN_PARTITION_WITHOUT_ADDITIONS_OR_CHANGES,
		REMOVE_ALL_DELETED_REPORTS
	}

	/**
	 * @param partitionName            name of the report partition.
	 * @param originConnectorId        id of the origin connector.
	 * @param reportDeletionBehavior   Affects how deletions of reports in a partition are handled. If set to
	 *                                 {@link EReportDeletionBehavior#IGNORE_REPORT_DELETION_IN_PARTITION_WITHOUT_ADDITIONS_OR_CHANGES},
	 *                                 deletions are ignored for a partition without added or changed reports.
	 *                                 If set to {@link EReportDeletionBehavior#REMOVE_ALL_DELETED_REPORTS}, all
	 *                                 deleted reports are removed.
	 */
	@IndexValueClass
	public record ReportPartitionOrigin(
			@NonNull String partitionName,
			String originConnectorId,
			EReportDeletionBehavior reportDeletionBehavior)
			implements Serializable {
	}
}
