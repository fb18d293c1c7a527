/*
 * Query-string filters for the rules query, binding the repeated languages and tools keys into
 * lists of enum values; AnalysisProfileRulesQueryParams extends it with profile-specific keys.
 */
package com.melnevo.service.rules;

import com.melnevo.core.analysis.configuration.model.EAnalysisTool;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import java.util.List;

/**
 * Additional information to refine the rules and metrics query.
 */
class RulesQueryParams {

	@Parameter(description = "The language for which to get rules.")
	@QueryParam("languages")
	List<ELanguage> languages;

	@Parameter(description = "The tools for which to get rules.")
	@QueryParam("tools")
	List<EAnalysisTool> tools;

}
