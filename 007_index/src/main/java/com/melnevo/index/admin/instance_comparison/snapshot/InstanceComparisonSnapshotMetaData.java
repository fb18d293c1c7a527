package com.melnevo.index.admin.instance_comparison.snapshot;

import com.melnevo.index.admin.instance_comparison.EInstanceComparisonStatus;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Persisted through Java serialization. Changing its fields means revisiting serialVersionUID.
 */
@IndexValueClass
public final class InstanceComparisonSnapshotMetaData implements Serializable {

	private static final long serialVersionUID = 1;

	private final String id;

	/**
	 * Every snapshot starts in progress. Only setFailed and setCompleted move it away from that
	 * state, and only once.
	 */
	private EInstanceComparisonStatus status = EInstanceComparisonStatus.IN_PROGRESS;

	private @Nullable String error;

	private final InstanceComparisonSnapshotCreationOptions options;

	private final long createdOn;

	private final String instanceName;

	/**
	 * Creates an {@link InstanceComparisonSnapshotMetaData}, where the status is initialized with {@link EInstanceComparisonStatus#IN_PROGRESS}.
	 */
	public InstanceComparisonSnapshotMetaData(
			String id,
			InstanceComparisonSnapshotCreationOptions options,
			long createdOn,
			String instanceName
	) {
		this.id = id;
		this.options = options;
		this.createdOn = createdOn;
		this.instanceName = instanceName;
	}

	/**
	 * Creates an {@link InstanceComparisonSnapshotMetaData} from an {@link InstanceComparisonSnapshotDto}.
	 */
	public InstanceComparisonSnapshotMetaData(InstanceComparisonSnapshotDto dto) {
		// The DTO's melnevoVersion and contribution lists are not kept here. Only the metadata
		// fields are carried over.
		this.id = dto.id();
		this.status = dto.status();
		this.error = dto.error();
		this.options = dto.options();
		this.createdOn = dto.createdOn();
		this.instanceName = dto.instanceName();
	}

	public String getId() {
		return id;
	}

	public EInstanceComparisonStatus getStatus() {
		return status;
	}

	public @Nullable String getError() {
		return error;
	}

	public InstanceComparisonSnapshotCreationOptions getOptions() {
		return options;
	}

	public long getCreatedOn() {
		return createdOn;
	}

	public String getInstanceName() {
		return instanceName;
	}

	/**
	 * Only the message is stored, so the stack trace is lost. A throwable without a message leaves
	 * error null even though the status is FAILURE.
	 */
	public void setFailed(Throwable error) {
		verifyInProgress();
		this.error = error.getMessage();
		this.status = EInstanceComparisonStatus.FAILURE;
	}

	public void setCompleted() {
		verifyInProgress();
		this.status = EInstanceComparisonStatus.SUCCESS;
	}

	/**
	 * @throws IllegalStateException if the current status of the snapshot is not {@link EInstanceComparisonStatus#IN_PROGRESS}
	 */
	private void verifyInProgress() throws IllegalStateException {
		// This enforces a one-way transition. A second setFailed or setCompleted call throws
		// instead of overwriting the first outcome.
		if (status != EInstanceComparisonStatus.IN_PROGRESS) {
			throw new IllegalStateException("Expected status to be %s but was %s".formatted(EInstanceComparisonStatus.IN_PROGRESS, status));
		}
	}
}
