package com.melnevo.index.repository.git.common;

import com.melnevo.index.merge_request.MergeRequestBuildJob;

import java.util.List;

/**
 * Holds the minimal information needed to check for build completeness.
 */
public record BuildCompletenessStatus(boolean isBuildComplete, List<MergeRequestBuildJob> relevantBuildJobs) {

}
