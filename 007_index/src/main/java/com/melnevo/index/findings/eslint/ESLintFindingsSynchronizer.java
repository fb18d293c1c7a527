package com.melnevo.index.findings.eslint;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.melnevo.commons.MelnevoInstallationUtils;
import com.melnevo.core.analysis.StepParameter;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.configuration.tools.ESLintConfiguration;
import com.melnevo.index.configuration.tools.NodeJsLinterUtils;
import com.melnevo.index.findings.LintFindingsSynchronizerBase;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Runs ESLint, parses the reports and stores the findings in the persistence store. It synchronizes all files from the
 * uniform path cache for the given project and language. The current working directory in which ESLint is run is a
 * temporary directory that contains the files to be analyzed, and that is removed after all tool runs are completed. The
 * temporary directory contains only files from the subproject that we want to analyze (or their minimized files if a
 * path is mapped to more than one file or if the file is very large), and no extra configuration files, it is bare and
 * simple.
 * <p>
 * We do not include any of the projects configuration files. We only provide our own configuration, which is either a
 * custom settings file or a default configuration generated from the active rules.
 * </p>
 * <p>
 * TODO: Allow configuring files and directories to be ignored using the .eslintignore. Or even better
 * the configuration could allow to acquire the path to the actual project and one or more ESLint configurations files
 * to run. This way instead of Melnevo providing a configuration, the actual ESLint config file for the project could
 * be used.
 * </p>
 */
public class ESLintFindingsSynchronizer extends LintFindingsSynchronizerBase {
	private static final Logger LOGGER = LogManager.getLogger();
	private static final String FINDING_PARTITION = "eslint-internal";
	private static final String BUNDLED_ESLINT_PATH = "eslint/bin/eslint.js";
	private static final Set<String> SUPPORTED_FILE_EXTENSIONS;

	static {
		// The analyzed extensions are the JavaScript language extensions plus "html", so Angular
		// templates reach ESLint alongside scripts; the base class receives this set in the
		// constructor.
		SUPPORTED_FILE_EXTENSIONS = Stream
				.concat(Arrays.stream(ELanguage.JAVASCRIPT.getFileExtensions()), Stream.of("html"))
				.collect(Collectors.toSet());
	}

	public static final String SETTINGS_FILE_PARAMETER = "settings-file";

	/**
	 * Custom settings file for ESLint.
	 */
	@StepParameter(value = SETTINGS_FILE_PARAMETER, optional = true)
	private CodeScopeAware<String> settingsFile = CodeScopeAware.empty();

	/**
	 * Active ESLint rules for the code scope.
	 */
	public static final String ACTIVE_FINDING_GROUP_NAMES_PARAMETER = "active-finding-group-names";
	@StepParameter(ACTIVE_FINDING_GROUP_NAMES_PARAMETER)
	private CodeScopeAware<List<String>> activeESLintRules;

	private static final String ESLINTRC_JSON = ".eslintrc.json";

	public ESLintFindingsSynchronizer() {
		super(FINDING_PARTITION, SUPPORTED_FILE_EXTENSIONS);
	}

	@Override
	protected Optional<String> executeLint(List<TokenElementInfo> tokenElements, CodeScopeName codeScopeName)
			throws SolmeRioException {
		try (TemporaryDirectory tmpDir = getTempDirectory("files")) {
			CanonicalFile analysisDir = new CanonicalFile(tmpDir.getPath().toFile());
			List<String> relativeFilePaths = createTemporaryFiles(analysisDir, tokenElements,
					FunctionWithException.identity());
			// The lint run happens inside the try block, so the temporary directory is deleted
			// even if ESLint fails.
			if (shouldSkipExecution(relativeFilePaths)) {
				return Optional.empty();
			}
			File eslintDir = ESLintConfiguration.getEslintDirectory();
			Optional<String> result = execute(eslintDir, analysisDir, tokenElements,
					settingsFile.getValueWithDefault(codeScopeName), codeScopeName);
			return result.map(report -> postProcessFindingResults(report, analysisDir));
		} catch (IOException | SolmeRioException e) {
			throw new SolmeRioException(getErrorMessage(tokenElements), e);
		}
	}

	/**
	 * Skipping the execution of ESLint can be triggered when the analysis directory contains only files located in a folder
	 * that starts with a '.' e.g. '.angular', '.vscode', '.idea' etc. This way we avoid receiving an error output from
	 * ESLint, since it does not include any findings from such folders.
	 */
	private static boolean shouldSkipExecution(List<String> relativeFilePaths) {
		for (String path : relativeFilePaths) {
			List<String> segments = StringUtils.splitWithEscapeCharacter(path, File.separatorChar);
			// A path is skipped if any of its segments starts with '.', including the file name
			// itself. An empty list returns true, so nothing is run.
			boolean isDotDirectory = segments.stream().anyMatch(s -> s.startsWith("."));
			if (!isDotDirectory) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Runs ESLint for the temporary files with the given custom settings or the default settings, and returns the
	 * generated report, or <code>Optional.empty()</code> when the configuration does not include the analyzed files.
	 */
	private Optional<String> execute(File eslintDir, File analysisDir, List<TokenElementInfo> tokenElements,
									 String settingsFile, CodeScopeName codeScopeName)
			throws org.solmerio.engine.core.core.SolmeRioException, IOException {
		// Both checks return early when no custom settings file is given, so only an explicit path
		// is validated.
		assertConfigFileExtensionsIsAllowed(settingsFile);
		assertConfigFileIsInsideWorkingDir(settingsFile);
		File eslintConfigFile = copyConfigFiles(analysisDir, settingsFile, codeScopeName);
		ProcessBuilder builder = new ProcessBuilder(getESLintCommand(eslintDir, analysisDir, eslintConfigFile));
		builder.directory(analysisDir);
		builder.environment().put("NODE_PATH", eslintDir.getAbsolutePath());
		// The legacy .eslintrc format is forced, because the generated config and the
		// --no-eslintrc flag rely on it.
		builder.environment().put("ESLINT_USE_FLAT_CONFIG", "false");

		ProcessUtils.ExecutionResult executionResult = ProcessUtils.execute(builder);

		String errorOutput = executionResult.getStderr();
		// Any stderr output fails the job. The only exception is the "No files matching" message
		// with a custom settings file, which yields no report.
		if (errorOutput != null && !errorOutput.trim().isEmpty()) {
			// NOTE: If the user specified their own ESLint configuration which does not match all files,
			// we do not fail the job but only log a warning.
			if (errorOutput.contains("No files matching the pattern") && settingsFile != null) {
				LOGGER.warn("You are using the custom ESLint configuration " + settingsFile
						+ " which does not include all compatible files. Please update the configuration accordingly. " +
						"Otherwise no findings will be produced for the following files:\n" +
						CollectionUtils.map(tokenElements, BasicTokenElementInfo::getUniformPath));
				return Optional.empty();
			}
			throw new SolmeRioException("ESLint error: " + errorOutput);
		}

		String output = executionResult.getStdout();
		if (output == null || output.trim().isEmpty()) {
			throw new SolmeRioException("No output received from ESLint.");
		}
		return Optional.of(output);
	}

	private static void assertConfigFileIsInsideWorkingDir(@Nullable String configurationFilePath) {
		if (StringUtils.isEmpty(configurationFilePath)) {
			return;
		}

		// The path is normalized so that ".." segments cannot escape the config directories
		// through the prefix check below.
		Path eslintConfigFilePath = Path.of(new File(configurationFilePath).toURI()).normalize();

		List<Path> configDirectories = new ArrayList<>();
		if (FileSystemUtils.isDevModeOrJunitTest()) {
			configDirectories.add(FileSystemUtils.getTmpDir().toPath());
		} else {
			configDirectories = MelnevoInstallationUtils.getConfigDirectories();
		}

		boolean settingsFileOutsideConfigDirectories =
				configDirectories.stream().noneMatch(eslintConfigFilePath::startsWith);
		if (settingsFileOutsideConfigDirectories) {
			String configDirs = StringUtils.concat(configDirectories, ",");
			throw new SecurityException("Invalid path for EsLint settings file: '" + configurationFilePath +
					". For security reasons, the file must be placed inside the config directory of Melnevo (" + configDirs + ")");
		}
	}

	/**
	 * Modifies the report path so that everything apart the uniform path will remain.
	 */
	private static String postProcessFindingResults(String result, CanonicalFile rootDirectory) {
		// Backslashes are turned into forward slashes so the prefix also matches on Windows. The
		// path is used as a regular expression, so characters such as '.' or '$' in it are not
		// matched literally.
		String tempDirectoryPath = rootDirectory.getCanonicalPath().replaceAll("\\\\", "/");
		// For example "/tmp/files123/src/a.js" becomes "src/a.js", which the report reader then
		// resolves to a uniform path.
		return result.replaceAll(tempDirectoryPath + "/", "");
	}

	/**
	 * Returns the error message for the exception.
	 */
	private static String getErrorMessage(List<TokenElementInfo> tokenElementInfos) {
		return "Failed to execute ESLint for " + CollectionUtils.map(tokenElementInfos, BasicTokenElementInfo::getUniformPath);
	}

	/**
	 * Copies the configuration files to the given analysis directory. The copied files are a tsconfig.json, and a settings
	 * file (.eslintrc.json). If a settings file is provided, it is used instead of the default one. If no settings file is
	 * provided, a default settings file is generated, which is projects specific.
	 *
	 * @param analysisDir  The directory where the analysed sources are located.
	 * @param settingsFile A custom settings file to use.
	 * @return The settings file that was used. Either the default one or the provided one. It is needed as an argument for
	 * ESLint.
	 */
	private File copyConfigFiles(File analysisDir, String settingsFile, CodeScopeName codeScopeName) throws IOException,
			JsonSerializationException {
		// tsconfig.json is placed in the root of the working directory.
		Resource.of(getClass(), "tsconfig.json").copyTo(new File(analysisDir, "tsconfig.json"));

		File targetFile;
		// A custom file is copied under its own name, so a non-JSON settings file keeps its
		// extension.
		if (checkSettingsFile(settingsFile)) {
			File sourceSettingsFile = new File(settingsFile);
			targetFile = new File(analysisDir, sourceSettingsFile.getName());
			FileSystemUtils.copyFile(sourceSettingsFile.toPath(), targetFile.toPath());
		} else {
			targetFile = generateProjectSpecificConfigFile(analysisDir, codeScopeName);
		}
		return targetFile;
	}

	/**
	 * Generates an ESLint configuration from the bundled default configuration and the active rules. Plain ESLint rules
	 * are added to the root `rules` section, plugin rules to the overrides of the respective file types. ESLint rules that
	 * have a TypeScript counterpart are turned off in the `*.ts` and `*.tsx` sections, and all non-template rules are
	 * turned off in the HTML section.
	 */
	private File generateProjectSpecificConfigFile(File analysisDir, CodeScopeName codeScopeName) throws JsonSerializationException, IOException {
		File targetFile = new File(analysisDir, ESLINTRC_JSON);

		List<String> eslintRules = new ArrayList<>();
		List<String> tsRules = new ArrayList<>();
		List<String> reactRules = new ArrayList<>();
		List<String> jsxA11yRules = new ArrayList<>();
		List<String> angularRules = new ArrayList<>();
		List<String> angularTemplateRules = new ArrayList<>();
		List<String> securityRules = new ArrayList<>();

		initializeActiveAnalysisRules(eslintRules, tsRules, reactRules, jsxA11yRules, angularRules,
				angularTemplateRules, securityRules, codeScopeName);

		// Loading default ESLint configuration
		String jsonString = Resource.of(getClass(), "eslintrc.json").getContent();

		ObjectNode rootNode = (ObjectNode) JsonUtils.deserializeFromJson(jsonString);
		JsonNode overrides = rootNode.findValue("overrides");

		// The positions are fixed by the bundled eslintrc.json: its overrides must list the JS,
		// JSX, TS, TSX and HTML sections in exactly this order, or rules land in the wrong
		// section.
		ObjectNode jsRulesOverride = (ObjectNode) overrides.get(0);
		ObjectNode jsxRulesOverride = (ObjectNode) overrides.get(1);
		ObjectNode tsRulesOverride = (ObjectNode) overrides.get(2);
		ObjectNode tsxRulesOverride = (ObjectNode) overrides.get(3);
		ObjectNode htmlRulesOverride = (ObjectNode) overrides.get(4);

		// Each call replaces the whole "rules" object of its node, so any rules in the bundled
		// defaults for that section are discarded.
		attachRulesToNode(eslintRules, rootNode);
		attachRulesToNode(List.of(reactRules, angularRules, securityRules).stream().flatMap(Collection::stream).toList(),
				jsRulesOverride);
		attachRulesToNode(List.of(reactRules, jsxA11yRules, securityRules).stream().flatMap(Collection::stream).toList(),
				jsxRulesOverride);

		List<String> rules = CollectionUtils.unionList(tsRules, reactRules, securityRules);
		// For each TypeScript rule whose name ends in "/" plus a plain rule, for example
		// "@typescript-eslint/no-unused-vars" and "no-unused-vars", the plain rule is collected so
		// it can be turned off in the TS sections and is not reported twice.
		List<String> overlappingJsRules = extractOverlappingRules(rules, eslintRules);
		attachRulesToNode(CollectionUtils.unionList(rules, angularRules), tsRulesOverride, overlappingJsRules);

		attachRulesToNode(CollectionUtils.unionList(rules, jsxA11yRules), tsxRulesOverride, overlappingJsRules);

		// Every non-template rule is switched off for HTML, because the root rules would otherwise
		// also apply to templates. The set removes duplicates before the list is built.
		List<String> otherRules = CollectionUtils.unionSet(eslintRules, tsRules, reactRules, jsxA11yRules,
				securityRules).stream().toList();
		attachRulesToNode(angularTemplateRules, htmlRulesOverride, otherRules);

		// Write the JSON file
		JsonUtils.getObjectMapper().writeValue(targetFile, rootNode);
		return targetFile;
	}

	private static List<String> extractOverlappingRules(List<String> tsRules, List<String> eslintRules) {
		return tsRules.stream()
				.flatMap(tsRule -> eslintRules.stream()
						.filter(eslintRule -> tsRule.endsWith("/" + eslintRule)))
				.toList();
	}

	/**
	 * Adds all enabled (active) rules for the given code scope to the respective list.
	 */
	private void initializeActiveAnalysisRules(List<String> eslintRules, List<String> tsRules, List<String> reactRules,
											   List<String> jsxA11yRules, List<String> angularRules, List<String> angularTemplateRules,
											   List<String> securityRules, CodeScopeName codeScopeName) {
		// The order of the checks matters: "@angular-eslint/template/" must be tested before the
		// broader "@angular-eslint/" prefix. Any rule without a known plugin prefix is treated as
		// a core ESLint rule.
		for (String rule : activeESLintRules.getValue(codeScopeName)) {
			if (rule.startsWith("@typescript-eslint/")) {
				tsRules.add(rule);
			} else if (rule.startsWith("react/")) {
				reactRules.add(rule);
			} else if (rule.startsWith("jsx-a11y/")) {
				jsxA11yRules.add(rule);
			} else if (rule.startsWith("@angular-eslint/template/")) {
				angularTemplateRules.add(rule);
			} else if (rule.startsWith("@angular-eslint/")) {
				angularRules.add(rule);
			} else if (rule.startsWith("security/")) {
				securityRules.add(rule);
			} else {
				eslintRules.add(rule);
			}
		}
	}

	private static void attachRulesToNode(List<String> rules, ObjectNode node) {
		ObjectNode rulesNode = JsonUtils.getObjectMapper().createObjectNode();
		rules.forEach(rule -> rulesNode.set(rule, getNodeForRule(rule)));
		node.set("rules", rulesNode);
	}

	private static void attachRulesToNode(List<String> rules, ObjectNode node, List<String> rulesToDisable) {
		attachRulesToNode(rules, node);
		ObjectNode rulesNode = (ObjectNode) node.get("rules");
		// The disabled rules are applied after the active ones, so "off" wins when a rule appears
		// in both lists.
		rulesToDisable.forEach(rule -> rulesNode.set(rule, new TextNode("off")));
	}

	private static JsonNode getNodeForRule(String rule) {
		// The new-cap rule needs additional options
		if (rule.equals("new-cap")) {
			return getNodeForNewCapRule();
		}

		return new TextNode("error");
	}

	/**
	 * Returns the settings for the new-cap rule. The names Component, ViewChild, Input and Output are specified as
	 * exceptions to avoid false positives.
	 */
	private static ArrayNode getNodeForNewCapRule() {
		ArrayNode arrayNode = JsonUtils.getObjectMapper().createArrayNode();
		arrayNode.add(new TextNode("error"));
		ObjectNode objectNode = JsonUtils.getObjectMapper().createObjectNode();
		ArrayNode exceptionsNode = JsonUtils.getObjectMapper().createArrayNode();
		exceptionsNode.add("Component");
		exceptionsNode.add("ViewChild");
		exceptionsNode.add("Input");
		exceptionsNode.add("Output");
		objectNode.set("capIsNewExceptions", exceptionsNode);
		arrayNode.add(objectNode);
		return arrayNode;
	}

	@Override
	protected ListMap<String, IndexFinding> parseReport(String reportContent) throws StorageException {
		ESLintReportReader reportReader = new ESLintReportReader(pathLookupIndex.createLoggingPreloadedLookup());
		try {
			return reportReader.parseReport(reportContent);
		} catch (SolmeRioException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Returns the command to run ESLint.
	 */
	private static List<String> getESLintCommand(File eslintDirectory, File folder, File eslintConfigFile) {
		List<String> command = new ArrayList<>();
		command.add(NodeJsLinterUtils.NODE_EXECUTABLE);
		command.add(new File(eslintDirectory, BUNDLED_ESLINT_PATH).getAbsolutePath());
		command.add("--format");
		command.add("checkstyle");
		// --no-eslintrc keeps ESLint from picking up configuration files from the directory tree,
		// so only the passed config applies.
		command.add("--no-eslintrc");
		command.add("--config");
		command.add(eslintConfigFile.getAbsolutePath());
		command.add(folder.getAbsolutePath());
		return command;
	}
}
