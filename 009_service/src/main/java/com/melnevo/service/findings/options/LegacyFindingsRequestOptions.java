/*
 * A JAX-RS parameter bean that gathers filter, sort, pagination and response-format options, each
 * as a nested bean filled from the same request's query parameters. It has no uniform-path field,
 * so the path comes from elsewhere in the request.
 */
package com.melnevo.service.findings.options;

import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsPaginationOptions;

import jakarta.ws.rs.BeanParam;

/**
 * Request options containing current findings.
 */
public class LegacyFindingsRequestOptions {

	/** The filter settings. */
	@BeanParam
	private FindingsFilterSettings findingsFilterSettings;

	/** The sort options. */
	@BeanParam
	private FindingSortOptions sortOptions;

	/** The pagination options. */
	@BeanParam
	private FindingsPaginationOptions paginationOptions;

	/** Response format options. */
	@BeanParam
	private LegacyFindingResponseFormatOptions responseFormat;

	public FindingsFilterSettings getFindingsFilterSettings() {
		return findingsFilterSettings;
	}

	/**
	 * sort-by may be null when absent; sort-order defaults to ASCENDING.
	 */
	public FindingSortOptions getSortOptions() {
		return sortOptions;
	}

	public FindingsPaginationOptions getPaginationOptions() {
		return paginationOptions;
	}

	/**
	 * Holds the "with-count" flag, false when absent, and the optional "format" export value,
	 * which may be null.
	 */
	public LegacyFindingResponseFormatOptions getResponseFormat() {
		return responseFormat;
	}
}
