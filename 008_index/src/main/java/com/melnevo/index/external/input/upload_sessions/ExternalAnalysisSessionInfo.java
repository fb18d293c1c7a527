package com.melnevo.index.external.input.upload_sessions;

import com.google.common.base.Preconditions;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.index.external.input.external_storage.IExternalStorageConfiguration;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** Represents a session for uploading external analysis input files to Melnevo. */
@IndexValueClass(containedInBackup = true)
@NullMarked
public class ExternalAnalysisSessionInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Id of this session */
	private final String sessionId;

	/** Commit to being saved. */
	private final CommitDescriptor commit;

	/** User who created this session. */
	private final String username;

	/** Message applied to the artifacts after upload. */
	private final String message;

	/** Partition into which the artifacts should be uploaded. */
	private final String partition;

	/** Whether the session is still open to receiving content. */
	private boolean open = true;

	/** Timestamp determining when this session was uploaded */
	private final long uploadTimestamp;

	/** An optional revision. */
	private final @Nullable String revision;

	/** An optional repository URL. */
	private final @Nullable String repository;

	/**
	 * The target storage to which the external analysis is uploaded. If present, the external analysis will be stored in
	 * this external storage instead of Melnevo's default storage. Null if the default storage is used.
	 */
	private final @Nullable IExternalStorageConfiguration targetStorage;

	/** Whether the partition of this session is part of a running import process. */
	private final boolean isMigration;

	/** Contains the maximum report size detected in this session so far. */
	private long maxReportSize = 0;

	/** Instantiate */
	private ExternalAnalysisSessionInfo(String sessionId, @Nullable IExternalStorageConfiguration targetStorage,
			@Nullable String repository, @Nullable String revision, CommitDescriptor commit, String username,
			String message, String partition, long uploadTimestamp, boolean isMigration) {
		this.sessionId = sessionId;
		this.targetStorage = targetStorage;
		this.repository = repository;
		this.revision = revision;
		this.commit = commit;
		this.username = username;
		this.message = message;
		this.partition = partition;
		this.uploadTimestamp = uploadTimestamp;
		this.isMigration = isMigration;
	}

	/** Returns this session's id. */
	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Returns the optional target storage to which the external analysis is uploaded. If present, the external analysis will be
	 * stored in this external storage instead of Melnevo's default storage.
	 */
	public Optional<IExternalStorageConfiguration> getTargetStorage() {
		return Optional.ofNullable(targetStorage);
	}

	/** Whether the partition of this session is part of a running import process. */
	public boolean isMigration() {
		return isMigration;
	}

	public Optional<String> getRepository() {
		return Optional.ofNullable(repository);
	}

	public Optional<String> getRevision() {
		return Optional.ofNullable(revision);
	}

	/** Returns the commit descriptor used by this session. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the user that created the session. */
	public String getUsername() {
		return username;
	}

	/** Returns the (non partition-specific) message of the upload. */
	public String getMessage() {
		return message;
	}

	/** Returns the message of the upload with the partition appended. */
	public String getMessageWithPartition() {
		// Yields e.g. "Upload (p1)" for message "Upload" and partition "p1".
		return "%s (%s)".formatted(message, partition);
	}

	/** Returns the partition to upload into. */
	public String getPartition() {
		return partition;
	}

	/** Returns whether the session is open for receiving additional content. */
	public boolean isOpen() {
		return open;
	}

	/** Returns the timestamp of the session's upload. */
	public long getUploadTimestamp() {
		return uploadTimestamp;
	}

	/** Ensure no more content can be received */
	public void setCommitted() {
		// One-way: no method sets open back to true, so a committed session stays closed.
		open = false;
	}

	/** Returns the size of the largest external analysis report uploaded in this session so far. */
	public long getMaxReportSize() {
		return maxReportSize;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || getClass() != o.getClass())
			return false;
		ExternalAnalysisSessionInfo that = (ExternalAnalysisSessionInfo) o;
		// Every field takes part, including the mutable open flag and maxReportSize, so two copies
		// of a session stop being equal once one is committed or sees a larger report.
		return open == that.open && uploadTimestamp == that.uploadTimestamp && maxReportSize == that.maxReportSize && Objects.equals(sessionId, that.sessionId) && Objects.equals(commit, that.commit) && Objects.equals(username, that.username) && Objects.equals(message, that.message) && Objects.equals(partition, that.partition) && Objects.equals(revision, that.revision) && Objects.equals(repository, that.repository) && Objects.equals(targetStorage, that.targetStorage) && Objects.equals(isMigration, that.isMigration);
	}

	@Override
	public int hashCode() {
		// Covers the same fields as equals, including mutable ones, so a session's hash changes
		// after commit or a size update; don't keep it in a hash set or as a map key across such
		// changes.
		return Objects.hash(sessionId, commit, username, message, partition, open, uploadTimestamp, revision, repository, targetStorage, maxReportSize, isMigration);
	}

	/** Scan an input container and update the max report size. */
	public void updateMaxReportSize(ExternalAnalysisImportInfos infos) {
		// Only report-type infos count; other input kinds never raise the maximum.
		for (ExternalAnalysisImportInfoReport reportInfo : infos.filterByType(ExternalAnalysisImportInfoReport.class)) {
			// Measures the length of the report data, not a byte size. The value only grows: an
			// empty container or smaller reports leave it unchanged.
			maxReportSize = Math.max(maxReportSize, reportInfo.getData().length());
		}
	}

	/** Creates a new {@link Builder} based on this session. */
	public Builder newBuilder() {
		// Copies every set field except isMigration, which falls back to false, and the open state
		// and maxReportSize, which start fresh on the rebuilt session.
		return new Builder().withUploadTimestamp(uploadTimestamp).withRepository(repository).withPartition(partition).withCommit(commit).withMessage(message).withUsername(username).withSessionId(sessionId).withTargetStorage(targetStorage).withRevision(revision);
	}

	/** Creates a new {@link Builder}. */
	public static Builder.SessionIdStage builder() {
		// Starts the staged chain, so the compiler forces session id, username, message, commit,
		// partition and upload timestamp in that order before build is reachable.
		return new Builder().new SessionIdStage();
	}

	/** Builder to instantiate {@link ExternalAnalysisSessionInfo} */
	public static class Builder {

		/** Only build once to make it easier to prevent changes to fields after build. */
		private boolean built = false;

		private @Nullable String sessionId;

		private @Nullable CommitDescriptor commit;

		@Nullable
		private String revision;

		@Nullable
		private String repository;

		/** May be null to use the default storage */
		@Nullable
		private IExternalStorageConfiguration targetStorage;

		private @Nullable String username;

		private @Nullable String message;

		private @Nullable String partition;

		private @Nullable Long uploadTimestamp;

		private boolean isMigrated = false;

		/** Use the static method on {@link ExternalAnalysisSessionInfo} to instantiate. */
		private Builder() {
		}

		/** Sets the session id */
		public Builder withSessionId(String sessionId) {
			this.sessionId = sessionId;
			return this;
		}

		/** Sets the commit descriptor */
		public Builder withCommit(CommitDescriptor commit) {
			this.commit = commit;
			return this;
		}

		/** Sets the revision */
		public Builder withRevision(@Nullable String revision) {
			this.revision = revision;
			return this;
		}

		/** Sets the repository */
		public Builder withRepository(@Nullable String repository) {
			this.repository = repository;
			return this;
		}

		/** Sets the target storage */
		public Builder withTargetStorage(@Nullable IExternalStorageConfiguration targetStorage) {
			this.targetStorage = targetStorage;
			return this;
		}

		/** Sets the username */
		public Builder withUsername(String username) {
			this.username = username;
			return this;
		}

		/** Sets the message */
		public Builder withMessage(String message) {
			this.message = message;
			return this;
		}

		/** Sets the partition */
		public Builder withPartition(String partition) {
			this.partition = partition;
			// The field is assigned before validation, so an invalid name still sits in the
			// builder after the exception.
			validatePartitionName(partition);
			return this;
		}

		/** Ensures the partition name is not empty and does not contain the partition separator '##'. */
		public static void validatePartitionName(@Nullable String name) throws IllegalArgumentException {
			// Null counts as empty here, so the contains check below never sees null.
			if (StringUtils.isEmpty(name))
				throw new IllegalArgumentException("Partition name may not be empty.");
			// "##" is rejected so a partition name cannot contain the partition separator.
			if (name.contains("##"))
				throw new IllegalArgumentException("Partition name may not contain '##'.");
		}

		/** Sets the upload timestamp */
		public Builder withUploadTimestamp(long uploadTimestamp) {
			this.uploadTimestamp = uploadTimestamp;
			return this;
		}

		/** Sets if this partition is part of the migration process */
		public Builder withIsMigrated(boolean isMigrated) {
			this.isMigrated = isMigrated;
			return this;
		}

		/** Builds the session info */
		public ExternalAnalysisSessionInfo build() throws IllegalStateException {
			// Runs before the null checks, so a build that fails them still marks the builder as
			// used and cannot be retried.
			ensureOnlyBuiltOnce();
			Preconditions.checkState(sessionId != null, "Session ID must not be null.");
			Preconditions.checkState(username != null, "Username must not be null.");
			Preconditions.checkState(message != null, "Message must not be null.");
			Preconditions.checkState(commit != null, "Commit must not be null.");
			Preconditions.checkState(partition != null, "Partition must not be null.");
			Preconditions.checkState(uploadTimestamp != null, "Upload timestamp must not be null.");
			// Each required value is checked above, so none of them is null at this call; the
			// optional fields may still be null.
			return new ExternalAnalysisSessionInfo(sessionId, targetStorage, repository, revision, commit, username,
					message, partition, uploadTimestamp, isMigrated);
		}

		private void ensureOnlyBuiltOnce() {
			Preconditions.checkState(!built, "Object was already built.");
			built = true;
		}

		/** Mandatory and final builder stage to require the session id */
		public class SessionIdStage {
			/** Sets the session id */
			public UserNameStage withSessionId(String sessionId) {
				Builder.this.withSessionId(sessionId);
				return new UserNameStage();
			}

			/** Sets the session id */
			public UserNameStage withSessionId(UUID sessionId) {
				// Uses the UUID's standard string form as the id.
				return withSessionId(sessionId.toString());
			}
		}

		/** Mandatory and final builder stage to require the username */
		public class UserNameStage {
			/** Sets the username */
			public MessageStage withUsername(String username) {
				Builder.this.withUsername(username);
				return new MessageStage();
			}
		}

		/** Mandatory and final builder stage to require the message */
		public class MessageStage {
			/** Sets the message */
			public CommitStage withMessage(String message) {
				Builder.this.withMessage(message);
				return new CommitStage();
			}
		}

		/** Mandatory and final builder stage to require the commit */
		public class CommitStage {
			/** Sets the commit */
			public PartitionStage withCommit(CommitDescriptor commit) {
				Builder.this.withCommit(commit);
				return new PartitionStage();
			}
		}

		/** Mandatory and final builder stage to require the partition */
		public class PartitionStage {
			/** Sets the partition */
			public UploadTimestampStage withPartition(String partition) {
				Builder.this.withPartition(partition);
				return new UploadTimestampStage();
			}
		}

		/** Mandatory and final builder stage to require the upload timestamp */
		public class UploadTimestampStage {
			/** Sets the upload timestamp */
			public Builder withUploadTimestamp(long uploadTimestamp) {
				Builder.this.withUploadTimestamp(uploadTimestamp);
				// The last stage hands back the plain builder, so optional fields can be set
				// before build.
				return Builder.this;
			}
		}
	}
}
