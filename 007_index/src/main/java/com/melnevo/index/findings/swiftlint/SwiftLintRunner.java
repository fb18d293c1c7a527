package com.melnevo.index.findings.swiftlint;

import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.index.configuration.tools.AnalysisToolsConfigurationUtils;
import com.melnevo.index.findings.FindingsSynchronizingAnalyzingStepBase;
import com.melnevo.index.findings.clangtidy.ProcessWrapper;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** This step executes SwiftLint to analyze Swift code and reports the findings to the findings service. */
public class SwiftLintRunner extends FindingsSynchronizingAnalyzingStepBase {

	/** The checks configured to be enabled. */
	public static final String CHECKS_PARAMETER = "checks";

	/** The check options configured to be enabled. */
	public static final String CHECK_OPTIONS_PARAMETER = "check-options";

	/** The check option values for check options. */
	public static final String CHECK_OPTIONS_VALUES_PARAMETER = "check-option-values";

	/** The types of check options. */
	public static final String CHECK_OPTIONS_TYPES_PARAMETER = "check-option-types";
	private static final Logger LOGGER = LogManager.getLogger();

	/** The SwiftLint executable name */
	public static final String SWIFTLINT_EXECUTABLE = "swiftlint";

	/** The List of Checks which are enabled */
	@StepParameter(CHECKS_PARAMETER)
	private final List<String> selectedChecks = new ArrayList<>();

	/** The List of Filtered CheckOptions */
	@StepParameter(value = CHECK_OPTIONS_PARAMETER, optional = true)
	private final List<String> selectedOptions = new ArrayList<>();

	/** The List of Filtered CheckOptionsValues */
	@StepParameter(value = CHECK_OPTIONS_VALUES_PARAMETER, optional = true)
	private final List<String> checkOptionValues = new ArrayList<>();

	/** The List of Filtered CheckOptionsTypes */
	@StepParameter(value = CHECK_OPTIONS_TYPES_PARAMETER, optional = true)
	private final List<String> checkOptionTypes = new ArrayList<>();

	private static final int MAX_RETRIES = 3;

	private static final Duration TIMEOUT = MelnevoSystemProperties.SWIFTLINT_TIMEOUT.getValue();

	@Override
	public void execute() throws Exception {
		List<TokenElementInfo> tokenElements = getAddedOrChangedTokenElements(Set.of(ELanguage.SWIFT));
		if (tokenElements.isEmpty()) {
			LOGGER.info("No Swift files in change set. Skipping SwiftLint execution.");
			// Synchronizing with an empty map still runs when nothing changed, so the findings
			// delta for this tool is updated rather than left untouched.
			synchronizeFindingsForTokenElementIndexDelta(new ListMap<>(), SWIFTLINT_EXECUTABLE);
			return;
		}

		// The temporary directory and all written files are removed when this block ends, even if
		// SwiftLint fails.
		try (TemporaryDirectory tempDirectory = getTempDirectory("swiftlint")) {
			LOGGER.info("Processing {} Swift file(s) using {} enabled SwiftLint check(s) in working directory '{}'.",
					tokenElements::size, selectedChecks::size, () -> tempDirectory);

			Map<String, TokenElementInfo> uniformPathToElement = prepareSwiftLintInputFiles(tokenElements,
					tempDirectory.getPath().toFile());

			ProcessUtils.ExecutionResult result = executeSwiftLintWithRetry(tempDirectory.getPath().toFile());
			processResultAndPersistFindings(uniformPathToElement, result);
		}
	}

	private Map<String, TokenElementInfo> prepareSwiftLintInputFiles(List<TokenElementInfo> tokenElements,
																	 File tempDirectory) throws IOException {
		// write the token elements to concrete files for SwiftLint
		Map<String, TokenElementInfo> uniformPathToElement = new HashMap<>();
		for (TokenElementInfo tokenElement : tokenElements) {
			// Files are placed at their uniform path under the temp directory so that the paths
			// SwiftLint reports can be mapped back through uniformPathToElement.
			File file = new File(tempDirectory, tokenElement.getUniformPath());
			FileSystemUtils.writeFileUTF8(file, tokenElement.getText());
			// Duplicate uniform paths keep the last element, and its text also overwrites the
			// earlier file.
			uniformPathToElement.put(tokenElement.getUniformPath(), tokenElement);
		}
		// The configuration is written after the sources into the same directory, the one
		// SwiftLint runs in, so it picks up .swiftlint.yml from there.
		writeSwiftLintConfiguration(tempDirectory);
		return uniformPathToElement;
	}

	/**
	 * Processes the swiftlint result by extracting the findings and persisting them to the findings database.
	 */
	private void processResultAndPersistFindings(Map<String, TokenElementInfo> uniformPathToElement,
												 ProcessUtils.ExecutionResult result) throws StorageException {
		String stdErr = result.getStderr();
		LOGGER.info(stdErr);

		// A failed run is only logged; its stdout is still parsed and synchronized below, so
		// whatever SwiftLint printed before failing still ends up as findings.
		if (!wasSuccessfulRun(result)) {
			LOGGER.error("SwiftLint result code: " + result.getReturnCode());
			LOGGER.error("Processed files: " + uniformPathToElement.keySet());
			// Output is cut to 1000 characters each to keep the error log bounded.
			LOGGER.error("Standard out: " + StringUtils.truncateWithEllipsis(result.getStdout(), 1000));
			LOGGER.error("Standard error: " + StringUtils.truncateWithEllipsis(stdErr, 1000));
		}

		// The parser gets the element map to tie reported file paths back to the analyzed token
		// elements.
		SwiftLintOutputParser outputParser = new SwiftLintOutputParser(pathLookupIndex, uniformPathToElement);
		ListMap<String, IndexFinding> findings = outputParser.parseOutput(result.getStdout());
		LOGGER.info("SwiftLint reported " + findings.getValues().size() + " findings");
		synchronizeFindingsForTokenElementIndexDelta(findings, SWIFTLINT_EXECUTABLE);
	}

	/**
	 * Executes SwiftLint in the given directory and starts it again if it crashed with SIGILL (return code 132).
	 *
	 * We give up after {@link #MAX_RETRIES} retries.
	 */
	private static ProcessUtils.ExecutionResult executeSwiftLintWithRetry(File tempDirectory) throws IOException {
		int retries = 0;
		// The cache is disabled so each run analyzes the freshly written temp files instead of
		// results from earlier runs.
		List<String> command = List.of(SWIFTLINT_EXECUTABLE, "lint", "--no-cache");
		ProcessBuilder processBuilder = new ProcessBuilder(command).directory(tempDirectory);

		// Do not run SwiftLint with jemalloc pre-loaded
		AnalysisToolsConfigurationUtils.preventUsageOfJemalloc(processBuilder);

		ProcessUtils.ExecutionResult result;
		do {
			// The loop runs once plus up to MAX_RETRIES reruns, so with MAX_RETRIES = 3 SwiftLint
			// starts at most four times; only return code 132 (SIGILL) triggers a rerun, any other
			// code, including a timeout result, is returned as is.
			result = ProcessUtils.execute(processBuilder, null, TIMEOUT);
			retries++;
		} while (result.getReturnCode() == 132 && retries <= MAX_RETRIES); // SIGILL

		return result;
	}

	/**
	 * Writes a configuration file '.swiftlint.yml' in the specified tempDirectory with Checks, CheckOptions,
	 * CheckOptionValues and CheckOptionTypes. This configuration file is used to customize SwiftLint.
	 *
	 * @param tempDirectory
	 *            The directory where the '.swiftlint.yml' configuration file will be written.
	 * @throws IOException
	 *             If an I/O error occurs during writing the file.
	 */
	private void writeSwiftLintConfiguration(File tempDirectory) throws IOException {
		File configurationFile = new File(tempDirectory, ".swiftlint.yml");
		SwiftLintConfigurationFileGenerator configFileGenerator = new SwiftLintConfigurationFileGenerator(
				selectedChecks, selectedOptions, checkOptionValues, checkOptionTypes);
		FileSystemUtils.writeFileUTF8(configurationFile, configFileGenerator.generateConfiguration());
	}

	/**
	 * @param result
	 *            of the SwiftLint execution
	 * @return <code>true</code> if the return code is (a) 2 if there were any violations (b) 0 if there were no
	 *         violations
	 */
	private static boolean wasSuccessfulRun(ProcessUtils.ExecutionResult result) {
		// SwiftLint exits with 2 when it reports violations, so that code counts as success
		// alongside 0.
		return result.getReturnCode() == 0 || result.getReturnCode() == 2;
	}

	/**
	 * Runs a SwiftLint instance with given option and returns the output. The SwiftLint instance is run with a
	 * timeout of 1.
	 *
	 * @param options
	 *            they should be in the format "--option 0".
	 * @return a pair with the return code and the output of the SwiftLint run.
	 */
	public static Pair<Integer, String> getNonAnalysisCommandLineOutput(String... options) {
		ProcessWrapper process = new ProcessWrapper(SWIFTLINT_EXECUTABLE, Map.of(), true);
		for (String parameter : options) {
			process.addArgument(parameter);
		}
		// A StringBuffer is used because output and error consumers may append concurrently; both
		// streams end up interleaved in one string.
		StringBuffer combinedOut = new StringBuffer();
		process.setOutputConsumer(line -> combinedOut.append(line).append("\n"));
		process.setErrorConsumer(line -> combinedOut.append(line).append("\n"));
		// The timeout value 1 is passed straight to ProcessWrapper; its unit is defined there.
		int returnCode = process.runWithTimeout(1);
		return new Pair<>(returnCode, combinedOut.toString());
	}
}
