package com.melnevo.index.external;

import com.melnevo.commons.utils.StringPool;
import com.melnevo.core.index.CommitAssociatedObjectBase;
import com.melnevo.index.external.status.EExternalAnalysisResultType;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass(containedInBackup = true)
public class ExternalAnalysisCommitInfo extends CommitAssociatedObjectBase {

	private static final long serialVersionUID = 1L;
	private final String username;
	private final String message;
	private final String partition;
	private final String sessionId;
	private final Set<String> containedFilePaths;
	private final long uploadTimestamp;
	private final Set<EExternalAnalysisResultType> types;

	ExternalAnalysisCommitInfo(CommitDescriptor commit, String username, String message,
			String partition, String sessionId, Set<String> containedFilePaths,
			long uploadTimestamp, Set<EExternalAnalysisResultType> types) {
		super(commit);
		this.username = username;
		this.message = message;
		this.partition = partition;
		// The set is copied, so later changes to the caller's set do not alter this stored info.
		this.containedFilePaths = new HashSet<>(containedFilePaths);
		this.sessionId = sessionId;
		this.uploadTimestamp = uploadTimestamp;
		this.types = CollectionUtils.safeCopyOf(types, EExternalAnalysisResultType.class);
	}

	/** Return the username of this upload */
	public String getUsername() {
		return username;
	}

	/** Return the commit message of this upload */
	public String getMessage() {
		return message;
	}

	/** Return the partition in which this commit was uploaded */
	public String getPartition() {
		return partition;
	}

	/** Return the session ID of this upload */
	public String getSessionId() {
		return sessionId;
	}

	/** Return a set of files that this commit contains */
	public Set<String> getContainedFilePaths() {
		return containedFilePaths;
	}

	/** Return the timestamp of this upload */
	public long getUploadTimestamp() {
		return uploadTimestamp;
	}

	/** Return the {@link EExternalAnalysisResultType}s involved in this commit. */
	public Set<EExternalAnalysisResultType> getTypes() {
		return types;
	}

	@Override
	public String toString() {
		// Leaves out session ID, timestamp and types, so two infos that differ only in those
		// fields print the same.
		return "ExternalAnalysisCommitInfo [username=" + username + ", message=" + message + ", partition=" + partition +
				", containedFilePaths=" + containedFilePaths + "]";
	}

	/**
	 * Runs after Java deserialization and replaces the read object with a copy whose paths come
	 * from StringPool, so identical path strings across many stored infos can share one instance.
	 * The object is rebuilt because the fields are final.
	 */
	private Object readResolve() {
		Set<String> internedPaths = new HashSet<>();
		// A stream without containedFilePaths fails here with a NullPointerException instead of
		// producing an info with a null path set.
		for (String path : Objects.requireNonNull(containedFilePaths)) {
			internedPaths.add(StringPool.intern(path));
		}
		return new ExternalAnalysisCommitInfo(getCommit(), username, message, partition, sessionId, internedPaths,
				uploadTimestamp, types);
	}
}
