package com.melnevo.index.report.parser.sonarqube;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Typed representation of rule metadata as returned by the SonarQube Web API.
 *
 * @param key                    unique identifier of the rule (e.g., "squid:S1192")
 * @param name                   human-readable name of the rule
 * @param severity               legacy severity level (INFO, MINOR, MAJOR, CRITICAL, BLOCKER)
 * @param type                   legacy issue type (BUG, VULNERABILITY, CODE_SMELL)
 * @param descriptionSections    list of sections containing rule descriptions
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record SonarqubeRuleDetails(
		@Nullable String key,
		@Nullable String name,
		@Nullable String severity,
		@Nullable String type,
		@Nullable List<DescriptionSection> descriptionSections) {

	/**
	 * A section of the rule description, such as "root_cause" or "assess_the_problem".
	 *
	 * @param key     section identifier (e.g., "root_cause", "assess_the_problem")
	 * @param content HTML content of the section
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public record DescriptionSection(
			@Nullable String key,
			@Nullable String content) {
	}
}
