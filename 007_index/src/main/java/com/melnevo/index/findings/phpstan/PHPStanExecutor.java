package com.melnevo.index.findings.phpstan;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.index.configuration.tools.AnalysisToolsConfigurationUtils;
import com.melnevo.index.configuration.tools.PHPStanConfiguration;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;

/**
 * Class that executes the PHP executable to run PHPStan. It generates a JSON configuration file on invocation to point
 * PHPStan to the analyzable files and configure it to output its report in JSON format.
 *
 *
 * It executes the PHPStan archive that is found by the {@link PHPStanConfiguration#getPhpStanArchive()} method.
 */
class PHPStanExecutor {

	static final String PHP_EXECUTABLE = "php";

	/**
	 * Read once at class load, so a changed system property only applies after a restart.
	 */
	private static final Duration TIMEOUT = MelnevoSystemProperties.PHPSTAN_TIMEOUT.getValue();

	/**
	 * Absolute path to the PHPStan archive.
	 */
	private final Path phpStan;

	public PHPStanExecutor() {
		// Made absolute because the process runs with a different working directory, where a
		// relative archive path would not resolve.
		phpStan = PHPStanConfiguration.getPhpStanArchive().toAbsolutePath();
	}

	/**
	 * Execute the PHPStan archive against the given files.
	 */
	public PHPStanReport execute(
			Path workingDirectory,
			List<Path> analyzedFiles,
			List<Path> scanDirectories,
			Path tmpDirectory,
			int level,
			List<String> ignoreErrors,
			Map<String, Boolean> additionalConfigItems) throws SolmeRioException {

		Path configFile = buildConfigFile(analyzedFiles, scanDirectories, tmpDirectory, level, ignoreErrors,
				additionalConfigItems);
		ProcessUtils.ExecutionResult result = executePhpStan(workingDirectory, configFile);

		// Any stderr output counts as failure even when the exit code was 0 or 1, so warnings
		// printed by PHP also abort the run.
		if (!result.getStderr().isEmpty()) {
			throw new SolmeRioException("PHPStan execution error: %s".formatted(result));
		}

		return PHPStanReport.fromJson(result.getStdout());
	}

	/**
	 * Calls the PHP executable on the phpstan archive and nothing more.
	 *
	 * - Prevents usage of jemalloc
	 */
	private ProcessUtils.ExecutionResult executePhpStan(Path workingDirectory, Path configFile)
			throws SolmeRioException {

		// Progress output and ANSI colours are turned off so stdout holds only the JSON report
		// that is parsed afterwards.
		ProcessBuilder processBuilder = new ProcessBuilder(PHP_EXECUTABLE, phpStan.toString(), "analyse", "--no-ansi",
				"--no-progress",
				"--memory-limit", "1G",
				"-c", configFile.toAbsolutePath().toString()
		);
		// The working directory is where PHPStan resolves project files such as the composer
		// autoloader.
		processBuilder.directory(workingDirectory.toFile());

		AnalysisToolsConfigurationUtils.preventUsageOfJemalloc(processBuilder);

		ProcessUtils.ExecutionResult result;
		try {
			result = ProcessUtils.execute(processBuilder, null, TIMEOUT);
		} catch (IOException e) {
			throw new SolmeRioException("Failed to execute PHPStan", e);
		}
		// Exit code 1 only means findings were reported; a timeout or interruption fails even with
		// an acceptable code.
		if (result.terminatedByTimeoutOrInterruption() || isNotSuccessful(result)) {
			throw new SolmeRioException(result.toString());
		}

		return result;
	}

	private static boolean isNotSuccessful(ProcessUtils.ExecutionResult result) {
		// PHPStan uses 1 as an exit code if it found any findings, so we should not treat that as an error
		return result.getReturnCode() != 0 && result.getReturnCode() != 1;
	}

	/**
	 * Writes the PHPStan options to a config file in the temporary directory.
	 *
	 * @return the path to the config file
	 */
	private static Path buildConfigFile(List<Path> analyzedFiles, List<Path> scanDirectories,
										Path tmpDirectory, int level, List<String> ignoreErrors,
										Map<String, Boolean> additionalConfigItems)
			throws SolmeRioException {

		// The config is written as JSON into a .neon file; PHPStan reads it because NEON accepts
		// JSON syntax.
		String configTemplate = buildConfigTemplate(level, analyzedFiles, scanDirectories, tmpDirectory, ignoreErrors,
				additionalConfigItems);

		// Write the config file
		Path configFile = tmpDirectory.resolve("ts_config.neon");
		try {
			FileSystemUtils.writeFileUTF8(configFile, configTemplate);
		} catch (IOException e) {
			throw new SolmeRioException("Unable to write configuration file", e);
		}

		return configFile;
	}

	/**
	 * Creates the configuration template string based on the parameters passed to the PHPStan invocation.
	 */
	private static String buildConfigTemplate(int level, List<Path> analyzedFiles, List<Path> scanDirectories,
											  Path tmpDirectory, List<String> ignoreErrors,
											  Map<String, Boolean> additionalConfigItems) {
		// All paths are made absolute because PHPStan runs in a working directory that may differ
		// from the current one.
		var config = new PHPStanConfig(new PHPStanConfig.PHPStanConfigParameters(
				level,
				CollectionUtils
						.asUnmodifiable(analyzedFiles.stream().map(Path::toAbsolutePath).toList()),
				CollectionUtils.asUnmodifiable(scanDirectories.stream().map(Path::toAbsolutePath).toList()),
				tmpDirectory.toAbsolutePath(),
				false,
				"json",
				CollectionUtils.asUnmodifiable(ignoreErrors),
				CollectionUtils.asUnmodifiable(additionalConfigItems)
		));
		return JsonUtils.serializeToJSON(config);
	}

	private record PHPStanConfig(@JsonProperty("parameters") PHPStanConfigParameters parameters) {

		record PHPStanConfigParameters(
				int level,
				@JsonProperty("paths") UnmodifiableList<Path> paths,
				@JsonProperty("scanDirectories") UnmodifiableList<Path> scanDirectories,
				@JsonProperty("tmpDir") Path tmpDir,
				@JsonProperty("tipsOfTheDay") boolean tipsOfTheDay,
				@JsonProperty("errorFormat") String errorFormat,
				@JsonProperty("ignoreErrors") UnmodifiableList<String> ignoreErrors,
				@JsonAnyGetter UnmodifiableMap<String, Boolean> additionalConfigItems
		) {

			// A negative level is written as "max", other levels as JSON numbers

			@JsonGetter(value = "level")
			private JsonNode levelJsonValue() {
				// For example, level -1 is written as "level": "max" and level 5 as "level": 5.
				if (level < 0) {
					return JsonNodeFactory.instance.textNode("max");
				} else {
					return JsonNodeFactory.instance.numberNode(level);
				}
			}
		}
	}
}
