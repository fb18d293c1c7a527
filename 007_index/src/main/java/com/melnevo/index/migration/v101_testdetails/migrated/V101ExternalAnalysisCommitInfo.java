package com.melnevo.index.migration.v101_testdetails.migrated;

import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitAssociatedObjectBase;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitDescriptor;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48KeyDelta;

import java.io.Serializable;

/** The commit for an uploaded external analysis. */
public class V101ExternalAnalysisCommitInfo extends MigrateV42CommitAssociatedObjectBase implements Serializable {

	/**
	 * Bumping this changes the stream identity, so data written under the old value would no
	 * longer deserialize into this class.
	 */
	private static final long serialVersionUID = 1L;

	/** The name of the uploading user. */
	public String username;

	/** The message of the upload. */
	public String message;

	/** The partition of the uploaded data. */
	public String partition;

	/** The id of the uploaded data. */
	public String sessionId;

	/** The information about updated files. */
	public V48KeyDelta fileDelta;

	/** Timestamp the upload was received at the index. */
	public long uploadTimestamp;

	/** Constructor */
	public V101ExternalAnalysisCommitInfo(MigrateV42CommitDescriptor commit, String username, String message,
			String partition, String sessionId, V48KeyDelta fileDelta, long uploadTimestamp) {
		// The commit descriptor is held by the base class; every other argument is stored as
		// given, with no null checks or copies.
		super(commit);
		this.username = username;
		this.message = message;
		this.partition = partition;
		this.sessionId = sessionId;
		this.fileDelta = fileDelta;
		this.uploadTimestamp = uploadTimestamp;
	}
}
