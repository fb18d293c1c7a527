package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IBatchStorageMigrator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.KeysOnlyIndex;
import org.solmerio.engine.persistence.index.ScatteredCollectionIndex;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.engine.persistence.store.util.KeyValueCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migrates the data structures of the "external-analysis-session" store to split
 * up the messages into single {@link ExternalAnalysisImportInfo} instances and
 * repairs/cleans up the content.
 */
@ThreadSafe
public class MigrateVersion155RestructureExternalAnalysisSessionIndex implements IBatchStorageMigrator {

	/** The length of a standard session ID in bytes. */
	private static final int SESSION_ID_LENGTH_IN_BYTES = 37;

	/**
	 * The length of the session ID prefix (including the separator) in front of the
	 * uniform path in the keys of the session-specific ImportInfos layout.
	 */
	private static final int SESSION_ID_UNIFORM_PATH_PREFIX_LENGTH =
			SESSION_ID_LENGTH_IN_BYTES + StringUtils.stringToBytes("/").length;

	/**
	 * The key prefix of commit information entries in the original layout. It is
	 * removed in the new layout.
	 */
	private static final byte[] OLD_COMMIT_KEY_PREFIX = new byte[] { 1 };

	/**
	 * Note: The following code expects the database content in the original layout.
	 * It removes the 7-byte prefix of the values of commit information entries,
	 * splits up the ExternalAnalysisImportInfos messages into single instances that
	 * can then be queried independently, and sorts unscheduled sessions into a
	 * separate index to account for the new layout.
	 */
	@Override
	public void migrate(IStore input, IStore output, IFactory<IStore, StorageException> tempStoreFactory)
			throws StorageException {
		// Both stores are wrapped so that values are decompressed on read and compressed on write.
		output = new CompressingStore(output);
		input = new CompressingStore(input);

		// The three steps read disjoint key ranges of the input and write separate output
		// partitions, so their order does not matter.
		migrateCommitToSessionId(input, output);

		migrateSessionDataAndValues(input, output);

		migrateUnscheduledSessions(input, output);
	}

	private static void migrateCommitToSessionId(IStore input, IStore output) throws StorageException {
		PairList<byte[], byte[]> entries = new PairList<>();
		input.scan(OLD_COMMIT_KEY_PREFIX, (key, value) -> {
			// Scan callbacks may run concurrently, so every append to the shared list is
			// synchronized.
			synchronized (entries) {
				// remove commit info key prefix
				// and removes commit timestamp (7 bytes) from value
				entries.add(ByteArrayUtils.removePrefix(OLD_COMMIT_KEY_PREFIX, key),
						Arrays.copyOfRange(value, 7, value.length));
			}
		});
		// Commit entries land in partition "c" under their key minus the leading byte 1.
		new DelegatingPartitionStore(output, "c").put(entries);
	}

	private static void migrateSessionDataAndValues(IStore input, IStore output) throws StorageException {
		OldLayoutSessionCollectingCallback callback = new OldLayoutSessionCollectingCallback();
		// Keys starting with "S" hold both session infos and per-file import infos; the callback
		// tells them apart by key length.
		input.scan(StringUtils.stringToBytes("S"), callback);

		new DelegatingPartitionStore(output, "s").put(callback.getSessionInfoEntries());
		for (Map.Entry<String, PairList<byte[], byte[]>> entry : callback.getSessionSpecificValues().entrySet()) {
			// Each session gets its own partition named "v" followed by the session ID.
			DelegatingPartitionStore store = new DelegatingPartitionStore(output, "v" + entry.getKey());
			for (Pair<byte[], byte[]> pair : entry.getValue()) {
				store.put(migrateImportInfos(pair.getFirst(), pair.getSecond()));
			}
		}
	}

	@ThreadSafe
	private static class OldLayoutSessionCollectingCallback implements IKeyValueCallback {

		private final PairList<byte[], byte[]> sessionInfoEntries = new PairList<>();
		private final Map<String, PairList<byte[], byte[]>> sessionSpecificValues = new HashMap<>();

		@Override
		public void callback(byte[] key, byte[] value) {
			// A key of exactly the session ID length is a session info entry; any other length is
			// treated as sessionId + "/" + uniform path.
			if (key.length == SESSION_ID_LENGTH_IN_BYTES) {
				handleSessionInfoEntry(key, value);
			} else {
				handleImportInfosEntry(key, value);
			}
		}

		private void handleSessionInfoEntry(byte[] key, byte[] value) {
			synchronized (sessionInfoEntries) {
				sessionInfoEntries.add(key, value);
			}
		}

		private void handleImportInfosEntry(byte[] key, byte[] value) {
			// Decodes the first 37 bytes as the session ID; the uniform path starts after the
			// 38-byte prefix of ID and separator.
			String sessionId = StringUtils.bytesToString(key, 0, SESSION_ID_LENGTH_IN_BYTES);
			byte[] uniformPath = Arrays.copyOfRange(key, SESSION_ID_UNIFORM_PATH_PREFIX_LENGTH, key.length);

			synchronized (sessionSpecificValues) {
				sessionSpecificValues.computeIfAbsent(sessionId, ignored -> new PairList<>()).add(uniformPath,
						value);
			}
		}

		/**
		 * Returns the live collection, so it must only be read after the scan has finished.
		 */
		public PairList<byte[], byte[]> getSessionInfoEntries() {
			return sessionInfoEntries;
		}

		public Map<String, PairList<byte[], byte[]>> getSessionSpecificValues() {
			return sessionSpecificValues;
		}
	}

	/**
	 * Lays out one file's import infos in a temporary in-memory scattered collection index and
	 * returns the resulting raw entries for copying.
	 */
	private static PairList<byte[], byte[]> migrateImportInfos(byte[] key, byte[] value) throws StorageException {
		List<byte[]> importInfos = extractExternalAnalysisImportInfos(value);

		InMemoryStore resultStore = new InMemoryStore();
		// The final argument passes 1 to the index.
		ScatteredCollectionIndex<byte[]> index = ScatteredCollectionIndex.of(resultStore, ISerializer.identity(), 1);

		index.put(key, importInfos); // it is safe to reuse `key` here because it is a defensive copy
		PairList<byte[], byte[]> resultList = new PairList<>();
		// An empty prefix collects every entry the index wrote, including any bookkeeping entries.
		resultStore.scan(new byte[0], new KeyValueCollectingCallback(resultList));
		return resultList;
	}

	/**
	 * Splits a serialized ExternalAnalysisImportInfos value into the serialized
	 * single ExternalAnalysisImportInfo instances.
	 */
	private static List<byte[]> extractExternalAnalysisImportInfos(byte[] value) throws StorageException {
		try {
			SerializedEntityPool entityPool = SerializedEntityParser.parse(value);
			List<byte[]> importInfos = new ArrayList<>();
			// Every root entity must be exactly ExternalAnalysisImportInfos, otherwise an
			// AssertionError aborts the migration.
			for (SerializedObject rootEntity : entityPool.getRootEntities(SerializedObject.class)) {
				assertExactType(rootEntity, "com.melnevo.index.external.input.info.ExternalAnalysisImportInfos");

				// infos field holds a reference to ArrayList
				SerializedObject infosListEntity = entityPool.getEntity((Integer) rootEntity.getFieldValue("infos"),
						SerializedObject.class);
				assertExactType(infosListEntity, "java.util.ArrayList");

				List<Object> postFieldData = infosListEntity.getFieldSet(0).getPostFieldData();
				// first entry is the length of the list, all others are field values
				for (Object entityHandle : postFieldData.subList(1, postFieldData.size())) {
					// element of ArrayList should be ExternalAnalysisImportInfo
					SerializedObject externalAnalysisImportInfoEntity = entityPool.getEntity((Integer) entityHandle,
							SerializedObject.class);
					// Element checks accept subclasses, while the container checks above require
					// the exact class.
					assertType(externalAnalysisImportInfoEntity,
							"com.melnevo.index.external.input.info.ExternalAnalysisImportInfo");

					// Each element is serialized as its own root so it can be read back alone.
					importInfos.add(SerializedEntitySerializer
							.serializeToBytes(List.of(externalAnalysisImportInfoEntity)));
				}
			}
			return importInfos;
		} catch (IOException e) {
			throw new StorageException("Unable to extract ExternalAnalysisImportInfo instances", e);
		}
	}

	private static void assertType(SerializedObject entity, String expectedTypeName) throws IOException {
		if (entity.getPlainClassHierarchy().stream()
				.noneMatch(clazz -> expectedTypeName.equals(clazz.getName()))) {
			// AssertionError is not a StorageException and passes through the IOException handler
			// uncaught.
			throw new AssertionError(
					"Encountered unexpected type (%s), expected: %s".formatted(
							entity.getSerializedClass().getName(), expectedTypeName));
		}
	}

	private static void assertExactType(SerializedObject entity, String expectedTypeName) throws IOException {
		if (!expectedTypeName.equals(entity.getSerializedClass().getName())) {
			throw new AssertionError(
					"Encountered unexpected type (%s), expected: %s".formatted(
							entity.getSerializedClass().getName(), expectedTypeName));
		}
	}

	/**
	 * Moves the stored list of unscheduled session IDs into a separate keys-only
	 * index partition.
	 */
	@SuppressWarnings("unchecked")
	private static void migrateUnscheduledSessions(IStore input, IStore output) throws StorageException {
		byte[] unscheduledSessionList = input.get(StringUtils.stringToBytes("##all-sessions##"));
		// Stores without the session list simply get no "u" partition.
		if (unscheduledSessionList == null) {
			return;
		}

		List<String> unscheduledSessions = (List<String>) StorageUtils.deserialize(unscheduledSessionList);
		KeysOnlyIndex unscheduledSessionIndex = new KeysOnlyIndex(new DelegatingPartitionStore(output, "u"));
		unscheduledSessionIndex.storeKeys(unscheduledSessions);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V155;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.PROJECT;
	}

	@Override
	public String getStoreName() {
		return "external-analysis-session";
	}

}
