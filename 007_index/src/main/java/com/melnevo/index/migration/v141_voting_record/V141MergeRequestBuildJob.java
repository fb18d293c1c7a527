package com.melnevo.index.migration.v141_voting_record;

/**
 * @param status Status of the build job.
 */
public record V141MergeRequestBuildJob(String name, V141EMergeRequestBuildStatus status) {
}
