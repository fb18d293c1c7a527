package com.melnevo.index.external.input;

import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.ExternalStorageBackendResolvedCommitAndRevision;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Stores information about an upload session.
 */
@IndexValueClass(containedInBackup = true)
public class ExternalAnalysisSessionInfo implements Serializable {

	/**
	 * Instances are persisted and included in backups, so changing fields affects stored data.
	 */
	private static final long serialVersionUID = 1L;

	/** Session ID. */
	private final String sessionId;

	/** The commit of the session. */
	private final CommitDescriptor commit;

	/** The username of the user who created the session. */
	private final String username;

	/** User-facing message of the session. */
	private final String message;

	/** Partition name for this session. */
	private final String partition;

	/**
	 * Whether this session is still open and uploads can be added to it or whether it is closed and next time,
	 * a new session will have to be created.
	 */
	private boolean open = true;
	/**
	 * Whether to move the upload to the last commit of the branch.
	 */
	private final boolean moveUploadToLastCommit;
	/** Timestamp when this session received an update. */
	private final long uploadTimestamp;
	private final @Nullable String revision;
	/**
	 * This field is not final because setRepository may replace it after construction.
	 */
	private @Nullable String repository;
	/**
	 * Null means no external storage backend is used. In that case the commit was made unique
	 * among sessions.
	 */
	private final @Nullable ExternalStorageBackend targetStorage;
	/** The maximum size of reports imported to this session */
	private long maxReportSize = 0;

	/** Constructor. Validates the partition name. */
	public ExternalAnalysisSessionInfo(String sessionId, @Nullable ExternalStorageBackend targetStorage,
									   ExternalStorageBackendResolvedCommitAndRevision commitAndRevision, String username, String message,
									   String partition, boolean moveUploadToLastCommit, long uploadTimestamp) throws StorageException {
		this.sessionId = sessionId;
		this.targetStorage = targetStorage;
		this.repository = commitAndRevision.repository();
		this.revision = commitAndRevision.revision();
		this.commit = commitAndRevision.commit();
		this.username = username;
		this.message = message;
		// The partition is validated again here, so entities built outside createSession still
		// keep a valid partition name.
		ExternalAnalysisPartitionIndex.validatePartitionName(partition);
		this.partition = partition;
		this.moveUploadToLastCommit = moveUploadToLastCommit;
		this.uploadTimestamp = uploadTimestamp;
	}

	/**
	 * Returns the session ID.
	 */
	public String getSessionId() {
		return sessionId;
	}

	public @Nullable ExternalStorageBackend getTargetStorage() {
		return targetStorage;
	}

	/**
	 * Returns the repository, if the upload was performed with repository.
	 */
	public @Nullable String getRepository() {
		return repository;
	}

	/** @return the revision if the upload was performed on a revision */
	public @Nullable String getRevision() {
		return revision;
	}

	/** @return the commit descriptor, that the upload was performed to. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** @return the username of the user creating the session. */
	public String getUsername() {
		return username;
	}

	/** @return the user-facing message of the session. */
	public String getMessage() {
		return message;
	}

	/** @return the user-facing message of the session, including the partition. */
	public String getMessageWithPartition() {
		return message + " (" + partition + ")";
	}

	/** @return the index partition the session uses. */
	public String getPartition() {
		return partition;
	}

	/**
	 * @return whether the session is open and uploads can be added. If the session is closed, a new session has to be
	 * created.
	 */
	public boolean isOpen() {
		return open;
	}

	/**
	 * Marks the session closed. Nothing in this class reopens it.
	 */
	public void setCommitted() {
		this.open = false;
	}

	/**
	 * @return whether the upload should be moved to the last commit of the branch.
	 */
	public boolean shouldMoveUploadToLastCommit() {
		return moveUploadToLastCommit;
	}

	/** @return the timestamp when this session received its last update. */
	public long getUploadTimestamp() {
		return uploadTimestamp;
	}

	/**
	 * @return returns the maximum size, in characters, of reports imported to this session.
	 */
	public long getMaxReportSize() {
		return maxReportSize;
	}

	@Override
	public String toString() {
		return "ExternalAnalysisSessionInfo [sessionId=" + sessionId + ", commit=" + commit + ", username=" + username
				+ ", message=" + message + ", partition=" + partition + "]";
	}

	/**
	 * Updates the information about the maximum report size in this session from the given import infos. No-op if the
	 * given infos contain no {@link ExternalAnalysisImportInfoReport}.
	 */
	public void updateMaxReportSize(ExternalAnalysisImportInfos value) {
		for (ExternalAnalysisImportInfoReport reportInfo : value.filterByType(ExternalAnalysisImportInfoReport.class)) {
			// The size is measured in characters of the report data, not bytes. It keeps the
			// largest value seen across all calls.
			maxReportSize = Math.max(maxReportSize, reportInfo.getData().length());
		}

	}

	public void setRepository(@Nullable String repositoryId) {
		this.repository = repositoryId;
	}
}
