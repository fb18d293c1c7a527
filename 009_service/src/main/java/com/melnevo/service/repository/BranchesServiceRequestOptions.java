package com.melnevo.service.repository;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.List;

/**
 * A helper class that can be used as query options in a service method that
 * returns branches.
 */
public class BranchesServiceRequestOptions {

	private static final String START_OFFSET_PARAMETER_DESCRIPTION = "The offset from which to start loading branches.";

	private static final String START_OFFSET_PARAMETER_NAME = "start-offset";

	private static final String LIMIT_PARAMETER_DESCRIPTION = "The number of branches that should be returned.";

	private static final String LIMIT_PARAMETER_NAME = "limit";

	private static final String IS_ONLY_LIVE_BRANCHES_PARAMETER_DESCRIPTION = "Whether only currently live branches should be returned.";

	private static final String IS_ONLY_LIVE_BRANCHES_PARAMETER_NAME = "only-live-branches";

	private static final String FILTER_PARAMETER_DESCRIPTION = "If this is set, the service returns branches that contain the filter. The filter is case insensitive.";

	private static final String FILTER_PARAMETER_NAME = "filter";

	private static final String EXACT_BRANCHES_FILTER_PARAMETER_NAME = "exact-filter";

	private static final String EXACT_BRANCHES_FILTER_PARAMETER_DESCRIPTION = "If this is set the service checks whether the passed branches are contained in the currently live branches of the project and returns the ones that are.";

	@QueryParam(START_OFFSET_PARAMETER_NAME)
	@Parameter(description = START_OFFSET_PARAMETER_DESCRIPTION)
	private int startOffset;

	/**
	 * A missing limit also becomes 0; this class gives 0 no special meaning.
	 */
	@QueryParam(LIMIT_PARAMETER_NAME)
	@Parameter(description = LIMIT_PARAMETER_DESCRIPTION)
	private int limit;

	@QueryParam(IS_ONLY_LIVE_BRANCHES_PARAMETER_NAME)
	@Parameter(description = IS_ONLY_LIVE_BRANCHES_PARAMETER_DESCRIPTION)
	@DefaultValue("false")
	private boolean isOnlyLive;

	/**
	 * Stays null when the parameter is missing; getFilter documents null as meaning "no filter".
	 */
	@QueryParam(FILTER_PARAMETER_NAME)
	@Parameter(description = FILTER_PARAMETER_DESCRIPTION)
	private String filter;

	/**
	 * Repeatable query parameter; each occurrence adds one branch name.
	 */
	@QueryParam(EXACT_BRANCHES_FILTER_PARAMETER_NAME)
	@Parameter(description = EXACT_BRANCHES_FILTER_PARAMETER_DESCRIPTION)
	private List<String> exactBranchesFilter;

	/** Creates empty options whose fields are filled from the query parameters. */
	public BranchesServiceRequestOptions() {
	}

	/**
	 * Creates an object of this class.
	 *
	 * @param startOffset
	 *            the offset from which to start loading branches.
	 * @param limit
	 *            the number of branches that should be returned from this request.
	 * @param isOnlyLive
	 *            requests only the loading of live branches if set true, otherwise all
	 *            branches are loaded at once.
	 */
	public BranchesServiceRequestOptions(int startOffset, int limit, boolean isOnlyLive) {
		// Filter and exact filter stay null here, so options built in code never filter.
		this.startOffset = startOffset;
		this.limit = limit;
		this.isOnlyLive = isOnlyLive;
	}

	/** Returns the offset from which to start loading branches. */
	public int getStartOffset() {
		return startOffset;
	}

	/** Returns the number of branches that should be returned from this request. */
	public int getLimit() {
		return limit;
	}

	/**
	 * Returns whether this request should be retrieving only live branches or all
	 * branches at all.
	 */
	public boolean isOnlyLive() {
		return isOnlyLive;
	}

	/**
	 * If this is not null only branches are returned that contain the filter.
	 */
	public String getFilter() {
		return filter;
	}

	/**
	 * If this is not null only branches are returned that are equal to one of the
	 * filters.
	 */
	public List<String> getExactBranchesFilter() {
		return exactBranchesFilter;
	}
}
