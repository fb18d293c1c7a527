/*
 * Runs the external Semgrep tool over added or changed token elements and stores its results as
 * findings under FINDING_PARTITION. execute finds the languages present in each code scope and
 * builds one YAML rule set per scope from the selected check ids that match those languages. It
 * then merges scopes whose rule text is identical, so each distinct rule set is scanned only once.
 * For each group, the sources, the rule file and an empty ignore file are written into a fresh
 * temporary subdirectory, Semgrep is launched there (through WSL on Windows), and
 * SemgrepOutputParser reads its JSON output. Findings from all runs are collected per uniform
 * path, split by code scope and synchronized in one call at the end; verifySemgrepVersion is a
 * separate static check of the installed tool.
 */
package com.melnevo.index.findings.semgrep;

import com.melnevo.core.analysis.StepParameter;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.index.configuration.tools.SemgrepConfiguration;
import com.melnevo.index.findings.CppFileUtils;
import com.melnevo.index.findings.FindingsSynchronizingAnalyzingStepBase;
import com.melnevo.index.findings.IntegratedToolUtils;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.CodeScopeDetail;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;

public class SemgrepAnalysisStep extends FindingsSynchronizingAnalyzingStepBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Used both as the finding partition name and as the prefix of the per-run temporary
	 * directory; SemgrepOutputParser also tags every finding it creates with it.
	 */
	public static final String FINDING_PARTITION = "semgrep";

	public static final String EXPECTED_SEMGREP_VERSION = "1.92.0";

	private static final String EXECUTABLE_NAME = "semgrep";

	private static final String TEMP_HOME_DIRECTORY_PREFIX = "semgrep-home";

	public static final String CHECKS_PARAMETER = "checks";

	/**
	 * Check ids chosen per code scope; the default is an empty list in the default code scope, in
	 * which case every rule set built from it contains only the rules: header.
	 */
	@StepParameter(CHECKS_PARAMETER)
	private final CodeScopeAware<List<String>> selectedChecks = CodeScopeAware
			.defaultCodeScopeWithValue(new ArrayList<>());

	/**
	 * Throws SolmeRioException when the tool cannot be launched or when its output does not
	 * contain EXPECTED_SEMGREP_VERSION. The return code only appears in the message and is never
	 * tested, so output naming another version is rejected even with return code 0.
	 */
	public static void verifySemgrepVersion() throws SolmeRioException {
		Pair<Integer, String> actualVersion = null;
		try {
			actualVersion = invokeSemgrepVersion();
		} catch (IOException e1) {
			throw new SolmeRioException(
					"Could not invoke semgrep version check. Is the required version (%s) correctly installed? Error: %s"
							.formatted(EXPECTED_SEMGREP_VERSION, e1.getMessage()), e1);
		}

		// This is a substring test on stdout, which also carries stderr because the error stream
		// is merged into it below.
		if (actualVersion.getSecond() == null || !actualVersion.getSecond().contains(EXPECTED_SEMGREP_VERSION)) {
			throw new SolmeRioException("No semgrep or wrong version. Required version: " + EXPECTED_SEMGREP_VERSION
					+ " Return Code: " + actualVersion.getFirst() + " Output: " + actualVersion.getSecond());

		}
	}

	private static @NonNull Pair<Integer, String> invokeSemgrepVersion() throws IOException {
		ProcessBuilder processBuilder = new ProcessBuilder();
		List<String> command = processBuilder.command();

		// Windows runs the Linux binary inside WSL with the launcher arguments from
		// SemgrepWslUtils; other systems resolve the executable name through the PATH.
		if (SemgrepWslUtils.isWindows()) {
			command.add("wsl");
			command.addAll(SemgrepWslUtils.WSL_EXECUTABLE_ARGS);
			command.add(SemgrepWslUtils.WSL_SEMGREP_EXECUTABLE);
		} else {
			command.add(EXECUTABLE_NAME);
		}

		command.add("--version");
		command.add("--disable-version-check");
		processBuilder.redirectErrorStream(true);

		ProcessUtils.ExecutionResult result;
		if (SemgrepWslUtils.isWindows()) {
			result = ProcessUtils.execute(processBuilder, null, Duration.ofMinutes(1));
		} else {
			// Outside Windows, XDG_CONFIG_HOME points at a throwaway directory that is closed when
			// this block ends, so the tool's per-user configuration is not read from or written to
			// the real home. The Windows branch sets no such directory and waits up to one minute
			// instead of thirty seconds.
			try (TemporaryDirectory tempHomeDir = getTempDirectory(TEMP_HOME_DIRECTORY_PREFIX)) {
				processBuilder.environment().put("XDG_CONFIG_HOME", tempHomeDir.getPath().toString());
				result = ProcessUtils.execute(processBuilder, null, Duration.ofSeconds(30));
			}
		}
		return Pair.createPair(result.getReturnCode(), result.getStdout());
	}

	@Override
	public void execute() throws Exception {
		// Only elements added or changed in this index delta are analyzed, and only those in
		// languages the SEMGREP tool supports.
		List<TokenElementInfo> tokenElements = getAddedOrChangedTokenElements(
				EAnalysisTool.SEMGREP.getSupportedLanguages());

		CodeScopeAware<Set<ELanguage>> languagesPerCodeScope = compileLanguagesPerCodeScope(tokenElements);
		CodeScopeAware<String> ruleSetPerCodeScope = compileRulesPerCodeScope(selectedChecks, languagesPerCodeScope);

		// Lets the parser map reported paths back to elements. Uniform paths must be unique here,
		// since Collectors.toMap throws IllegalStateException on a duplicate key.
		Map<String, TokenElementInfo> elementsByUniformPath = tokenElements.stream()
				.collect(Collectors.toMap(BasicTokenElementInfo::getUniformPath, Function.identity()));
		Map<String, List<TokenElementInfo>> tokenElementsByRuleSet = new HashMap<>();
		// Groups elements by the text of their scope's rule set rather than by the scope itself.
		// Two scopes whose checks and languages yield identical YAML therefore share one directory
		// and one Semgrep run.
		for (TokenElementInfo element : tokenElements) {
			CodeScopeName codeScope = CodeScopeDetail.getCodeScopeNameFromTokenElement(element);
			String ruleSet = ruleSetPerCodeScope.getValue(codeScope);
			tokenElementsByRuleSet.putIfAbsent(ruleSet, new ArrayList<>());
			tokenElementsByRuleSet.get(ruleSet).add(element);
		}

		// Dotted ids are gathered across every code scope and handed to each parser, which needs
		// them to recover such ids from the check ids Semgrep reports.
		Set<String> checkIdsWithDot = selectedChecks.getValues().stream().flatMap(Collection::stream)
				.filter(c -> c.contains(".")).collect(Collectors.toSet());

		ListMap<String, IndexFinding> findingsPerElement = new ListMap<>();
		try (TemporaryDirectory tempDirectory = getTempDirectory(FINDING_PARTITION)) {
			int ruleSetCounter = 0;
			for (Map.Entry<String, List<TokenElementInfo>> entry : tokenElementsByRuleSet.entrySet()) {
				// Directories are numbered in HashMap iteration order, for example ruleSet0 and
				// ruleSet1 for two distinct rule sets. Which rule set receives which number is
				// unspecified, and the rule file takes the same name plus .yml.
				String ruleSetId = "ruleSet" + ruleSetCounter++;
				File ruleSetSourceFilesDir = new File(tempDirectory.getPath().toFile(), ruleSetId);
				// All three files must exist before the run, because Semgrep scans this directory
				// and loads the rule file from it.
				saveFiles(entry.getValue(), ruleSetSourceFilesDir);
				saveRuleSetFile(entry.getKey(), ruleSetId, ruleSetSourceFilesDir);
				saveSemgrepIgnoreFile(ruleSetSourceFilesDir);

				// The rule file is passed by its bare name and resolves only because
				// executeSemgrep uses the rule-set directory as the working directory.
				ProcessUtils.ExecutionResult result = executeSemgrep(ruleSetId + ".yml", ruleSetSourceFilesDir);
				parseSemgrepOutput(result, ruleSetSourceFilesDir, findingsPerElement, elementsByUniformPath,
						checkIdsWithDot);
			}

			// Synchronization runs only after every rule set has been scanned. An IOException from
			// any run aborts the step before anything is synchronized, while a failing Semgrep
			// exit code is merely logged.
			CodeScopeAware<ListMap<String, IndexFinding>> findingsPerCodeScope = IntegratedToolUtils
					.splitFindingsByCodeScope(tokenElements, findingsPerElement);
			synchronizeFindingsForTokenElementIndexDelta(findingsPerCodeScope, FINDING_PARTITION);
		}
	}

	/**
	 * Only scopes that contain at least one element get an entry; for example, a scope with two
	 * Java files and one Python file maps to a two-element set.
	 */
	private static CodeScopeAware<Set<ELanguage>> compileLanguagesPerCodeScope(List<TokenElementInfo> elementInfos) {
		CodeScopeAware<Set<ELanguage>> languagesPerCodeScope = CodeScopeAware.empty();
		for (BasicTokenElementInfo elementInfo : elementInfos) {
			CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(elementInfo);
			ELanguage language = elementInfo.getLanguage();
			if (!languagesPerCodeScope.contains(codeScopeName)) {
				languagesPerCodeScope.setValue(codeScopeName, new HashSet<>());
			}
			languagesPerCodeScope.getValue(codeScopeName).add(language);
		}

		return languagesPerCodeScope;
	}

	/**
	 * Saves the rule set to a file in the given directory, from where it is passed
	 * to the Semgrep process.
	 */
	private static void saveRuleSetFile(String ruleSet, String ruleSetId, File ruleSetSourceFilesDir) throws IOException {
		File targetFile = new File(ruleSetSourceFilesDir, ruleSetId + ".yml");
		FileSystemUtils.writeFileUTF8(targetFile.toPath(), ruleSet);
	}

	/**
	 * Writes an empty .semgrepignore file into the directory of the files to
	 * analyze.
	 */
	private static void saveSemgrepIgnoreFile(File ruleSetSourceFilesDir) throws IOException {
		FileSystemUtils.writeFileUTF8(new File(ruleSetSourceFilesDir, ".semgrepignore").toPath(), "");
	}

	/**
	 * Rule text is built only for scopes present in languagesPerCodeScope and is keyed by scope
	 * name, so scopes without changed elements get no rule set.
	 */
	private static CodeScopeAware<String> compileRulesPerCodeScope(
			CodeScopeAware<List<String>> selectedChecks, CodeScopeAware<Set<ELanguage>> languagesPerCodeScope) {
		PairList<String, String> ruleSetPerCodeScope = new PairList<>();

		for (Map.Entry<CodeScopeName, Set<ELanguage>> entry : languagesPerCodeScope) {
			CodeScopeName codeScopeName = entry.getKey();
			Set<ELanguage> languagesOfAnalyzedFiles = entry.getValue();

			List<String> checksInCodeScope = selectedChecks.getValue(codeScopeName);

			String ruleSet = buildRuleSetForSelectedChecksAndLanguages(checksInCodeScope, languagesOfAnalyzedFiles);

			ruleSetPerCodeScope.add(codeScopeName.name(), ruleSet);
		}

		return CodeScopeAware.fromPairList(ruleSetPerCodeScope);
	}

	/**
	 * Starts from the rules: header and appends the extracted rule of each selected check that
	 * shares at least one language with the analyzed files and has a known rule file. A check
	 * failing either test, or whose file cannot be read, is skipped, so the result may be just the
	 * header.
	 */
	private static @NonNull String buildRuleSetForSelectedChecksAndLanguages(List<String> checksInCodeScope,
			Set<ELanguage> languagesOfAnalyzedFiles) {
		StringBuilder ruleSet = new StringBuilder("rules:\n");
		for (String checkId : checksInCodeScope) {
			// The check's languages are derived from its id alone, not from the rule file.
			Set<ELanguage> languagesOfCheck = SemgrepConfiguration.determineLanguagesFromGitlabSastRuleId(checkId);
			Set<ELanguage> overlappingLanguages = CollectionUtils.intersectionSet(languagesOfCheck, languagesOfAnalyzedFiles);
			if (overlappingLanguages.isEmpty()) {
				continue;
			}

			Optional<Path> ruleFileResource = SemgrepRuleFileLoader.getRuleFilePath(checkId);
			if (ruleFileResource.isEmpty()) {
				continue;
			}

			try {
				List<String> ruleFileLines = FileSystemUtils.readLinesUTF8(ruleFileResource.get());
				ruleSet.append(extractRule(ruleFileLines));
			} catch (IOException e) {
				// A read failure is logged and drops only this check; the other rules stay in the
				// set.
				LOGGER.error("Could not read rule file for {}", checkId, e);
			}
		}

		return ruleSet.toString();
	}

	/** Extract just the rule part from the rule file. Remove the outer indentation. */
	private static StringBuilder extractRule(List<String> ruleFileLines) {
		StringBuilder rule = new StringBuilder();
		boolean skippedHeaderLine = false;
		boolean unindentRule = false;
		// Lines up to and including an exact rules: line are discarded, and lines between that
		// header and the first line starting with "  - id" are copied unchanged. From that first
		// id on, two leading spaces are stripped, so "  - id: x" becomes "- id: x" and "
		// pattern: y" becomes "  pattern: y", matching the header written at top level. A file
		// without an exact rules: line contributes nothing.
		for (String ruleFileLine : ruleFileLines) {
			if ("rules:".equals(ruleFileLine)) {
				skippedHeaderLine = true;
				continue;
			}

			if (skippedHeaderLine) {
				if (ruleFileLine.startsWith(("  - id"))) {
					unindentRule = true;
				}

				if (unindentRule) {
					rule.append(StringUtils.stripPrefix(ruleFileLine, "  ")).append("\n");
				} else {
					rule.append(ruleFileLine).append("\n");
				}
			}
		}
		return rule;
	}

	private static void parseSemgrepOutput(ProcessUtils.ExecutionResult processOutput, File ruleSetSourceFilesDir,
			ListMap<String, IndexFinding> findingsPerElement, Map<String, TokenElementInfo> elementsByUniformPath,
			Set<String> checkIdsWithDot) {
		// Exit code 0 means no findings and 1 means findings, because --error makes Semgrep exit
		// with 1 when it reports any. Any other code is logged and that rule set's findings are
		// dropped, while the remaining rule sets still run.
		switch (processOutput.getReturnCode()) {
		case 0 -> {
			// Success without findings
		}
		case 1 -> {
			// Analysis success with findings
			findingsPerElement.addAll(new SemgrepOutputParser(elementsByUniformPath, checkIdsWithDot)
					.parseOutput(processOutput.getStdout(), ruleSetSourceFilesDir));
		}
		default -> LOGGER.error("Semgrep execution failed. Error output: {}", processOutput.getStderr());
		}
	}

	/**
	 * The parser later strips this directory's path from each reported path and looks the rest up
	 * as a uniform path. The layout CppFileUtils.saveFile produces must therefore keep each
	 * uniform path relative to codeDirectory.
	 */
	private static void saveFiles(List<TokenElementInfo> tokenElementInfos, File codeDirectory) throws IOException {
		for (TokenElementInfo tokenElementInfo : tokenElementInfos) {
			CppFileUtils.saveFile(tokenElementInfo.getUniformPath(), tokenElementInfo.getText(), codeDirectory);
		}
	}

	private static ProcessUtils.ExecutionResult executeSemgrep(String ruleSetFileName, File executionDirectory) throws IOException {
		List<String> command = new ArrayList<>();

		if (SemgrepWslUtils.isWindows()) {
			command.add("wsl");
			command.addAll(SemgrepWslUtils.WSL_EXECUTABLE_ARGS);
			command.add(SemgrepWslUtils.WSL_SEMGREP_EXECUTABLE);
		} else {
			command.add(EXECUTABLE_NAME);
		}

		// Metrics are off and the update check is skipped; --no-git-ignore keeps .gitignore from
		// filtering the saved files, and --json yields the report SemgrepOutputParser reads.
		command.add("scan");
		command.add("--metrics");
		command.add("off");
		command.add("--disable-version-check");
		// Limit the analysis to a single job.
		command.add("--jobs");
		command.add("1");
		if (EFeatureToggle.ENABLE_SEMGREP_EXPERIMENTAl_MODE.isEnabled()) {
			command.add("--experimental");
		}
		command.add("--no-git-ignore");
		command.add("--json");
		command.add("--error");
		command.add("--config");
		command.add(ruleSetFileName);
		// On Windows the scan target is translated to a WSL path and no temporary config home is
		// set; elsewhere the absolute path is used and XDG_CONFIG_HOME is redirected as in the
		// version check. Neither call passes a timeout, unlike invokeSemgrepVersion.
		if (SemgrepWslUtils.isWindows()) {
			command.add(SemgrepWslUtils.convertWindowsToWslPath(executionDirectory.getAbsolutePath()));
			ProcessBuilder processBuilder = new ProcessBuilder(command).directory(executionDirectory);
			return ProcessUtils.execute(processBuilder);
		}
		command.add(executionDirectory.getAbsolutePath());

		try (TemporaryDirectory tempHomeDir = getTempDirectory(TEMP_HOME_DIRECTORY_PREFIX)) {
			ProcessBuilder processBuilder = new ProcessBuilder(command).directory(executionDirectory);
			processBuilder.environment().put("XDG_CONFIG_HOME", tempHomeDir.getPath().toString());
			return ProcessUtils.execute(processBuilder);
		}
	}

}
