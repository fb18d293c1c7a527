package com.melnevo.index.migration.v141_voting_record;

/** Copy of com.melnevo.index.merge_request.EMergeRequestBuildStatus for usage in migration */
public enum V141EMergeRequestBuildStatus {
	/** Build job has completed. */
	COMPLETED,
	/** Build job is currently running. */
	IN_PROGRESS,
	/** Build job status is unknown. */
	UNKNOWN
}
