/*
 * Runs the Bandit Python tool and checks its version. prepareWorkingDirAndConfig must run first on
 * the same directory, because executeAnalysis reads bandit.yml relative to it and scans "."
 * recursively; the CSV output then goes to BanditCSVReportParser. verifyVersion compares the
 * installed version with the one in a bundled resource.
 */
package com.melnevo.index.findings.bandit;

import com.melnevo.index.configuration.tools.BanditConfiguration;
import com.melnevo.index.findings.PythonRunner;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.error.FormatException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.version.Version;

class BanditRunner {
	private static final String BANDIT_EXEC = "bandit";

	private static final String CONFIG_FILE_NAME = "bandit.yml";

	private static final PythonRunner PYTHON_RUNNER = new PythonRunner(BANDIT_EXEC);

	public static @NonNull Version executeVersionInfo() throws IOException, FormatException {
		// The raw version output may begin with "__main__.py", which is removed before parsing.
		String versionInfo = StringUtils.stripPrefix(PYTHON_RUNNER.executeVersionInfoRaw(), "__main__.py");
		return Version.parseVersion(versionInfo);
	}

	public static @NonNull List<FindingInfo> executeAnalysis(@Nullable CanonicalFile workingDir)
			throws IOException, SolmeRioException {
		ProcessUtils.ExecutionResult executionResult = PYTHON_RUNNER
				.exec(workingDir, 0, "-c", CONFIG_FILE_NAME, "--format", "csv", "-r", "--exit-zero", "--ignore-nosec", ".");
		String analysisReport = executionResult.getStdout();
		// A run with no output gives an empty list without reaching the parser.
		if (StringUtils.isEmpty(analysisReport)) {
			return CollectionUtils.emptyList();
		}
		return BanditCSVReportParser.parse(analysisReport);
	}

	public static void prepareWorkingDirAndConfig(@NonNull CanonicalFile workingDir, @NonNull List<String> enabledChecks,
			@Nullable List<String> checkOptions, List<String> checkOptionValues, List<String> checkOptionTypes)
			throws IOException {
		FileSystemUtils.ensureDirectoryExists(workingDir);

		File configFile = new CanonicalFile(workingDir, CONFIG_FILE_NAME);

		// Checks arrive as "bandit."-prefixed ids, while the generator is given bare test ids.
		List<String> checksWithoutPrefix = stripPrefix(enabledChecks);
		BanditConfigurationFileGenerator generator = new BanditConfigurationFileGenerator(checksWithoutPrefix, checkOptions, checkOptionValues, checkOptionTypes);
		String configuration = generator.generateConfiguration();
		FileSystemUtils.writeFileUTF8(configFile, configuration);
	}

	private static List<String> stripPrefix(List<String> checksWithPrefix) {
		// e.g. "bandit.B101.x" loses "bandit." to give "B101.x", then everything from the first
		// dot, leaving "B101".
		return checksWithPrefix.stream().map(s -> StringUtils.getFirstPart(StringUtils.stripPrefix(s, "bandit."), ".")).toList();
	}

	public static void verifyVersion() throws SolmeRioException {
		try {
			Version expectedVersion = loadExpectedVersion();
			Version installedVersion = executeVersionInfo();
			// Exact equality, so any differing version part fails the check.
			if (!expectedVersion.equals(installedVersion)) {
				throw new SolmeRioException("Incompatible Bandit version detected. Required version: " + expectedVersion
						+ " Detected version: " + installedVersion);
			}
		} catch (FormatException e) {
			throw new SolmeRioException(
					"Could not parse Bandit version. Ensure that a compatible Bandit version is installed.", e);
		} catch (IOException e) {
			// On an execution failure the Python executable is checked first, before the Bandit
			// error is raised.
			PythonRunner.verifyPythonExecutable();
			throw new SolmeRioException(
					"Error during Bandit execution. Ensure that compatible Python3 and Bandit versions are installed.", e);
		}
	}

	/**
	 * @return the expected Bandit version that this analysis was tested with as broadly defined by
	 *     <a href="https://semver.org/">Semantic Versioning</a>.
	 */
	private static @NonNull Version loadExpectedVersion() throws FormatException {
		String expectedVersionRaw =
				Resource.of(BanditConfiguration.class, "bandit/version.txt").getContent();
		// The resource text may start with "bandit", which is stripped so only the version number
		// is parsed.
		expectedVersionRaw = StringUtils.stripPrefix(expectedVersionRaw, "bandit");
		return Version.parseVersion(expectedVersionRaw);
	}
}
