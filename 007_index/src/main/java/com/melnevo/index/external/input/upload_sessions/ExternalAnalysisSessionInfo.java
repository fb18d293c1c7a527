package com.melnevo.index.external.input.upload_sessions;

import com.google.common.base.Preconditions;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;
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

/**
 * Contains metadata about an external analysis upload session and whether it has been committed yet
 */
@IndexValueClass(containedInBackup = true)
@NullMarked
public class ExternalAnalysisSessionInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Unique ID of the session, required by the builder.
	 */
	private final String sessionId;

	private final CommitDescriptor commit;

	private final String username;

	private final String message;

	/**
	 * Partition name, checked by Builder.validatePartitionName when set
	 * through the builder.
	 */
	private final String partition;

	/**
	 * Are uploads in this session still allowed?
	 */
	private boolean open = true;

	/**
	 * Timestamp at which this session was scheduled for upload, as opposed to
	 * {@link #commit}, which indicates the time the session directs new data to.
	 */
	private final long uploadTimestamp;

	private final @Nullable String revision;
	private final @Nullable String repository;

	/** The storage used to store the files of this session long-term */
	private final @Nullable ExternalStorageBackend targetStorage;

	/** Whether the session was part of a migration from the old file system to the external storage. */
	private final boolean isMigration;

	/**
	 * The size of the largest report part uploaded to this session. Indicates whether external storage is needed for
	 * processing. Defaults to 0, to describe the situation right after upload-session creation, in which no reports
	 * are known yet.
	 */
	private long maxReportSize = 0;

	private ExternalAnalysisSessionInfo(String sessionId, @Nullable ExternalStorageBackend targetStorage,
			@Nullable String repository, @Nullable String revision, CommitDescriptor commit,
			String username, String message, String partition, long uploadTimestamp, boolean isMigration) {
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

	/** The unique ID of the session. */
	public String getSessionId() {
		return sessionId;
	}

	/** Gets the storage used to store the files of this session long-term */
	public Optional<ExternalStorageBackend> getTargetStorage() {
		return Optional.ofNullable(targetStorage);
	}
	
	/** Return whether this upload session is migrated from the old file system implementation */
	public boolean isMigration() {
		return isMigration;
	}

	/** The repository associated with the revision */
	public Optional<String> getRepository() {
		return Optional.ofNullable(repository);
	}

	/** VCS revision e.g. Git Hash */
	public Optional<String> getRevision() {
		return Optional.ofNullable(revision);
	}

	/** Returns the commit of this session. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** The username. */
	public String getUsername() {
		return username;
	}

	/** The message passed by the user during session creation. */
	public String getMessage() {
		return message;
	}

	/**
	 * Returns {@code "message (partition)"} to display when uploading to a partition other than {@code manual}. This
	 * is, e.g., needed for the reference snapshot so that the version that appears in the UI can be looked up for
	 * incremental uploads later.
	 */
	public String getMessageWithPartition() {
		// Both parts are always included, e.g. message "Nightly" and partition "coverage" give
		// "Nightly (coverage)".
		return "%s (%s)".formatted(message, partition);
	}

	/** The partition to which the session uploads to. */
	public String getPartition() {
		return partition;
	}

	/** Indicates whether this session is still open to upload data or is committed already. */
	public boolean isOpen() {
		return open;
	}

	/** Timestamp at which the session was opened. */
	public long getUploadTimestamp() {
		return uploadTimestamp;
	}

	/** Sets the session to be committed and therefore no longer accepting new uploads. */
	public void setCommitted() {
		this.open = false;
	}

	/**
	 * Returns the size of the largest report part uploaded to this session. This can be used to decide whether using
	 * external storage is needed.
	 */
	public long getMaxReportSize() {
		return maxReportSize;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	@Override
	public boolean equals(Object o) {
		// No identity shortcut; two sessions are equal only if every field matches, including the
		// mutable open flag and maxReportSize, so the hash changes after setCommitted or
		// updateMaxReportSize.
		if (o == null || getClass() != o.getClass()) return false;
		ExternalAnalysisSessionInfo that = (ExternalAnalysisSessionInfo) o;
		return open == that.open && uploadTimestamp == that.uploadTimestamp && maxReportSize == that.maxReportSize && Objects.equals(
				sessionId, that.sessionId) && Objects.equals(commit, that.commit) && Objects.equals(username,
				that.username) && Objects.equals(message, that.message) && Objects.equals(partition,
				that.partition) && Objects.equals(revision, that.revision) && Objects.equals(repository,
				that.repository) && Objects.equals(targetStorage, that.targetStorage) && Objects.equals(isMigration,
				that.isMigration);
	}

	@Override
	public int hashCode() {
		return Objects.hash(sessionId, commit, username, message, partition, open, uploadTimestamp, revision,
				repository, targetStorage, maxReportSize, isMigration);
	}

	/**
	 * Updates {@link #maxReportSize} with the sizes of the report data in the given import infos.
	 */
	public void updateMaxReportSize(ExternalAnalysisImportInfos value) {
		for (ExternalAnalysisImportInfoReport reportInfo : value.filterByType(ExternalAnalysisImportInfoReport.class)) {
			// Sizes only ever grow: a report of length 500 after one of 800 leaves the value at
			// 800. An empty import info set leaves it unchanged.
			maxReportSize = Math.max(maxReportSize, reportInfo.getData().length());
		}
	}

	/** Create a new {@link Builder} from the given session. */
	public ExternalAnalysisSessionInfo.Builder newBuilder() {
		// The copy carries neither the open flag, maxReportSize nor the migration flag, so a
		// session built from it starts open, with size 0 and not marked as migration.
		return new ExternalAnalysisSessionInfo.Builder().withUploadTimestamp(uploadTimestamp) //
				.withRepository(repository) //
				.withPartition(partition) //
				.withCommit(commit) //
				.withMessage(message) //
				.withUsername(username) //
				.withSessionId(sessionId) //
				.withTargetStorage(targetStorage) //
				.withRevision(revision);
	}

	/** Creates a new {@link Builder} with the builder contract used */
	public static Builder.SessionIdStage builder() {
		// The staged chain forces session ID, username, message, commit, partition and upload
		// timestamp to be set in that order before build() becomes reachable; the staged builder
		// itself cannot be built.
		return new Builder().new SessionIdStage();
	}

	/** The builder of {@link ExternalAnalysisSessionInfo} */
	public static class Builder {
		private boolean built = false;
		private @Nullable String sessionId;
		private @Nullable CommitDescriptor commit;
		private @Nullable String revision;
		private @Nullable String repository;
		private @Nullable ExternalStorageBackend targetStorage;
		private @Nullable String username;
		private @Nullable String message;
		private @Nullable String partition;
		private @Nullable Long uploadTimestamp;
		private boolean isMigrated = false;

		private Builder() {
		}

		public Builder withSessionId(String sessionId) {
			this.sessionId = sessionId;
			return this;
		}

		public Builder withCommit(CommitDescriptor commit) {
			this.commit = commit;
			return this;
		}

		public Builder withRevision(@Nullable String revision) {
			this.revision = revision;
			return this;
		}

		public Builder withRepository(@Nullable String repository) {
			this.repository = repository;
			return this;
		}

		public Builder withTargetStorage(@Nullable ExternalStorageBackend targetStorage) {
			this.targetStorage = targetStorage;
			return this;
		}

		public Builder withUsername(String username) {
			this.username = username;
			return this;
		}

		public Builder withMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder withPartition(String partition) {
			this.partition = partition;
			// The field is assigned before validation, so a rejected name still remains stored in
			// this builder if the exception is caught.
			validatePartitionName(partition);
			return this;
		}

		/** Ensures the partition name is not empty and does not contain the partition separator '##'. */
		public static void validatePartitionName(@Nullable String name) throws IllegalArgumentException {
			// Null counts as empty here, so the contains check below never sees null.
			if (StringUtils.isEmpty(name)) {
				throw new IllegalArgumentException("Partition name may not be empty.");
			}
			if (name.contains(ExternalAnalysisResultIndex.PARTITION_SEPARATOR)) {
				throw new IllegalArgumentException(
						"Partition name may not contain '" + ExternalAnalysisResultIndex.PARTITION_SEPARATOR + "'.");
			}
		}

		public Builder withUploadTimestamp(long uploadTimestamp) {
			this.uploadTimestamp = uploadTimestamp;
			return this;
		}

		public Builder withIsMigrated(boolean isMigrated) {
			this.isMigrated = isMigrated;
			return this;
		}

		public ExternalAnalysisSessionInfo build() throws IllegalStateException {
			// Marking the builder as built happens before the null checks, so a build that fails
			// one of them still consumes the builder and a retry fails with "already built".
			ensureOnlyBuiltOnce();
			Preconditions.checkState(sessionId != null, "Session ID must not be null.");
			Preconditions.checkState(username != null, "Username must not be null.");
			Preconditions.checkState(message != null, "Message must not be null.");
			Preconditions.checkState(commit != null, "Commit must not be null.");
			Preconditions.checkState(partition != null, "Partition must not be null.");
			// A boxed Long is used so an unset timestamp is detectable; a primitive would silently
			// default to 0.
			Preconditions.checkState(uploadTimestamp != null, "Upload timestamp must not be null.");

			return new ExternalAnalysisSessionInfo(sessionId, targetStorage, repository, revision, commit, username,
					message, partition, uploadTimestamp, isMigrated);
		}

		private void ensureOnlyBuiltOnce() {
			Preconditions.checkState(!built, "Object was already built.");
			built = true;
		}

		public class SessionIdStage {
			public UserNameStage withSessionId(String sessionId) {
				Builder.this.withSessionId(sessionId);
				return new UserNameStage();
			}

			/**
			 * The UUID is stored in its standard string form.
			 */
			public UserNameStage withSessionId(UUID sessionId) {
				return withSessionId(sessionId.toString());
			}
		}

		public class UserNameStage {
			public MessageStage withUsername(String username) {
				Builder.this.withUsername(username);
				return new MessageStage();
			}
		}

		public class MessageStage {
			public CommitStage withMessage(String message) {
				Builder.this.withMessage(message);
				return new CommitStage();
			}
		}

		public class CommitStage {
			public PartitionStage withCommit(CommitDescriptor commit) {
				Builder.this.withCommit(commit);
				return new PartitionStage();
			}
		}

		public class PartitionStage {
			public UploadTimestampStage withPartition(String partition) {
				Builder.this.withPartition(partition);
				return new UploadTimestampStage();
			}
		}

		public class UploadTimestampStage {
			/**
			 * Returns the plain builder so optional fields and build() become available only after
			 * all required ones are set.
			 */
			public Builder withUploadTimestamp(long uploadTimestamp) {
				Builder.this.withUploadTimestamp(uploadTimestamp);
				return Builder.this;
			}
		}

	}
}
