package com.melnevo.index.findings.sonarlint.dev_utils;

import com.melnevo.index.configuration.tools.SonarLintConfiguration;

import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.option.EToolCheckOptionType;
import eu.galriro.check.framework.core.option.ToolCheckOption;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneRuleDetails;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneRuleParam;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneRuleParamType;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneSonarLintEngine;

/**
 * Uses the SonarLint engine and the existing check options TSV file to regenerate the check options TSV file in the
 * melnevo index resources. See
 * {@link com.melnevo.index.findings.sonarlint.SonarLintRulesExtractor}.
 */
public class SonarLintRuleOptionsExtractor {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Column order must match the fields emitted by writeLine: check, option, name, description,
	 * type, default.
	 */
	private static final String TSV_OPTIONS_HEADER_ROW = "Check ID\tOption ID\tReadable Name\tDescription\tType\tDefault Value";

	/**
	 * Relative to the working directory, so the updater must be started from the repository root
	 * or the file lands elsewhere.
	 */
	private static final File SONAR_LINT_CHECK_OPTIONS = new File(
			"server/com.melnevo.index/src/main/resources/com/melnevo/index/configuration/tools/message/sonarlint/check-options.tsv");

	private final StandaloneSonarLintEngine engine;

	public SonarLintRuleOptionsExtractor(StandaloneSonarLintEngine engine) {
		this.engine = engine;
	}

	/** Executes the extractor. */
	public void execute() throws SolmeRioException, IOException {
		// Read from the classpath copy of the same TSV that regenerateCheckOptionsFile overwrites
		// on disk.
		Set<ToolCheckOption> existingOptions = getExistingSonarLintOptionsBySonarRuleID();
		// Figure out options for removed rules, not in use anymore in the new version. These options will not be
		// exported.
		Set<ToolCheckOption> deletedOptions = determineRemovedOptions(existingOptions);
		// Removal must happen before new options are added, or a dropped option would be written
		// back out.
		existingOptions.removeAll(deletedOptions);

		// Iterate over all rules for the new plugin, and add all options that are not already in the options TSV.
		addNewCheckOptions(existingOptions);

		// Only existing options that survived plus newly built ones are written, so the file is
		// rewritten completely.
		regenerateCheckOptionsFile(existingOptions);
	}

	/**
	 * Rows follow the iteration order of the set, so a sorted set yields a stable file.
	 */
	private static void regenerateCheckOptionsFile(Set<ToolCheckOption> options) throws IOException {
		List<String> checkOptions = new ArrayList<>();
		checkOptions.add(TSV_OPTIONS_HEADER_ROW);
		for (ToolCheckOption option : options) {
			checkOptions.add(writeLine(option));
		}
		FileSystemUtils.writeLines(SONAR_LINT_CHECK_OPTIONS, checkOptions, StandardCharsets.UTF_8);
		LOGGER.info("New options TSV file has been written to " + SONAR_LINT_CHECK_OPTIONS);
	}

	private static Set<ToolCheckOption> getExistingSonarLintOptionsBySonarRuleID() {
		Resource optionsFile = Resource.of(SonarLintConfiguration.class, "message/sonarlint/check-options.tsv");
		return CheckMappingAndCheckOptionTSVUtils.readCheckOptionsFromTsv(optionsFile);
	}

	/**
	 * Figure out options for removed rules, not in use anymore in the new version. The options will be reported and we
	 * use this info for creating migrations manually (if needed). These options should not be exported.
	 */
	private Set<ToolCheckOption> determineRemovedOptions(Set<ToolCheckOption> existingOptions) {
		// A TreeSet relies on ToolCheckOption's natural ordering; removeAll matches on that same
		// equality.
		Set<ToolCheckOption> removedOptions = new TreeSet<>();
		for (ToolCheckOption option : existingOptions) {
			Optional<StandaloneRuleDetails> ruleDetails = engine.getRuleDetails(option.checkId);

			// A rule unknown to the engine drops all its options, without a warning, unlike a
			// dropped parameter.
			if (ruleDetails.isEmpty()) {
				removedOptions.add(option);
				continue;
			}

			// Parameters are compared by key, which is what is stored as the option ID.
			Set<String> paramIds = ruleDetails.get().paramDetails().stream().map(StandaloneRuleParam::key)
					.collect(Collectors.toSet());
			if (!paramIds.contains(option.optionId)) {
				removedOptions.add(option);
				LOGGER.warn("Option " + option.optionId + " of rule " + option.checkId
						+ " is no longer supported by SonarLint. Please verify this manually and write a migration.");
			}
		}
		return removedOptions;
	}

	/**
	 * Iterates over all options for rules in the engine, and adds their representations as {@link ToolCheckOption}s to
	 * an existing set.
	 */
	private void addNewCheckOptions(Set<ToolCheckOption> availableOptions) {
		// Options already present are not replaced by the add when the set considers them equal,
		// so existing names and descriptions are kept.
		engine.getAllRuleDetails().forEach(rule -> rule.paramDetails().forEach(param -> {
			ToolCheckOption option = buildCheckOption(rule, param);
			availableOptions.add(option);
		}));
	}

	private static ToolCheckOption buildCheckOption(StandaloneRuleDetails rule, StandaloneRuleParam param) {
		EToolCheckOptionType type = parseType(param.type());
		// The rule key is appended so that identically named parameters of different rules stay
		// distinguishable, e.g. "max (java:S100)".
		String name = param.name() + " (" + rule.getKey() + ")";
		// A null description is written as an empty column instead of the text "null".
		String description = StringUtils.emptyIfNull(param.description());
		return new ToolCheckOption(rule.getKey(), param.key(), name, description, type, param.defaultValue());
	}

	private static EToolCheckOptionType parseType(StandaloneRuleParamType sonarLintType) {
		// TEXT has no same-named option type and is mapped by hand; every other type must match an
		// EToolCheckOptionType constant ignoring case.
		if (sonarLintType == StandaloneRuleParamType.TEXT) {
			return EToolCheckOptionType.MULTILINE_STRING;
		}
		return EnumUtils.valueOfIgnoreCase(EToolCheckOptionType.class, sonarLintType.toString());
	}

	/** Returns a line representing the given option for the TSV options file. */
	private static String writeLine(ToolCheckOption option) {
		// Only the part after the last "#" of the qualified ID goes into the option column.
		String optionId = StringUtils.getLastPart(option.fullQualifiedID, "#");
		return option.checkId + "\t" + optionId + "\t" + option.getReadableName() + "\t" + option.getDescription()
				+ "\t" + option.type + "\t" + StringUtils.emptyIfNull(option.getDefaultValue());
	}
}
