package com.melnevo.index.external.status;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.melnevo.index.resource.ExternalAnalysisReportArchiveInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Contains the status information of all {@link EExternalAnalysisProcessingStatus} in the storage or analysis process across different
 * processing steps
 */
@IndexValueClass
public class ExternalAnalysisStatusInfo implements Serializable {
	/**
	 * This class is stored in the index in serialized form, so changing the layout of its fields
	 * affects data that is already stored.
	 */
	private static final long serialVersionUID = 1L;

	/** Default value to indicate that this is not an upload, but an analysis task. */
	public static final long NO_UPLOAD_TIMESTAMP = 0;

	/**
	 * These property names are used both on the fields and on the creator parameters, so renaming
	 * one changes the stored and JSON form of both.
	 */
	private static final String COMMIT_PROPERTY = "commit";
	private static final String IS_UPLOAD_PROPERTY = "isUpload";
	private static final String UPLOAD_TIMESTAMP_PROPERTY = "uploadTimestamp";
	private static final String IS_STORED_EXTERNALLY_PROPERTY = "storedExternally";

	/** The commit the status info belongs to */
	@JsonProperty(COMMIT_PROPERTY)
	private CommitDescriptor commit;

	/** Whether this status is about an upload or a regular find-and-analyze task */
	@JsonProperty(IS_UPLOAD_PROPERTY)
	private final boolean isUpload;

	/** Timestamp of the upload (only for uploads) */
	@JsonProperty(UPLOAD_TIMESTAMP_PROPERTY)
	private long uploadTimestamp;

	/** The processing step summary message */
	@JsonProperty("message")
	private String message = "No message";

	/** The partitions the upload is (going to be) stored in. */
	@JsonProperty("partitions")
	private final Set<String> partitions = new HashSet<>();

	/** Metadata of the latest upload per partition. */
	@JsonProperty("partitionMetadata")
	private final Map<String, PartitionUploadMetadata> partitionMetadata = new LinkedHashMap<>();

	/** The types this status is about (partially) */
	@JsonProperty("types")
	private final Set<EExternalAnalysisResultType> types = EnumSet.noneOf(EExternalAnalysisResultType.class);

	/** Processing steps in the whole upload or find-and-analyze process (sorted by status) */
	@JsonProperty("processingSteps")
	private final List<ExternalAnalysisProcessingStepInfo> processingSteps = new ArrayList<>();

	/** Information of the report archives that have been uploaded for that commit */
	@JsonProperty("reportArchiveInfos")
	private final List<ExternalAnalysisReportArchiveInfo> reportArchiveInfos = new ArrayList<>();

	/** Flag, whether results have been stored externally. */
	@JsonProperty(IS_STORED_EXTERNALLY_PROPERTY)
	private boolean storedExternally;

	/** Constructor. */
	@JsonCreator
	public ExternalAnalysisStatusInfo(@JsonProperty(COMMIT_PROPERTY) @NonNull CommitDescriptor commit, @JsonProperty(IS_UPLOAD_PROPERTY) boolean isUpload, @JsonProperty(UPLOAD_TIMESTAMP_PROPERTY) long uploadTimestamp) {
		// The set and list fields start empty and are filled only through the add methods or copy.
		this.commit = commit;
		this.isUpload = isUpload;
		this.uploadTimestamp = uploadTimestamp;
	}

	/** Constructor that also sets whether the results are stored externally. */
	public ExternalAnalysisStatusInfo(@NonNull CommitDescriptor commit, boolean isUpload, long uploadTimestamp,
			boolean storedExternally) {
		this(commit, isUpload, uploadTimestamp);
		this.storedExternally = storedExternally;
	}

	/** Adds a processing step to the status */
	public void addProcessingStep(ExternalAnalysisProcessingStepInfo step) {
		this.processingSteps.add(step);
	}

	/** Adds a partition to the status info */
	public void addPartition(@NonNull String partition) {
		// A null partition would later break key building, so it is rejected here. addPartitions
		// does not check its elements this way.
		Preconditions.checkNotNull(partition);
		this.partitions.add(partition);
	}

	/** Adds multiple partitions to the status info */
	public void addPartitions(Collection<@NonNull String> partitionsToAdd) {
		this.partitions.addAll(partitionsToAdd);
	}

	/**
	 * Adds partition-specific upload metadata to the status.
	 */
	public void putPartitionMetadata(String partition, long uploadTimestamp, String message) {
		// When per-partition metadata is first recorded for an info that already lists partitions,
		// each existing partition is backfilled with the commit-wide timestamp and message.
		if (partitionMetadata.isEmpty() && !partitions.isEmpty()) {
			PartitionUploadMetadata legacyMetadata = new PartitionUploadMetadata(this.uploadTimestamp, this.message);
			for (String existingPartition : partitions) {
				partitionMetadata.put(existingPartition, legacyMetadata);
			}
		}
		partitions.add(Preconditions.checkNotNull(partition));
		partitionMetadata.put(partition,
				new PartitionUploadMetadata(uploadTimestamp, Preconditions.checkNotNull(message)));
		this.uploadTimestamp = uploadTimestamp;
		this.message = message;
	}

	/** Adds a type to the status info */
	public void addType(EExternalAnalysisResultType type) {
		this.types.add(type);
	}

	/**
	 * Serves as the key part for both the detailed and the short entries of this status.
	 */
	@NonNull
	public CommitDescriptor getCommit() {
		return commit;
	}

	/**
	 * Changing the commit moves the keys that updateStatus writes. Short entries stored under the
	 * old commit are not removed by that update.
	 */
	public void setCommit(CommitDescriptor commit) {
		this.commit = commit;
	}

	public boolean isStoredExternally() {
		return storedExternally;
	}

	public void setStoredExternally(boolean isStoredExternally) {
		this.storedExternally = isStoredExternally;
	}

	public boolean isUpload() {
		return isUpload;
	}

	public long getUploadTimestamp() {
		return uploadTimestamp;
	}

	@NonNull
	public String getMessage() {
		return message;
	}

	@NonNull
	public Set<String> getPartitions() {
		return partitions;
	}

	@NonNull
	public Set<EExternalAnalysisResultType> getTypes() {
		return types;
	}

	/**
	 * Sorting happens on every call, so callers and the index always see steps ordered by status.
	 * The live list is returned and can be changed by the caller.
	 */
	public List<ExternalAnalysisProcessingStepInfo> getProcessingSteps() {
		this.processingSteps.sort((o1, o2) -> ExternalAnalysisProcessingStatusComparator.INSTANCE.compare(o1.getStatus(), o2.getStatus()));
		return processingSteps;
	}

	/** Sets the message */
	public void setMessage(@NonNull String message) {
		this.message = message;
	}

	/**
	 * Adds the information of the report archives that have been uploaded for that commit including the
	 * type and the timestamp.
	 */
	public void addReportArchiveInfos(List<ExternalAnalysisReportArchiveInfo> reportArchiveInfos) {
		this.reportArchiveInfos.addAll(reportArchiveInfos);
	}

	@VisibleForTesting
	public List<ExternalAnalysisReportArchiveInfo> getReportArchiveInfos() {
		return reportArchiveInfos;
	}

	/**
	 * Returns a copy of the given {@code source} with copied collections, or the result of {@code creatorIfNull} if
	 * {@code source} is {@code null}.
	 */
	public static ExternalAnalysisStatusInfo copy(@Nullable ExternalAnalysisStatusInfo source,
												  Supplier<ExternalAnalysisStatusInfo> creatorIfNull) {
		if (source == null) {
			return creatorIfNull.get();
		}
		// Rebuilding through the constructor keeps the final fields. The collections are new, but
		// the step and archive objects inside them are shared with the source.
		ExternalAnalysisStatusInfo copy = new ExternalAnalysisStatusInfo(source.commit, source.isUpload,
				source.uploadTimestamp);
		copy.message = source.message;
		copy.storedExternally = source.storedExternally;
		copy.reportArchiveInfos.addAll(new ArrayList<>(source.reportArchiveInfos));
		copy.partitions.addAll(new ArrayList<>(source.partitions));
		copy.partitionMetadata.putAll(source.partitionMetadata);
		copy.types.addAll(new ArrayList<>(source.types));
		copy.processingSteps.addAll(new ArrayList<>(source.processingSteps));
		return copy;
	}
}
