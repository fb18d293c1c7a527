/*
 * Bundles the query parameters for listing merge requests. JAX-RS fills the fields from the
 * request, with sorting and pagination nested as a bean parameter. MergeRequestFilterSortUtils
 * reads the options through the getters to filter, count and then sort and page the list.
 */
package com.melnevo.service.merge_request;

import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.service.base.SortAndPaginationOptions;
import com.melnevo.service.framework.parameter.RegExFlags;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.regex.Pattern;

/**
 * Holds all the options needed to query the Merge-Request list
 */
public class MergeRequestOptions {

	@BeanParam
	private SortAndPaginationOptions sortAndPaginationOptions;

	/**
	 * The pattern is compiled case-insensitively, and when it is null, filtering by value leaves
	 * the list untouched.
	 */
	@QueryParam("filter")
	@Parameter(description = "The value to filter by in the merge request list. If the value is empty do not filter.")
	@RegExFlags(Pattern.CASE_INSENSITIVE)
	private Pattern filter;

	/**
	 * Without a status parameter the default "Open" applies, and since filtering compares status
	 * by identity, each query returns exactly one status.
	 */
	@QueryParam("status")
	@DefaultValue("Open")
	@Parameter(description = "The status of the merge request to filter by.")
	private EMergeRequestStatus status;

	public SortAndPaginationOptions getSortAndPaginationOptions() {
		return sortAndPaginationOptions;
	}

	public Pattern getFilter() {
		return filter;
	}

	public EMergeRequestStatus getStatus() {
		return status;
	}
}
