package com.melnevo.index.findings.golangcilint;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.StepParameter;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.findings.LintFindingsSynchronizerBase;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Synchronizes Go (golang) linting findings produced by GoLangCI-Lint.
 */
@AnalysisStep(hints = {EAnalysisStepParameter.MERGE_INPUT_DELTAS})
public class GoLangCILintSynchronizer extends LintFindingsSynchronizerBase {
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Name of the base configuration file for golangci-lint.
	 */
	private static final String BASE_CONFIGURATION_FILE = ".golangci.json";
	/**
	 * Name of the temporary linting folder where we run {@link GoLangCILintRunner}.
	 */
	private static final String LINTER_TEMPORARY_FOLDER = "golangci-lint-executor";
	/**
	 * Name of the <i>Go Module</i> file.
	 * <a href="https://go.dev/ref/mod">Reference</a>.
	 */
	private static final String GO_MODULES_FILE = "go.mod";
	/**
	 * Error to be ignored from the linting execution result stderr stream.
	 * This error occurs because a compilable piece of the program to lint must be provided to the linting tool.
	 */
	private static final String MISSING_GO_FILE_ERROR = "Running error: context loading failed: no go files to analyze: running `go mod tidy` may solve the problem";
	/**
	 * The version string that will be added to the temporary modules file generated.
	 */
	private static final String GO_VERISON_IN_MODULES_FILE = "1.23.1";

	/** Name of the finding partition. */
	public static final String FINDING_PARTITION = "golangci-lint-internal";
	/** {@link StepParameter} name for selected list of checks (linters) for execution. */
	public static final String CHECKS_PARAMETER = "checks";
	/**
	 * {@link StepParameter} name for a provided list of options whose default values are overridden.
	 */
	public static final String CHECK_OPTIONS_PARAMETER = "check-options";
	/**
	 * {@link StepParameter} name for providing type of option values.
	 */
	public static final String CHECK_OPTION_TYPES_PARAMETER = "check-option-types";
	/**
	 * {@link StepParameter} name for specifying custom values for check options.
	 */
	public static final String CHECK_OPTION_VALUES_PARAMETER = "check-option-values";

	/** Selected list of check ids for execution. */
	@StepParameter(CHECKS_PARAMETER)
	private final CodeScopeAware<List<String>> selectedChecks = CodeScopeAware.defaultCodeScopeWithValue(new ArrayList<>());
	/** Custom overridden default values for some selected checks. */
	@StepParameter(value = CHECK_OPTIONS_PARAMETER, optional = true)
	private final CodeScopeAware<List<String>> selectedOptions = CodeScopeAware.defaultCodeScopeWithValue(new ArrayList<>());
	/** List of check option types. Used to specify some user provided option value types. */
	@StepParameter(value = CHECK_OPTION_TYPES_PARAMETER, optional = true)
	private final CodeScopeAware<List<String>> checkOptionTypes = CodeScopeAware.defaultCodeScopeWithValue(new ArrayList<>());
	/** List of check option values. Used to override the provided default value for checks. */
	@StepParameter(value = CHECK_OPTION_VALUES_PARAMETER, optional = true)
	private final CodeScopeAware<List<String>> checkOptionValues = CodeScopeAware.defaultCodeScopeWithValue(new ArrayList<>());

	/**
	 * Constructor.
	 */
	public GoLangCILintSynchronizer() {
		// Restricts synchronization to files with Go extensions.
		super(FINDING_PARTITION, Arrays.asList(ELanguage.GO.getFileExtensions()));
	}

	/**
	 * Retrieves the content of the base/management file for GoLangCI-Lint
	 * analysis.
	 *
	 * @return GoLangCI-Lint base management file contents
	 */
	public static String getContentOfBaseConfigurationFile() {
		Resource resource = Resource.of(GoLangCILintSynchronizer.class, BASE_CONFIGURATION_FILE);
		return resource.getContent();
	}

	/**
	 * Create a temporary source file for these synchronization steps.
	 *
	 * @param tokenElement  token element info
	 * @param tempDirectory temporary directory for creating the file
	 */
	private static void createTemporaryFiles(TokenElementInfo tokenElement, CanonicalFile tempDirectory)
			throws IOException {
		// The uniform path is kept under the temp directory, so package directory structure is
		// preserved.
		CanonicalFile file = new CanonicalFile(tempDirectory, tokenElement.getUniformPath());
		String content = getContent(tokenElement);
		FileSystemUtils.writeFileUTF8(file.toPath(), content);

		// we provide a module file in the temporary directory, so that the Go toolchain
		// does not create one on its own and the Go version used is consistent.
		CanonicalFile goModFile = new CanonicalFile(tempDirectory, GO_MODULES_FILE);
		// Several files of one batch would share a directory, so the module file is written only
		// once. Here the batch size is 1.
		if (!goModFile.exists()) {
			// For example, this produces "module golangci-lint-executor\ngo 1.23.1".
			FileSystemUtils.writeFileUTF8(goModFile.toPath(), "module %s\ngo %s".formatted(LINTER_TEMPORARY_FOLDER, GO_VERISON_IN_MODULES_FILE));
		}
	}

	/**
	 * Returns the content based on the token element info.
	 */
	private static String getContent(TokenElementInfo tokenElement) {
		// avoid modifying the content if none of these strings are present
		if (!tokenElement.getText().contains("internal/") &&
				!tokenElement.getText().contains("/internal")) {
			return tokenElement.getText();
		}

		// Go compiler will complain if the file has an import
		// to an "internal" package that is not accessible, as each file is linted on its own.
		// Hence, we replace "internal" in such paths by "melnevo".
		String text = tokenElement.getText().replace("/internal", "/melnevo");
		return text.replace("internal/", "melnevo/");
	}

	/**
	 * Generates the GoLangCILint configuration file contents based on available options.
	 *
	 * @return GoLangCILint configuration file contents in JSON format
	 * @throws JsonSerializationException when deserialized configuration file cannot be serialized into JSON
	 */
	private String generateGoLangCILintConfigFile(CodeScopeName codeScopeName) throws JsonSerializationException {
		GoLangCILintConfigurationFile configuration = GoLangCILintUtils.generateConfiguration(
				selectedChecks.getValue(codeScopeName),
				selectedOptions.getValue(codeScopeName),
				checkOptionTypes.getValue(codeScopeName),
				checkOptionValues.getValue(codeScopeName)
		);
		return JsonUtils.serializeToJSON(configuration);
	}

	/**
	 * Writes each file to a temporary directory and runs GoLangCI-Lint on it.
	 *
	 * @return raw console output of the invocation
	 */
	@Override
	protected Optional<String> executeLint(List<TokenElementInfo> tokenElements, CodeScopeName codeScopeName) throws SolmeRioException {
		try {
			// Any installation or version problem aborts the whole step with an empty result
			// rather than producing partial findings.
			GoLangCILintRunner.verifyLinterInstallation();
			// Runs once before linting all files, not per file.
			GoLangCILintRunner.ExecutionResult cleanCacheResult = GoLangCILintRunner.cleanCache();
			if (!cleanCacheResult.succeeded()) {
				// a failed cache cleaning does not prevent the linter execution
				LOGGER.info("GolangCI-Lint cache cleaning status: {}", cleanCacheResult.errorsAndWarnings());
			}
		} catch (GoLangCILintException e) {
			LOGGER.error("Could not run GoLangCILint over changed files.", e);
			return Optional.empty();
		}
		StringBuffer output = new StringBuffer();

		// the configuration file content is generated once and written for each linted file
		String configFileContent = generateGoLangCILintConfigFile(codeScopeName);
		try {
			executeInParallelBatches(tokenElements, inputKeyBatch -> {
				String result = lintSingleFile(inputKeyBatch, configFileContent);
				// Batches run in parallel, so the per-file outputs are appended in no fixed order.
				// Each output ends in a newline, which keeps the ")\n" split working across files.
				output.append(result + "\n"); // Append the result to the shared StringBuffer
			}, 1); // batch size is 1, so each file is linted in its own temporary source folder
		} catch (ExecutionException e) {
			// A failed parallel execution is only logged, and whatever output was collected so far
			// is still returned.
			LOGGER.error("Could not perform parallel execution of GoLangCILintSynchronizer", e);
		}

		return Optional.of(output.toString());
	}

	/**
	 * Execute the linter on a single file.
	 *
	 * @return Output of the linter
	 */
	private static String lintSingleFile(List<TokenElementInfo> inputKeyBatch, String configFileContent) {
		TokenElementInfo tokenElement = CollectionUtils.getAny(inputKeyBatch);
		// The batch size of 1 guarantees exactly one element.
		CCSMAssert.isNotNull(tokenElement);
		try {
			// The try-with-resources block deletes the directory, including its source, go.mod and
			// config files, after each run.
			try (TemporaryDirectory tmpDir = getTempDirectory(LINTER_TEMPORARY_FOLDER)) {
				CanonicalFile tempSrcDirectory = new CanonicalFile(tmpDir.getPath().toFile());

				createTemporaryFiles(tokenElement, tempSrcDirectory);
				CanonicalFile configFile = new CanonicalFile(tempSrcDirectory, BASE_CONFIGURATION_FILE);
				// The config is written under the file name golangci-lint looks for in its working
				// directory.
				FileSystemUtils.writeFileUTF8(configFile.toPath(), configFileContent);

				GoLangCILintRunner.ExecutionResult lintingResult = GoLangCILintRunner.runLinterOnFiles(tempSrcDirectory);
				if (!lintingResult.succeeded()) {
					// A failing run is usually a run with findings, so its output is still
					// returned for parsing. Only stderr is reported.
					reportLintingErrorsAndWarnings(lintingResult.errorsAndWarnings());
				}
				return lintingResult.output();
			}
		} catch (IOException e) {
			LOGGER.error("Could not run GoLangCILint over changed files.", e);
			// An empty string contributes no findings for this file and does not stop the other
			// files.
			return "";
		}
	}

	/**
	 * Reports lint execution errors and warnings.
	 *
	 * @param lines lines to report
	 */
	private static void reportLintingErrorsAndWarnings(String lines) {
		for (String line : StringUtils.splitLines(lines)) {
			if (line.startsWith("level=warning")) {
				LOGGER.warn(line);
			} else if (line.startsWith("level=error") && !line.contains(MISSING_GO_FILE_ERROR)) {
				LOGGER.error(line);
			}
		}
	}

	@Override
	protected ListMap<String, IndexFinding> parseReport(String reportContent) throws SolmeRioException {
		// A fresh lookup is created per report.
		GoLangCILintReportReader reportReader = new GoLangCILintReportReader(pathLookupIndex.createLoggingPreloadedLookup());
		return reportReader.parseReport(reportContent);
	}
}
