package com.melnevo.index.findings.dart_lint;

import com.melnevo.index.configuration.tools.DartLintConfiguration;
import com.melnevo.index.findings.UpdaterUtils;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.registry.CheckMapping;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.error.FormatException;
import org.solmerio.lib.commons.filesystem.FileExtensionFilter;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Updates the config files in resources/dart-lint of the Melnevo finding class.
 * <p>
 * Checks gets the names of the available checks from the {@link #ALL_LINT_RULES_URL}.
 * Descriptions are read from the rule files of the Dart SDK.
 * Mapping is done via a static TSV file that must be updated manually.
 * Default enablements are also currently taken from the static TSV file.
 */
class DartLintUpdater {

	static final String CONFIG_RESOURCE_DIRECTORY =
			"server/com.melnevo.index/src/main/resources/com/melnevo/index/configuration/tools/dart-lint/";

	/** Regex to capture the description of a Dart Lint check. */
	static final String DART_LINT_DESCRIPTION_REGEX = "const\\s+_?desc\\s+=\\s+r?['\"]+(.*?)['\"]+;";

	/**
	 * Regex to capture the details of a Dart Lint check.
	 * Used here to capture the information then written to the Markdown file.
	 */
	static final String DART_LINT_DETAILS_REGEX = "const\\s+_?details\\s+=\\s+r?['\"]+(.*?(BAD)*.*?(?:GOOD|OK)*.*?)\n['\"]+;";

	/**
	 * Set that will be filled with all rules from the page at {@link #ALL_LINT_RULES_URL}.
	 */
	static final Set<String> CHECK_IDS = new HashSet<>();

	/**
	 * The name of the generated config file.
	 */
	private static final String DART_LINT_CONFIG_FILE = "analysis_options.yml";

	/**
	 * The directory in which the description markdown files will be created.
	 */
	private static final Path DESCRIPTION_DIRECTORY = Path.of("server/com.melnevo.index/check-descriptions/dart-lint/");

	/** The Dart SDK git repository that contains the documentation of all linter rules. */
	private static final String DART_SDK_REPO_URL = "https://github.com/dart-lang/sdk";

	/** The directory inside the Dart SDK repository that contains all built-in linter rules. */
	private static final String RULES_DIR_INSIDE_SDK_REPO = "pkg/linter/lib/src/rules";

	/**
	 * The URL of the official page containing an overview of all existing Dart Lint checks.
	 * Contained in {@link #CHECK_IDS}.
	 */
	private static final String ALL_LINT_RULES_URL = "https://dart.dev/tools/linter-rules/all";

	/**
	 * The URL of the official page containing an overview of all Dart diagnostic messages.
	 */
	private static final String ALL_DIAGNOSTIC_MESSAGES_URL = "https://dart.dev/tools/diagnostic-messages";

	/**
	 * The path to the TSV file containing info about the checks that will be changed manually.
	 * Checks will get their category, group, default enablement, comments and upstream URL from
	 * here.
	 */
	private static final String CHECK_MAPPINGS_FILE = "dart-lint/check-mappings.tsv";

	/**
	 * Regex to ignore the prefix and suffix of the description in the regex match group.
	 * See {@link #DART_LINT_DESCRIPTION_REGEX}
	 */
	private static final String DESCRIPTION_FORMAT_REGEX = "['\"]\n.*['\"]";

	/**
	 * Regex used to remove `` from inline code snippets within plugin descriptions and replacing them with ''.
	 */
	private static final String TICKS_CAPTURE_REGEX = "`(.*?)`";

	private static Path getTempWorkingDirectory() throws IOException {
		return FileSystemUtils.getTemporaryDirectory("dart-lint").getPath();
	}

	/**
	 * Reads the available checks from a single page specified by {@link #ALL_LINT_RULES_URL}.
	 * After filling {@link #CHECK_IDS} descriptions about the checks are read from the rule files in the Dart SDK
	 * repository.
	 */
	public static void main(String[] args) throws IOException, FormatException, CheckException {
		// Order matters: getAvailableChecks must fill CHECK_IDS first. generateConfigFile writes
		// CHECK_IDS as linter rules, and getCheckDescriptions keeps only the rule files whose IDs
		// are in CHECK_IDS. Run with an empty set, both would produce empty output.
		getAvailableChecks();
		generateConfigFile();
		getCheckDescriptions();
	}

	/**
	 * Collects the names or IDs of the available Dart Lint checks from a website.
	 *
	 * @throws IOException if internet connection fails or html is not parsed correctly
	 */
	static void getAvailableChecks() throws IOException {
		Document doc = Jsoup.connect(ALL_LINT_RULES_URL).get();
		Elements yamlElements = doc.select(".dash-light .line");
		for (Element element : yamlElements) {
			String text = element.text();
			String prefix = "-";
			// Only lines starting with "-" are taken as rule IDs. The dash is stripped and "dart."
			// is prefixed, so "- avoid_print" becomes "dart.avoid_print", the same form used for
			// file-based IDs in generateCheckMappings.
			if (text.startsWith(prefix)) {
				CHECK_IDS.add("dart." + StringUtils.stripPrefix(text, prefix).trim());
			}
		}
	}

	/**
	 * Clones (if directory doesn't exist) or checks out (if directory already exists) the SDK version indicated
	 * by {@link DartLintSynchronizer#DART_SDK_VERSION}. Parses the *.dart files to create the descriptions. Writes both
	 * categories, groups, default enablements and descriptions into the local check maps file.
	 */
	private static void getCheckDescriptions() throws IOException {
		Path tempWorkingDirectory = getTempWorkingDirectory();
		// The same temporary directory is used by generateConfigFile, which by then has already
		// written analysis_options.yml and run "dart pub add" in it.
		UpdaterUtils.cloneOrUpdateRepository(DART_SDK_REPO_URL + ".git", tempWorkingDirectory,
				DartLintSynchronizer.DART_SDK_VERSION.toFullString());

		Path pluginDir = tempWorkingDirectory.resolve(RULES_DIR_INSIDE_SDK_REPO);
		List<File> files = FileSystemUtils.listFilesRecursively(pluginDir.toFile(),
				new FileExtensionFilter("dart"));
		Map<String, CheckMapping> defaultMapping = loadCategorizationAndDefaultEnablements();
		List<CheckMapping> ignoredMappings = loadDiagnosticMessages();
		List<CheckMapping> checkMappings = generateCheckMappings(files, defaultMapping);

		// Both TSVs are written into the source resource directory, relative to the working
		// directory. The program therefore has to run from the repository root.
		writeCheckMappings("check-mappings.tsv", checkMappings);
		writeCheckMappings("diagnostic_messages.tsv", ignoredMappings);
	}

	static List<CheckMapping> loadDiagnosticMessages() throws IOException {
		List<CheckMapping> mappings = new ArrayList<>();
		Document doc = Jsoup.connect(ALL_DIAGNOSTIC_MESSAGES_URL).get();
		Elements yamlElements = doc.select(".toc-entry.nav-item > .nav-link");
		for (Element element : yamlElements) {
			mappings.add(new CheckMapping("dart." + element.text(), "TODO", "TODO", "TODO", null));
		}
		return mappings;
	}

	/**
	 * Creates a list of check mappings that can be exported to a Tab Separated Values file.
	 *
	 * @param files          list of files containing the descriptions and other necessary information for creating checks
	 *                       to be considered.
	 * @param defaultMapping additional mapping file used to enrich the checks.
	 * @return a list of mapped checks including eh enrichment from the default mapping.
	 * @throws IOException if a file cannot be correctly parsed.
	 */
	static List<CheckMapping> generateCheckMappings(List<File> files, Map<String, CheckMapping> defaultMapping) throws IOException {
		List<CheckMapping> mappings = new ArrayList<>();
		for (File file : files) {
			String checkId = "dart." + FilenameUtils.getBaseName(file.toString());
			// Dart files under the rules directory with no matching entry on the rules page are
			// skipped, so helper files there never become checks.
			if (CHECK_IDS.contains(checkId)) {
				CheckMapping emptyMapping = new CheckMapping(checkId, "TODO", "TODO", "TODO", null);
				CheckMapping mapping = defaultMapping.getOrDefault(checkId, emptyMapping);
				mappings.add(createMapping(file, mapping));
			}
		}
		return mappings;
	}

	/**
	 * Writes the default mappings to the check mappings file.
	 *
	 * @throws IOException if file cannot be written correctly.
	 */
	private static void writeCheckMappings(String fileName, List<CheckMapping> mappings) throws IOException {
		File checkMappings = new File(CONFIG_RESOURCE_DIRECTORY + fileName);
		CheckMappingAndCheckOptionTSVUtils.writeCheckMappingsToFile(checkMappings, mappings);
	}

	/**
	 * Reads in the categories and default enablement from the static TSV file indicated by
	 * {@link #CHECK_MAPPINGS_FILE}.
	 *
	 * @return A map where the key is the check ID and the value the correspondent check mapping
	 */
	private static Map<String, CheckMapping> loadCategorizationAndDefaultEnablements() {
		List<String> lines = Resource.of(DartLintConfiguration.class, CHECK_MAPPINGS_FILE).getLines();

		// remove headers row
		lines.remove(0);

		Map<String, CheckMapping> result = new HashMap<>();

		for (String line : lines) {
			if (line.trim().isEmpty()) {
				continue;
			}

			// Columns 0 to 4 are required. A line with fewer columns throws
			// ArrayIndexOutOfBoundsException, and an unknown enablement name makes valueOf throw
			// IllegalArgumentException. Columns 5 and 6 are optional and default to "".
			String[] columns = line.split("\t");
			String checkId = columns[0].trim();
			String comments = "";
			if (columns.length > 5) {
				comments = columns[5].trim();
			}

			String upstreamURL = "";
			if (columns.length > 6) {
				upstreamURL = columns[6].trim();
			}

			// A duplicate check ID in the TSV silently keeps the last row.
			result.put(checkId, new CheckMapping(checkId, columns[1].trim(), columns[2].trim(), columns[3].trim(),
					EFindingEnablement.valueOf(columns[4].toUpperCase().trim()), comments, upstreamURL, false));
		}

		return result;
	}

	/**
	 * Returns a check mapping enriched with contents of the respective Dart SDK source file.
	 *
	 * @param file the file from the Dart SDK with information about a given check.
	 * @param defaultMapping additional data for the check, loaded from a TSV file.
	 *
	 * @return a check mapping enriched with information extract from the respective file
	 * @throws IOException if the file cannot be correctly parsed
	 */
	static @NonNull CheckMapping createMapping(File file, CheckMapping defaultMapping) throws IOException {
		String content = FileSystemUtils.readFile(file, FileSystemUtils.SYSTEM_CHARSET);
		Matcher matcherDetails = Pattern
				.compile(DART_LINT_DETAILS_REGEX, Pattern.DOTALL).matcher(content);
		// The details block is required. A rule file without it aborts the whole run, before its
		// description file or any TSV is written.
		if (!matcherDetails.find()) {
			throw new IOException("Dart File: " + getLintRulePageUrl(file) + " could not be parsed correctly.");
		}
		String checkId = defaultMapping.checkId;
		Matcher matcherDesc = Pattern.compile(DART_LINT_DESCRIPTION_REGEX, Pattern.DOTALL).matcher(content);
		// The Markdown file is written as a side effect of building the mapping. It is overwritten
		// on every run, so manual edits to it are lost.
		FileSystemUtils.writeFile(DESCRIPTION_DIRECTORY.resolve(checkId + ".md"), matcherDetails.group(1),
				FileSystemUtils.SYSTEM_CHARSET);

		// matcherDesc has not been searched yet at this point. handleMissingDescriptions calls
		// find() itself, so calling find() here first would skip the first description match.
		String description = handleMissingDescriptions(file, matcherDesc);

		return new CheckMapping(checkId, description, defaultMapping.category, defaultMapping.group,
				defaultMapping.defaultEnablement, defaultMapping.comments, defaultMapping.upstreamURL,
				false);
	}

	/**
	 * Returns the description from the given {@link Matcher}.
	 * Handles special cases based on the file name.
	 *
	 * @throws IOException if the matcher does not find a description
	 */
	private static String handleMissingDescriptions(File file, Matcher matcherDesc) throws IOException {
		if (matcherDesc.find()) {
			return formatMatchedGroup(matcherDesc.group(1));
		}

		// Check for checks where the description cannot be retrieved using the given regex
		// Handle special cases with entered descriptions instead
		switch (file.getName()) {
			case "sized_box_shrink_expand.dart":
				return "Use sized box expand/shrink constructors";
		}

		throw new IOException("Description not Found: " + getLintRulePageUrl(file));
	}

	/**
	 * Removes the prefix and suffix of the description, the newline characters and replaces the ticks with
	 * single quotes for known formatting edge cases within the descriptions.
	 */
	static @NonNull String formatMatchedGroup(String unformattedDescription) {
		// Some rules build their description from a constant instead of a literal. The regex then
		// captures only "$_descPrefix.", so a fixed text is returned instead.
		if (unformattedDescription.equals("$_descPrefix.")) {
			return "Avoid unsafe HTML APIs";
		} else {
			// First the adjacent-literal joins (quote, newline, rest, quote) are dropped, then the
			// remaining newlines. Backtick code spans become single quotes, so "Avoid `print`
			// calls." turns into "Avoid 'print' calls" once the trailing period is stripped.
			String description = unformattedDescription
					.replaceAll(DESCRIPTION_FORMAT_REGEX, "")
					.replace("\n", "")
					.replaceAll(TICKS_CAPTURE_REGEX, "'$1'");
			return StringUtils.stripSuffix(description, ".").trim();
		}
	}

	/**
	 * Returns the link of the documentation page of the respective Dart Lint check for a given file.
	 */
	private static String getLintRulePageUrl(File file) {
		// This link always points at the main branch, even though the cloned checkout is
		// DART_SDK_VERSION. It is used only in error messages.
		return DART_SDK_REPO_URL + "/blob/main/" + RULES_DIR_INSIDE_SDK_REPO + "/" + file.getName();
	}

	/**
	 * Generates a file containing all found checks, and the respective flags needed to activate them within
	 * Dart Lint. See <a href="https://dart.dev/tools/analyzer#configuring-the-analyzer">official doc:
	 * https://dart.dev/tools/analyzer#configuring-the-analyzer</a> for details. Also adds the lints package as a
	 * dev dependency in the working directory.
	 *
	 * @return the created configuration file, with checks and flag definitions.
	 * @throws IOException if the file cannot be correctly written to disk.
	 */
	static File generateConfigFile() throws IOException {
		Path workingDir = getTempWorkingDirectory();
		FileSystemUtils.ensureDirectoryExists(workingDir);

		File configFile = writeYamlConfigFileToDir(workingDir);

		ProcessBuilder builder = new ProcessBuilder();
		builder.directory(workingDir.toFile());
		// This adds the lints package as a dev dependency in the working directory. It needs the
		// dart executable on the PATH.
		builder.command("dart", "pub", "add", "--dev", "lints");
		ProcessUtils.execute(builder);

		return configFile;
	}

	/**
	 * Writes all collected check IDs as linter rules into a YAML config file in the given directory.
	 *
	 * @return the File object created to store the configuration.
	 * @throws IOException when the file cannot be correctly written to disk.
	 */
	private static @NonNull File writeYamlConfigFileToDir(Path workingDir) throws IOException {
		Map<String, Object> analysisOptions = new HashMap<>();
		Map<String, Object> linter = new HashMap<>();
		// The rule IDs keep their "dart." prefix here, and HashSet order makes the rule order in
		// the YAML vary between runs.
		linter.put("rules", CHECK_IDS.toArray());
		analysisOptions.put("linter", linter);

		DumperOptions options = new DumperOptions();
		// Block style writes each rule on its own list line instead of an inline [a, b] list.
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		options.setPrettyFlow(true);

		// The file name is resolved against the canonical working directory, so the returned File
		// has an absolute, symlink-free path.
		File configFile = java.nio.file.Path.of(workingDir.toFile().getCanonicalPath(), DART_LINT_CONFIG_FILE).toFile();

		// try-with-resources closes the FileWriter automatically.
		try (FileWriter writer = new FileWriter(configFile)) {
			new Yaml(options).dump(analysisOptions, writer);
		}
		return configFile;
	}
}
