/*
 * A JAX-RS parameter bean for a findings export request. It reads the target path from the
 * "uniform-path" query parameter, with an empty default, and the output format from the "format"
 * path segment. Filtering and sorting come from nested beans filled from the same request's query
 * parameters. Unlike the list-request options, it has no pagination.
 */
package com.melnevo.service.findings.options;

import com.melnevo.index.findings.calculation.EFindingsExportFormat;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Options querying the current list of findings in a given format (CSV, XML, ...).
 */
public class FindingsExportRequestOptions {

	/** The uniform path. */
	@QueryParam("uniform-path")
	@Parameter(description = "The uniform path for which findings should be retrieved. This can be either a " +
			"concrete file or a container. In the latter case the recursive parameter can be used to specify " +
			"whether sub-trees should be considered.")
	@DefaultValue("")
	private UniformPath uniformPath;

	/** The export format. */
	@PathParam("format")
	@Parameter(description = "The export format used.")
	private EFindingsExportFormat exportFormat;

	/** The filter settings. */
	@BeanParam
	private FindingsFilterSettings findingsFilterSettings;

	/** The sort options. */
	@BeanParam
	private FindingSortOptions sortOptions;

	/**
	 * When "uniform-path" is absent, the value is converted from the empty default string rather
	 * than left null.
	 */
	public UniformPath getUniformPath() {
		return uniformPath;
	}

	/**
	 * Filled only when the resource path template declares {format}; there is no default.
	 */
	public EFindingsExportFormat getExportFormat() {
		return exportFormat;
	}

	public FindingsFilterSettings getFindingsFilterSettings() {
		return findingsFilterSettings;
	}

	/**
	 * Within these options, sort-by has no default and may be null, while sort-order defaults to
	 * ASCENDING.
	 */
	public FindingSortOptions getSortOptions() {
		return sortOptions;
	}
}
