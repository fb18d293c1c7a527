package com.melnevo.index.findings.golangcilint;

import com.melnevo.index.findings.clangtidy.ProcessWrapper;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.resources.Resource;

/**
 * GoLangCI-Lint linter runner.
 */
public class GoLangCILintRunner {

	/** Resource file from which GoLang-CI lint version is read from. */
	private static final String VERSION_FILE = "version.txt";
	/** Executable name of GoLangci-Lint */
	private static final String GOLANG_CI_LINT_EXECUTABLE = "golangci-lint";

	/**
	 * Verifies if the installed linter can be used for linter execution, i.e. whether it
	 * can be executed and has the expected version.
	 *
	 * @throws GoLangCILintException error during verification
	 */
	public static void verifyLinterInstallation() throws GoLangCILintException {
		ExecutionResult versionResponse = getLinterVersion();
		if (!versionResponse.succeeded()) {
			throw new GoLangCILintException(
					"Could not execute GoLangCI-Lint to get its version. It is likely the linter has not been installed or it is not yet available on the system's PATH: " + versionResponse.errorsAndWarnings());
		}
		Resource resource = Resource.of(GoLangCILintRunner.class, VERSION_FILE);
		String expectedVersion = resource.getContent();
		// Containment check on the version output, so any installed version string that includes
		// the expected text passes.
		if (!versionResponse.output().trim().contains(expectedVersion.trim())) {
			throw new GoLangCILintException(
					"Version of installed GoLangCI-Lint differs from what is expected.\nExpected version string: " + expectedVersion + "\nInstalled version string: " + versionResponse.output());
		}
	}

	/**
	 * Execution result of GoLangCI-Lint executable.
	 *
	 * @param returnCode          non-zero value represents execution failure
	 * @param output              execution output that must be parsed by the adapters
	 * @param errorsAndWarnings errors (starts with 'level=error'), warnings (starts with 'level=warning') in the execution
	 */
	public record ExecutionResult(int returnCode, String output, String errorsAndWarnings) {
		/**
		 * Determines if the execution failed or not.
		 *
		 * @return <code>true</code> if execution succeeded, <code>false</code> otherwise
		 */
		public boolean succeeded() {
			return returnCode == 0;
		}
	}

	/**
	 * Fetches the linter version.
	 *
	 * @return version data from GolangCI linter
	 */
	private static ExecutionResult getLinterVersion() {
		// The timeout is passed unchanged to ProcessWrapper.runWithTimeout; linting gets a larger
		// value than the quick commands.
		return runGoLangCILinter(List.of("version"), 1, null);
	}

	/**
	 * Performs linter execution on all files within the provided directory based on the linter
	 * configuration that is present in the directory and return the parsed results.
	 *
	 * @param tempSourceDir temporary source directory with files for linter execution
	 * @return parsed linter execution results
	 */
	public static ExecutionResult runLinterOnFiles(CanonicalFile tempSourceDir) {
		return runGoLangCILinter(List.of("run"), 3, tempSourceDir);
	}

	/**
	 * Cleans the linter caches. For more information about GoLangCI-Lint caching mechanism, refer
	 * <a href="https://golangci-lint.run/usage/configuration/#cache">documentation</a>.
	 *
	 * @return the execution result of the cache cleaning
	 */
	public static ExecutionResult cleanCache() {
		return runGoLangCILinter(List.of("cache", "clean"), 1, null);
	}

	/**
	 * Retrieves the output received by executing the <code>golangci-lint linters</code> command,
	 * which lists the linters/checks available on this system.
	 *
	 * @return GoLangCI-Lint output text for enabled linters on this system
	 */
	public static ExecutionResult getLintersListCommandLineOutput() {
		return runGoLangCILinter(List.of("linters"), 1, null);
	}

	/**
	 * Runs linter with provided arguments.
	 *
	 * @param arguments        arguments for linter
	 * @param timeout          timeout for the linter process
	 * @param workingDirectory working directory of the linter process, may be null
	 * @return parsed output and error contents
	 */
	private static ExecutionResult runGoLangCILinter(List<String> arguments, int timeout, File workingDirectory) {
		ProcessWrapper process = new ProcessWrapper(GOLANG_CI_LINT_EXECUTABLE, Map.of(), true);
		arguments.forEach(process::addArgument);
		if (workingDirectory != null) {
			process.setWorkingDirectory(workingDirectory);
		}

		// StringBuffer is used because the consumers may be called from reader threads other than
		// the caller.
		StringBuffer output = new StringBuffer();
		StringBuffer errorsAndWarnings = new StringBuffer();
		process.setOutputConsumer(line -> {
			// The newline re-added after each line is what lets the report reader split on ")\n".
			output.append(line).append("\n");
		});
		process.setErrorConsumer(line -> {
			errorsAndWarnings.append(line).append("\n");
		});

		int returnCode = process.runWithTimeout(timeout);
		// A non-zero return code still carries whatever output was captured, and callers read it.
		return new ExecutionResult(returnCode, output.toString(), errorsAndWarnings.toString());
	}
}
