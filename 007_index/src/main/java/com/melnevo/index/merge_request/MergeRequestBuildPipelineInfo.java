package com.melnevo.index.merge_request;

import com.google.common.base.Preconditions;
import com.melnevo.index.repository.git.common.BuildCompletenessStatus;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Information about the build pipeline status on a merge request. */
@IndexValueClass
public record MergeRequestBuildPipelineInfo(boolean isBuildIncludeExcludePatternSet,
											List<MergeRequestBuildJob> headCommitBuildJobs) implements Serializable {

	/** Text to display when the build pipeline is in progress and no builds matching the pattern have started yet. */
	public static final String WAITING_FOR_BUILDS_TO_START_TEXT = "N/A";

	/** @param headCommitBuildJobs should be empty if {@code isBuildIncludeExcludePatternSet} is false. */
	public MergeRequestBuildPipelineInfo {
		// With no pattern set there is nothing to filter builds by, so jobs are rejected here;
		// this is what lets isBuildComplete treat a missing pattern as complete without looking at
		// the jobs.
		if (!isBuildIncludeExcludePatternSet) {
			Preconditions.checkArgument(
					headCommitBuildJobs.isEmpty(),
					"Parameter %s should be empty if %s is false.".formatted(
							"headCommitBuildJobs",
							"isBuildIncludeExcludePatternSet"
					));
		}
	}

	/**
	 * Returns whether there are currently no build jobs that match the configured build pattern, but it is expected
	 * that they will appear later.
	 */
	public boolean isWaitingForMatchingBuildJobs() {
		// An empty job list counts as waiting only when a pattern is set; without a pattern an
		// empty list is the normal state.
		return isBuildIncludeExcludePatternSet && headCommitBuildJobs.isEmpty();
	}

	/** Whether there are build jobs currently running. */
	private boolean hasInProgressBuildJobs() {
		// The emptiness check is redundant with anyMatch on an empty stream (false) but makes the
		// empty case explicit.
		return !headCommitBuildJobs.isEmpty() && headCommitBuildJobs.stream()
				.anyMatch(job -> job.status() == EMergeRequestBuildStatus.IN_PROGRESS);
	}

	/** Returns whether the build pipeline is complete. */
	public boolean isBuildComplete() {
		// && binds tighter than ||, so this reads: no pattern, or (not waiting and nothing in
		// progress). A pattern with jobs all finished is complete.
		return !isBuildIncludeExcludePatternSet || !isWaitingForMatchingBuildJobs() && !hasInProgressBuildJobs();
	}

	/* package */ int getInProgressBuildJobsCount() {
		return CollectionUtils.filter(
				headCommitBuildJobs, job -> job.status() == EMergeRequestBuildStatus.IN_PROGRESS).size();
	}

	public BuildCompletenessStatus getBuildCompletenessStatus() {
		return new BuildCompletenessStatus(isBuildComplete(), headCommitBuildJobs);
	}

	/**
	 * Returns the warning text for the TGA badge, or null if no build pattern is set or the pipeline is complete.
	 */
	public String getIncompleteWarningTextForTgaBadge() {
		if (!isBuildIncludeExcludePatternSet) {
			return null;
		} else if (isWaitingForMatchingBuildJobs()) {
			return WAITING_FOR_BUILDS_TO_START_TEXT;
		} else if (hasInProgressBuildJobs()) {
			// Shows in-progress over total matching jobs, e.g. 2 running of 5 jobs gives "2/5".
			return getInProgressBuildJobsCount() + "/" + headCommitBuildJobs.size();
		} else { // build is complete
			// Reached only with a pattern set, a non-empty job list and no job in progress.
			return null;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// getClass comparison keeps equality symmetric; records are final, so no subclass can
		// differ here.
		if (o == null || getClass() != o.getClass()) return false;
		MergeRequestBuildPipelineInfo that = (MergeRequestBuildPipelineInfo) o;
		return isBuildIncludeExcludePatternSet == that.isBuildIncludeExcludePatternSet &&
			   Objects.equals(headCommitBuildJobs, that.headCommitBuildJobs);
	}

	/** Overridden in line with equals. */
	@Override
	public int hashCode() {
		// Must use the same two components as equals so equal instances hash alike.
		return Objects.hash(isBuildIncludeExcludePatternSet, headCommitBuildJobs);
	}
}
