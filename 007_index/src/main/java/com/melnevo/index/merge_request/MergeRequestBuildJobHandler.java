package com.melnevo.index.merge_request;

import com.melnevo.commons.service.client.ServiceCallException;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;

/** Handles the reading and parsing of Merge Request build jobs. */
public abstract class MergeRequestBuildJobHandler<PlatformSpecificBuildJob> {

	/** Include and exclude patterns for builds that should be considered when checking if all builds have run. */
	protected final @NonNull IncludeExcludeRegexSupport buildIncludeExcludeRegexSupport;

	protected MergeRequestBuildJobHandler(IncludeExcludeRegexSupport buildIncludeExcludeRegexSupport) {
		// Fails at construction on null, so the NonNull field can be used without checks.
		this.buildIncludeExcludeRegexSupport = Objects.requireNonNull(buildIncludeExcludeRegexSupport);
	}

	/** Checks if any include or exclude patterns are set. */
	public boolean requiresBuildCompletenessBeforeVoting() {
		// Build completeness is required as soon as any include or exclude pattern is configured;
		// with neither set, voting does not wait for builds.
		return !buildIncludeExcludeRegexSupport.getIncludePatterns().isEmpty() ||
				!buildIncludeExcludeRegexSupport.getExcludePatterns().isEmpty();
	}

	/** Returns all build jobs of this merge request. */
	protected abstract List<PlatformSpecificBuildJob> getPlatformMergeRequestBuildJobs(
			String identifier) throws ServiceCallException;
}
