package com.melnevo.index.findings.golangcilint;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import eu.galriro.check.framework.core.option.EToolCheckOptionType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonSerializationException;

/**
 * Configuration file for GoLangCI-Lint. Represents the fields and structure
 * of the <a href="https://golangci-lint.run/docs/configuration/">config file</a>.
 * You need to use JSON format for this configuration file. Not all fields are
 * represented in here, just those we need.
 */
public class GoLangCILintConfigurationFile {

	private static final String RUN_PARAMETER = "run";
	private static final String OUTPUT_PARAMETER = "output";
	private static final String LINTERS_PARAMETER = "linters";
	private static final String ENABLED_LINTERS_PARAMETER = "enable";
	private static final String LINTERS_SETTINGS_PARAMETER = "linters-settings";

	@JsonProperty(RUN_PARAMETER)
	private Map<String, JsonNode> run;
	@JsonProperty(OUTPUT_PARAMETER)
	private Map<String, JsonNode> output;
	@JsonProperty(LINTERS_PARAMETER)
	private Map<String, Object> linters;
	@JsonProperty(LINTERS_SETTINGS_PARAMETER)
	private Map<String, LinkedHashMap<String, Object>> lintersSettings;

	@JsonCreator
	public GoLangCILintConfigurationFile(
			@JsonProperty(RUN_PARAMETER) Map<String, JsonNode> run,
			@JsonProperty(OUTPUT_PARAMETER) Map<String, JsonNode> output,
			@JsonProperty(LINTERS_PARAMETER) Map<String, Object> linters,
			@JsonProperty(LINTERS_SETTINGS_PARAMETER) Map<String, LinkedHashMap<String, Object>> lintersSettings) {
		this.run = run;
		this.output = output;
		this.linters = linters;
		this.lintersSettings = lintersSettings;
	}

	/**
	 * Adds the list of linters to enable into this configuration.
	 *
	 * @param linterIds linter identifiers
	 */
	public void addEnabledLinters(List<String> linterIds) {
		// Replaces any "enable" list already present, so the linters section holds exactly the
		// given ids afterwards. Throws if the linters map was absent from the parsed JSON and is
		// therefore null.
		this.linters.put("enable", linterIds);
	}

	/**
	 * Whether the option under settings for check/linter with id checkId
	 * can be added into the configuration. This check is required because there are some option combinations
	 * which cannot be simultaneously specified for a check/linter. For example, for check/linter goheader,
	 * we cannot specify both template and template-path options. So if the template option is already
	 * present, then the template-path option cannot be added, and vice versa.
	 *
	 * @param checkId check id under which option is under settings
	 * @param option  option name for the checkId
	 * @return whether the option can be added
	 */
	public boolean shouldAddOption(String checkId, String option) {
		if ("goheader".equals(checkId)) {
			if (!this.lintersSettings.containsKey(checkId)) {
				return true;
			}
			// Safe to dereference here because the containsKey check above guarantees an entry for
			// goheader.
			LinkedHashMap<String, Object> optionsMap = this.lintersSettings.get("goheader");
			if ("template".equals(option) && !optionsMap.containsKey("template-path")) {
				return true;
			}
			// Any goheader option other than template or template-path is rejected once goheader
			// settings exist, and so is either of those two when the other is already set.
			return "template-path".equals(option) && !optionsMap.containsKey("template");
		}
		// Every check other than goheader accepts any option without restriction.
		return true;
	}

	/**
	 * Adds a check/linter option into this configuration.
	 *
	 * @param checkId         check id of linter
	 * @param option          option name
	 * @param optionValueType type of the value for this option
	 * @param optionValue     value for option
	 */
	public void addCheckOption(String checkId, String option, String optionValueType, String optionValue)
			throws GoLangCILintException {
		// Both a Java null and the literal text "null" mean "keep the linter's default", so the
		// option is left out of the settings.
		if (optionValue == null || "null".equals(optionValue)) {
			return;
		}

		// Creates the per-check settings map on first use. A LinkedHashMap keeps the options in
		// insertion order in the serialized file.
		if (!this.lintersSettings.containsKey(checkId)) {
			this.lintersSettings.put(checkId, new LinkedHashMap<>());
		}

		// Normalize the option value type to the name of the matching EToolCheckOptionType constant
		// (e.g. "list" becomes STRING_LIST and "JsonNode" becomes JSON).
		String valueTypeText = optionValueType.toUpperCase();
		if ("LIST".equals(valueTypeText)) {
			valueTypeText = "STRING_LIST";
		}
		if ("JSONNODE".equals(valueTypeText)) {
			valueTypeText = "JSON";
		}
		// valueOf throws IllegalArgumentException for an unknown type name, and that exception is
		// not wrapped in GoLangCILintException.
		EToolCheckOptionType valueType = EToolCheckOptionType.valueOf(valueTypeText);
		try {
			Object value = GoLangCILintUtils.parseToConfigurationValue(valueType, optionValue);
			this.lintersSettings.get(checkId).put(option, value);
		} catch (JsonSerializationException e) {
			// Only value-parsing failures are converted to the checked exception, with the check
			// and option named in the message.
			throw new GoLangCILintException("Could not add option " + option + " into settings for check " + checkId, e);
		}
	}
}
