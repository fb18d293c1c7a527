/*
 * Regenerates the Bandit check catalogue: it runs the Bandit config generator to get a YAML file
 * whose '# B' comment lines list the checks, writes the check mappings and check options as TSV
 * resources, and writes one Markdown description per check taken from the docstrings of a Bandit
 * source checkout. The two static maps tie the steps together. Parsing the check lines fills the
 * name-to-id map that option parsing and description conversion read. Description extraction fills
 * the id-to-name map that the final mapping pass reads, so main must keep its call order.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.error.FormatException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileExtensionFilter;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.yaml.snakeyaml.Yaml;

class BanditUpdater {

    private final static String CHECK_MAPPING_NAME = "check-mappings.tsv";

    private final static String CHECK_OPTIONS_NAME = "check-options.tsv";

    /**
     * A relative path, like DESCRIPTION_DIRECTORY, so it resolves against the process working
     * directory; file names are appended by plain string concatenation, so the trailing slash is
     * required.
     */
    private static final String CONFIG_RESOURCE_DIRECTORY =
            "server/com.melnevo.index/src/main/resources/com/melnevo/index/configuration/tools/bandit/";

    private static final Path DESCRIPTION_DIRECTORY =
            Path.of("server/com.melnevo.index/check-descriptions/bandit/");

    /**
     * Maps a check name from a config line '# B123: some_name' to its prefixed id bandit.B123;
     * filled only by parseLine and read when parsing options and converting descriptions.
     */
    private static final Map<String, String> CHECK_NAME_TO_ID = new HashMap<>();

    /**
     * Maps a bare id such as B123, without the bandit. prefix, to a readable name; filled while
     * descriptions are extracted and read by updateReadableNames, so it stays empty until
     * getCheckDescriptions has run.
     */
    private static final Map<String, String> CHECKID_TO_NAME = new HashMap<>();

    /**
     * Resolves a location with the given name under the system temporary directory via
     * TempFileFactory, with an empty suffix; generateConfigFile ensures the directory exists
     * before using it.
     */
    private static CanonicalFile getTempWorkingDirectory(String name) throws IOException {
        File tmpDir = FileSystemUtils.getTmpDir();

        TempFileFactory tempFileFactory = new TempFileFactory(tmpDir);
        return tempFileFactory.getTempFile(name, "");
    }

    /**
     * This requires 'bandit-config-generator' to be installed and available on your PATH.
     */
    public static void main(String[] args) throws IOException, FormatException {
        File file = generateConfigFile();
        // Must run before generateCheckOptions and getCheckDescriptions, because parsing the check
        // lines fills CHECK_NAME_TO_ID, which both of them read.
        List<CheckMapping> availableChecks = getAvailableChecks(file);

        generateCheckOptions(file);

        getCheckDescriptions();

        // Depends on CHECKID_TO_NAME, which getCheckDescriptions has just filled.
        availableChecks = updateReadableNames(availableChecks);

        generateCheckMappings(availableChecks);
    }

    /**
     * Rebuilds each mapping with the readable name stored for its bare id, keeping id, category,
     * group and enablement; for bandit.B123 the lookup key is B123.
     */
    private static List<CheckMapping> updateReadableNames(List<CheckMapping> availableChecks) {
        List<CheckMapping> updatedChecks = new ArrayList<>();
        for (CheckMapping checkMapping : availableChecks) {
            String id = StringUtils.stripPrefix(checkMapping.checkId, "bandit.");
            String newName = CHECKID_TO_NAME.get(id);
            CheckMapping newMapping = new CheckMapping(checkMapping.checkId, newName, checkMapping.category,
                    checkMapping.group, checkMapping.defaultEnablement);
            updatedChecks.add(newMapping);
        }
        return updatedChecks;
    }

    private static void generateCheckMappings(List<CheckMapping> availableChecks) throws IOException {
        File checkMappings = new File(CONFIG_RESOURCE_DIRECTORY + CHECK_MAPPING_NAME);
        CheckMappingAndCheckOptionTSVUtils.writeCheckMappingsToFile(checkMappings, availableChecks);
    }

    private static void generateCheckOptions(File file) throws IOException {
        List<ToolCheckOption> availableOptions = getAvailableOptions(file);
        File checkOptionMappings = new File(CONFIG_RESOURCE_DIRECTORY + CHECK_OPTIONS_NAME);
        CheckMappingAndCheckOptionTSVUtils.writeCheckOptionsToFile(checkOptionMappings, availableOptions);
    }

    /**
     * Only comment lines starting with '# B' describe checks; every other line, including the YAML
     * body, is ignored here.
     */
    private static List<CheckMapping> getAvailableChecks(File file) throws IOException {
        List<String> lines = FileSystemUtils.readLinesUTF8(file);
        List<CheckMapping> mappings = new ArrayList<>();
        for (String line : lines) {
            if (line.startsWith("# B")) {
                mappings.add(parseLine(line));
            }
        }
        return mappings;
    }

    /**
     * Clones or updates the Bandit repository at a fixed tag, converts the plugin docstrings and
     * the blacklist docstrings to Markdown, and writes each one as bandit.<id>.md.
     */
    private static void getCheckDescriptions() throws IOException {
        Path tempWorkingDirectory = getTempWorkingDirectory("bandit-repo").toPath();

        UpdaterUtils.cloneOrUpdateRepository("https://github.com/PyCQA/bandit",
                tempWorkingDirectory, "1.7.7");

        FileExtensionFilter filter = new FileExtensionFilter("py");
        Path pluginDir = tempWorkingDirectory.resolve("bandit/plugins");
        List<File> files = FileSystemUtils.listFilesRecursively(pluginDir.toFile(), filter);

        List<String> comments = extractRST(files);

        Map<String, String> markdownByCheckId = convertToMarkdown(comments);

        Path blacklistDir = tempWorkingDirectory.resolve("bandit/blacklists");
        List<File> blacklistFiles = FileSystemUtils.listFilesRecursively(blacklistDir.toFile(), filter);
        List<String> blacklistComments = extractRST(blacklistFiles);

        Map<String, String> markdownByCheckIdFromBlackList = convertToMarkdownFromBlacklist(blacklistComments);

        for (Map.Entry<String, String> entry : markdownByCheckId.entrySet()) {
            Path filename = Path.of("bandit." + entry.getKey() + ".md");

            Path descriptionFile = DESCRIPTION_DIRECTORY.resolve(filename);
            FileSystemUtils.writeFileUTF8(descriptionFile, entry.getValue());
        }

        // Written after the plugin descriptions, so a blacklist entry replaces a plugin file with
        // the same id.
        for (Map.Entry<String, String> entry : markdownByCheckIdFromBlackList.entrySet()) {
            Path filename = Path.of("bandit." + entry.getKey() + ".md");

            File descriptionFile = DESCRIPTION_DIRECTORY.resolve(filename).toFile();
            FileSystemUtils.writeFileUTF8(descriptionFile, entry.getValue());
        }
    }

    private static Map<String, String> convertToMarkdownFromBlacklist(List<String> comments) {
        Map<String, String> result = new HashMap<>();

        for (String rst : comments) {
            // Removes the triple-quote delimiters and the r prefix of raw docstrings before
            // parsing.
            rst = StringUtils.strip(rst, "\"\"\"");
            rst = StringUtils.stripPrefix(rst, "r\"\"\"");
            result.putAll(extractProlog(rst));
        }
        return result;
    }

    /**
     * Splits a blacklist docstring into sections. Lines before the first line containing an id
     * such as B301: form a prolog, which is prepended to every section. A header line closes the
     * previous section and stores its conversion under that section's id. Each text line
     * reconverts the section so far, stores it, and registers the fixed readable name for every id
     * the header covers, so the stored value is overwritten as the section grows.
     */
    private static Map<String, String> extractProlog(String rst) {
        StringBuilder prolog = new StringBuilder();
        Pattern checkIdPattern = Pattern.compile("B\\d\\d\\d:");

        Map<String, String> result = new HashMap<>();

        String lastId = null;
        StringBuilder lastBuilder = null;
        for (String line : StringUtils.splitLines(rst)) {
            Matcher checkIdMatcher = checkIdPattern.matcher(line);
            boolean foundCheckId = checkIdMatcher.find();

            if (!foundCheckId && lastBuilder == null) {
                prolog.append(line).append("\n");
            } else if (foundCheckId) {
                if (lastBuilder != null) {
                    String lastText = prolog + lastBuilder.toString();
                    BanditCheckDescription check =
                            BanditRestructuredTextToMarkdownConverter.convertRSTToMarkDown(lastText, CHECK_NAME_TO_ID);
                    String markdown = check.description();
                    result.put(lastId, markdown);
                }

                // The id is everything before the first colon, which may be a range such as
                // B313-B320 that splitIds expands.
                String checkId = StringUtils.getFirstPart(line, ":");
                lastBuilder = new StringBuilder();
                lastId = checkId;
            } else {
                String lastText = prolog + lastBuilder.toString();
                BanditCheckDescription check =
                        BanditRestructuredTextToMarkdownConverter.convertRSTToMarkDown(lastText, CHECK_NAME_TO_ID);
                String markdown = check.description();
                for (String id : splitIds(lastId)) {
                    String readableName = id + ": " + "Blacklist various Python calls known to be dangerous";
                    CHECKID_TO_NAME.put(id, readableName);
                    result.put(lastId, markdown);
                }
                lastBuilder.append(line).append("\n");
            }
        }
        return result;
    }

    /**
     * Expands a range like 'B301 - B303' into B301, B302 and B303 by parsing the digits after the
     * B on each side. A single id is returned unchanged, a reversed range gives an empty list, and
     * non-numeric parts throw NumberFormatException.
     */
    private static List<String> splitIds(String combinedId) {
        if (!combinedId.contains("-")) {
            return List.of(combinedId);
        }
        Pair<String, String> startAndEndId = StringUtils.splitAtFirst(combinedId, "-");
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

    /**
     * Converts each plugin docstring on its own. A docstring whose readable name contains no id
     * pattern such as B123: is skipped; otherwise the colon-free id keys the Markdown and, in
     * CHECKID_TO_NAME, the full readable name.
     */
    private static Map<String, String> convertToMarkdown(List<String> comments) {
        Pattern checkIdPattern = Pattern.compile("B\\d\\d\\d:");

        Map<String, String> result = new HashMap<>();
        for (String rst : comments) {
            rst = StringUtils.strip(rst, "\"\"\"");
            rst = StringUtils.stripPrefix(rst, "r\"\"\"");
            BanditCheckDescription check =
                    BanditRestructuredTextToMarkdownConverter.convertRSTToMarkDown(rst, CHECK_NAME_TO_ID);
            String markDown = check.description();

            Matcher checkIdMatcher = checkIdPattern.matcher(check.readableName());
            if (!checkIdMatcher.find()) {
                continue;
            }
            String checkId = checkIdMatcher.group(0).replace(":", "");

            CHECKID_TO_NAME.put(checkId, check.readableName());
            result.put(checkId, markDown);
        }

        return result;
    }

    /**
     * Scans each file with the Python scanner and collects the text of every multi-line comment
     * token and documentation comment token, in file order.
     */
    private static List<String> extractRST(List<File> files) throws IOException {
        List<String> result = new ArrayList<>();

        for (File file : files) {

            String content = FileSystemUtils.readFileUTF8(file);
            List<IToken> tokens = ScannerUtils.getTokens(content, ELanguage.PYTHON, "Bandit Updater");
            List<IToken> allTokens = TokenStreamUtils.findAllTokens(tokens,
                    ITokenMatcher.anyOfType(ETokenType.MULTILINE_COMMENT, ETokenType.DOCUMENTATION_COMMENT));
            result.addAll(allTokens.stream().map(IToken::getText).toList());
        }

        return result;
    }

    /**
     * Reads the YAML body, where each top-level key is a check name and its value holds that
     * check's settings; every setting becomes an option with the id name.key, labelled with the
     * bare check id, e.g. B123: name.key.
     */
    private static List<ToolCheckOption> getAvailableOptions(File file) throws IOException {
        String content = FileSystemUtils.readFileUTF8(file);
        Map<String, Map<String, Object>> parsedConfig = new Yaml().load(content);

        List<ToolCheckOption> mappings = new ArrayList<>();

        for (Map.Entry<String, Map<String, Object>> entry : parsedConfig.entrySet()) {
            Map<String, Object> value = entry.getValue();
            if (value == null) {
                // config blocks without settings are skipped
                continue;
            }

            // Relies on CHECK_NAME_TO_ID from getAvailableChecks; the option is attached to the
            // prefixed id.
            String checkId = CHECK_NAME_TO_ID.get(entry.getKey());
            String checkIdWithoutPrefix = StringUtils.stripPrefix(checkId, "bandit.");
            for (Map.Entry<String, Object> optionEntry : value.entrySet()) {
                String optionId = entry.getKey() + "." + optionEntry.getKey();

                if (excludeOption(optionId)) {
                    continue;
                }

                Object optionValue = optionEntry.getValue();
                EToolCheckOptionType type = EToolCheckOptionType.fromType(optionValue);
                // A list's toString is trimmed of its brackets, so [a, b] yields the default value
                // a, b; any other unsupported type aborts the whole update with a
                // RuntimeException.
                String defaultValue = switch (type) {
                    case BOOLEAN, STRING, INTEGER -> optionValue.toString();
                    case STRING_LIST -> optionValue.toString()
                            .substring(1, optionValue.toString().length() - 1);
                    default -> throw new RuntimeException("Detected unsupported type " + type);
                };

                ToolCheckOption option = new ToolCheckOption(checkId, optionId,
                        checkIdWithoutPrefix + ": " + optionId, "", type, defaultValue);
                mappings.add(option);
            }
        }

        return mappings;
    }

    private static boolean excludeOption(String optionId) {
        // the skips setting of the assert_used check is not offered as a configurable option
        return "assert_used.skips".equals(optionId);
    }

    /**
     * For '# B123: some_name' the hash is removed, the text is split on colons, and the result is
     * id bandit.B123 with name some_name, registered in CHECK_NAME_TO_ID. Every check gets the
     * same category, group and yellow enablement.
     */
    private static CheckMapping parseLine(String rawLine) {
        String line = StringUtils.stripPrefix(rawLine, "#").trim();
        List<String> strings = StringUtils.splitToList(line, ":");
        String internalId = strings.get(0).trim();
        String name = strings.get(1).trim();
        String checkId = "bandit." + internalId;

        CHECK_NAME_TO_ID.put(name, checkId);
        return new CheckMapping(checkId, name, "Correctness", "Possible Bugs", EFindingEnablement.YELLOW);
    }

    /**
     * Runs bandit-config-generator with the working directory as its current directory, so the
     * relative output name bandit.yml lands there, and returns that file.
     */
    private static File generateConfigFile() throws IOException {
        CanonicalFile workingDir = getTempWorkingDirectory("bandit");
        FileSystemUtils.ensureDirectoryExists(workingDir);

        ProcessBuilder builder = new ProcessBuilder();
        builder.directory(workingDir);
        builder.command("bandit-config-generator", "--out", "bandit.yml");
        ProcessUtils.execute(builder);

        Path path = Path.of(workingDir.getCanonicalPath(), "bandit.yml");
        return path.toFile();
    }
}
