package com.melnevo.index.findings.dart_lint;

import com.melnevo.index.configuration.tools.DartLintConfiguration;
import com.melnevo.index.findings.UpdaterUtils;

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
import org.solmerio.lib.commons.filesystem.FileExtensionFilter;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.jspecify.annotations.NonNull;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** Generation of check descriptions, check mappings, and analysis configuration for Dart rules dart-lint. */
class DartLintUpdater {

    /**
     * Relative path, resolved against the process working directory, so output lands in this tree
     * only when run from the repository root.
     */
    private static final String CONFIG_RESOURCE_DIRECTORY = "server/com.melnevo.index/src/main/resources/com/melnevo" +
            "/index/configuration/tools/dart-lint/";

    /** Regex to capture a check's description from the given plugin state. */
    static final String DART_LINT_DESCRIPTION_REGEX = "const\\s+_?desc\\s+=\\s+r?['\"]+(.*?)['\"]+;";

    /** Regex to capture a check's detailed description from the given plugin state. */
    static final String DART_LINT_DETAILS_REGEX = "const\\s+_?details\\s+=\\s+r?['\"]+(.*?(BAD)*.*?(?:GOOD|OK)*.*?)\n['\"]+;";

    /** The ids of all available checks. */
    static final Set<String> CHECK_IDS = new HashSet<>();


    private static final String DART_LINT_CONFIG_FILE = "analysis_options.yml";

    /** The directory the check descriptions are written to. */
    private static final Path DESCRIPTION_DIRECTORY = Path.of("server/com.melnevo.index/check-descriptions/dart-lint/");

    /** The git url of the dart sdk repository. */
    private static final String DART_SDK_REPO_URL = "https://github.com/dart-lang/sdk";

    /** The rules dir inside the dart sdk repository. */
    private static final String RULES_DIR_INSIDE_SDK_REPO = "pkg/linter/lib/src/rules";

    private static final String ALL_LINT_RULES_URL = "https://dart.dev/tools/linter-rules/all";
    private static final String ALL_DIAGNOSTIC_MESSAGES_URL = "https://dart.dev/tools/diagnostic-messages";


    /** The resource path of the check mappings file. */
    private static final String CHECK_MAPPINGS_FILE = "dart-lint/check-mappings.tsv";
    /**
     * Joins Dart adjacent string literals split across lines; without DOTALL the dot stops at line
     * ends, so for a capture like Avoid x '(newline)    'and y. the quote, newline, indent and
     * quote are removed, giving Avoid x and y.
     */
    private static final String DESCRIPTION_FORMAT_REGEX = "['\"]\n.*['\"]";
    /**
     * Turns Markdown code spans into single-quoted text, e.g. `print` becomes 'print'.
     */
    private static final String TICKS_CAPTURE_REGEX = "`(.*?)`";


    /**
     * Both the config step and the SDK clone work in this directory.
     */
    private static Path getTempWorkingDirectory() throws IOException {
        return FileSystemUtils.getTemporaryDirectory("dart-lint").getPath();
    }

    /** Main method. */
    static void main() throws IOException {
        getAvailableChecks();
        generateConfigFile();
        // Reads CHECK_IDS as filled by the first call.
        getCheckDescriptions();
    }

    static void getAvailableChecks() throws IOException {
        Document doc = Jsoup.connect(ALL_LINT_RULES_URL).get();
        // Takes each highlighted line of the YAML example on the page.
        Elements yamlElements = doc.select(".dash-light .line");
        for (Element element : yamlElements) {
            String text = element.text();
            String prefix = "-";
            // Only list entries start with a dash, so keys such as linter: are skipped; e.g. "-
            // avoid_print" becomes dart.avoid_print, and the set drops repeats.
            if (text.startsWith(prefix)) {
                CHECK_IDS.add("dart." + StringUtils.stripPrefix(text, prefix).trim());
            }
        }
    }

    private static void getCheckDescriptions() throws IOException {

        Path tempWorkingDirectory = getTempWorkingDirectory();
        // Checks out the SDK version DartLintSynchronizer declares, so the parsed rule sources
        // follow that version.
        UpdaterUtils.cloneOrUpdateRepository(DART_SDK_REPO_URL + ".git", tempWorkingDirectory,
                DartLintSynchronizer.DART_SDK_VERSION.toFullString());
        Path pluginDir = tempWorkingDirectory.resolve(RULES_DIR_INSIDE_SDK_REPO);

        // Takes every .dart file under the rules directory; those whose base name is not a known
        // check id are skipped later.
        List<File> files = FileSystemUtils.listFilesRecursively(pluginDir.toFile(),
                new FileExtensionFilter("dart"));
        Map<String, CheckMapping> defaultMapping = loadCategorizationAndDefaultEnablements();
        List<CheckMapping> ignoredMappings = loadDiagnosticMessages();
        List<CheckMapping> checkMappings = generateCheckMappings(files, defaultMapping);


        // Both TSV files are overwritten in full on each run.
        writeCheckMappings("check-mappings.tsv", checkMappings);
        writeCheckMappings("diagnostic_messages.tsv", ignoredMappings);

    }

    static List<CheckMapping> loadDiagnosticMessages() throws IOException {
        List<CheckMapping> mappings = new ArrayList<>();

        Document doc = Jsoup.connect(ALL_DIAGNOSTIC_MESSAGES_URL).get();
        // Each link text in the page's table of contents is taken as one diagnostic code.
        Elements yamlElements = doc.select(".toc-entry.nav-item > .nav-link");
        for (Element element : yamlElements) {
            // Diagnostic messages are added with placeholder values and have to be classified manually.
            mappings.add(
                    new CheckMapping("dart." + element.text(), "TODO", "TODO", "TODO", null)
            );
        }

        return mappings;
    }

    static List<CheckMapping> generateCheckMappings(List<File> files, Map<String, CheckMapping> defaultMapping) throws IOException {
        List<CheckMapping> mappings = new ArrayList<>();
        for (File file : files) {
            String checkId = "dart." + FilenameUtils.getBaseName(file.toString());
            // Only files named after a rule listed on dart.dev become mappings; other files in the
            // directory are ignored.
            if (CHECK_IDS.contains(checkId)) {
                CheckMapping emptyMapping = new CheckMapping(checkId, "TODO", "TODO", "TODO", null);
                CheckMapping mapping = defaultMapping.getOrDefault(checkId, emptyMapping);
                mappings.add(createMapping(file, mapping));
            }
        }
        return mappings;
    }

    private static void writeCheckMappings(String fileName, List<CheckMapping> mappings) throws IOException {

        Path checkMappings = Path.of(CONFIG_RESOURCE_DIRECTORY, fileName);
        CheckMappingAndCheckOptionTSVUtils.writeCheckMappingsToFile(checkMappings, mappings);
    }


    private static Map<String, CheckMapping> loadCategorizationAndDefaultEnablements() {
        // Reads the TSV bundled as a class resource, not the file under CONFIG_RESOURCE_DIRECTORY
        // that writeCheckMappings replaces.
        List<String> lines = Resource.of(DartLintConfiguration.class, CHECK_MAPPINGS_FILE).getLines();

        // remove header line
        lines.removeFirst();

        Map<String, CheckMapping> result = new HashMap<>();
        for (String line : lines) {
            if (line.trim().isEmpty()) {
                continue;
            }

            // Columns 0 to 4 are required, and a line with fewer than five throws; split drops
            // trailing empty fields, so a blank last comment or URL column just yields an empty
            // string.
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

            result.put(checkId, new CheckMapping(checkId, columns[1].trim(), columns[2].trim(),
                    columns[3].trim(), EFindingEnablement.valueOf(columns[4].toUpperCase().trim()),
                    comments, upstreamURL, false));
        }
        return result;
    }

    static @NonNull CheckMapping createMapping(File file, CheckMapping defaultMapping)
            throws IOException {
        String content = FileSystemUtils.readFileUTF8(file.toPath());

        // DOTALL lets the capture span the multi-line details literal, ending at a quote that
        // begins a line before the semicolon.
        Matcher matcherDetails = Pattern.compile(DART_LINT_DETAILS_REGEX,
                Pattern.DOTALL).matcher(content);

        // A rule file without details aborts the whole run, naming the file's page.
        if (!matcherDetails.find()) {
            throw new IOException("Dart File: " + getLintRulePageUrl(file) + " could not be parsed correctly.");
        }

        Matcher matcherDesc = Pattern.compile(DART_LINT_DESCRIPTION_REGEX,
                Pattern.DOTALL).matcher(content);

        // The Markdown file is written before the description lookup, so it exists even if that
        // lookup then throws; e.g. dart.avoid_print.md for avoid_print.dart.
        FileSystemUtils.writeFileUTF8(DESCRIPTION_DIRECTORY.resolve(defaultMapping.checkId + ".md"), matcherDetails.group(1));
        String description = handleMissingDescriptions(file, matcherDesc);
        // The parsed description becomes the readable check name, and the other mapping fields
        // come from defaultMapping.
        return defaultMapping.withReadableCheckName(description);
    }

    private static String handleMissingDescriptions(File file, Matcher matcherDesc) throws IOException {
        if (matcherDesc.find()) {
            return formatMatchedGroup(matcherDesc.group(1));
        } else {
            // Only this file has a name set by hand; any other file without a matching description
            // throws.
            switch (file.getName()) {
                case "sized_box_shrink_expand.dart":
                    return "Use sized box expand/shrink constructors";
            }
            throw new IOException("Description not Found: " + getLintRulePageUrl(file));
        }
    }

    static @NonNull String formatMatchedGroup(String unformattedDescription) {
        // preprocessing
        if (unformattedDescription.equals("$_descPrefix.")) {
            // we know the description of this check manually, we can't extract it from the file
            return "Avoid unsafe HTML APIs";
        }
        String description = unformattedDescription
                .replaceAll(DESCRIPTION_FORMAT_REGEX, "")
                .replace("\n", "")
                .replaceAll(TICKS_CAPTURE_REGEX, "'$1'");
        // E.g. Avoid `print` calls. becomes Avoid 'print' calls; only one trailing period is
        // removed.
        return StringUtils.stripSuffix(description, ".").trim();
    }

    private static String getLintRulePageUrl(File file) {
        // Links the file on the main branch, used only in error messages.
        return "https://github.com/dart-lang/sdk/blob/main/pkg/linter/lib/src/rules/" + file.getName();
    }

    static File generateConfigFile() throws IOException {
        Path workingDir = getTempWorkingDirectory();

        // Makes sure the directory exists before the YAML file is written there.
        FileSystemUtils.ensureDirectoryExists(workingDir);

        File configFile;

        configFile = writeYamlConfigFileToDir(workingDir);

        ProcessBuilder builder = new ProcessBuilder();
        // dart pub adds the package to the pubspec in the process's working directory, so that
        // must be the temporary directory.
        builder.directory(workingDir.toFile());

        // Install the lints package into the temporary pubspec next to the analysis_options.yml file
        builder.command("dart", "pub", "add", "--dev", "lints");
        // Needs a dart executable resolvable from the PATH.
        ProcessUtils.execute(builder);

        return configFile;
    }

    private static @NonNull File writeYamlConfigFileToDir(Path workingDir) throws IOException {
        Map<String, Object> analysisOptions = new HashMap<>();
        Map<String, Object> linter = new HashMap<>();

        // The HashSet gives no order, so rule order in the written file may differ between runs.
        linter.put("rules", CHECK_IDS.toArray());

        analysisOptions.put("linter", linter);

        DumperOptions options = new DumperOptions();
        // Block style writes linter, rules and each rule id on lines of their own, not inline.
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setPrettyFlow(true);

        // The canonical path resolves the temporary directory before the file name is appended.
        File configFile = Path.of(workingDir.toFile().getCanonicalPath(),
                DART_LINT_CONFIG_FILE).toFile();

        // The try-with-resources closes the writer even if dump throws, so the file handle is
        // released.
        try (FileWriter writer = new FileWriter(configFile)) {
            new Yaml(options).dump(analysisOptions, writer);
        }
        return configFile;
    }
}
