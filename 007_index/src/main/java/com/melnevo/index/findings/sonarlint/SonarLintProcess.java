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
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.filesystem.ClassPathUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.sonarsource.sonarlint.core.analysis.api.ClientInputFile;
import org.sonarsource.sonarlint.core.client.api.common.RuleDetails;
import org.sonarsource.sonarlint.core.client.api.common.analysis.Issue;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneAnalysisConfiguration;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneRuleDetails;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneSonarLintEngine;
import org.sonarsource.sonarlint.core.commons.RuleKey;

/** Runs checks of all SonarLint tools together. */
public class SonarLintProcess {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Languages analyzed by the mapped SonarLint rules */
	public static final UnmodifiableSet<ELanguage> ANALYZED_LANGUAGES;

	/** Chosen options by the user */
	private final List<String> selectedOptions;

	/** The values of the selected options */
	private final List<String> checkOptionValues;

	private final @Nullable String javaSourceLevel;

	static {
		// Every language that at least one mapped SonarLint rule targets is collected once into
		// this set; the EnumSet drops duplicates from rules sharing a language.
		EnumSet<ELanguage> analyzedLanguages = EnumSet.noneOf(ELanguage.class);
		try {
			// A ProjectConfigurationException from the message manager is turned into an
			// AssertionError, so class initialization fails and the class cannot be used
			// afterwards.
			SonarLintMessageManager messageManager = SonarLintMessageManager.getInstance();
			for (CheckMapping rule : messageManager.getRules()) {
				analyzedLanguages.add(SonarLintMessageManager.getRuleLanguage(rule.checkId));
			}
			ANALYZED_LANGUAGES = CollectionUtils.asUnmodifiable(analyzedLanguages);
		} catch (ProjectConfigurationException e) {
			// We should never get here.
			throw new AssertionError(e);
		}
	}

	public SonarLintProcess(List<String> selectedOptions, List<String> checkOptionValues,
			@Nullable String javaSourceLevel) {
		this.selectedOptions = selectedOptions;
		this.checkOptionValues = checkOptionValues;
		this.javaSourceLevel = javaSourceLevel;
	}

	/**
	 * Runs SonarLint with the given {@code engine} on the given elements and returns the collected findings by
	 * uniform path.
	 */
	public ListMap<String, SonarLintFinding> execute(StandaloneSonarLintEngine engine, File tempDirectory,
			List<RuleKey> includedRules, Map<String, TokenElementInfo> elementsByPath)
			throws ProjectConfigurationException {
		SonarLintFindingsCollector findingsCollector = new SonarLintFindingsCollector(elementsByPath);

		execute(engine, tempDirectory, includedRules, elementsByPath, findingsCollector);

		return findingsCollector.getFindings();
	}

	/**
	 * Executes SonarLint just like
	 * {@link #execute(StandaloneSonarLintEngine, File, List, Map)}, except that findings are recorded using the given
	 * {@code sonarLintFindingsCollector}.
	 * <p>
	 * In case SonarLint crashes, but multiple elements have been given and one of them may have caused the crash, this
	 * will re-run SonarLint on the files in isolation, such that findings for all the other files can still be
	 * collected.
	 */
	private void execute(StandaloneSonarLintEngine engine, File tempDirectory, List<RuleKey> includedRules,
			Map<String, TokenElementInfo> elementsByPath, SonarLintFindingsCollector sonarLintFindingsCollector) {

		// Build rule configuration for SonarLint
		List<RuleKey> excludedRules = new ArrayList<>();
		// Rule keys are compared as strings because the engine reports rule details with string
		// keys.
		Set<String> includedRuleIds = includedRules.stream().map(RuleKey::toString).collect(Collectors.toSet());
		// Every engine rule not listed in includedRules is excluded explicitly, so only the
		// requested rules are active in the analysis.
		for (RuleDetails rule : engine.getAllRuleDetails()) {
			if (!includedRuleIds.contains(rule.getKey())) {
				RuleKey ruleKey = RuleKey.parse(rule.getKey());
				excludedRules.add(ruleKey);
			}
		}

		StandaloneAnalysisConfiguration configuration = createSonarLintConfiguration(tempDirectory, includedRules,
				elementsByPath.values(), excludedRules, buildParameterMap(engine));

		try {
			// The dummy file is created on every run, including each isolated re-run, so the base
			// directory is never empty when analysis starts.
			ensureDirectoryIsNotEmpty(tempDirectory);
			// Issues arrive through the callback into the shared collector, so findings reported
			// before a crash stay recorded.
			engine.analyze(configuration, sonarLintFindingsCollector::handleIssue, SonarLintEnginePool.createSonarMessageLogger(LOGGER), null);
		} catch (Throwable t) {
			LOGGER.error("Error while executing sonarlint", t);
			// Re-running each file on its own isolates the file that caused the crash. With a
			// single element there is nothing left to split, so the recursion stops there and the
			// error is only logged.
			if (elementsByPath.size() > 1) {
				LOGGER.warn("SonarLint had errors. Re-running on files in isolation.");
				// Files that already produced findings before the failure are analyzed again here,
				// so the collector may receive the same issue twice.
				for (java.util.Map.Entry<String,TokenElementInfo> entry : elementsByPath.entrySet()) {
					execute(engine, tempDirectory, includedRules, Collections.singletonMap(entry.getKey(), entry.getValue()),
							sonarLintFindingsCollector);
				}
			}
		}
	}

	/**
	 * Adds an empty dummy js file to the analysis directory, so that it is never empty.
	 */
	private static void ensureDirectoryIsNotEmpty(File tempDirectory) {
		try {
			// createNewFile returns false if the file already exists, so repeated calls keep the
			// single dummy file.
			new File(tempDirectory, "melnevo-dummy-file.js").createNewFile();
		} catch (IOException e) {
			LOGGER.error("Could not create empty dummy file in SonarLint temp directory {}",
					tempDirectory.getAbsolutePath(), e);
		}
	}

	/**
	 * selectedOptions and checkOptionValues are read by the same index, so both lists must have
	 * equal length and matching order. Each entry has the form "checkId#optionId"; for example
	 * "java:S100#format" with value "^[a-z]+$" gives parameter format=^[a-z]+$ for rule java:S100.
	 */
	private Map<RuleKey, Map<String, String>> buildParameterMap(StandaloneSonarLintEngine engine) {
		Map<RuleKey, Map<String, String>> parameters = new HashMap<>();
		for (int i = 0; i < selectedOptions.size(); i++) {
			String checkId = StringUtils.getFirstPart(selectedOptions.get(i), "#");
			String optionsId = StringUtils.getLastPart(selectedOptions.get(i), "#");
			String optionsValue = checkOptionValues.get(i);
			Optional<StandaloneRuleDetails> rule = engine.getRuleDetails(checkId);
			if (rule.isPresent()) {
				RuleKey ruleKey = RuleKey.parse(rule.get().getKey());
				Map<String, String> values = new HashMap<>();
				// Several options of the same rule are merged into one parameter map; a repeated
				// option id keeps the last value.
				if (parameters.containsKey(ruleKey)) {
					values = parameters.get(ruleKey);
				}
				values.put(optionsId, optionsValue);
				parameters.put(ruleKey, values);
			} else {
				// Options whose check is unknown to the engine are skipped rather than failing the
				// analysis.
				LOGGER.warn("SonarLint option '{}' belongs to unknown check '{}'.", optionsId, checkId);
			}
		}
		return parameters;
	}

	/**
	 * Creates SonarLint configuration settings.
	 */
	private StandaloneAnalysisConfiguration createSonarLintConfiguration(File tempDirectory,
			List<RuleKey> includedRules, Collection<TokenElementInfo> elements, List<RuleKey> excludedRules, Map<RuleKey, Map<String, String>> parameters) {
		StandaloneAnalysisConfiguration.Builder configurationBuilder = StandaloneAnalysisConfiguration.builder()
				.addInputFiles(CollectionUtils.map(elements, SonarLintInputFile::new))
				.addIncludedRules(includedRules)
				.addExcludedRules(excludedRules)
				.setBaseDir(tempDirectory.toPath())
				.addRuleParameters(parameters);

		preventWarnings(configurationBuilder, tempDirectory);

		// The source level is passed only when non-empty, so the engine falls back to its own
		// default otherwise.
		if (!StringUtils.isEmpty(javaSourceLevel)) {
			configurationBuilder.putExtraProperty("sonar.java.source", javaSourceLevel);
		}

		return configurationBuilder.build();
	}

	/** Prevents warnings in SonarLint by setting extra properties explicitly. */
	private static void preventWarnings(StandaloneAnalysisConfiguration.Builder configurationBuilder, File tempDirectory) {
		configurationBuilder.putExtraProperty("sonar.sourceEncoding", "UTF-8");
		// The temp directory stands in for compiled classes so the Java analyzer has a binaries
		// path.
		configurationBuilder.putExtraProperty("sonar.java.binaries", tempDirectory.getAbsolutePath());

		// The Log4j jar is passed as (test) library for the Java rules.
		File log4jJarFile = FileSystemUtils.extractJarFileFromJarURL(ClassPathUtils.obtainClassFileURL(Logger.class));
		configurationBuilder.putExtraProperty("sonar.java.libraries", log4jJarFile.getAbsolutePath());
		configurationBuilder.putExtraProperty("sonar.java.test.libraries", log4jJarFile.getAbsolutePath());
	}

	/** Collects the issues reported by SonarLint as findings per uniform path. */
	private static class SonarLintFindingsCollector {

		/**
		 * The collector is shared across callbacks and isolated re-runs, so every access to this
		 * map is guarded by a lock on the map.
		 */
		private final ListMap<String, SonarLintFinding> findings = new ListMap<>();
	
		private final Map<String, TokenElementInfo> elementsByPath;
	
		private SonarLintFindingsCollector(Map<String, TokenElementInfo> elementsByPath) {
			this.elementsByPath = elementsByPath;
		}
	
		private ListMap<String, SonarLintFinding> getFindings() {
			synchronized (findings) {
				// A copy is returned so callers never see later additions or hold the lock.
				return new ListMap<>(findings);
			}
		}
	
		private void handleIssue(Issue issue) {
			ClientInputFile inputFile = issue.getInputFile();
			if (inputFile == null) {
				LOGGER.error("Encountered SonarLint issue without affected file: {} ({})", issue.getMessage(), issue);
				return;
			}
			
			// The relative path from the input file is used as the uniform path, so the input
			// files must report uniform paths relative to the base directory.
			String uniformPath = inputFile.relativePath();
	
			TokenElementInfo element = elementsByPath.get(uniformPath);
			// Issues for files outside this run's input are dropped, including the dummy file
			// added to the base directory.
			if (element == null) {
				LOGGER.warn("SonarLint rule {} returned finding for file {} that was not part of the input!",
						issue.getRuleKey(), uniformPath);
				return;
			}
	
			if (element.isFilteredCompletely()) {
				// file level filter -> skip file
				return;
			}
	
			SonarLintFinding finding = SonarLintFinding.of(issue);
	
			// Synchronize to prevent races when adding findings
			synchronized (findings) {
				findings.add(uniformPath, finding);
			}
		}
	}
}
