package com.melnevo.index.findings.flake8;

import com.melnevo.index.configuration.tools.Flake8Configuration;

import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.registry.CheckMapping;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.error.FormatException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.SimpleNLPUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.version.Version;
import org.jetbrains.annotations.Contract;

/**
 * Downloads the rule documentation of the configured Flake8 plugins and updates the check mappings and check
 * descriptions in the target directories. Known mappings are reused, new checks get mappings with placeholder
 * values and descriptions of removed checks are deleted.
 * <p>
 * All relevant files for Flake8 (based on the components) are modified in the target directory. Be sure to check the
 * modifications!
 */
class Flake8Updater {

	/**
	 * Both separator forms are accepted: dashed lines between rows and the "=" line under the
	 * header. Each needs at least three characters on both sides of the middle "+", which fixes
	 * the table at two columns.
	 */
	private static final Pattern RST_TABLE_ROW_SEPARATOR =
			Pattern.compile("\\+(([-]{3,}\\+[-]{3,})|([=]{3,}\\+[=]{3,}))\\+");
	private static final Pattern RST_TABLE_START_MARKER = Pattern.compile("\\+[-]{3,}\\+[-]{3,}\\+");
	private static final Pattern RST_TABLE_HEADER_END_MARKER = Pattern.compile("\\+[=]{3,}\\+[=]{3,}\\+");
	/**
	 * The cell groups are lazy, and the whitespace around them is left outside the groups, so the
	 * captured text comes out already trimmed.
	 */
	private static final Pattern RST_TABLE_ROW_DATA_PATTERN = Pattern.compile("\\|\\s*(.*?)\\s*\\|\\s*(.*?)\\s*\\|");

	// <<< BEGIN OF UPDATE CONFIGURATION
	//[[ The following properties need to be adjusted according to the concrete update task ]]

	/**
	 * Name of the file that contains the check mappings of a plugin
	 */
	private static final String CHECK_MAPPING_NAME = "check-mappings.tsv";
	/**
	 * Target directory for the configuration files
	 */
	private static final Path CONFIG_RESOURCE_DIRECTORY =
			Path.of("server/com.melnevo.index/src/main/resources/com/melnevo/index/configuration/tools/flake8/");
	/**
	 * Target directory for the check descriptions
	 */
	private static final Path DESCRIPTION_DIRECTORY =
			Path.of("server/com.melnevo.index/check-descriptions/flake8");

	/**
	 * Temporary directory that is used for downloads and other temporary files
	 */
	private static final Path TEMP_DIR = CONFIG_RESOURCE_DIRECTORY.resolve("temp");

	// URL pattern for Flake8 rule descriptions from the Flake8Rules repository
	// Placeholder: 1 -> check ID
	private static final String FLAKE8_RULES_URL_FOR =
			"https://raw.githubusercontent.com/grantmcconnaughey/Flake8Rules/master/_rules/%s.md";

	// !!!! IMPORTANT !!!!  List of updaters that are used for this run!     IMPORTANT IMPORTANT IMPORTANT
	//     TODO: Adjust versions here
	/**
	 * List of plugin updaters that a run is going to attempt
	 */
	private static final List<PluginUpdater> UPDATERS = List.of(
			new PyflakesPluginUpdater(new Version(6, 1, 0), TEMP_DIR),
			new MccabePluginUpdater(new Version(6, 1, 0), TEMP_DIR),
			new PycodestylePluginUpdater(new Version(2, 11, 1), TEMP_DIR),
			new BugbearPluginUpdater(new Version(23, 11, 26), TEMP_DIR)
			// add more plugins if Flake8 installation got more plugins installed!
	);

	// <<< END OF UPDATE CONFIGURATION

	// helper outputs for easy reuse. Errors are deliberately printed to stdout as well
	private static final PrintStream OUT = System.out;
	/**
	 * Errors go to stdout too, so warnings and progress lines come out together in one ordered
	 * stream.
	 */
	private static final PrintStream ERR = System.out;

	public static void main(String[] args) throws IOException, FormatException {
		OUT.printf("Start: using %s as target directory%n", CONFIG_RESOURCE_DIRECTORY);

		// The downloads and description files of all updaters go into this directory, and it must
		// exist before HttpResponse.BodyHandlers.ofFile writes to it.
		Files.createDirectories(TEMP_DIR);
		OUT.printf("Using %s as temp directory%n", TEMP_DIR);

		OUT.printf("Going to update %d Flake8 plugins%n", UPDATERS.size());
		int updateCount = 0;
		for (PluginUpdater updater : UPDATERS) {
			if (updater.performUpdate()) {
				updateCount++;
			}
			OUT.println();
		}

		OUT.printf("Updated %d plugins%n", updateCount);
		OUT.println("  -> Check the manual steps that are needed!");
		OUT.println("    + create/update check-options.tsv files. Make sure that all readable option names " +
				"are globally unique by adding '(plugin-name, CheckID)'");
		OUT.println("    + check/add/update the LICENSE file in each plugin subdirectory");

		OUT.println();
		OUT.println("Checking local Flake8 version...");


		String installedVersionRaw = Flake8Runner.executeVersionInfoRaw();

		OUT.printf("Locally installed version is:   %s%n", installedVersionRaw);

		File versionFile = CONFIG_RESOURCE_DIRECTORY.resolve("version.txt").toFile();
		if (!versionFile.isFile()) {
			OUT.println("Note: No expected version was checked in!");
		} else {

			String oldVersionRaw = FileSystemUtils.readFileUTF8(versionFile);

			OUT.printf("Checked-in expected version is: %s%n", oldVersionRaw);

			// The compatibility check only informs. The installed version is written below either
			// way.
			Flake8VersionInfo installedVersion = Flake8VersionInfo.parse(installedVersionRaw);
			Flake8VersionInfo oldVersion = Flake8VersionInfo.parse(oldVersionRaw);
			if (oldVersion.isCompatible(installedVersion)) {
				OUT.println("Note: The old checked-in version is COMPATIBLE with the one installed on the system.");
			} else {
				OUT.println(
						"Note: The old checked-in version was IN-COMPATIBLE with the one installed on the system.");
			}
		}

		OUT.printf("Writing new version file: %s%n", versionFile.getPath());
		FileSystemUtils.writeFileUTF8(versionFile, installedVersionRaw);

		OUT.println("Finished!");
	}

	/**
	 * Base class for plugin updaters
	 */
	private abstract static class PluginUpdater {
		final private String pluginName;
		final private Version pluginVersion;
		final private String downloadSource;
		final private Path tempWorkDir;
		final private Path pluginDestDir;
		final private Path descriptionDestDir;
		final private boolean useOnlineDescriptionFromFlake8Rules;
		private List<String> removedChecks = new ArrayList<>();

		private PluginUpdater(String pluginName, Version pluginVersion, String downloadSource, Path tempWorkDir,
							  Path pluginDestDir, Path descriptionDestDir,
							  boolean useOnlineDescriptionFromFlake8Rules) {
			this.pluginName = pluginName;
			this.pluginVersion = pluginVersion;
			this.downloadSource = downloadSource;
			this.tempWorkDir = tempWorkDir;
			this.pluginDestDir = pluginDestDir;
			this.descriptionDestDir = descriptionDestDir;
			this.useOnlineDescriptionFromFlake8Rules = useOnlineDescriptionFromFlake8Rules;
		}

		private PluginUpdater(String pluginName, Version pluginVersion, String downloadSource, Path tempWorkDir,
							  boolean useOnlineDescriptionFromFlake8Rules) {
			this(pluginName, pluginVersion, downloadSource, tempWorkDir,
					CONFIG_RESOURCE_DIRECTORY.resolve(pluginName),
					DESCRIPTION_DIRECTORY.resolve(pluginName),
					useOnlineDescriptionFromFlake8Rules);
		}

		private static void downloadFile(String fileUrl, Path destination) throws IOException, InterruptedException {
			HttpClient client = HttpClient.newHttpClient();
			HttpRequest request = HttpRequest.newBuilder().uri(URI.create(fileUrl)).build();

			OUT.printf("Downloading %s to %s%n", fileUrl, destination);

			HttpResponse<Path> response = client.send(request, HttpResponse.BodyHandlers.ofFile(destination));
			// The body has already been written to the file when the status is checked, so a
			// failed download leaves the error body at the destination.
			if (response.statusCode() != 200) {
				throw new IOException("Could not download file, response was " + response.statusCode());
			}
		}

		private Path getVersionFilePath() {
			return pluginDestDir.resolve("version.txt");
		}

		private Path getCheckMappingsFilePath() {
			return pluginDestDir.resolve(CHECK_MAPPING_NAME);
		}

		protected Optional<Resource> getCheckMappingsResource() {
			// Old mappings are read from the classpath resource, not from pluginDestDir. The new
			// file only becomes visible there once the resources are rebuilt.
			return Resource.asOptional(Flake8Configuration.class, "flake8/" + pluginName + "/" + CHECK_MAPPING_NAME);
		}

		/*
		 * Reads the plugin version from the version.txt file, if present.
		 */
		private Optional<Version> readVersionFile() throws IOException, FormatException {
			Path versionFilePath = getVersionFilePath();
			if (Files.notExists(versionFilePath)) {
				return Optional.empty();
			}
			String versionString = Files.readString(versionFilePath);
			return Optional.of(Version.parseVersion(versionString));
		}

		private void writeVersionFile(Version version) throws IOException {
			Path filePath = getVersionFilePath();

			OUT.printf("Writing new version to %s%n", filePath);

			Files.writeString(filePath, version.toString());
		}

		private Path getDownloadDest() {
			return tempWorkDir.resolve(pluginName + ".download");
		}

		private boolean shouldUpdate(Version oldVersion) {
			return pluginVersion.compareTo(oldVersion) > 0;
		}

		protected List<List<String>> cleanupTableData(List<List<String>> tableData) {
			return tableData.stream().map(row -> row.stream().map(s -> s.replace("``", "`"))
					.collect(CollectionUtils.toArrayList())).collect(CollectionUtils.toArrayList());
		}

		private void processDownload() throws IOException {
			OUT.println("Processing downloaded file");

			List<List<String>> tableData = extractCheckTable(Files.readString(getDownloadDest()));
			OUT.printf("Extracted %d check table rows%n", tableData.size());

			tableData = cleanupTableData(tableData);

			OUT.printf("%d table rows left after cleanup%n", tableData.size());

			generateAndWriteCheckMappings(tableData);
			generateAndWriteDescriptions(tableData);
			deleteDescriptionsForRemovedChecks();
		}

		/**
		 * Internal implementation.<br>
		 * Returns the character index where to start searching for the table contents.<br>
		 * There must be a table after this index.<br>
		 * Note that the search for the {@link #RST_TABLE_START_MARKER} starts at the index
		 * returned by this method.
		 */
		protected int skipToCheckTable(String fileContent) {
			// The base version searches from the beginning of the file. Overrides return an index
			// that lies before the table start marker.
			return 0;
		}

		/**
		 * Internal implementation. Parses out the table content from the input. Plugin specific implementations
		 * can adjust the processing where needed.
		 * <p>
		 * Parameter is the full download content.
		 * <p>
		 * The search depends on the following sequence of {@link java.util.regex.Pattern} <br>
		 * {@link #RST_TABLE_START_MARKER}
		 * {@link #RST_TABLE_HEADER_END_MARKER}.
		 * <br>
		 * If no such sequence is found, an exception will be thrown. In other cases, a concrete plugin implementation
		 * must be adjusted accordingly
		 */
		protected List<List<String>> extractCheckTable(String fileContent) {
			var index = skipToCheckTable(fileContent);
			// Each search starts at the index found before it, so the header-end line must come
			// after the start marker. A missing marker makes orElseThrow fail for the whole
			// plugin.
			index = findFirstMatchFromIndex(fileContent, index, RST_TABLE_START_MARKER).orElseThrow();
			index = findFirstMatchFromIndex(fileContent, index, RST_TABLE_HEADER_END_MARKER).orElseThrow();

			// Parsing starts at the header-end line itself. That line matches the row separator,
			// so the header never becomes a data row.
			TableParser tableParser = new TableParser(fileContent, index, 2, RST_TABLE_ROW_SEPARATOR,
					RST_TABLE_ROW_DATA_PATTERN);

			List<List<String>> tableData = tableParser.parse();
			return extractCheckTablePost(fileContent, tableData);
		}

		/**
		 * Implementation anchor for post-processing of extracted table content
		 */
		protected List<List<String>> extractCheckTablePost(String fileContent, List<List<String>> tableData) {
			return tableData;
		}

		private Map<String, CheckMapping> loadCheckMappings() {
			Optional<Resource> resource = getCheckMappingsResource();
			return resource
					.map(r -> CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(r, true, true))
					.orElseGet(CollectionUtils::emptyMap);
		}

		/**
		 * Generates a readable name based on the check id and the description from the table.<br>
		 * Can be overwritten for specific custom handling (for example, extracting more specific parts)
		 */
		protected String postprocessReadableName(String checkId, String checkDescription) {
			return checkDescription;
		}

		private String appendPluginAndCheckId(String checkId, String checkName) {
			return checkName + " (" + pluginName + ", " + checkId + ")";
		}

		/**
		 * @param checkDescription The description taken from the downloaded table or retrieved online.
		 * @return The description to write. The default implementation returns it unchanged.
		 */
		protected String postprocessDescription(String checkId, String checkDescription) {
			return checkDescription;
		}

		/**
		 * Generates a raw description for the check ID. The description should be useful but does not need to
		 * be final (this is just for adding new checks). To post-process the description use
		 * {@link #postprocessDescription(String, String)}
		 *
		 * @param checkId               Given check
		 * @param tableCheckDescription Check description from the table
		 */
		protected String generateDescription(String checkId, String tableCheckDescription) {
			if (!useOnlineDescriptionFromFlake8Rules) {
				// no online download (for instance for bugbear)
				return tableCheckDescription;
			}

			// use descriptions from the Flake8Rules repository
			Path downloadLocation = tempWorkDir.resolve("description-" + checkId);
			String downloadedDescription;
			try {
				downloadFile(FLAKE8_RULES_URL_FOR.formatted(checkId), downloadLocation);
				downloadedDescription = Files.readString(downloadLocation);
			} catch (IOException | InterruptedException e) {
				// A failed download falls back to the table text, so the update goes on.
				ERR.printf("ERROR: Could not download check description from flake8rules repo for check: %s%n", checkId);
				ERR.println("  -> using description from table");
				return tableCheckDescription;
			}

			// downloaded to downloadLocation, now retrieve description
			// extract description body from content. Contents before first --- are header fields, after second --- are body
			Pattern bodyContentsPattern = Pattern.compile("---\n(?<header>.+?)---\n+(?<description>.+)", Pattern.DOTALL);
			Matcher matcher = bodyContentsPattern.matcher(downloadedDescription);
			if (!matcher.find() || StringUtils.isEmpty(matcher.group("description"))) {
				ERR.printf("ERROR: Unexpected description format from flake8rules repo for check: %s%n", checkId);
				ERR.println("  -> using description from table");
				ERR.printf("  -> please manually check '%s' to see what is wrong%n", downloadLocation);
				return tableCheckDescription;
			}

			// retrieve the matched description in group 'description'
			return matcher.group("description");
		}

		private List<CheckMapping> generateCheckMappings(List<List<String>> newChecksTable) {
			Map<String, CheckMapping> oldMappings = loadCheckMappings();
			// toMap throws IllegalStateException on a duplicate expanded ID, so a table that lists
			// a check twice stops the update.
			Map<String, String> newChecks = newChecksTable.stream()
					.collect(Collectors.toMap(checkRow -> expandCheckId(checkRow.get(0)), checkRow -> checkRow.get(1)));
			// add remaining known checks
			List<CheckMapping> newMappings = new ArrayList<>();

			// Old mappings are kept only for IDs that are still in the table, and their names,
			// categories and other fields stay as they were.
			oldMappings.keySet().stream()
					.filter(newChecks::containsKey)
					.map(oldMappings::get)
					.forEach(newMappings::add);

			OUT.printf("Reusing %d out of %d old mappings%n", newMappings.size(), oldMappings.size());
			if (oldMappings.size() != newMappings.size()) {
				// log removed ids.
				removedChecks = CollectionUtils.differenceSet(oldMappings.keySet(),
						newMappings.stream().map(e -> e.checkId).collect(Collectors.toSet()))
						.stream()
						.sorted()
						.toList();
				ERR.printf("WARNING: %d check mappings removed:%n%s", removedChecks.size(),
						removedChecks.stream()
								.map(e -> "  " + e + "\n")
								.collect(Collectors.joining()));
			}

			for (Map.Entry<String, String> entry : newChecks.entrySet()) {
				if (oldMappings.containsKey(entry.getKey())) {
					continue;
				}

				String readableName = postprocessReadableName(entry.getKey(), entry.getValue());

				CheckMapping mapping = new CheckMapping(entry.getKey(),
						appendPluginAndCheckId(unexpandCheckId(entry.getKey()), readableName),
						"TODO", "TODO", null);
				newMappings.add(mapping);
			}

			// Sorting by check ID keeps the written TSV in a stable order from run to run.
			newMappings.sort(Comparator.comparing(e -> e.checkId));

			return newMappings;
		}

		private void generateAndWriteCheckMappings(List<List<String>> tableData) throws IOException {
			Path mappingsPath = getCheckMappingsFilePath();

			OUT.printf("Generating new check mappings in %s%n", mappingsPath);

			List<CheckMapping> mappings = generateCheckMappings(tableData);
			CheckMappingAndCheckOptionTSVUtils.writeCheckMappingsToFile(mappingsPath.toFile(), mappings);
		}

		private void generateAndWriteDescriptions(List<List<String>> tableData) throws IOException {
			OUT.printf("Generating descriptions in %s%n", descriptionDestDir);

			Files.createDirectories(descriptionDestDir);

			for (List<String> row : tableData) {
				String checkId = row.get(0);
				String expandedCheckId = expandCheckId(checkId);
				Path descriptionPath = descriptionDestDir.resolve(expandedCheckId + ".md");
				// An existing description is renamed to ".bak" before the new one is written.
				// Files.move without options fails if that ".bak" file is already there from an
				// earlier run.
				if (Files.exists(descriptionPath)) {
					Files.move(descriptionPath, descriptionPath.resolveSibling(descriptionPath.getFileName() + ".bak"));
				}
				// The unexpanded ID goes to the description hooks and into the download URL, while
				// the file name uses the expanded ID.
				String rawDescription = generateDescription(checkId, row.get(1));
				Files.writeString(descriptionPath, postprocessDescription(checkId, rawDescription));
			}
		}

		private void deleteDescriptionsForRemovedChecks() throws IOException {
			if (CollectionUtils.isNullOrEmpty(removedChecks)) {
				return;
			}
			OUT.printf("Deleting %d descriptions for removed checks in %s%n", removedChecks.size(),
					descriptionDestDir);
			for (String checkId : removedChecks) {
				// The file name is the expanded ID followed by ".md", which matches the names that
				// generateAndWriteDescriptions writes.
				Path descriptionPath = descriptionDestDir.resolve(checkId + ".md");
				Files.deleteIfExists(descriptionPath);
			}
		}


		// converts between the check IDs reported by the plugins and the prefixed IDs used in the check mappings
		@Contract(pure = true)
		private static @NonNull String expandCheckId(@NonNull String ruleId) {
			return Flake8Configuration.addCheckIdPrefix(ruleId);
		}

		@Contract(pure = true)
		private static @NonNull String unexpandCheckId(@NonNull String ruleId) {
			return Flake8Configuration.stripCheckIdPrefix(ruleId);
		}

		/**
		 * Tries to execute the update for a single plugin. Returns <code>true</code> if the plugin was updated,
		 * <code>false</code> if not. Failures are rethrown as {@link RuntimeException}.
		 */
		private boolean performUpdate() {
			OUT.printf("Updating %s to version %s%n", pluginName, pluginVersion);

			try {
				Optional<Version> currentVersion = readVersionFile();
				String currentVersionStr = currentVersion.map(Version::toFullString).orElse("-UNKNOWN-");

				OUT.printf("Current version is %s%n", currentVersionStr);

				// An empty Optional passes allMatch, so a plugin with no version.txt is always
				// updated. A recorded version that is equal or newer cancels the update.
				if (!currentVersion.stream().allMatch(this::shouldUpdate)) {
					ERR.printf("Canceling update for %s. Current version is not newer: %s vs. %s%n" +
									"  -> remove the corresponding version.txt file to force the update%n",
							pluginName, currentVersionStr, pluginVersion.toFullString());
					return false;
				}

				downloadFile(downloadSource, getDownloadDest());
				processDownload();
				// The version file is written only after processing succeeds, so a failed run can
				// simply be repeated.
				writeVersionFile(pluginVersion);

			} catch (IOException | FormatException | InterruptedException e) {
				// Checked exceptions are wrapped, so the first failing plugin stops main and the
				// later plugins are not processed.
				throw new RuntimeException("Error during update attempt of " + pluginName, e);
			}
			OUT.printf("Finished update of %s to version %s%n", pluginName, pluginVersion);
			return true;
		}
	}


	private static class PyflakesPluginUpdater extends PluginUpdater {

		private static final String PLUGIN_NAME = "pyflakes";

		private static final String DOWNLOAD_URL_FOR_VERSION =
				"https://raw.githubusercontent.com/PyCQA/flake8/%s/docs/source/user/error-codes.rst";

		private PyflakesPluginUpdater(Version pluginVersion, Path tempWorkDir) {
			super(PLUGIN_NAME, pluginVersion, DOWNLOAD_URL_FOR_VERSION.formatted(pluginVersion.toFullString()),
					tempWorkDir, true);
		}
	}

	private static class MccabePluginUpdater extends PluginUpdater {

		private static final String PLUGIN_NAME = "mccabe";

		// the mccabe check is listed in the Flake8 documentation
		private static final String DOWNLOAD_URL_FOR_VERSION =
				"https://raw.githubusercontent.com/PyCQA/flake8/%s/docs/source/user/error-codes.rst";

		private MccabePluginUpdater(Version pluginVersion, Path tempWorkDir) {
			super(PLUGIN_NAME, pluginVersion, DOWNLOAD_URL_FOR_VERSION.formatted(pluginVersion.toFullString()),
					tempWorkDir, true);
		}

		private static final Pattern MCCABE_MARKER =
				Pattern.compile("``mccabe`` only ever reports one :term:`violation` - ``C901``");

		/**
		 * Post-process to provide a constant table for mccabe (because it only has a constant description for the
		 * rule)
		 */
		@Override
		protected List<List<String>> extractCheckTablePost(String fileContent, List<List<String>> tableData) {
			if (MCCABE_MARKER.matcher(fileContent).find()) {
				// The mccabe table is replaced by one fixed row rather than parsed. The list this
				// method gets must therefore be mutable, which holds for the list TableParser
				// returns.
				tableData.clear();
				tableData.add(List.of("C901", "too high McCabe complexity"));
			} else {
				// When the marker is missing, whatever table the Flake8 error-code page held is
				// kept. That would carry its rows into the mccabe mappings, so the message asks
				// for a look at the code.
				ERR.println("ERROR: could not find McCabe complexity check marker\n  -> check if code must be adjusted");
			}

			return tableData;
		}
	}

	private static class PycodestylePluginUpdater extends PluginUpdater {

		private static final String PLUGIN_NAME = "pycodestyle";

		private static final String DOWNLOAD_URL_FOR_VERSION =
				"https://raw.githubusercontent.com/PyCQA/pycodestyle/%s/docs/intro.rst";

		private PycodestylePluginUpdater(Version pluginVersion, Path tempWorkDir) {
			super(PLUGIN_NAME, pluginVersion, DOWNLOAD_URL_FOR_VERSION.formatted(pluginVersion.toFullString()),
					tempWorkDir, true);
		}

		private static final Pattern SKIP_TO_TABLE_MARKER =
				Pattern.compile("This is the current list of error and warning codes:");

		private static final Pattern INTABLE_FIRST_COLUMN_HEADING_PATTERN =
				Pattern.compile("\\*\\*(.*?)\\*\\*");

		private static final Pattern VALID_CHECK_ID_PATTERN =
				Pattern.compile("^[0-9A-Z]+");

		@Override
		protected int skipToCheckTable(String fileContent) {
			// The "+---+---+" search starts from this marker, so no earlier table on the page is
			// taken as the code table.
			return findFirstMatchFromIndex(fileContent, 0, SKIP_TO_TABLE_MARKER).orElseThrow();
		}

		@Override
		protected List<List<String>> cleanupTableData(List<List<String>> tableData) {
			// The base cleanup runs first, so each row is a fresh ArrayList. The set() calls below
			// and in fixWeirdCheckDescriptionsInTable depend on that, because the rows that
			// parseTextTable and the mccabe table produce are immutable.
			tableData = super.cleanupTableData(tableData);

			// remove heading-only rows
			List<List<String>> withoutHeaders = tableData.stream()
					.filter(row -> !INTABLE_FIRST_COLUMN_HEADING_PATTERN.matcher(row.get(0)).matches())
					.toList();

			// check for weird rule IDs
			for (List<String> row : withoutHeaders) {
				String checkId = row.get(0);
				var matcher = VALID_CHECK_ID_PATTERN.matcher(checkId);
				// A cell that already consists only of digits and capital letters is left as it
				// is. matches() failing is what sends it to the trimming below.
				if (!matcher.matches()) {
					// instead of the full ID cell text, only the leading valid part is used
					if (matcher.find()) {
						// Only the leading run of digits and capital letters is kept, so a cell
						// reading "E133 (*)" becomes "E133". The row is changed in place, so each
						// row list must be mutable.
						row.set(0, checkId.substring(0, matcher.end()));
					} else {
						// matches not at the beginning -> no matches at all
						ERR.printf("Invalid check ID '%s' with description '%s'%n" +
								"  -> manual intervention or code changes required!%n", checkId, row.get(1));
					}
				}
			}

			return fixWeirdCheckDescriptionsInTable(withoutHeaders);
		}

		/**
		 * Replaces the table descriptions of E501 and W505 with manually created ones.
		 */
		@Contract("_ -> param1")
		private @NonNull List<List<String>> fixWeirdCheckDescriptionsInTable(@NonNull List<List<String>> tableData) {
			for (List<String> row : tableData) {
				String checkId = row.get(0);
				if (checkId.equals("E501")) {
					row.set(1, "line too long");
				} else if (checkId.equals("W505")) {
					row.set(1, "doc line too long");
				}
			}

			return tableData;
		}
	}


	// bugbear gets some special handling, because it does not contain a rule overview table like flake8 and
	// pycodestyle. It has separate text lists for rules and opinionated rules
	private static class BugbearPluginUpdater extends PluginUpdater {

		private static final String PLUGIN_NAME = "bugbear";

		private static final String DOWNLOAD_URL_FOR_VERSION =
				"https://raw.githubusercontent.com/PyCQA/flake8-bugbear/%s/README.rst";

		private BugbearPluginUpdater(Version pluginVersion, Path tempWorkDir) {
			super(PLUGIN_NAME, pluginVersion, DOWNLOAD_URL_FOR_VERSION.formatted(pluginVersion.toFullString()),
					tempWorkDir, false);
		}

		private static final Pattern LIST_OF_WARNINGS_MARKER =
				Pattern.compile("^List of warnings\n[-]+?\n", Pattern.MULTILINE);
		private static final Pattern LIST_OF_OPINIONATED_WARNINGS_MARKER =
				Pattern.compile("^Opinionated warnings\n[~]+?\n", Pattern.MULTILINE);
		private static final Pattern LIST_OF_OPINIONATED_WARNINGS_END_MARKER =
				Pattern.compile("^How to enable opinionated warnings\n[~]+?\n", Pattern.MULTILINE);
		private static final Pattern CHECK_ID_PATTERN =
				Pattern.compile("^\\*\\*([0-9A-Z]+?)\\*\\*:", Pattern.MULTILINE);

		/**
		 * Parses text parts formatted like this: <code>**B001**: description text...</code>
		 */
		@Override
		protected List<List<String>> extractCheckTable(String fileContent) {
			int warningStartIndex =
					findFirstMatchFromIndexAfter(fileContent, 0, LIST_OF_WARNINGS_MARKER).orElseThrow();
			// The start index is used so that the substring of ordinary warnings stops before the
			// opinionated heading text. The next search takes its end so that the opinionated part
			// starts after the heading.
			int opinionStartIndexBefore =
					findFirstMatchFromIndex(fileContent, warningStartIndex, LIST_OF_OPINIONATED_WARNINGS_MARKER).orElseThrow();
			int opinionStartIndex =
					findFirstMatchFromIndexAfter(fileContent, opinionStartIndexBefore,
							LIST_OF_OPINIONATED_WARNINGS_MARKER).orElseThrow();
			int opinionEndIndex =
					findFirstMatchFromIndex(fileContent, opinionStartIndex, LIST_OF_OPINIONATED_WARNINGS_END_MARKER).orElseThrow();

			// fake table to re-use this infrastructure
			List<List<String>> dataTable = new ArrayList<>();


			// Warnings run from the end of the "List of warnings" heading to the start of the
			// opinionated heading. Opinionated warnings run from the end of that heading to the
			// start of the "How to enable" heading, so neither heading ends up in a description.
			parseTextTable(fileContent.substring(warningStartIndex, opinionStartIndexBefore), dataTable);
			parseTextTable(fileContent.substring(opinionStartIndex, opinionEndIndex), dataTable);


			return extractCheckTablePost(fileContent, dataTable);
		}

		private static void parseTextTable(String tableText, List<List<String>> dataTable) {
			Matcher idMatcher = CHECK_ID_PATTERN.matcher(tableText);

			int index = 0;
			String checkId = null;
			// Each description is the text between the end of one bold ID and the start of the
			// next one. For that reason a row is only added once the following ID is found, or
			// after the loop for the last ID.
			while (idMatcher.find(index)) {
				if (checkId != null) {
					String checkDesc = tableText.substring(index, idMatcher.start()).trim();
					dataTable.add(List.of(checkId, checkDesc));
				}
				checkId = idMatcher.group(1);
				index = idMatcher.end();
			}
			// When no ID is found, checkId stays null and nothing is added, so an empty section
			// gives no rows.
			if (checkId != null) {
				String checkDesc = tableText.substring(index).trim();
				dataTable.add(List.of(checkId, checkDesc));
			}
		}


		@Override
		protected String postprocessReadableName(String checkId, String checkDescription) {
			// replace all line endings with spaces
			String cleanedText = checkDescription.replaceAll("\\R", " ");

			// remove all backticks and their content
			String filteredText = SimpleNLPUtils.removeIgnoredSubstrings(Flake8Runner.BACKTICK_PATTERN, cleanedText);

			// get the first sentence for naming
			Matcher matcher = Flake8Runner.END_OF_SENTENCE_PATTERN.matcher(filteredText);
			String checkName;
			if (matcher.find()) {
				// cut off after the end of the first sentence
				checkName = cleanedText.substring(0, matcher.start() + 1);
			} else {
				checkName = cleanedText;
			}

			return checkNameSpecialCases(checkId, checkName);
		}

		private @NonNull String checkNameSpecialCases(String checkId, String attemptedCheckName) {
			// contains() matches the ID anywhere in the string, so these cases work on IDs both
			// with and without a prefix.
			if (checkId.contains("B001")) {
				// cut off reason description
				return attemptedCheckName.substring(0, attemptedCheckName.indexOf(", "));
			}

			if (checkId.contains("B012")) {
				return "Use of `break`, `continue` or `return` inside `finally` will silence exceptions or override return values";
			}

			if (checkId.contains("B903")) {
				return "Use `namedtuple` for data classes that only set attributes in `__init__`, and do nothing else";
			}

			if (checkId.contains("B904")) {
				return "Within an `except` clause, raise exceptions with `raise ... from err` or `raise ... from None`";
			}

			if (checkId.contains("B907")) {
				// cut off reason headline
				return attemptedCheckName.substring(0, attemptedCheckName.indexOf(" which is both"));
			}

			if (checkId.contains("B908")) {
				return "Contexts with exceptions assertions should not have multiple top-level statements";
			}

			// cut off a trailing reason, which we don't want in the headline
			if (attemptedCheckName.contains(", because")) {
				return attemptedCheckName.substring(0, attemptedCheckName.indexOf(", because"));
			}
			return attemptedCheckName;
		}
	}


	/**
	 * Finds the start index of the first match at or after the starting index
	 */
	private static OptionalInt findFirstMatchFromIndex(String input, int index, Pattern regex) {
		Matcher matcher = regex.matcher(input);
		if (matcher.find(index)) {
			return OptionalInt.of(matcher.start());
		}

		return OptionalInt.empty();
	}

	/**
	 * Finds the end index of the first match at or after the starting index
	 */
	private static OptionalInt findFirstMatchFromIndexAfter(String input, int index, Pattern regex) {
		Matcher matcher = regex.matcher(input);
		if (matcher.find(index)) {
			return OptionalInt.of(matcher.end());
		}

		return OptionalInt.empty();
	}


	/**
	 * Utility class for parsing row based tables
	 */
	private static class TableParser {
		private final Pattern tableRowSeparator;
		private final Pattern tableRowCells;
		private final int numberOfColumns;

		private final List<String> tableLines;
		private final List<List<String>> tableRows;


		/**
		 * Extracts all rows following from the <code>tableStart</code> position.
		 *
		 * @param numberOfColumns   Number of columns to expect per line
		 * @param tableRowSeparator A regular expression matching the separator lines between rows
		 * @param tableRowCells     A regular expression which should have each column of a table matching a group
		 */
		private TableParser(String textWithTable, int tableStart, int numberOfColumns, Pattern tableRowSeparator,
							Pattern tableRowCells) {
			this.tableRowSeparator = tableRowSeparator;
			this.tableRowCells = tableRowCells;
			this.numberOfColumns = numberOfColumns;

			this.tableLines = StringUtils.splitLinesAsList(textWithTable.substring(tableStart));
			this.tableRows = new ArrayList<>();
		}

		private enum TableMatchType {
			SEPARATOR,
			ROW,
			UNKNOWN
		}

		/**
		 * Consumes the given line and potentially adds table rows to {@link #tableRows}
		 */
		private TableMatchType matchTableRow(String line) {
			if (this.tableRowSeparator.matcher(line).matches()) {
				return TableMatchType.SEPARATOR;
			}

			Matcher cellMatcher = this.tableRowCells.matcher(line);
			if (cellMatcher.matches()) {
				// A mismatch is reported but not treated as fatal, and the row is still added with
				// however many groups the pattern has.
				if (cellMatcher.groupCount() != this.numberOfColumns) {
					ERR.printf("ERROR: unexpected number of table cell groups: expected %d, but found %d in line '%s'%n",
							this.numberOfColumns, cellMatcher.groupCount(), line);
				}
				List<String> matchGroups = new ArrayList<>(cellMatcher.groupCount());
				for (int i = 1; i <= cellMatcher.groupCount(); i++) {
					matchGroups.add(cellMatcher.group(i));
				}
				this.tableRows.add(matchGroups);
				return TableMatchType.ROW;
			}

			return TableMatchType.UNKNOWN;
		}

		/**
		 * Goes through the lines until a line is found that is neither a row nor a separator, which ends the table.
		 * <p>
		 * Returns the found table rows, each containing one entry per group of the cell pattern.
		 */
		private List<List<String>> parse() {
			// we parse over table lines until no more match
			TableMatchType prevType = TableMatchType.UNKNOWN;
			for (String line : this.tableLines) {
				// matchTableRow already adds the row as it classifies the line, so parse() only
				// decides when to stop.
				TableMatchType type = matchTableRow(line);
				if (type == TableMatchType.UNKNOWN) {
					// if prevType is not table row separator, print a warning to check for format change
					if (prevType != TableMatchType.SEPARATOR) {
						ERR.println("ERROR: assumed table end may be premature; table format may be unexpected.");
					}
					break;
				}
				prevType = type;
			}

			OUT.printf("Found %d table rows%n", this.tableRows.size());

			return this.tableRows;
		}
	}
}
