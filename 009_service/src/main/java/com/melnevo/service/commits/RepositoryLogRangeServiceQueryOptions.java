/*
 * Bundles the query parameters of RepositoryLogRangeService into one bean that JAX-RS fills per
 * request through @BeanParam and the service reads through getters. Timestamps default to -1,
 * which the service treats as unset; entry-count defaults to 10.
 */
package com.melnevo.service.commits;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;

/**
 * Contains the available query parameters for the {@link RepositoryLogRangeService}
 */
public class RepositoryLogRangeServiceQueryOptions {
	/**
	 * Public names of the timestamp and bound parameters, used by the annotations below.
	 */
	public static final String START_PARAMETER_NAME = "start";
	public static final String END_PARAMETER_NAME = "end";
	public static final String INCLUDE_BOUNDS_PARAMETER_NAME = "include-bounds";

	/**
	 * The default -1 means no start; RepositoryLogRangeService.resolveTimestamp keeps -1 as the
	 * unset marker.
	 */
	@Parameter(description = "Start timestamp to return repository log entries after.")
	@QueryParam(START_PARAMETER_NAME)
	@DefaultValue("-1")
	private long startTimestampParameter;

	/**
	 * Same convention as the start: -1 leaves the end open.
	 */
	@Parameter(description = "End timestamp to return repository log entries before.")
	@QueryParam(END_PARAMETER_NAME)
	@DefaultValue("-1")
	private long endTimestampParameter;

	/**
	 * A primitive without a default value, so it is false when absent, and both bounds then stay
	 * exclusive.
	 */
	@Parameter(description = "Whether or not commits for the timestamps from the start and/or end commit are included.")
	@QueryParam(INCLUDE_BOUNDS_PARAMETER_NAME)
	private boolean includeBounds;

	/**
	 * Ignored when both start and end are set, because the service then returns every entry in
	 * between.
	 */
	@Parameter(description =
			"The amount of repository logs returned when at least one of the commit parameters is omitted.")
	@QueryParam("entry-count")
	@DefaultValue("10")
	private int entryCount;

	/**
	 * No default value, so this field is null when the parameter is absent; the service passes it
	 * unchanged to resolve.
	 */
	@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since " +
			"1970) for which the data should be provided. " +
			"This can optionally be prefixed by the name of the branch, followed by a colon. " +
			"Only log entries from commits merged into the given branch up to the given point will be considered " +
			"when the start and end timestamps are evaluated.")
	@QueryParam("t")
	private UnresolvedCommitDescriptor commitParameter;

	/**
	 * False when absent, so entries of all committers are returned unless privacy filtering is
	 * requested.
	 */
	@Parameter(description = "Controls whether only repository log entries are returned where the current user was " +
			"the committer.")
	@QueryParam("privacy-aware")
	private boolean isPrivacyAware;

	public long getStartTimestampParameter() {
		return startTimestampParameter;
	}

	public long getEndTimestampParameter() {
		return endTimestampParameter;
	}

	public boolean isIncludeBounds() {
		return includeBounds;
	}

	public int getEntryCount() {
		return entryCount;
	}

	public UnresolvedCommitDescriptor getCommitParameter() {
		return commitParameter;
	}

	public boolean getIsPrivacyAware() {
		return isPrivacyAware;
	}
}
