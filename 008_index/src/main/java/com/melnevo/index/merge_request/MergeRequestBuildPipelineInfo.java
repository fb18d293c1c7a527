package com.melnevo.index.merge_request;

import com.google.common.base.Preconditions;
import com.melnevo.index.repository.git.common.BuildCompletenessStatus;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@IndexValueClass
@NullMarked
public record MergeRequestBuildPipelineInfo(List<MergeRequestBuildJob> headCommitBuildJobs,
											List<String> buildIncludePatterns,
											List<String> buildExcludePatterns) implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String WAITING_FOR_BUILDS_TO_START_TEXT = "N/A";

	/**
	 * Build jobs are only allowed when at least one include or exclude pattern is set. Otherwise
	 * construction fails with IllegalArgumentException.
	 */
	public MergeRequestBuildPipelineInfo {
		if (buildIncludePatterns.isEmpty() && buildExcludePatterns.isEmpty()) {
			Preconditions.checkArgument(headCommitBuildJobs.isEmpty(),
					"headCommitBuildJobs should be empty if no include/exclude patterns are configured.");
		}

		// Immutable copies keep the record unaffected by later changes to the caller's lists.
		// List.copyOf also rejects null elements.
		headCommitBuildJobs = List.copyOf(headCommitBuildJobs);
		buildIncludePatterns = List.copyOf(buildIncludePatterns);
		buildExcludePatterns = List.copyOf(buildExcludePatterns);
	}

	public static MergeRequestBuildPipelineInfo empty() {
		return new MergeRequestBuildPipelineInfo(CollectionUtils.emptyList(), CollectionUtils.emptyList(),
				CollectionUtils.emptyList());
	}

	/**
	 * Returns true, if the {@code buildIncludePatterns} and/or {@code buildExcludePatterns} have been set.
	 */
	public boolean isBuildIncludeExcludePatternSet() {
		return !buildIncludePatterns.isEmpty() || !buildExcludePatterns.isEmpty();
	}

	/**
	 * Patterns are configured, but no matching job has been reported yet.
	 */
	public boolean isWaitingForMatchingBuildJobs() {
		return isBuildIncludeExcludePatternSet() && headCommitBuildJobs.isEmpty();
	}

	private boolean hasInProgressBuildJobs() {
		return !headCommitBuildJobs.isEmpty() &&
				headCommitBuildJobs.stream()
						.anyMatch(job -> job.status() == EMergeRequestBuildStatus.IN_PROGRESS);
	}

	/**
	 * Returns true, if no include/exclude patterns are set, or if matching build jobs exist and none of them is still
	 * in progress.
	 */
	public boolean isBuildComplete() {
		// With no patterns the build always counts as complete. Otherwise it needs at least one
		// job and no job in progress.
		return !isBuildIncludeExcludePatternSet() || !isWaitingForMatchingBuildJobs() && !hasInProgressBuildJobs();
	}

	/**
	 * Returns number of build jobs that are in progress.
	 */
	/* package */ int getInProgressBuildJobsCount() {
		return CollectionUtils.filter(headCommitBuildJobs,
				job -> job.status() == EMergeRequestBuildStatus.IN_PROGRESS).size();
	}

	/**
	 * Returns a {@link BuildCompletenessStatus} object indicating whether the build is complete.
	 */
	public BuildCompletenessStatus getBuildCompletenessStatus() {
		return new BuildCompletenessStatus(isBuildComplete(), headCommitBuildJobs);
	}

	/**
	 * Returns a string to show as the warning text in the MR metric view. Null, if no warning should be shown.
	 */
	public @Nullable String getIncompleteWarningTextForTgaBadge() {
		// The checks run in order: no patterns, then no jobs yet, then jobs still running.
		if (!isBuildIncludeExcludePatternSet()) {
			return null;
		}

		if (isWaitingForMatchingBuildJobs()) {
			return WAITING_FOR_BUILDS_TO_START_TEXT;
		}

		if (hasInProgressBuildJobs()) {
			// Shows running jobs out of all jobs, e.g. 2 of 5 running gives "2/5".
			return getInProgressBuildJobsCount() + "/" + headCommitBuildJobs.size();
		}

		return null;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(@Nullable Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || getClass() != other.getClass()) {
			return false;
		}
		MergeRequestBuildPipelineInfo that = (MergeRequestBuildPipelineInfo) other;
		return Objects.equals(headCommitBuildJobs, that.headCommitBuildJobs)
				&& Objects.equals(buildIncludePatterns, that.buildIncludePatterns)
				&& Objects.equals(buildExcludePatterns, that.buildExcludePatterns);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(headCommitBuildJobs, buildIncludePatterns, buildExcludePatterns);
	}
}
