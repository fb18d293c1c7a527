package com.melnevo.index.merge_request;

/** The status of a build job (pipeline job, check run, build status) of a merge request's commit. */
public enum EMergeRequestBuildStatus {

	/** Build job has completed (successfully or not). */
	COMPLETED,

	/** Build job is queued or currently running. */
	IN_PROGRESS,

	/** Build job status is unknown. */
	UNKNOWN
}
