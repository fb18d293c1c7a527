package com.melnevo.index.findings.dart_lint;

import com.melnevo.index.findings.YamlLinterConfigurationFileGenerator;
import com.melnevo.index.findings.bandit.FindingInfo;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.error.FormatException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.version.Version;

/** Wrapper to invoke the dart lint tool. */
public class DartLintRunner {

	private static final String DART_EXEC = "dart";

	public static final String ANALYSIS_DIR = "src";
	private static final String CONFIG_FILE_NAME = "analysis_options.yaml";

	/** Prefix used to identify findings as Dart lint issues. */
	static final String DART_LINT_CHECK_ID_PREFIX = "dart.";

	/**
	 * Name of section in the 'analysis_options.yaml' that contains the Dart lint check configuration.
	 *
	 * <pre>
	 * linter:
	 *   rules:
	 *     require_trailing_commas: true
	 * </pre>
	 */
	public static final String DART_LINT_CONFIG_SECTION_NAME = "linter.rules";

	/** Runs the dart command with option --version */
	public static @NonNull Version executeVersionInfo() throws IOException, FormatException {
		// command: dart --version
		// output: Dart SDK version: <major>.<minor>.<patch> (stable) ...

		List<String> command = List.of(DART_EXEC, "--version");
		ProcessUtils.ExecutionResult result = ProcessUtils.execute(new ProcessBuilder(command));
		// Takes output characters 18 to 20, meaning the three characters right after "Dart SDK
		// version: ", e.g. "3.5" from "3.5.4". This throws if the output is shorter, and versions
		// with a two-digit major or minor are cut off.
		String firstLine = StringUtils.getFirstLine(result.getStdout().substring(18, 21));
		return Version.parseVersion(firstLine);
	}

	/**
	 * Executes the Dart lint analysis on the given folder.
	 *
	 * @param workingDir Folder to be used as working copy for analysing the projects Dart files.
	 * @return List of results, further filtering of known warnings is required
	 */
	public static @NonNull List<FindingInfo> executeAnalysis(@Nullable CanonicalFile workingDir)
			throws IOException, SolmeRioException {
		// The analysis runs on the relative "src" folder, so workingDir must contain it. Results
		// are read from stdout as JSON.
		List<String> command = List.of(DART_EXEC, "analyze", ANALYSIS_DIR, "--format=json");

		ProcessBuilder processBuilder = new ProcessBuilder(command).directory(workingDir);
		ProcessUtils.ExecutionResult result = ProcessUtils.execute(processBuilder);
		return DartLintReportParser.parse(result.getStdout());
	}

	/**
	 * Creates folder 'workingDir' if it did not exist yet. Generates and writes the linter configuration file,
	 * overriding any generated results from previous runs.
	 *
	 * @param enabledChecks see {@link YamlLinterConfigurationFileGenerator#generateConfiguration()}
	 * @param selectedOptions see {@link YamlLinterConfigurationFileGenerator#generateConfiguration()}
	 */
	public static void prepareWorkingDirAndConfig(CanonicalFile workingDir, List<String> enabledChecks,
			List<String> selectedOptions, List<String> checkOptionValues, List<String> checkOptionTypes)
			throws IOException {
		FileSystemUtils.ensureDirectoryExists(workingDir.toPath());

		// The configuration file is rewritten on every call. Callers running several code scopes
		// rely on this to replace the previous scope's checks.
		File configFile = new CanonicalFile(workingDir, CONFIG_FILE_NAME);
		YamlLinterConfigurationFileGenerator config = new YamlLinterConfigurationFileGenerator(
				DART_LINT_CONFIG_SECTION_NAME, stripPrefix(enabledChecks), selectedOptions, checkOptionValues,
				checkOptionTypes);
		FileSystemUtils.writeFileUTF8(configFile.toPath(), config.generateConfiguration());
	}

	/** Removes prefix used during storing guideline mappings from the checks. */
	private static List<String> stripPrefix(List<String> checksWithPrefix) {
		return checksWithPrefix.stream()
				.map(s -> StringUtils.getFirstPart(StringUtils.stripPrefix(s, DART_LINT_CHECK_ID_PREFIX), "."))
				.toList();
	}
}
