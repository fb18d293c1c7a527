package com.melnevo.index.findings.phpstan;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.options.CommandLineBase;
import org.solmerio.lib.commons.options.Option;
import org.solmerio.lib.commons.string.StringUtils;
import org.intellij.lang.annotations.Language;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Extracts PHPStan identifiers and their respective translations into Melnevo checks from downloaded descriptor
 * dumps; an example usage is:
 * <pre>{@code
 * // Run from the repository's working directory
 * // Pass the path to the HTML file obtained by loading 'https://phpstan.org/error-identifiers#gbi-'
 * java PHPStanRulesExtractor.java -f "<path to error-identifiers.html>"
 * }</pre>
 */
public class PHPStanRulesExtractor extends CommandLineBase<Exception> {

    /** Directory to write the check description Markdown files to. */
    private static final Path CHECK_DESCRIPTIONS_DIRECTORY = Path.of(
            "server/com.melnevo.index/check-descriptions/phpstan/");

    /** Directory containing the check mappings file. */
    private static final Path CHECK_MAPPINGS_DIRECTORY = Path.of(
            "server/com.melnevo.index/src/main/resources/com/melnevo/index/configuration/tools/phpstan/");

    /** Pattern to extract the PHPStan rules present in the {@link #setHtmlFile HTML} file. */
    private static final Pattern RULE_EXTRACTION_PATTERN = Pattern.compile("PHPStan(\\\\\\w+)+");

    /** Input HTML file from: <a href="https://phpstan.org/error-identifiers#gbi-">error-identifiers</a>. */
    private Path htmlFile;

    public static void main(String[] args) throws Exception {
        execute(PHPStanRulesExtractor::new, args);
    }

    @Option(shortName = 'f', longName = "file", description = "The HTML file obtained by loading: 'https://phpstan.org/error-identifiers#gbi-'")
    public void setHtmlFile(String path) {
        htmlFile = Path.of(path);
    }

    /**
     * Extracts all PHPStan identifiers from {@link #htmlFile}, writes their check descriptions and adds missing check
     * mappings.
     */
    @Override
    protected void run() throws Exception {
        // Jsoup parses from a file path; the --file option must be set before run.
        Document parsed = Jsoup.parse(htmlFile);

        // Each error identifier on the page is an h2 whose id starts with "gbi-". Its rule list is
        // expected as the next sibling element.
        Elements identifierElements = parsed.body().select("h2[id^='gbi-']");

        // Closing the mappings file rewrites check-mappings.tsv, so the additions below are only
        // persisted when the loop finishes or throws.
        try (CheckMappingsFile checkMappingsFile = new CheckMappingsFile(CHECK_MAPPINGS_DIRECTORY)) {
            for (Element element : identifierElements) {
                // The heading text ends with a "#" anchor marker, which is removed before trimming
                // to get the bare identifier.
                String identifierId = StringUtils.stripSuffix(element.text(), "#").trim();

                String fullIdentifier = "phpstan." + identifierId;

                writeCheckDescriptions(fullIdentifier, identifierId, element.nextElementSibling());

                // Existing mappings are never overwritten. Only unseen identifiers get a default
                // row in the Correctness / Possible Bugs category.
                checkMappingsFile.mappingsById.computeIfAbsent(fullIdentifier,
                        id -> new CheckMappingsFile.CheckMapping(
                        id,"PHPStan: " + identifierId,
                        "Correctness", "Possible Bugs",
                        "TODO", "", ""));
            }
        }
    }

    /**
     * Extracts the rules from an unordered list of PHPStan descriptor rules contained within the PHPStan website and
     * writes them into a Markdown file in {@link #CHECK_DESCRIPTIONS_DIRECTORY}.
     */
    private static void writeCheckDescriptions(String fullIdentifier, String identifierId, Element rulesElement) throws IOException {
        List<String> rules = extractRules(rulesElement);

        // This writes over any existing description for the same identifier. The target directory
        // must already exist, because it is resolved against the working directory.
        Files.writeString(CHECK_DESCRIPTIONS_DIRECTORY.resolve(fullIdentifier + ".md"),
                buildCheckDescription(identifierId, rules), StandardCharsets.UTF_8);
    }

    /** Builds and formats a descriptor Markdown file; gets written in {@link #CHECK_DESCRIPTIONS_DIRECTORY}. */
    @Language("md")
    private static String buildCheckDescription(String identifier, List<String> rules) {
        // Gives "rule" for a single rule and the plural otherwise, so the sentence matches the
        // list below it.
        String rulePart = StringUtils.pluralize("rule", rules.size());

        return """
                This check includes the following PHPStan %s:
                %s

                References:
                  - [PHPStan - Error Identifier: %s](https://phpstan.org/error-identifiers/%s)
                """.formatted(rulePart, rules.stream().map(l -> "  - " + l).collect(Collectors.joining("\n")), identifier,
                identifier);
    }

    /**
     * Extracts any PHPStan rules listed in the given element for an identifier; returns a list of any rules
     * found, or an empty list if none were found or the element is not an unordered list, e.g.:
     *
     * <code>
     * [<br>
     *      "PHPStan\\Rules\\Api\\ApiInstanceofRule",<br>
     *      ...<br>
     * ]</code>
     */
    private static List<String> extractRules(Element element) {
        // A missing sibling, or one that is not a list, means the identifier has no rules listed.
        // In that case the description gets an empty list.
        if (element == null || !element.tagName().equals("ul")) {
            return Collections.emptyList();
        }

        List<String> rules = new ArrayList<>();

        for (Element child : element.children()) {
            // Only the first match per list item is taken. The pattern requires "PHPStan" followed
            // by at least one backslash-separated segment, e.g.
            // "PHPStan\Rules\Api\ApiInstanceofRule".
            Matcher matcher = RULE_EXTRACTION_PATTERN.matcher(child.text());

            if (!matcher.find()) {
                continue;
            }

            String currentRule = matcher.group(0).trim();
            if (currentRule.isEmpty()) {
                continue;
            }

            rules.add(currentRule);
        }

        return rules;
    }

    /** File API for {@code check-mappings.tsv}. */
    private static class CheckMappingsFile implements AutoCloseable {

        /** Header of entries to write; as TSV row. */
        private static final UnmodifiableList<String> HEADER_ENTRIES = CollectionUtils.asUnmodifiable(List.of(
                "ID in Tool", "Readable Name", "Category", "Group", "Default Enablement", "Comments",
                "Upstream URL"
        ));

        /**
         * Mappings contained in this file. <br>
         * Key denotes {@link CheckMapping#idInTool}.
         */
        private final SortedMap<String, CheckMapping> mappingsById = new TreeMap<>();

        /** Pointer to the file in this directory that this instance represents. */
        private final Path location;

        private CheckMappingsFile(Path directory) throws IOException {
            this.location = directory.resolve("check-mappings.tsv");

            // A missing file is not an error: the map starts empty and close() creates the file.
            if (!Files.exists(location)) {
                return;
            }

            // The first line is the header row
            try (Stream<String> lines = Files.lines(this.location, StandardCharsets.UTF_8)) {
                // Duplicate IDs in the existing file make Collectors.toMap throw. Rows are keyed
                // by their first column.
                this.mappingsById.putAll(lines
                        .skip(1)
                        .map(CheckMapping::fromTsv)
                        .collect(Collectors.toMap(CheckMapping::idInTool, Function.identity()))
                );
            }
        }

        /** Writes back all entries in {@link #mappingsById} as TSV rows to their {@link #location}. */
        @Override
        public void close() throws IOException {
            // Truncates first and writes only the header, so rows removed from the map would
            // disappear from the file.
            Files.writeString(location, String.join("\t", HEADER_ENTRIES) + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING);

            // The TreeMap yields rows sorted by ID, which keeps the output order stable across
            // runs.
            Iterable<String> lines = CollectionUtils.asIterable(
                    () -> this.mappingsById.values().stream()
                            .map(CheckMapping::toTsv).iterator()
            );

            // Files.write adds a line separator after every row, including the last one.
            Files.write(location, lines, StandardCharsets.UTF_8, StandardOpenOption.WRITE, StandardOpenOption.APPEND);
        }

        /**
         * Representation of a {@code check-mappings.tsv} entry; represents a single Melnevo check to be supported by this
         * exporter.
         *
         * @param idInTool            ID of the check in the tool
         * @param readableName        Name of the check as shown to users
         * @param category            Category of the check
         * @param group               Group of the check
         * @param defaultEnablement   Default enablement of the check
         * @param comments            Comments on the check
         * @param upstreamUrl         Link to the check on the tool's website
         */
        record CheckMapping(String idInTool,
                            String readableName,
                            String category,
                            String group,
                            String defaultEnablement,
                            String comments,
                            String upstreamUrl) {

            /** TSV entries separator. */
            private static final Pattern TSV_SEPARATOR = Pattern.compile("\\t");

            /**
             * Splits the input {@code tsvRow} by {@link #TSV_SEPARATOR}; missing trailing columns become empty
             * strings.
             */
            public static CheckMapping fromTsv(String tsvRow) {
                // Padding with an endless stream of empty strings guarantees seven next() calls
                // succeed on short rows. Columns beyond the seventh are ignored.
                Iterator<String> values = Stream.concat(
                        TSV_SEPARATOR.splitAsStream(tsvRow),
                        Stream.generate(() -> "")
                ).iterator();

                // Arguments are evaluated left to right, so the values fill the columns in file
                // order.
                return new CheckMapping(values.next(), values.next(), values.next(), values.next(),
                        values.next(), values.next(), values.next());
            }

            /** Transforms the fields of this instance into a tab-delimited TSV row. */
            public String toTsv() {
                return String.join("\t", idInTool, readableName, category, group, defaultEnablement, comments,
                        upstreamUrl);
            }
        }
    }
}
