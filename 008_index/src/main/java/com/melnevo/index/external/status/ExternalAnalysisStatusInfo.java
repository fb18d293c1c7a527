package com.melnevo.index.external.status;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.index.resource.ExternalAnalysisReportArchiveInfo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Holds an overview of all available external results for a given commit.
 */
@IndexValueClass
public final class ExternalAnalysisStatusInfo implements Serializable {

	/**
	 * Changing the serialized fields without bumping this breaks reading of stored instances.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * The upload timestamp to use for newly created {@link ExternalAnalysisStatusInfo} instances to indicate, that
	 * no upload was carried on for the respective commit yet.
	 */
	public static final long NO_UPLOAD_TIMESTAMP = 0;

	private static final String COMMIT_PROPERTY = "commit";
	private static final String IS_UPLOAD_PROPERTY = "isUpload";
	private static final String UPLOAD_TIMESTAMP_PROPERTY = "uploadTimestamp";
	private static final String IS_STORED_EXTERNALLY_PROPERTY = "storedExternally";
	private static final String PARTITION_METADATA_PROPERTY = "partitionMetadata";

	/** The commit for which this info was computed. */
	@JsonProperty(COMMIT_PROPERTY)
	private CommitDescriptor commit;

	/** Whether the result came from unit test execution or External Analysis upload. */
	@JsonProperty(IS_UPLOAD_PROPERTY)
	private final boolean isUpload;

	/** The upload timestamp of the latest upload for this commit. */
	@JsonProperty(UPLOAD_TIMESTAMP_PROPERTY)
	private long uploadTimestamp;

	/**
	 * Message of the last upload to a partition for the represented commit. Partition-specific messages are kept in
	 * the partition metadata.
	 */
	@JsonProperty("message")
	private String message = "No message";

	/** All partitions that contain uploaded results for this commit. */
	@JsonProperty("partitions")
	private final Set<String> partitions = new HashSet<>();

	/** Metadata about the latest upload to each partition. */
	@JsonProperty(PARTITION_METADATA_PROPERTY)
	@Schema(hidden = true)
	private final Map<String, PartitionUploadMetadata> partitionMetadata = new LinkedHashMap<>();

	/** All result types that were uploaded for this commit. */
	@JsonProperty("types")
	private final Set<EExternalAnalysisResultType> types = EnumSet.noneOf(EExternalAnalysisResultType.class);

	/** All processing steps of the uploads for this commit. */
	@JsonProperty("processingSteps")
	private final List<ExternalAnalysisProcessingStepInfo> processingSteps = new ArrayList<>();

	/** Summary info about all Report Archive Schemes processed during this upload. */
	@JsonProperty("reportArchiveInfos")
	private final List<ExternalAnalysisReportArchiveInfo> reportArchiveInfos = new ArrayList<>();
	/** Whether the results are stored externally. */
	@JsonProperty(IS_STORED_EXTERNALLY_PROPERTY)
	private final boolean storedExternally;

	/** Creates an empty status info for the given commit. */
	@JsonCreator
	public ExternalAnalysisStatusInfo(
			@JsonProperty(COMMIT_PROPERTY) CommitDescriptor commit,
			@JsonProperty(IS_UPLOAD_PROPERTY) boolean isUpload,
			@JsonProperty(UPLOAD_TIMESTAMP_PROPERTY) long uploadTimestamp,
			@JsonProperty(IS_STORED_EXTERNALLY_PROPERTY) boolean storedExternally) {
		this.commit = commit;
		this.isUpload = isUpload;
		this.uploadTimestamp = uploadTimestamp;
		this.storedExternally = storedExternally;
	}

	/** Adds a processing step to the status. */
	public void addProcessingStep(ExternalAnalysisProcessingStepInfo step) {
		processingSteps.add(step);
	}

	/**
	 * Adds a partition that contains analysis results for this commit.
	 */
	public void addPartition(String partition) {
		Preconditions.checkNotNull(partition);
		partitions.add(partition);
	}

	/**
	 * Adds the given partitions to the set without touching partition metadata; duplicates are
	 * ignored by the set.
	 */
	public void addPartitions(Collection<@NonNull String> partitionsToAdd) {
		partitions.addAll(partitionsToAdd);
	}

	/**
	 * Adds partition-specific upload metadata to the status.
	 */
	public void putPartitionMetadata(String partition, long uploadTimestamp, String message) {
		// When per-partition metadata is first recorded for an info that already lists partitions,
		// each existing partition is backfilled with the commit-wide timestamp and message, so
		// later lookups return what they returned before instead of the new upload's values.
		if (partitionMetadata.isEmpty() && !partitions.isEmpty()) {
			PartitionUploadMetadata legacyMetadata = new PartitionUploadMetadata(this.uploadTimestamp, this.message);
			for (String existingPartition : partitions) {
				partitionMetadata.put(existingPartition, legacyMetadata);
			}
		}
		// The partition is added to the partition set as well, so getPartitions and the metadata
		// map stay in step; a null partition or message fails here before either map changes.
		partitions.add(Preconditions.checkNotNull(partition));
		partitionMetadata.put(partition,
				new PartitionUploadMetadata(uploadTimestamp, Preconditions.checkNotNull(message)));
		// The commit-wide timestamp and message always follow the latest call, even if its
		// timestamp is older than one already stored.
		this.uploadTimestamp = uploadTimestamp;
		this.message = message;
	}

	/** Adds a result type to the status. */
	public void addType(EExternalAnalysisResultType type) {
		types.add(type);
	}


	/** Returns the commit for which this info was computed. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Sets the commit for which this info was computed. */
	public void setCommit(CommitDescriptor commit) { this.commit = commit; }

	/** Returns whether the results are stored externally. */
	public boolean isStoredExternally() {
		return storedExternally;
	}

	/** Returns whether the result came from unit test execution or External Analysis upload. */
	public boolean isUpload() {
		return isUpload;
	}

	/** Returns the upload timestamp of the latest upload for this commit. */
	public long getUploadTimestamp() {
		return uploadTimestamp;
	}

	/** Returns the last update message for this commit. */
	public String getMessage() {
		return message;
	}

	/** Sets the last update message for this commit. */
	public void setMessage(String message) {
		this.message = message;
	}

	/** All partitions that contain uploaded results for this commit. */
	public Set<String> getPartitions() {
		// Returns the live set, so callers can change this info through it.
		return partitions;
	}

	/** Returns metadata of the latest upload to the given partition. */
	public PartitionUploadMetadata getPartitionMetadata(String partition) {
		// Partitions without their own entry fall back to the commit-wide timestamp and message;
		// this also covers partitions never added and infos stored before per-partition metadata
		// existed.
		PartitionUploadMetadata metadata = partitionMetadata.get(partition);
		if (metadata != null) {
			return metadata;
		}

		return new PartitionUploadMetadata(uploadTimestamp, message);
	}

	/** All result types that were uploaded for this commit. */
	public Set<EExternalAnalysisResultType> getTypes() {
		return types;
	}

	public void replaceMostRecentStep(ExternalAnalysisProcessingStepInfo updatedStep) {
		// Replaces the last step in insertion order, not the newest by timestamp; on an empty list
		// this throws IndexOutOfBoundsException.
		processingSteps.set(processingSteps.size() - 1, updatedStep);
	}

	/** All processing steps of the uploads for this commit. */
	public UnmodifiableList<ExternalAnalysisProcessingStepInfo> getProcessingSteps() {
		// Sorting happens on each call and returns a new list; the stored list keeps insertion
		// order, which replaceMostRecentStep relies on.
		return UnmodifiableList.of(sortStepsByTimestamp(processingSteps));
	}

	private static List<ExternalAnalysisProcessingStepInfo> sortStepsByTimestamp(List<ExternalAnalysisProcessingStepInfo> steps) {
		return CollectionUtils.sort(steps, Comparator.comparingLong(ExternalAnalysisProcessingStepInfo::getTimestamp));
	}

	public void filterProcessingSteps(Predicate<ExternalAnalysisProcessingStepInfo> filter) {
		// Removes every step matching the filter from the stored list.
		processingSteps.removeIf(filter);
	}


	/** Add a summary info about all Report Archive Schemes processed during this upload. */
	public void addReportArchiveInfos(List<ExternalAnalysisReportArchiveInfo> reportArchiveInfos) {
		this.reportArchiveInfos.addAll(reportArchiveInfos);
	}

	@Override
	public boolean equals(Object o) {
		// Uses an exact class comparison; the class is final, so no subclass can be compared.
		if (o == null || getClass() != o.getClass()) return false;
		ExternalAnalysisStatusInfo that = (ExternalAnalysisStatusInfo) o;
		return isUpload == that.isUpload && uploadTimestamp == that.uploadTimestamp &&
				storedExternally == that.storedExternally && Objects.equals(commit, that.commit) &&
				Objects.equals(message, that.message) && Objects.equals(partitions, that.partitions) &&
				Objects.equals(partitionMetadata, that.partitionMetadata) &&
				Objects.equals(types, that.types) && Objects.equals(processingSteps, that.processingSteps) &&
				Objects.equals(reportArchiveInfos, that.reportArchiveInfos);
	}

	@Override
	public int hashCode() {
		return Objects.hash(commit, isUpload, uploadTimestamp, message, partitions,
				partitionMetadata, types, processingSteps, reportArchiveInfos, storedExternally);
	}

	@VisibleForTesting
	public List<ExternalAnalysisReportArchiveInfo> getReportArchiveInfos() {
		return reportArchiveInfos;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	/**
	 * Creates a copy of the status info.
	 *
	 * @param creatorIfNull Creates the {@link ExternalAnalysisStatusInfo} instance that is returned if the input was
	 *                      <code>null</code>.
	 */
	public static ExternalAnalysisStatusInfo copy(@Nullable ExternalAnalysisStatusInfo source,
												  Supplier<ExternalAnalysisStatusInfo> creatorIfNull) {
		if (source == null) {
			return creatorIfNull.get();
		}

		// The commit descriptor and the stored step, archive info and metadata objects are shared
		// with the source; only the collections holding them are new.
		ExternalAnalysisStatusInfo copy = new ExternalAnalysisStatusInfo(source.commit, source.isUpload,
				source.uploadTimestamp, source.storedExternally);
		copy.message = source.message;
		copy.reportArchiveInfos.addAll(new ArrayList<>(source.reportArchiveInfos));
		copy.partitions.addAll(new ArrayList<>(source.partitions));
		// Metadata entries are records with final fields, so sharing them between copies is
		// harmless.
		copy.partitionMetadata.putAll(source.partitionMetadata);
		copy.types.addAll(new ArrayList<>(source.types));
		copy.processingSteps.addAll(new ArrayList<>(source.processingSteps));

		return copy;
	}
}
