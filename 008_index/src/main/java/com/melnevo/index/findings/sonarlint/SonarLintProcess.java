package com.melnevo.index.findings.sonarlint;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.index.configuration.tools.message.SonarLintMessageManager;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.filesystem.ClassPathUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;
import org.sonarsource.sonarlint.core.analysis.api.ClientInputFile;
import org.sonarsource.sonarlint.core.client.api.common.RuleDetails;
import org.sonarsource.sonarlint.core.client.api.common.analysis.Issue;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneAnalysisConfiguration;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneRuleDetails;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneSonarLintEngine;
import org.sonarsource.sonarlint.core.commons.RuleKey;

/**
 * Represents a SonarLint process that analyzes files which are scheduled for analysis on a concrete SonarLint engine
 * instance.
 *
 * @see SonarLintEnginePool
 */
public class SonarLintProcess {

	private final List<String> selectedOptions;
	private final List<String> checkOptionValues;
	private final @Nullable String javaSourceLevel;

	private static final Logger LOGGER = LogManager.getLogger();

	/** All languages that SonarLint rules are available for. */
	public static final UnmodifiableSet<ELanguage> ANALYZED_LANGUAGES;

	static {
		// This is filled once when the class loads. A configuration error becomes an
		// AssertionError, so the class cannot be used at all if the rule list cannot be read.
		EnumSet<ELanguage> analyzedLanguages = EnumSet.noneOf(ELanguage.class);
		try {
			SonarLintMessageManager messageManager = SonarLintMessageManager.getInstance();
			for (CheckMapping rule : messageManager.getRules()) {
				analyzedLanguages.add(SonarLintMessageManager.getRuleLanguage(rule.checkId));
			}
			ANALYZED_LANGUAGES = CollectionUtils.asUnmodifiable(analyzedLanguages);
		} catch (ProjectConfigurationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Creates new SonarLint process. Each entry of {@code selectedOptions} has the form {@code checkId#optionId} and
	 * its value is the entry at the same index in {@code checkOptionValues}.
	 */
	public SonarLintProcess(List<String> selectedOptions, List<String> checkOptionValues,
			@Nullable String javaSourceLevel) {
		this.selectedOptions = selectedOptions;
		this.checkOptionValues = checkOptionValues;
		this.javaSourceLevel = javaSourceLevel;
	}

	/**
	 * Executes SonarLint on the given elements.
	 *
	 * @return Found SonarLint issues as a map of SonarLint issues to the path of the file in which they occurred.
	 */
	public ListMap<String, SonarLintFinding> execute(StandaloneSonarLintEngine engine, File tempDirectory,
			List<RuleKey> includedRules, Map<String, TokenElementInfo> elementsByPath) throws ProjectConfigurationException {
		SonarLintFindingsCollector findingsCollector = new SonarLintFindingsCollector(elementsByPath);
		execute(engine, tempDirectory, includedRules, elementsByPath, findingsCollector);
		return findingsCollector.getFindings();
	}

	/**
	 * Executes sonarlint for the given elementsByPath.
	 *
	 * @param elementsByPath elements to be analyzed
	 * @param findingsCollector instance to collect all findings
	 */
	private void execute(StandaloneSonarLintEngine engine, File tempDirectory, List<RuleKey> includedRules,
			Map<String, TokenElementInfo> elementsByPath, SonarLintFindingsCollector findingsCollector) {
		List<RuleKey> excludedRules = new ArrayList<>();
		// Every rule the engine knows but that is not in the included list is excluded explicitly,
		// so the engine's default rules do not run as well.
		Set<String> includedRuleIds = includedRules.stream().map(RuleKey::toString).collect(Collectors.toSet());
		for (RuleDetails rule : engine.getAllRuleDetails()) {
			if (!includedRuleIds.contains(rule.getKey())) {
				RuleKey ruleKey = RuleKey.parse(rule.getKey());
				excludedRules.add(ruleKey);
			}
		}
		StandaloneAnalysisConfiguration configuration = createSonarLintConfiguration(tempDirectory, includedRules,
				elementsByPath.values(), excludedRules, buildParameterMap(engine));
		try {
			// The scanned base directory must not be empty. A dummy file is created before every
			// analysis, including each isolated rerun.
			ensureDirectoryIsNotEmpty(tempDirectory);
			engine.analyze(configuration, findingsCollector::handleIssue, SonarLintEnginePool.createSonarMessageLogger(
					LOGGER), null);
		} catch (Throwable t) {
			LOGGER.error("Error while executing sonarlint", t);
			// On failure, each file is analysed again on its own with the same collector. Findings
			// already collected by the failed run stay, so a file may get duplicate findings. A
			// single file that fails is only logged, which also ends the recursion.
			if (elementsByPath.size() > 1) {
				// re-run SonarLint for each file in isolation so that a single erroneous file does not prevent
				// findings for the other files
				LOGGER.warn("SonarLint had errors. Re-running on files in isolation.");
				for (Map.Entry<String, TokenElementInfo> entry : elementsByPath.entrySet()) {
					execute(engine, tempDirectory, includedRules, Collections.singletonMap(entry.getKey(), entry.getValue()), findingsCollector);
				}
			}
		}
	}

	/**
	 * Creates a dummy file in the given directory so that the directory scanned by SonarLint is not empty.
	 *
	 * @param tempDirectory the temporary directory to scan
	 */
	private static void ensureDirectoryIsNotEmpty(File tempDirectory) {
		try {
			new File(tempDirectory, "melnevo-dummy-file.js").createNewFile();
		} catch (IOException e) {
			LOGGER.error("Could not create empty dummy file in SonarLint temp directory {}",
					tempDirectory.getAbsolutePath(), e);
		}
	}

	/**
	 * creates map with {@link RuleKey} as key and another map as value containing the mapping from the key for a given
	 * Sonar lint option with the corresponding value for it
	 */
	private Map<RuleKey, Map<String, String>> buildParameterMap(StandaloneSonarLintEngine engine) {
		Map<RuleKey, Map<String, String>> parameters = new HashMap<>();
		for (int i = 0; i < selectedOptions.size(); i++) {
			// An entry without '#' yields the same text for check id and option id. Options are
			// paired with checkOptionValues by index, so that list must be at least as long as
			// selectedOptions.
			String checkId = StringUtils.getFirstPart(selectedOptions.get(i), "#");
			String optionsId = StringUtils.getLastPart(selectedOptions.get(i), "#");
			String optionsValue = checkOptionValues.get(i);

			Optional<StandaloneRuleDetails> rule = engine.getRuleDetails(checkId);
			if (rule.isPresent()) {
				RuleKey ruleKey = RuleKey.parse(rule.get().getKey());
				Map<String, String> values = new HashMap<>();
				// Several options of the same rule are merged into one map. A repeated option id
				// keeps the last value.
				if (parameters.containsKey(ruleKey)) {
					values = parameters.get(ruleKey);
				}
				values.put(optionsId, optionsValue);
				parameters.put(ruleKey, values);
			} else {
				// Options for unknown rules don't fail the analysis, they are only warned about.
				LOGGER.warn("SonarLint option '{}' belongs to unknown check '{}'.", optionsId, checkId);
			}
		}
		return parameters;
	}

	private StandaloneAnalysisConfiguration createSonarLintConfiguration(File tempDirectory, List<RuleKey> includedRules,
																		 Collection<TokenElementInfo> elements, List<RuleKey> excludedRules,
																		 Map<RuleKey, Map<String, String>> parameters) {
		StandaloneAnalysisConfiguration.Builder configurationBuilder = StandaloneAnalysisConfiguration.builder()
				.addInputFiles(CollectionUtils.map(elements, SonarLintInputFile::new))
				.addIncludedRules(includedRules)
				.addExcludedRules(excludedRules)
				.setBaseDir(tempDirectory.toPath())
				.addRuleParameters(parameters);

		preventWarnings(configurationBuilder, tempDirectory);

		// Only set the Java source level if one is configured, otherwise SonarLint uses its default.
		if (!StringUtils.isEmpty(javaSourceLevel)) {
			configurationBuilder.putExtraProperty("sonar.java.source", javaSourceLevel);
		}

		return configurationBuilder.build();
	}

	/**
	 * Suppress warnings like "Java Semantic and Security analysis was skipped as property "sonar.java.binaries" was
	 * not set."
	 */
	private static void preventWarnings(StandaloneAnalysisConfiguration.Builder configurationBuilder, File tempDirectory) {
		configurationBuilder.putExtraProperty("sonar.sourceEncoding", "UTF-8");

		// Java binaries and libraries must point to existing locations; the Log4j jar serves as library.
		configurationBuilder.putExtraProperty("sonar.java.binaries", tempDirectory.getAbsolutePath());
		// The jar that holds the Log4j Logger class is passed as a library only because the
		// property needs an existing file.
		File log4jJarFile = FileSystemUtils.extractJarFileFromJarURL(ClassPathUtils.obtainClassFileURL(Logger.class));
		configurationBuilder.putExtraProperty("sonar.java.libraries", log4jJarFile.getAbsolutePath());
		configurationBuilder.putExtraProperty("sonar.java.test.libraries", log4jJarFile.getAbsolutePath());
	}

	/**
	 * Convenience class which collects all SonarLint issues using {@code findings} as memory.
	 */
	private static class SonarLintFindingsCollector {

		private final ListMap<String, SonarLintFinding> findings = new ListMap<>();
		private final Map<String, TokenElementInfo> elementsByPath;

		private SonarLintFindingsCollector(Map<String, TokenElementInfo> elementsByPath) {
			this.elementsByPath = elementsByPath;
		}

		private ListMap<String, SonarLintFinding> getFindings() {
			// Findings are added under a lock, since issues may be reported from several threads.
			// The copy is taken under the same lock.
			synchronized (findings) {
				return new ListMap<>(findings);
			}
		}

		private void handleIssue(Issue issue) {
			ClientInputFile inputFile = issue.getInputFile();
			if (inputFile == null) {
				LOGGER.error("Encountered SonarLint issue without affected file: {} ({})", issue.getMessage(), issue);
				return;
			}
			String uniformPath = inputFile.relativePath();
			// Findings are looked up by the uniform path given to SonarLintInputFile. A path with
			// no matching element is dropped after a warning.
			TokenElementInfo element = elementsByPath.get(uniformPath);
			if (element == null) {
				// this can only occur when SonarLint doesn't report the correct path. This would be a bug.
				LOGGER.warn(
						"SonarLint rule {} returned finding for file {} that was not part of the input!",
						issue.getRuleKey(),
						uniformPath
				);
				return;
			}
			if (element.isFilteredCompletely()) {
				// findings of completely filtered files are dropped
				return;
			}
			SonarLintFinding finding = SonarLintFinding.of(issue);

			// Adjust line numbers if the file was expanded from Java module imports
			if (inputFile instanceof SonarLintInputFile sonarLintInputFile) {
				ModuleImportLineMapping lineMapping = sonarLintInputFile.getLineMapping();
				// A finding that starts in a generated import line has no original line, so it is
				// dropped before its line numbers are mapped back.
				if (lineMapping.hasTransformations()) {
					// Ignore findings in artificial import lines
					if (finding.getStartLine() != null && lineMapping.isLineInExpandedSection(finding.getStartLine())) {
						return;
					}
					// Adjust line numbers to match original source
					finding = adjustFindingLineNumbers(finding, lineMapping);
				}
			}

			synchronized (findings) {
				findings.add(uniformPath, finding);
			}
		}

		/**
		 * Adjusts the line numbers in a finding to match the original source after module import expansion.
		 */
		private static SonarLintFinding adjustFindingLineNumbers(
				SonarLintFinding finding,
				ModuleImportLineMapping lineMapping
		) {
			// Only line numbers are mapped back. Column offsets stay as they are, because the
			// expansion adds or removes whole lines only.
			Integer adjustedStartLine = Optional.ofNullable(finding.getStartLine())
					.map(lineMapping::toOriginalLine)
					.orElse(null);
			Integer adjustedEndLine = Optional.ofNullable(finding.getEndLine())
					.map(lineMapping::toOriginalLine)
					.orElse(null);
			return new SonarLintFinding(
					finding.getMessage(),
					finding.getRuleKey(),
					adjustedStartLine,
					finding.getStartLineOffset(),
					adjustedEndLine,
					finding.getEndLineOffset()
			);
		}

	}

	/**
	 * Returns a mapping from deprecated to current rule keys supported by our SonarLint version.
	 */
	public static Map<String, String> getDeprecatedRuleKeysMapping() throws SolmeRioException {
		Map<String, String> mapping = new HashMap<>();
		StandaloneSonarLintEngine engine = null;

		try {
			engine = SonarLintEnginePool.createEngine();

			for (RuleDetails sonarLintRule : engine.getAllRuleDetails()) {
				if (sonarLintRule instanceof StandaloneRuleDetails ruleDetails) {
					addDeprecatedRules(mapping, ruleDetails);
				}
			}

		} catch (IOException e) {
			throw new SolmeRioException(e);
		} finally {
			// The engine is returned even if creating it failed, in which case null is passed on.
			SonarLintEnginePool.returnEngine(engine);
		}

		return mapping;
	}

	private static void addDeprecatedRules(Map<String, String> mapping, StandaloneRuleDetails sonarLintRule) {
		for (RuleKey deprecatedKey : sonarLintRule.getDeprecatedKeys()) {
			// If several rules share a deprecated key, the rule visited last wins.
			mapping.put(deprecatedKey.toString(), sonarLintRule.getKey());
		}
	}

}
