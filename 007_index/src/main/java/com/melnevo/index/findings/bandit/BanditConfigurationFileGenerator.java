/*
 * Builds Bandit's YAML configuration by trimming option names down to their part after the colon
 * and leaving everything else to a YamlLinterConfigurationFileGenerator created once in the
 * constructor.
 */
package com.melnevo.index.findings.bandit;

import com.melnevo.index.findings.YamlLinterConfigurationFileGenerator;

import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;

public class BanditConfigurationFileGenerator {

	private final YamlLinterConfigurationFileGenerator yamlGenerator;

	public BanditConfigurationFileGenerator(List<String> selectedChecks, List<String> selectedOptions,
			List<String> checkOptionValues, List<String> checkOptionTypes) {
		List<String> optionsWithoutPrefix = removeCheckId(selectedOptions);
		this.yamlGenerator = new YamlLinterConfigurationFileGenerator("tests", selectedChecks, optionsWithoutPrefix, checkOptionValues, checkOptionTypes);
	}

	/**
	 * Keeps the trimmed text after the colon, so "check:opt" becomes "opt".
	 */
	private List<String> removeCheckId(List<String> selectedOptions) {
		return selectedOptions.stream().map(s -> StringUtils.getLastPart(s, ":").trim()).toList();
	}

	public String generateConfiguration() {
		return yamlGenerator.generateConfiguration();
	}
}
