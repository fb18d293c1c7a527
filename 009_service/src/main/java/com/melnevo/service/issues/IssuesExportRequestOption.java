/*
 * Holds the options of an issue export request: the format from the path, the issue query and
 * Test-Gap filter from query parameters, and four groups of bean parameters. JAX-RS injects every
 * field, and getters only expose them.
 */
package com.melnevo.service.issues;

import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaRequestAssessmentQueryOptions;
import com.melnevo.service.base.SortAndPaginationOptions;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

public class IssuesExportRequestOption {
	@PathParam("format")
	@Parameter(description = "The export format used.")
	private EIssuesExportFormat exportFormat;

	@QueryParam("query")
	@Parameter(description = "The current query.")
	private String issueQuery;

	/**
	 * Left null when the request has no tga-filter parameter.
	 */
	@QueryParam("tga-filter")
	private EIssueTgaFilterOption tgaFilter;

	/**
	 * Each bean parameter gathers its own fields from the same request.
	 */
	@BeanParam
	private IssueTgaParameters tgaParameters;

	/**
	 * Sorting and paging settings, exposed through getParameters.
	 */
	@BeanParam
	private SortAndPaginationOptions parameters;

	@BeanParam
	private CoverageSourceQueryParameters coverageSourceQueryParameters;

	@BeanParam
	private TgaRequestAssessmentQueryOptions assessmentOptions;

	/**
	 * The format used for the export.
	 */
	public EIssuesExportFormat getExportFormat() {
		return exportFormat;
	}

	/**
	 * The current query.
	 */
	public String getIssueQuery() {
		return issueQuery;
	}

	/**
	 * Null when the request omits tga-filter.
	 */
	public EIssueTgaFilterOption getTgaFilter() {
		return tgaFilter;
	}

	public IssueTgaParameters getTgaParameters() {
		return tgaParameters;
	}

	/**
	 * Returns the sorting and pagination options, despite the general getter name.
	 */
	public SortAndPaginationOptions getParameters() {
		return parameters;
	}

	/**
	 * Coverage source query parameters.
	 */
	public CoverageSourceQueryParameters getCoverageSourceQueryParameters() {
		return coverageSourceQueryParameters;
	}

	/**
	 * Query options for Test-Gap requests.
	 */
	public TgaRequestAssessmentQueryOptions getAssessmentOptions() {
		return assessmentOptions;
	}
}
