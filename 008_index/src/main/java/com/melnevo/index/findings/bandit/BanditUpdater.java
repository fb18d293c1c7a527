/*
 * Regenerates the bandit configuration used by the index. It runs the bandit config generator,
 * then parses check ids and names from that file's "# B" comment lines and option defaults from
 * its YAML body, and writes both as TSV files. It also converts docstrings from a cloned bandit
 * repository into per-check Markdown files. main must keep its order of calls: parsing the check
 * lines fills CHECK_NAME_TO_ID, which option parsing and RST conversion read, and
 * getCheckDescriptions fills CHECKID_TO_NAME, which updateReadableNames reads. Both maps are
 * static and shared across these steps.
 */
package com.melnevo.index.findings.bandit;

import com.melnevo.core.utils.TempFileFactory;
import com.melnevo.index.findings.UpdaterUtils;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.option.EToolCheckOptionType;
import eu.galriro.check.framework.core.option.ToolCheckOption;
import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.error.FormatException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileExtensionFilter;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.yaml.snakeyaml.Yaml;

/** A class for official bandit docs crawling */
class BanditUpdater {

	/** The name of the check mappings TSV file. */
	private static final String CHECK_MAPPING_NAME = "check-mappings.tsv";

	/** The name of the check options TSV file. */
	private static final String CHECK_OPTIONS_NAME = "check-options.tsv";

	/** The path where the default configuration files are located. */
	private static final String CONFIG_RESOURCE_DIRECTORY = "server/com.melnevo.index/src/main/resources/com/melnevo/index/configuration/tools/bandit/";

	/**
	 * Output folder for the per-check Markdown files named like bandit.B101.md; the path is
	 * relative, so it resolves against the current working directory.
	 */
	private static final Path DESCRIPTION_DIRECTORY = Path.of("server/com.melnevo.index/check-descriptions/bandit/");

	/**
	 * Maps a plugin name from the generated config, such as assert_used, to its prefixed id, such
	 * as bandit.B101; only parseLine writes it.
	 */
	private static final Map<String, String> CHECK_NAME_TO_ID = new HashMap<>();

	/**
	 * Maps an unprefixed id such as B101 to its readable name; it is filled while descriptions are
	 * converted and read by updateReadableNames.
	 */
	private static final Map<String, String> CHECKID_TO_NAME = new HashMap<>();

	/** Regex to strip the leading number of a query example, e.g. "6 ". */
	private static final Pattern REGEX_LEADING_NUMBER = Pattern.compile("^\\d+\\s?");

	/** Regex matching a complete line where the first character is a number. */
	private static final Pattern REGEX_LEADING_NUMBER_COMPLETE_LINE = Pattern.compile("^\\d.*");

	/** Matcher to find check ids such as B012: in preformatted checks */
	private static final Pattern CHECK_ID_PATTERN = Pattern.compile("B\\d\\d\\d:");

	/** Returns a temporary file location with the given name. */
	private static CanonicalFile getTempWorkingDirectory(String directoryName) throws IOException {
		// Places the named entry under the system temp directory through TempFileFactory, with an
		// empty suffix.
		File tmpDir = FileSystemUtils.getTmpDir();
		TempFileFactory tempFileFactory = new TempFileFactory(tmpDir);
		return tempFileFactory.getTempFile(directoryName, "");
	}

	public static void main(String[] args) throws IOException, FormatException {
		// The config file comes first, because its comment lines give the check list and its YAML
		// body gives the options.
		File file = generateConfigFile();
		// Must run before option generation and description conversion, since parsing these lines
		// fills CHECK_NAME_TO_ID.
		var availableChecks = getAvailableChecks(file);
		generateCheckOptions(file);
		// Fills CHECKID_TO_NAME as a side effect, so it must precede updateReadableNames.
		getCheckDescriptions();
		availableChecks = updateReadableNames(availableChecks);

		// Update TSV file with readable names
		generateCheckMappings(availableChecks);
	}

	/** Updates the readable names */
	private static List<CheckMapping> updateReadableNames(List<CheckMapping> availableChecks) {
		List<CheckMapping> updatedChecks = new ArrayList<>();
		for (CheckMapping checkMapping : availableChecks) {
			// Mapping ids look like bandit.B101 while the name map is keyed by B101, so the prefix
			// is dropped for the lookup.
			String id = StringUtils.stripPrefix(checkMapping.checkId, "bandit.");
			String newName = CHECKID_TO_NAME.get(id);
			// A check with no description-derived name is left out of the result, so it is absent
			// from the written mappings file.
			if (newName == null) {
				continue;
			}
			updatedChecks.add(checkMapping.withReadableCheckName(newName));
		}
		return updatedChecks;
	}

	private static void generateCheckMappings(
			List<CheckMapping> availableChecks) throws IOException {
		Path checkMappings = Path.of(CONFIG_RESOURCE_DIRECTORY, CHECK_MAPPING_NAME);
		CheckMappingAndCheckOptionTSVUtils.writeCheckMappingsToFile(checkMappings, availableChecks);
	}

	private static void generateCheckOptions(File file) throws IOException {
		var availableOptions = getAvailableOptions(file);

		// Written to the same resource folder as the mappings TSV.
		Path checkOptionMappings = Path.of(CONFIG_RESOURCE_DIRECTORY, CHECK_OPTIONS_NAME);
		CheckMappingAndCheckOptionTSVUtils.writeCheckOptionsToFile(checkOptionMappings,
				availableOptions);
	}

	private static List<CheckMapping> getAvailableChecks(File file) throws IOException {
		List<String> lines = FileSystemUtils.readLinesUTF8(file);
		List<CheckMapping> mappings = new ArrayList<>();
		for (String line : lines) {
			// Only comment lines starting with "# B" count as check entries; the YAML body and
			// other comments are skipped.
			if (line.startsWith("# B")) {
				var parsedLine = parseLine(line);
				mappings.add(parsedLine);
			}
		}
		return mappings;
	}


	/**
	 * Generates the check descriptions from the docstrings in the bandit repository.
	 */
	private static void getCheckDescriptions() throws IOException {
		//Clone repository
		Path tempWorkingDirectory = getTempWorkingDirectory("bandit-repo").toPath();
		String banditRepoUrl = "https://github.com/PyCQA/bandit";
		String tag = "1.7.7";
		// The repository is fetched at a pinned tag into the temp folder, and the plugin and
		// blacklist sources are read from its bandit subfolder.
		UpdaterUtils.cloneOrUpdateRepository(banditRepoUrl, tempWorkingDirectory, tag);

		//Extract comments from python files
		FileExtensionFilter filter = new FileExtensionFilter("py");
		Path pluginDir = tempWorkingDirectory.resolve("bandit/plugins");
		List<File> files = FileSystemUtils.listFilesRecursively(pluginDir.toFile(), filter);
		// Yields every docstring of every plugin file, including docstrings without a check id;
		// convertToMarkdown drops those later.
		List<String> comments = extractRST(files);

		//Convert the comments to Markdown
		Map<String, String> markdownByCheckId = convertToMarkdown(comments);

		//Repeat last two steps for the blacklist folder
		Path blacklistDir = tempWorkingDirectory.resolve("bandit/blacklists");
		List<File> blacklistFiles = FileSystemUtils.listFilesRecursively(blacklistDir.toFile(),
				filter);
		List<String> blacklistComments = extractRST(blacklistFiles);
		// A blacklist docstring describes several ids at once, so it goes through prolog splitting
		// rather than one description per docstring.
		Map<String, String> markdownByCheckIdFromBlackList = convertToMarkdownFromBlacklist(
				blacklistComments);
		//Write results


		for (var entry : markdownByCheckId.entrySet()) {
			// File names such as bandit.B101.md match the prefixed check id used in the mappings.
			Path filename = Path.of("bandit." + entry.getKey() + ".md");
			Path file = DESCRIPTION_DIRECTORY.resolve(filename);
			FileSystemUtils.writeFileUTF8(file, entry.getValue());
		}

		// These are written after the plugin descriptions, so a blacklist entry with the same id
		// overwrites the plugin file.
		for (var entry : markdownByCheckIdFromBlackList.entrySet()) {
			Path filename = Path.of("bandit." + entry.getKey() + ".md");
			File file = DESCRIPTION_DIRECTORY.resolve(filename).toFile();
			FileSystemUtils.writeFileUTF8(file, entry.getValue());
		}
	}

	private static Map<String, String> convertToMarkdownFromBlacklist(List<String> comments) {
		Map<String, String> result = new HashMap<>();
		for (String rst : comments) {
			// Removes the docstring delimiters, in both the plain and the r-prefixed form, before
			// conversion.
			rst = StringUtils.strip(rst, "\"\"\"");
			rst = StringUtils.stripPrefix(rst, "r\"\"\"");
			// For an id that occurs in several docstrings, the later docstring wins.
			result.putAll(extractProlog(rst));
		}
		return result;
	}

	/**
	 * Splits one blacklist docstring by id. Lines before the first line containing an id such as
	 * B301: form a shared prolog, and each id line opens a block whose text is the prolog plus its
	 * own lines.
	 */
	private static Map<String, String> extractProlog(String rst) {
		StringBuilder prolog = new StringBuilder();
		Map<String, String> result = new HashMap<>();
		String lastId = null;
		StringBuilder lastBuilder = null;
		for (var line : StringUtils.splitLines(rst)) {
			var matcher = CHECK_ID_PATTERN.matcher(line);
			boolean foundCheckId = matcher.find();
			// Text before any id line goes into the prolog, which is prepended to every block.
			if (!foundCheckId && lastBuilder == null) {
				prolog.append(line).append("\n");
			} else if (foundCheckId) {
				// A new id line finishes the previous block, which is converted together with the
				// prolog and stored under its id.
				if (lastBuilder != null) {
					String lastText = prolog + lastBuilder.toString();
					BanditCheckDescription check =
							BanditRestructuredTextToMarkdownConverter.convertRSTToMarkDown(lastText,
									CHECK_NAME_TO_ID);
					String markdown = check.description();
					result.put(lastId, markdown);
				}
				// The id is the text before the first colon, for example B301, or a range such as
				// B301-B304; the id line itself is not added to the block.
				String checkId = StringUtils.getFirstPart(line, ":");
				lastBuilder = new StringBuilder();
				lastId = checkId;
			} else {
				// Each body line reconverts the text gathered before it and stores the result
				// under the block's id, so the stored entry tracks the block as it grows.
				String lastText = prolog + lastBuilder.toString();
				BanditCheckDescription check =
						BanditRestructuredTextToMarkdownConverter.convertRSTToMarkDown(lastText,
								CHECK_NAME_TO_ID);
				String markdown = check.description();
				for (var id : splitIds(lastId)) {
					// Every id in a range gets the same generic readable name, for example "B302:
					// Blacklist various Python calls known to be dangerous".
					String readableName = id + ": Blacklist various Python calls known to be dangerous";
					CHECKID_TO_NAME.put(id, readableName);
					result.put(lastId, markdown);
				}
				lastBuilder.append(line).append("\n");
			}
		}
		return result;
	}

	/**
	 * Expands B301-B304 into B301, B302, B303 and B304 by stripping the B from both ends and
	 * counting; a single id is returned as is. An end below the start gives an empty list, and a
	 * non-numeric part makes parseInt throw.
	 */
	private static List<String> splitIds(String combinedId) {
		if (!combinedId.contains("-")) {
			return List.of(combinedId);
		}
		var startAndEndId = StringUtils.splitAtFirst(combinedId, "-");
		String start = StringUtils.stripPrefix(startAndEndId.getFirst().trim(), "B").trim();
		String end = StringUtils.stripPrefix(startAndEndId.getSecond().trim(), "B").trim();
		int startId = Integer.parseInt(start);
		int endId = Integer.parseInt(end);
		List<String> ids = new ArrayList<>();
		for (int i = startId; i <= endId; i++) {
			ids.add("B" + i);
		}
		return ids;
	}

	private static Map<String, String> convertToMarkdown(List<String> comments) {
		Map<String, String> result = new HashMap<>();
		// Cut off quotes at beginning and end
		for (String rst : comments) {
			rst = StringUtils.strip(rst, "\"\"\"");
			rst = StringUtils.stripPrefix(rst, "r\"\"\"");
			// The converter receives CHECK_NAME_TO_ID, so parseLine must already have run.
			BanditCheckDescription check = BanditRestructuredTextToMarkdownConverter
					.convertRSTToMarkDown(rst, CHECK_NAME_TO_ID);
			String markDown = reformatBanditCheckDescriptionExample(check.description());
			var checkIdMatcher = CHECK_ID_PATTERN.matcher(check.readableName());
			// Docstrings whose readable name carries no id like B101: are skipped.
			if (!checkIdMatcher.find()) {
				continue;
			}
			// The match includes the colon, so B101: becomes B101.
			String checkId = checkIdMatcher.group(0).replace(":", "");
			CHECKID_TO_NAME.put(checkId, check.readableName());
			result.put(checkId, markDown);
		}
		return result;
	}

	/**
	 * Reformats the bandit check description example into a format that is more readable
	 *
	 * @param checkDescription The markdown format of the converted check description
	 * @return The adjusted check description
	 */
	@VisibleForTesting
	public static String reformatBanditCheckDescriptionExample(String checkDescription) {
		// Split into lines
		String[] lines = checkDescription.trim().split("\n");
		StringBuilder outputCheckDescription = new StringBuilder();

		// Check if we are inside the example part
		boolean inExample = false;
		boolean inCodeBlock = false;

		// Each line is emitted using the flags as they stood before it, and the flags are updated
		// afterwards. For example, after "## Example", "6 import os" becomes "``` python" plus
		// "import os" and sets inCodeBlock. Blank lines in the block are dropped, and ">> Issue:
		// x" gets a closing fence and rewritten text, which ends the block.
		for (String line : lines) {
			if (skipLineWhenReformating(line, inCodeBlock, inExample)) {
				// unwanted lines are ignored
				continue;
			}
			String outputLine = processLine(line, inCodeBlock, inExample);

			outputCheckDescription.append(outputLine).append("\n");

			// Checks whether we are in the example part of a check
			if (line.startsWith("## Example")) {
				inExample = true;
			} else if (inExample && line.startsWith("##")) {
				inExample = false;
			} else if (inExample && REGEX_LEADING_NUMBER_COMPLETE_LINE.matcher(line).matches() && !inCodeBlock) {
				inCodeBlock = true;
			} else if (endOfCodeBlock(line, inCodeBlock, inExample)) {
				inCodeBlock = false;
			}
		}

		return outputCheckDescription.toString();
	}

	/**
	 * Outside the example section a line passes unchanged. Inside it, the issue and CWE labels get
	 * explanatory text, and numbered lines lose their number, with the first of a run opening a
	 * python fence.
	 */
	private static String processLine(String line, boolean inCodeBlock, boolean inExample) {
		String outputLine;
		if (!inExample) {
			return line;
		} else if (line.startsWith(">> Issue:")) {
			outputLine = line.replace(">> Issue:", "In the following code snippet the issue is:");
			if (inCodeBlock) {
				outputLine = "```\n" + outputLine;
			}
		} else if (line.startsWith("CWE:")) {
			outputLine = line.replace("CWE:", "For more information on this see:");
		} else if (REGEX_LEADING_NUMBER_COMPLETE_LINE.matcher(line).matches()) {
			// Strips a prefix such as "6 " from "6 import os", leaving "import os".
			outputLine = REGEX_LEADING_NUMBER.matcher(line).replaceFirst("");
			if (!inCodeBlock) {
				outputLine = "``` python\n" + outputLine;
			}
		} else {
			outputLine = line;
		}
		return outputLine;
	}

	/**
	 * Inside examples, Severity and Location lines and existing python fences are dropped, and
	 * blank lines inside a code block are dropped as well.
	 */
	private static boolean skipLineWhenReformating(String line, boolean inCodeBlock, boolean inExample) {
		return (inExample
				&& (line.startsWith("Severity:") || line.startsWith("Location:") || line.startsWith("``` python")))
				|| (inCodeBlock && line.equals(""));
	}

	private static boolean endOfCodeBlock(String line, boolean inCodeBlock, boolean inExample) {
		// A code block closes at the issue line that follows the code, or at any line that starts
		// with a fence.
		return (inExample && line.startsWith(">> Issue:") && inCodeBlock) || (inCodeBlock && line.startsWith("```"));
	}

	/**
	 * Uses the Python scanner, so docstrings are found as comment tokens; the token texts still
	 * carry their quote delimiters, which the callers strip.
	 */
	private static List<String> extractRST(List<File> files) throws IOException {
		List<String> result = new ArrayList<>();
		for (var file : files) {
			// Read files
			String content = FileSystemUtils.readFileUTF8(file);
			// Get tokens
			List<IToken> tokens = ScannerUtils.getTokens(content, ELanguage.PYTHON, "Bandit Updater");
			// Extract comments
			List<IToken> allTokens = TokenStreamUtils.findAllTokens(tokens, ITokenMatcher
					.anyOfType(ETokenType.MULTILINE_COMMENT, ETokenType.DOCUMENTATION_COMMENT));
			result.addAll(allTokens.stream().map(IToken::getText).toList());
		}

		return result;
	}


	/** Reads the check options from the generated bandit configuration file. */
	private static List<ToolCheckOption> getAvailableOptions(File file) throws IOException {
		String content = FileSystemUtils.readFileUTF8(file);
		// The YAML maps each plugin name to its option map, and a plugin without options has a
		// null value that is skipped.
		Map<String, Map<String, Object>> parsedConfig = new Yaml().load(content);
		List<ToolCheckOption> mappings = new ArrayList<>();
		for (var entry : parsedConfig.entrySet()) {
			// Note: option IDs are prefixed with their check name
			Map<String, Object> value = entry.getValue();
			if (value == null) {
				continue;
			}
			// Relies on CHECK_NAME_TO_ID having been filled by parseLine.
			String checkId = CHECK_NAME_TO_ID.get(entry.getKey());
			String checkIdWithoutPrefix = StringUtils.stripPrefix(checkId, "bandit.");

			for (var optionEntry : value.entrySet()) {
				String optionId = entry.getKey() + "." + optionEntry.getKey();
				if (excludeOption(optionId)) {
					continue;
				}
				Object value1 = optionEntry.getValue();
				// The type is derived from the Java type of the YAML value, and any type outside
				// the four handled ones aborts the whole run.
				EToolCheckOptionType type = EToolCheckOptionType.fromType(value1);

				String defaultValue = null;
				switch (type) {
				case BOOLEAN:
				case STRING:
				case INTEGER:
					defaultValue = value1.toString();
					break;
				case STRING_LIST:
					// A list prints as [a, b], so dropping the first and last character gives the
					// default a, b.
					defaultValue = value1.toString().substring(1, value1.toString().length() - 1);
					break;
				default:
					throw new RuntimeException("Detected unsupported type " + type);
				}
				// The display name reads like "B101: plugin.option", and the description is left
				// empty.
				ToolCheckOption option = new ToolCheckOption(
						checkId,
						optionId,
						checkIdWithoutPrefix + ": " + optionId,
						"",
						type,
						defaultValue
				);
				mappings.add(option);
			}
		}
		return mappings;
	}

	private static boolean excludeOption(String optionId) {
		// Only this one option id is excluded, and every other option is written.
		return "assert_used.skips".equals(optionId);
	}

	private static CheckMapping parseLine(String rawLine) {
		// For a line "# B101 : assert_used" this yields the id B101, the name assert_used and the
		// check id bandit.B101; a line without a colon makes get(1) throw.
		String line = StringUtils.stripPrefix(rawLine, "#").trim();

		List<String> strings = StringUtils.splitToList(line, ":");
		String internalId = strings.get(0).trim();
		String name = strings.get(1).trim();
		String checkId = "bandit." + internalId;
		CHECK_NAME_TO_ID.put(name, checkId);
		// Every check gets the same category, group and yellow enablement.
		return new CheckMapping(checkId, name, "Correctness", "Possible Bugs", EFindingEnablement.YELLOW);
	}


	private static File generateConfigFile() throws IOException {
		CanonicalFile workingDir = getTempWorkingDirectory("bandit");
		// The generator writes its output into this folder, so the folder must exist before the
		// process starts.
		FileSystemUtils.ensureDirectoryExists(workingDir);
		ProcessBuilder builder = new ProcessBuilder();
		builder.directory(workingDir);

		// The external bandit-config-generator is resolved like any command run through
		// ProcessBuilder, and its bandit.yml is the input for both check parsing and option
		// parsing.
		builder.command("bandit-config-generator", "--out", "bandit.yml");
		ProcessUtils.execute(builder);
		Path path = Path.of(workingDir.getCanonicalPath(), "bandit.yml");
		return path.toFile();
	}
}
