package com.melnevo.index.findings.abaplint;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import eu.galriro.check.framework.core.option.EToolCheckOptionType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/** Represents an abapLint configuration file. */
public class ABAPLintConfigurationFile {
	/**
	 * The option key representing the "exclude" attribute of a rule.
	 */
	public static final String DEFAULT_OPTION_EXCLUDE_FIELD = "exclude";

	/**
	 * The option key representing the "severity" attribute of a rule.
	 */
	public static final String DEFAULT_OPTION_SEVERITY_FIELD = "severity";

	/** The parameter of the file that describes the abapLint language version. */
	private static final String LANGUAGE_VERSION_FIELD = "version";
	private static final String GLOBAL_SECTION_PARAMETER = "global";
	private static final String DEPENDENCIES_SECTION_PARAMETER = "dependencies";
	private static final String SYNTAX_SECTION_PARAMETER = "syntax";
	private static final String RULES_SECTION_PARAMETER = "rules";

	@JsonProperty(GLOBAL_SECTION_PARAMETER)
	private Map<String, Object> global;

	@JsonProperty(DEPENDENCIES_SECTION_PARAMETER)
	private List<Dependency> dependencies;

	@JsonProperty(SYNTAX_SECTION_PARAMETER)
	private Map<String, Object> syntax;

	@JsonProperty(RULES_SECTION_PARAMETER)
	private Map<String, LinkedHashMap<String, Object>> rules;

	/** Constructor. */
	@JsonCreator
	public ABAPLintConfigurationFile(@JsonProperty(GLOBAL_SECTION_PARAMETER) Map<String, Object> global,
									 @JsonProperty(DEPENDENCIES_SECTION_PARAMETER) List<Dependency> dependencies,
									 @JsonProperty(SYNTAX_SECTION_PARAMETER) Map<String, Object> syntax,
									 @JsonProperty(RULES_SECTION_PARAMETER) Map<String, LinkedHashMap<String, Object>> rules) {
		this.global = global;
		// Only dependencies gets a default on null; global, syntax and rules stay null when
		// absent, and the methods that use them then throw NullPointerException.
		this.dependencies = dependencies == null ? new ArrayList<>() : dependencies;
		this.syntax = syntax;
		this.rules = rules;
	}

	/**
	 * Returns the specified rules.
	 */
	public Map<String, LinkedHashMap<String, Object>> getRules() {
		return rules;
	}

	/**
	 * Returns {@code true} if the syntax section contains the specified version
	 * entry, or {@code false} otherwise.
	 */
	public boolean hasLanguageVersion() {
		return syntax.containsKey(LANGUAGE_VERSION_FIELD);
	}

	/** Returns the abaplint language version, or an empty string if not set. */
	public String getLanguageVersion() {
		if (hasLanguageVersion()) {
			return syntax.get(LANGUAGE_VERSION_FIELD).toString();
		}
		return "";
	}

	/**
	 * Returns {@code true} if the "rules" section contains the specified rule, or
	 * {@code false} otherwise.
	 */
	public boolean hasCheck(String rule) {
		return rules.containsKey(rule);
	}

	/**
	 * Gets the options of the specified rule.
	 */
	public Map<String, Object> getRuleOptions(String rule) {
		if (hasCheck(rule)) {
			return rules.get(rule);
		}
		return new LinkedHashMap<>();
	}

	/**
	 * Returns the value of the option "optionName" of the rule with ID "rule" as a
	 * string with respect to the specified "optionTypeName" parameter. If the
	 * option is not found, {@code null} is returned.
	 */
	public @Nullable String getOptionValueAsString(String rule, String optionName, String optionTypeName) {
		// A rule whose option is present but explicitly null is treated as missing and returns
		// null, the same as an unknown rule.
		if (hasCheck(rule) && (getRuleOptions(rule).get(optionName) != null)) {
			// Only the JSON option type is serialized back to JSON text; every other type uses
			// toString, so a list comes out in Java's "[a, b]" form.
			if (optionTypeName.equals(EToolCheckOptionType.JSON.getTypeName())) {
				return JsonUtils.serializeToJSON(getRuleOptions(rule).get(optionName));
			} else {
				return getRuleOptions(rule).get(optionName).toString();
			}
		}
		return null;
	}

	/**
	 * Sets the abaplint language version to the specified value.
	 */
	public void setLanguageVersion(String languageVersion) {
		syntax.put(LANGUAGE_VERSION_FIELD, languageVersion);
	}

	/** Adds a dependency folder to the configuration file. */
	public void addDependencyFolder(String folder) {
		// Only folder is set; url and files stay null in the serialized dependency.
		dependencies.add(new Dependency(null, folder, null));
	}

	/**
	 * Initializes a rule of the specified check ID, with default configuration
	 * options ("exclude" and "severity: error").
	 */
	public void addRuleWithDefaultOptions(String checkId) {
		LinkedHashMap<String, Object> defaultOptions = new LinkedHashMap<>();
		defaultOptions.put(DEFAULT_OPTION_EXCLUDE_FIELD, CollectionUtils.<String>emptyList());
		// The severity is written as "Error" with a capital letter, which the Javadoc does not
		// show.
		defaultOptions.put(DEFAULT_OPTION_SEVERITY_FIELD, "Error");
		rules.put(checkId, defaultOptions);
	}

	/**
	 * Adds the specified check option ID, option value and option type to the
	 * rule's options.
	 */
	public void addCheckOption(String checkId, String optionId, String optionTypeAsString, String optionValueAsString)
			throws JsonSerializationException {
		CCSMAssert.isTrue(rules.containsKey(checkId), "No abapLint rule found for option " + optionId);
		// Overwrites any existing value for this option, including the default exclude and
		// severity entries.
		rules.get(checkId).put(optionId, parseOptionValue(optionTypeAsString, optionValueAsString));
	}

	/**
	 * Parses the option value to the type of the specified option type.
	 */
	private static Object parseOptionValue(String optionType, String optionValueAsString)
			throws JsonSerializationException {
		Object optionValue;
		switch (optionType) {
		case "Boolean" -> optionValue = Boolean.valueOf(optionValueAsString);
		case "Integer" -> optionValue = Integer.valueOf(optionValueAsString);
		// The enclosing square brackets are stripped first, so a value written as "[a, b]" is read
		// as the list a, b; a null value becomes the text "null".
		case "List" -> optionValue = CollectionUtils.parseMultiValueStringToList(
				StringUtils.stripPrefix(StringUtils.stripSuffix(String.valueOf(optionValueAsString), "]"), "["), true);
		case "JsonNode" -> optionValue = JsonUtils.deserializeFromJson(optionValueAsString);
		// Unknown types are kept as raw strings, and null becomes an empty string.
		default -> optionValue = (optionValueAsString == null) ? "" : optionValueAsString;
		}
		return optionValue;
	}

	/** A dependency in the abapLint configuration file. */
	private record Dependency(String url, String folder, String files) {

		@JsonCreator
		private Dependency {

		}
	}

}
