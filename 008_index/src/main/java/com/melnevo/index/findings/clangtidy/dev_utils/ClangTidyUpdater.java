package com.melnevo.index.findings.clangtidy.dev_utils;

import com.melnevo.index.comment_analysis.identifier.CompoundBreaker;
import com.melnevo.index.configuration.tools.ClangTidyConfiguration;
import com.melnevo.index.findings.IntegratedToolUtils;
import com.melnevo.index.findings.clangtidy.ClangTidyRunner;

import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.registry.CheckDescriptionLoader;
import eu.galriro.check.framework.core.registry.CheckMapping;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Main class that contains code that updates and generates the clang-tidy configuration files in Melnevo's resources folder.
 * These updates HAVE TO be performed when updating to a new version of clang-tidy.
 * Always review the generated files manually!
 */
public class ClangTidyUpdater {

	/**
	 * Relative to the working directory, so main only writes the right files when started from the
	 * repository root.
	 */
	private static final String CLASS_RESOURCE_DIRECTORY = "server/com.melnevo.index/src/main/resources/com/melnevo/index/configuration/tools/clang-tidy/";

	/**
	 * We check this file to verify that the installed version of clang-tidy fits the checks.
	 */
	private static final File EXPECTED_VERSION = new File(CLASS_RESOURCE_DIRECTORY + "version.txt");

	/**
	 * Do NOT generate this file manually, this is done by {@link ClangTidyUpdater}.
	 */
	private static final File CHECK_OPTIONS_TSV = new File(CLASS_RESOURCE_DIRECTORY + "check-options.tsv");
	/**
	 * Written by main but read back through the class path in getExistingChecksByCheckId, so a run
	 * reads the copy on the class path, not this freshly written file.
	 */
	private static final Path CHECK_MAPPINGS_TSV = Path.of(CLASS_RESOURCE_DIRECTORY, "check-mappings.tsv");

	/**
	 * Ids of all check options that have already been found, to avoid duplicates.
	 */
	private static final Set<String> FOUND_CHECK_OPTION_IDS = new HashSet<>();

	/** Regenerates the check options, expected version and check mappings files. */
	public static void main(String... arguments) throws SolmeRioException, IOException, URISyntaxException {
		FileSystemUtils.writeLines(CHECK_OPTIONS_TSV.toPath(), generateCheckOptionsTSV(), StandardCharsets.UTF_8);
		FileSystemUtils.writeFileUTF8(EXPECTED_VERSION.toPath(), generateExpectedVersion());
		CheckMappingAndCheckOptionTSVUtils
				.writeCheckMappingsToFile(CHECK_MAPPINGS_TSV, generateCheckMappings());
	}

	/**
	 * Keyed by check id in a TreeMap, so the first pass of generateCheckMappings and the
	 * documentation scan visit checks in sorted id order.
	 */
	private static Map<String, CheckMapping> getExistingChecksByCheckId() {
		Resource mappingsFile = Resource.of(ClangTidyConfiguration.class, "clang-tidy/check-mappings.tsv");
		return new TreeMap<>(CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(mappingsFile, true, true));
	}

	/**
	 * Generates the content of the {@link #CHECK_OPTIONS_TSV} file.
	 */
	@VisibleForTesting
	public static List<String> generateCheckOptionsTSV() {
		// take the hand curated check mappings file to find already handled checks
		Map<String, CheckMapping> checkMappings = getExistingChecksByCheckId();

		List<String> checkOptions = new LinkedList<>();
		// first line in a TSV file is normally the header
		checkOptions.add("Check ID\tOption ID\tReadable Name\tDescription\tType\tDefault Value");

		// we first get a list of check options indirectly from clang-tidy
		checkOptions.addAll(loadCheckOptionsFromClangTidyConfig(checkMappings));
		// on top of that, we find additional check options from the clang-tidy docs
		checkOptions.addAll(readCheckOptionsFromDocumentation(checkMappings));

		// Sorting runs after the header is added, so the header only stays first if it sorts
		// before every entry; a check id beginning with a character below 'C' would move it down.
		checkOptions = checkOptions.stream().sorted().toList();
		return checkOptions;
	}

	/**
	 * Must run before readCheckOptionsFromDocumentation because it fills FOUND_CHECK_OPTION_IDS,
	 * which the documentation pass uses to skip options already listed here.
	 */
	private static List<String> loadCheckOptionsFromClangTidyConfig(Map<String, CheckMapping> checkMappings) {
		List<String> checkOptions = new LinkedList<>();

		// clang-tidy has a command --dump-config, which prints the default configuration
		// in YAML format to the console
		String configDump = IntegratedToolUtils.getNonAnalysisCommandLineOutput(ClangTidyRunner.loadConfiguredClangTidyExe(), "--checks=*", "--dump-config").getSecond();
		// The flag turns on at the line starting with "CheckOptions:" and off at the "..."
		// document end; every line in between is taken as an option entry.
		boolean isInCheckOptionsSection = false;
		for (String line : StringUtils.splitLines(configDump)) {
			line = line.trim();
			if (line.startsWith("CheckOptions:")) {
				isInCheckOptionsSection = true;
			} else {
				// The CheckOptions section is the last part of the YAML output that we need
				if (line.startsWith("...")) {
					isInCheckOptionsSection = false;
				}
				if (isInCheckOptionsSection) {
					// entries are formatted like: 'check-id.OptionName: value'
					String optionName = line.substring(0, line.indexOf(":"));
					// Example: "misc-foo.Max: '3'" gives option name "misc-foo.Max" and default
					// value 3 with the quotes removed.
					String defaultValue = StringUtils.removeSingleQuotes(line.substring(line.indexOf(":") + 1).trim());
					String checkId = StringUtils.getFirstPart(optionName, ".");
					String readableCheckName = getReadableCheckName(checkMappings, checkId);
					checkOptions
							.add(buildOptionsTSVEntry(checkId, optionName, readableCheckName,
									defaultValue));
					// FOUND_CHECK_OPTION_IDS is static and never cleared, so calling
					// generateCheckOptionsTSV again in the same JVM still skips options found by
					// the earlier call.
					FOUND_CHECK_OPTION_IDS.add(optionName);
				}
			}
		}
		return checkOptions;
	}

	private static String getReadableCheckName(Map<String, CheckMapping> checkMappings, String checkId) {
		CheckMapping mapping = checkMappings.get(checkId);
		// Checks without a hand-curated mapping fall back to their raw id as the display name.
		return mapping != null ? mapping.getReadableCheckName() : checkId;
	}

	/**
	 * Only mapped checks are scanned, so a check that appears only in the clang-tidy output gets
	 * no options from documentation.
	 */
	private static List<String> readCheckOptionsFromDocumentation(Map<String, CheckMapping> checkMappings) {
		List<String> checkOptions = new ArrayList<>();
		for (Map.Entry<String, CheckMapping> entry : checkMappings.entrySet()) {
			String checkId = entry.getKey();
			String readableCheckName = entry.getValue().getReadableCheckName();
			Optional<String> description = CheckDescriptionLoader
					.getCheckDescription(ClangTidyConfiguration.class,
							ClangTidyConfiguration.buildPathToCheckDescriptionFile(checkId));
			if (description.isPresent()) {
				List<String> checkOptionsFromRestructuredText = getCheckOptionsFromRestructuredText(description.get(),
						checkId, readableCheckName);
				checkOptions.addAll(checkOptionsFromRestructuredText);
			}
		}
		return checkOptions;
	}

	private static List<String> getCheckOptionsFromRestructuredText(String rstContent, String checkId,
			String readableCheckName) {
		List<String> checkOptions = new LinkedList<>();

		// .rst files contain individual lines we need to parse
		// the content of .rst files can be divided in the descriptive text, the code examples rendered in boxes
		// and the options list
		for (String line : StringUtils.splitLinesAsList(rstContent)) {
			Optional<String> tsvEntry = parseCheckOption(line, checkId, readableCheckName);
			tsvEntry.ifPresent(checkOptions::add);
		}

		return checkOptions;
	}

	/**
	 * Tries to parse the various ways in which check options are specified on a single line of a RestructuredText
	 * document.
	 * Does NOT support all options and options that already have been previously declared!
	 */
	private static Optional<String> parseCheckOption(String line, String checkId, String readableCheckName) {
		// Only lines that start exactly with this prefix count; indented option directives are not
		// matched.
		String rstOptionPrefix = ".. option:: ";
		if (line.startsWith(rstOptionPrefix)) {
			String simpleOptionName = StringUtils.stripPrefix(line, rstOptionPrefix).trim();
			// skip placeholder entries formatted like:
			// .. option:: <N>, <M>...<Z>
			if (simpleOptionName.startsWith("<")) {
				return Optional.empty();
			}

			String optionName = checkId + "." + simpleOptionName;
			// Duplicates come only from the config dump, which is run first; the same option
			// listed twice in one .rst file produces two entries.
			if (FOUND_CHECK_OPTION_IDS.contains(optionName)) {
				return Optional.empty();
			}
			// Documentation gives no default value, so the last column stays empty.
			return Optional.of(buildOptionsTSVEntry(checkId, optionName, readableCheckName, ""));
		} else {
			return Optional.empty();
		}

	}

	/**
	 * Generates the content of the {@link #EXPECTED_VERSION} file.
	 */
	@VisibleForTesting
	public static String generateExpectedVersion() {
		StringBuilder builder = new StringBuilder();
		builder.append("// Generated by " + ClangTidyUpdater.class.getSimpleName() + "\n");
		String versionOutput = ClangTidyRunner.determineClangTidyVersion().getSecond();
		for (String line : StringUtils.splitLinesAsList(versionOutput)) {
			// Only the first line holding "LLVM version" is used, from that phrase to the end of
			// the line; if no line matches, the result is just the header line.
			if (line.contains("LLVM version")) {
				int startVersionString = line.indexOf("LLVM version");
				String versionString = line.substring(startVersionString).trim();
				builder.append(versionString);
				return builder.toString();
			}
		}
		return builder.toString();
	}

	/**
	 * Generates check mappings by merging changes between clang-tidy versions with the checks mapped by us.
	 */
	@VisibleForTesting
	public static List<CheckMapping> generateCheckMappings() {
		// get all hand-mapped entries from the existing check mappings file
		Map<String, CheckMapping> oldVersionChecksById = getExistingChecksByCheckId();
		List<CheckMapping> mappings = new ArrayList<>();
		// but we also want to capture all new checks regardless of whether we already mapped them
		// get all new checks from current/new clang-tidy executable
		String newVersionChecksUnparsed = IntegratedToolUtils
				.getNonAnalysisCommandLineOutput(ClangTidyRunner.loadConfiguredClangTidyExe(), "--checks=*", "--list-checks").getSecond();

		// skip unnecessary first line
		newVersionChecksUnparsed = newVersionChecksUnparsed.replace("Enabled checks:", "");
		// checks may show up more than once in the list of enabled checks, so collect them in a set
		Set<String> newVersionChecks =
				new HashSet<>(StringUtils.splitLinesAsList(newVersionChecksUnparsed)).stream()
						.map(String::trim).filter(entry -> !entry.isEmpty()).collect(Collectors.toSet());

		// first pass: make sure ids stay consistent
		oldVersionChecksById.forEach((key, checkMapping) -> {
			// Checks that are no longer in the new version are dropped, so mappings of removed
			// checks do not survive a run.
			if (newVersionChecks.contains(key)) {
				mappings.add(checkMapping);
			}
		});

		// second pass: add all checks that were not mapped yet, so that freshly introduced checks are not missing
		for (String check : newVersionChecks) {
			if (oldVersionChecksById.containsKey(check)) {
				// ignore, we already handled them in pass 1
			} else {
				CheckMapping mapping = new CheckMapping(check, check, "TODO", "TODO", null);
				mappings.add(mapping);
			}
		}
		return mappings;
	}

	private static String buildOptionsTSVEntry(String checkId, String optionName, String readableCheckName,
			String defaultValue) {
		// remove check id prefix to avoid repeating the check name
		String optionPrefix = checkId + ".";
		String simpleName;
		// Options from the config dump always carry the prefix; the other branch keeps names that
		// belong to a different check unchanged.
		if (optionName.startsWith(optionPrefix)) {
			simpleName = optionName.substring(optionPrefix.length());
		} else {
			simpleName = optionName;
		}
		// prepare check+option name for display in the UI
		String readableOptionName = StringUtils.concat(CompoundBreaker.breakCompound(simpleName, false), " ");
		String readableName = readableCheckName + ": " + readableOptionName;
		// Description column is always empty and the type is always STRING, whatever the default
		// value looks like.
		return checkId + "\t" + optionName + "\t" + readableName + "\t\t" +
				"STRING" + "\t" + defaultValue;
	}
}
