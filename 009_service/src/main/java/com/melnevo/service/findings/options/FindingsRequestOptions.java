/*
 * A JAX-RS parameter bean for listing current findings. It reads a target path and a
 * case-insensitivity flag from query parameters, and builds filter, sort and pagination options as
 * nested beans from the same request. Callers read the values through getters only, because the
 * framework fills the fields by injection.
 */
package com.melnevo.service.findings.options;

import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsPaginationOptions;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Options for querying the current list of findings.
 */
public class FindingsRequestOptions {

	/** The case-insensitive-path parameter name. */
	public static final String CASE_INSENSITIVE_PATH_QUERY_PARAM = "case-insensitive-path";

	/** The uniform path. */
	@QueryParam("uniform-path")
	@Parameter(description = "The uniform path for which findings should be retrieved. This can be either a " +
			"concrete file or a container.")
	@DefaultValue("")
	private UniformPath uniformPath;

	/** The caseInsensitive flag. */
	@QueryParam(CASE_INSENSITIVE_PATH_QUERY_PARAM)
	@Parameter(description = "If this is true, the uniform path will be treated case-insensitive. This may be used " +
			"if the file casing may be different to the one on the Melnevo server.")
	@DefaultValue("false")
	private boolean caseInsensitivePath;

	/** The filter settings. */
	@BeanParam
	private FindingsFilterSettings findingsFilterSettings;

	/** The sort options. */
	@BeanParam
	private FindingSortOptions sortOptions;

	/** The pagination options. */
	@BeanParam
	private FindingsPaginationOptions paginationOptions;

	/**
	 * An absent "uniform-path" gives the value converted from the empty default string, not null.
	 */
	public UniformPath getUniformPath() {
		return uniformPath;
	}

	/**
	 * Defaults to false, so an absent parameter means the path is matched with its exact casing.
	 */
	public boolean isCaseInsensitivePath() {
		return caseInsensitivePath;
	}

	public FindingsFilterSettings getFindingsFilterSettings() {
		return findingsFilterSettings;
	}

	/**
	 * sort-by has no default and may be null when not sent; sort-order falls back to ASCENDING.
	 */
	public FindingSortOptions getSortOptions() {
		return sortOptions;
	}

	/**
	 * Built from the request's query parameters by FindingsPaginationOptions itself.
	 */
	public FindingsPaginationOptions getPaginationOptions() {
		return paginationOptions;
	}
}
