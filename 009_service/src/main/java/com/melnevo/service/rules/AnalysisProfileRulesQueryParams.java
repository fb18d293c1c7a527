/*
 * Query-string holder for the analysis-profile variant of the rules query, adding flags for
 * disabled rules, disabled groups and create mode, plus a code scope name, to the inherited
 * language and tool filters.
 */
package com.melnevo.service.rules;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

/**
 * Additional parameters for analysis profile specific rules query.
 */
public class AnalysisProfileRulesQueryParams extends RulesQueryParams {

	/**
	 * Bound from the includeDisabledRules key rather than from the field name; when the key is
	 * absent the field stays false.
	 */
	@Parameter(description = "Whether to include rules that are disabled for the " +
			"given project or analysis profile. Default: false.")
	@QueryParam("includeDisabledRules")
	boolean includeDisabledRulesAndMetrics;

	@Parameter(description = "Whether to include analysis groups that are disabled for the " +
			"given project or analysis profile. Default: false.")
	@QueryParam("includeDisabledGroups")
	boolean includeDisabledGroups;

	@Parameter(description = "Whether the current analysis profile is on create mode. ")
	@QueryParam("createMode")
	boolean createMode;

	/**
	 * Stays null when the key is absent from the query.
	 */
	@Parameter(description = "The code scope the rules should be calculated for. " +
			"If no code scope is specified, the default code scope is selected.")
	@QueryParam("codeScope")
	String codeScope;
}
