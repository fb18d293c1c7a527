/*
 * Holds the query parameters of the redundant literal endpoint; JAX-RS fills the annotated fields
 * from the request and the getters expose them read-only. The public constants are the parameter
 * names.
 */
package com.melnevo.service.audit;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.regex.Pattern;

import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * This class takes parameter needed for the Redundant Literal REST API.
 */
public class RedundantLiteralQueryOptions {

	public static final String UNIFORM_PATH = "uniform-path";
	public static final String MIN_LITERAL_SIZE = "min-literal";
	public static final String MIN_OCCURRENCES = "min-occurrences";
	public static final String LOCAL_SCOPE_METRIC = "local-scope-metric";
	public static final String INCLUDE_REGEX_PARAMETER_NAME = "include-regex";
	public static final String EXCLUDE_REGEX_PARAMETER_NAME = "exclude-regex";
	/**
	 * The include pattern defaults to matching every literal. The exclude pattern has no default,
	 * so it is null when the parameter is missing.
	 */
	private static final String DEFAULT_INCLUDE_REGEX = ".*";

	@Parameter(description = "The sub path")
	@QueryParam(UNIFORM_PATH)
	private UniformPath uniformPath;

	/**
	 * The int and boolean parameters fall back to 0 and false when they are absent from the
	 * request.
	 */
	@Parameter(description = "The minimum size of the literal")
	@QueryParam(MIN_LITERAL_SIZE)
	private int minLiteralSize;

	@Parameter(description = "The minimum occurrences of the literal")
	@QueryParam(MIN_OCCURRENCES)
	private int minOccurrences;

	@Parameter(description = "Constraint metric to local scope.")
	@QueryParam(LOCAL_SCOPE_METRIC)
	private boolean localScopeMetric;

	@Parameter(description = "Regex to include literals.")
	@QueryParam(INCLUDE_REGEX_PARAMETER_NAME)
	@DefaultValue(DEFAULT_INCLUDE_REGEX)
	private Pattern includeRegex;

	@Parameter(description = "Regex to exclude literals.")
	@QueryParam(EXCLUDE_REGEX_PARAMETER_NAME)
	private Pattern excludeRegex;

	public UniformPath getPath() {
		return uniformPath;
	}

	public int getMinLiteralSize() {
		return minLiteralSize;
	}

	public int getMinOccurrences() {
		return minOccurrences;
	}

	public boolean isLocalScopeMetric() {
		return localScopeMetric;
	}

	public Pattern getIncludeRegex() {
		return includeRegex;
	}

	public Pattern getExcludeRegex() {
		return excludeRegex;
	}
}
