/*
 * A command-line program that refreshes the C# SonarLint check mappings, check descriptions and
 * license in the source tree. run first has the RAËX .NET executable extract fresh mappings into a
 * temporary output directory. It merges those into the existing mappings from
 * SonarLintCsMessageManager and rewrites the mappings TSV. It then clones the analyzer repository
 * at the version named in the RAËX project file, copies the license and one description per
 * extracted check id, and finally removes the extracted output. All paths are relative, so they
 * resolve against the working directory the program is started from.
 */
package com.melnevo.index.findings.raex;

import com.melnevo.index.configuration.tools.message.SonarLintCsMessageManager;
import com.melnevo.index.findings.UpdaterUtils;

import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.registry.CheckMapping;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.dotnet.DotnetExecutorBase;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.options.CommandLineBase;

/**
 * Utility to update the SonarLint (C#) check mappings, descriptions and license.
 */
public class SonarLintCsUpdater extends CommandLineBase<Exception> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Relative path that is rewritten in place by updateRules.
	 */
	private static final Path SONARLINT_CS_CHECK_MAPPINGS_FILE = Path.of(
			"server/com.melnevo.index/src/main/resources/com/melnevo/index/configuration/tools/sonarlint-cs/" +
					"check-mappings.tsv");
	private static final Path SONARLINT_CS_DESCRIPTIONS_DIRECTORY =
			Path.of("server/com.melnevo.index/check-descriptions/raex/sonarlint-cs");

	private static final Path ORG_SOLMERIO_ENGINE_DOTNET_RPOJECT = Path.of("server/org.solmerio.engine.dotnet");
	private static final Path RAEX_CS_SOURCE_DIRECTORY =
			ORG_SOLMERIO_ENGINE_DOTNET_RPOJECT.resolve("src-cs/Cqse.Melnevo.Raex/src");
	private static final Path RAEX_CS_PROJECT = RAEX_CS_SOURCE_DIRECTORY.resolve("Cqse.Melnevo.Raex.csproj");
	/**
	 * Points into the build output of the RAËX project, and nothing in this program builds it.
	 */
	private static final Path RAEX_EXECUTABLE = RAEX_CS_SOURCE_DIRECTORY.resolve("bin/Release/net6.0/raex.dll");
	/** The directory that will contain the check mappings extracted via RAEX. */
	private static final Path RAEX_OUTPUT_DIRECTORY =
			ORG_SOLMERIO_ENGINE_DOTNET_RPOJECT.resolve("src/main/resources/META-INF/natives/raex/check-mappings");

	/**
	 * Captures everything between the opening tag and the next '<' as the named group "version".
	 */
	private static final Pattern SONAR_LINT_CS_ANALYZER_VERSION_PATTERN =
			Pattern.compile("<SonarAnalyzerVersion>(?<version>[^<]+)</SonarAnalyzerVersion>");

	private static final String SONAR_LINT_CS_GIT_REPO_URL = "https://github.com/SonarSource/sonar-dotnet";

	public static void main(String[] args) throws Exception {
		execute(SonarLintCsUpdater::new, args);
	}

	@Override
	public void run() throws Exception {
		// Must run first, because updateRules reads the TSV this step writes.
		extractCheckMappingsViaRaex();

		Set<String> checkIds = updateRules();
		updateLicenseAndDescriptions(checkIds);

		// Reached only when every earlier step succeeded, so after an exception the extracted
		// output stays on disk.
		FileSystemUtils.deleteRecursively(RAEX_OUTPUT_DIRECTORY);
	}

	private static void extractCheckMappingsViaRaex() throws IOException, SolmeRioException {
		// updateRules expects the result at SonarLint/check-mappings.tsv beneath this output
		// directory.
		new RaexExecutor().execute(
				"check-mappings",
				"--output", RAEX_OUTPUT_DIRECTORY.toAbsolutePath().toString());
	}

	private static Set<String> updateRules() throws IOException {
		// Parse new mappings
		Map<String, CheckMapping> newCheckMappings = CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(
				RAEX_OUTPUT_DIRECTORY.resolve("SonarLint/check-mappings.tsv").toFile());

		// Parse old mappings via SonarLintCsMessageManager
		SonarLintCsMessageManager checkMappingsManager = SonarLintCsMessageManager.getInstance();
		Map<String, CheckMapping> checkMappings = checkMappingsManager.getCheckMappings();

		// Merge the new mappings into 'checkMappings'
		CheckMappingAndCheckOptionTSVUtils.updateCheckMapping(checkMappings, newCheckMappings);

		// Write to a file
		CheckMappingAndCheckOptionTSVUtils.writeCheckMappingsToFile(
				SONARLINT_CS_CHECK_MAPPINGS_FILE.toFile(), checkMappings.values().stream().toList());

		LOGGER.info("New mappings TSV file has been written to {}", SONARLINT_CS_CHECK_MAPPINGS_FILE);
		// Only ids from the freshly extracted mappings are returned, so descriptions are fetched
		// for these and not for older entries kept by the merge.
		return newCheckMappings.keySet();
	}

	private static void updateLicenseAndDescriptions(Set<String> checkIds) throws IOException {
		Path clonedGitRepo = Files.createTempDirectory("melnevo-sonarlint-cs-update");

		// Clone the Sonar Dotnet Git repository
		UpdaterUtils.cloneOrUpdateRepository(SONAR_LINT_CS_GIT_REPO_URL, clonedGitRepo,
				determineSonarLintCsVersion());

		updateLicense(clonedGitRepo);
		updateDescriptions(clonedGitRepo, checkIds);

		// Cleanup runs only if both updates succeed, so a missing description leaves the clone
		// behind.
		FileSystemUtils.deleteRecursively(clonedGitRepo);
	}

	private static String determineSonarLintCsVersion() throws IOException {
		String csProjectContents = Files.readString(RAEX_CS_PROJECT);
		Matcher versionMatcher = SONAR_LINT_CS_ANALYZER_VERSION_PATTERN.matcher(csProjectContents);
		// A project file without the tag aborts the run before any cloning.
		if (!versionMatcher.find()) {
			throw new IllegalStateException(
					"File " + RAEX_CS_PROJECT + " does not contain a Sonar Analyzer version.");
		}
		return versionMatcher.group("version");
	}

	private static void updateLicense(Path clonedGitRepo) throws IOException {
		// The repository's LICENSE.txt is stored as LICENSE in the descriptions directory,
		// replacing any existing copy.
		Files.copy(clonedGitRepo.resolve("LICENSE.txt"),
				SONARLINT_CS_DESCRIPTIONS_DIRECTORY.resolve("LICENSE"), StandardCopyOption.REPLACE_EXISTING);
		LOGGER.info("Successfully updated license");
	}

	private static void updateDescriptions(Path clonedGitRepo, Set<String> checkIds) throws IOException {
		Path checkDescriptionsDir = clonedGitRepo.resolve("analyzers/rspec/cs");
		for (String checkId : checkIds) {
			Path checkDescription = checkDescriptionsDir.resolve(checkId + ".html");
			if (!checkDescription.toFile().exists()) {
				// One missing description aborts the loop, and descriptions copied before it stay
				// updated.
				throw new IllegalArgumentException(
						"Check description for '" + checkId + "' does not exist in git repository.");
			} else {
				// The HTML file is copied byte for byte under an .md name.
				Files.copy(checkDescription,
						SONARLINT_CS_DESCRIPTIONS_DIRECTORY.resolve(checkId + ".md"),
						StandardCopyOption.REPLACE_EXISTING);
			}
		}
		LOGGER.info("Successfully updated descriptions");
	}

	/**
	 * A helper class to run the RAËX executable.
	 */
	private static class RaexExecutor extends DotnetExecutorBase {
		private void execute(String... arguments) throws SolmeRioException, IOException {
			// The executable path is made absolute and set before each run, then the arguments are
			// passed on as a list to the base executor.
			setExecutable(RAEX_EXECUTABLE.toAbsolutePath().toString(), false);
			this.execute(Arrays.asList(arguments));
		}
	}

}
