package com.melnevo.index.external;

import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.index.CommitAssociatedObjectBase;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.status.EExternalAnalysisResultType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Commit information for the external analysis engine. */
@IndexValueClass(containedInBackup = true)
public class ExternalAnalysisCommitInfo extends CommitAssociatedObjectBase {

	/** Version ID. */
	private static final long serialVersionUID = 1;

	/** The user who did this commit. */
	private final String username;

	/** The commit message */
	private final String message;

	/** The partition */
	private final String partition;

	/** The session ID */
	private final String sessionId;

	/** The file delta. */
	private final FileDelta fileDelta;

	/** The timestamp for the upload. */
	private final long uploadTimestamp;

	/** The types contained in this upload. */
	private final Set<EExternalAnalysisResultType> types;

	/** Constructor. */
	public ExternalAnalysisCommitInfo(CommitDescriptor commit, String username, String message, String partition,
			String sessionId, KeyDelta fileDelta,
			long uploadTimestamp, Set<EExternalAnalysisResultType> types) {
		super(commit);
		this.username = username;
		this.message = message;
		this.partition = partition;
		// The delta is copied into a serializable form because the stored object must be
		// serializable for the index.
		this.fileDelta = new FileDelta(fileDelta);
		this.sessionId = sessionId;
		this.uploadTimestamp = uploadTimestamp;
		this.types = types;
	}

	/**
	 * Constructor for an upload that contains results for the given file paths: they form the added or changed files
	 * of its file delta (see {@link #getContainedFilePaths()}).
	 */
	public ExternalAnalysisCommitInfo(CommitDescriptor commit, String username, String message, String partition,
			String sessionId, Set<String> containedFilePaths, long uploadTimestamp,
			Set<EExternalAnalysisResultType> types) {
		this(commit, username, message, partition, sessionId,
				new KeyDelta(CollectionUtils.map(containedFilePaths, StorageKey::new), List.of()), uploadTimestamp, types);
	}

	/**
	 * Clones an instance of this class with the given file delta and clears the
	 * session ID.
	 */
	public ExternalAnalysisCommitInfo(ExternalAnalysisCommitInfo other, KeyDelta fileDelta) {
		// The session ID is set to null, so the copy no longer points at the session that uploaded
		// it.
		this(other.getCommit(), other.username, other.message, other.partition, null, fileDelta,
				other.getUploadTimestamp(), other.types);
	}

	/**
	 * Clones an instance of this class with the given file delta and the given
	 * partition name and clears the session ID.
	 */
	public ExternalAnalysisCommitInfo(ExternalAnalysisCommitInfo other, KeyDelta fileDelta, String partition) {
		this(other.getCommit(), other.username, other.message, partition, null, fileDelta,
				other.getUploadTimestamp(), other.types);
	}

	/** Creates a new commit info from a session info. */
	public ExternalAnalysisCommitInfo(CommitDescriptor commit, ExternalAnalysisSessionInfo session, KeyDelta fileDelta,
			Set<EExternalAnalysisResultType> types) {
		// The message includes the partition, while the partition is also stored on its own.
		this(commit, session.getUsername(), session.getMessageWithPartition(), session.getPartition(),
				session.getSessionId(), fileDelta, session.getUploadTimestamp(), types);
	}

	/** Returns the username. */
	public String getUsername() {
		return username;
	}

	/** Returns the commit message. */
	public String getMessage() {
		return message;
	}

	/** Returns the partition name. */
	public String getPartition() {
		return partition;
	}

	/** Returns the session ID with which these files were uploaded. */
	public String getSessionId() {
		return sessionId;
	}

	/** Returns the file delta. */
	public KeyDelta getFileDelta() {
		// Builds a new KeyDelta from the stored lists on every call.
		return fileDelta.toKeyDelta();
	}

	/** Returns the paths of the files that this upload added or changed. */
	public Set<String> getContainedFilePaths() {
		return CollectionUtils.mapToSet(fileDelta.addedOrChanged, StorageKey::getAsString);
	}

	/** The timestamp for the upload. */
	public long getUploadTimestamp() {
		return uploadTimestamp;
	}

	/** Returns the types contained in this upload. */
	public Set<EExternalAnalysisResultType> getTypes() {
		return types;
	}

	@Override
	public String toString() {
		// Session ID, timestamp and types are not part of this text.
		return "ExternalAnalysisCommitInfo [username=" + username + ", message=" + message + ", partition=" + partition
				+ ", fileDelta=" + fileDelta + "]";
	}

	/** A serializable version of {@link KeyDelta}. */
	@IndexValueClass(containedInBackup = true)
	private static final class FileDelta implements Serializable {

		/** Version ID. */
		private static final long serialVersionUID = 1;

		/** Added or changed keys. */
		private final List<StorageKey> addedOrChanged;

		/** Deleted keys. */
		private final List<StorageKey> deleted;

		/** Constructor. */
		public FileDelta(KeyDelta keyDelta) {
			// Both key lists are copied into ArrayLists so later changes to the given delta do not
			// affect the stored value.
			addedOrChanged = new ArrayList<>(keyDelta.getAddedOrChangedKeys());
			deleted = new ArrayList<>(keyDelta.getDeletedKeys());
		}

		/** Converts back. */
		public KeyDelta toKeyDelta() {
			return new KeyDelta(addedOrChanged, deleted);
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			return "added/changed: " + addedOrChanged + ", deleted: " + deleted;
		}
	}

}
