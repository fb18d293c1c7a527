package com.melnevo.index.configuration.tools;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Represents a rule provided by one of the rule-based input formats.
 */
public class Rule {

	/**
	 * Used to identify the rule within the tool, E.g., "SA1200"
	 */
	@JsonProperty("id")
	public String id;

	/**
	 * Message that a finding will have when the rule matches.
	 */
	@JsonProperty("message")
	public String message;

	/**
	 * Detailed description of the rule. Usually also contains examples, links, and remediation steps.
	 */
	@JsonProperty("description")
	public String description;

	/**
	 * Category of the rule
	 */
	@JsonProperty("category")
	public String category;

	/**
	 * Severity of the rule if given.
	 */
	@JsonProperty("severity")
	public @Nullable String severity;

	/**
	 * The programming language this rule applies to if given.
	 */
	@JsonProperty("language")
	public @Nullable String language;

	/**
	 * Type of the rule if given.
	 */
	@JsonProperty("type")
	public @Nullable String type;

}
