package com.melnevo.service.findings.options;

import com.melnevo.service.base.ESortOrder;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

/**
 * Sort options for findings result lists.
 */
public class FindingSortOptions {

	/** The sort-by parameter name. */
	public static final String SORT_BY_PARAMETER_NAME = "sort-by";

	/** The sort-order parameter name. */
	public static final String SORT_ORDER_PARAMETER_NAME = "sort-order";

	/** The sort by property. */
	@QueryParam(SORT_BY_PARAMETER_NAME)
	@Parameter(description = "The finding property by which the result is sorted. If none is given the result is not " +
			"sorted. One of group, uniformpath, message, or a finding property, or random")
	private String sortBy;

	/** The sort order. */
	@QueryParam(SORT_ORDER_PARAMETER_NAME)
	@Parameter(description = "The sort order")
	@DefaultValue("ASCENDING")
	private ESortOrder sortOrder;

	/**
	 * Raw string value. Per the parameter description, null or empty means the result is left
	 * unsorted.
	 */
	public String getSortBy() {
		return sortBy;
	}

	/**
	 * Ascending when the query parameter is absent, because of the default value.
	 */
	public ESortOrder getSortOrder() {
		return sortOrder;
	}
}
