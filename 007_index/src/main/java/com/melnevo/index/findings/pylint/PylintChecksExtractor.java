package com.melnevo.index.findings.pylint;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.index.configuration.tools.Rule;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This is a helper class that contains methods for detecting new checks implemented in pylint and updating the melnevo
 * configuration files correspondingly.
 * <ul>
 *      <li>For each pylint check, create a markdown file containing its description
 *          The markdown files reside in the directory PYLINT_MD_DESCRIPTION_FOLDER</li>
 *      <li>Add each pylint check which is newly introduced to {@link PylintChecksExtractor#PYLINT_CHECK_MAPPINGS}.</li>
 * </ul>
 */
public class PylintChecksExtractor {
    /**
     * The lookbehind after the group checks the character before the match end, which is the
     * group's own last character, not the character following it.
     */
    private static final String UNESCAPED_INIT_LIKE_METHOD_PATTERN = "(?<!`)(__[a-zA-Z]+__)(?<!`)";

    private static final String UNESCAPED_METHOD_WITH_PARENTHESIS_PATTERN = "(?<!`)([a-zA-Z._]+\\(\\))(?<!`)";

    /**
     * A URL runs to the next space. Its matched text becomes "<url>", which Markdown renders as an
     * autolink.
     */
    private static final String UNFORMATTED_URL_PATTERN = "(?<!<)(http[^ ]+)(?<!>)";

    private static final String PYLINT_MD_DESCRIPTION_FOLDER =
            "server/com.melnevo.index/check-descriptions/pylint";

    private static final File PYLINT_CHECK_MAPPINGS = new File(
            "server/com.melnevo.index/src/main/resources/com/melnevo/index/configuration/tools/pylint/check-mappings.tsv");

    /**
     * Obtains pylint checks from a newly installed pylint and the check implementation that is configured in the current melnevo
     * configuration. <br>
     * Then:
     * <ol>
     *      <li>Updates a markdown file for each pylint check.
     *          The markdown file contains the description for that particular pylint check.</li>
     *      <li>Adds new checks to the <code>check-mappings.tsv</code> configuration.
     *          The check names are added to a new line in the configuration with 'TODO' placeholders
     *          as a template for subsequent review and adjustment.</li>
     * </ol>
     */
    public static void main(String... arguments) throws IOException, ProjectConfigurationException {
        List<Rule> allChecksFromPylint = getAvailablePylintChecks();
        Set<String> allChecksFromMelnevo = getMappedPylintChecks();

        updateMarkdowns(allChecksFromPylint);
        // Markdowns are rewritten for every pylint check, but mapping lines are appended only for
        // checks absent from the TSV's first column.
        updateCheckMappings(allChecksFromPylint, allChecksFromMelnevo);
    }

    /**
     * Updates the markdown files inside PYLINT_MD_DESCRIPTION_FOLDER with newly extracted check descriptions.
     */
    private static void updateMarkdowns(List<Rule> allChecksFromPylint) throws IOException {
        for (Rule rule : allChecksFromPylint) {
            Path descriptionFile = Paths.get(PYLINT_MD_DESCRIPTION_FOLDER, rule.id + ".md");
            // Existing description files are overwritten. Paths are relative, so this must run
            // from the repository root.
            FileSystemUtils.writeFileUTF8(descriptionFile, rule.description);
        }
    }

    /**
     * Adds to the check mapping configuration newly introduced checks as a new line provided a template.
     */
    private static void updateCheckMappings(List<Rule> allChecksFromPylint,
                                            Set<String> allChecksFromMelnevo) throws IOException {
        List<String> missingCheckMappings = CollectionUtils
                .filterAndMap(allChecksFromPylint, pylintCheck -> !allChecksFromMelnevo.contains(pylintCheck.id),
                        pylintCheck -> pylintCheck.id);

        List<String> checkMappings = FileSystemUtils.readLinesUTF8(PYLINT_CHECK_MAPPINGS);
        checkMappings.addAll(
                CollectionUtils.map(missingCheckMappings,
                        name -> name + "\t\tTODO\tTODO\tIGNORED"));
        FileSystemUtils.writeLines(PYLINT_CHECK_MAPPINGS, checkMappings, StandardCharsets.UTF_8);
    }

    /**
     * Runs pylint to get all available checks.
     */
    private static @NonNull List<Rule> getAvailablePylintChecks() throws IOException {
        List<Rule> checks = new ArrayList<>();
        List<String> command = List.of("pylint", "--list-msgs", "--enable-all-extensions", "--enable=all");

        ProcessBuilder builder = new ProcessBuilder(command);

        ProcessUtils.ExecutionResult result = ProcessUtils.execute(builder);
        String stdOut = result.getStdout();

        // pylint separates message blocks with a line starting with ":". Splitting on a newline
        // followed by ":" or another newline separates blocks; each block's first line is the
        // header and the rest is the description.
        String[] potentialChecks = stdOut.split("\\n[:\n]");
        for (String potentialCheck : potentialChecks) {
            String[] lines = potentialCheck.split("\n");
            Optional<String> checkName = extractCheckName(lines);

            // Only headers containing "(" count as checks; this filters out banners and other
            // stdout noise.
            if (checkName.isEmpty()) {
                // The parsed check is a random stdout output line other than a check.
                continue;
            }
            String checkDescription = extractCheckDescription(lines);

            Rule rule = new Rule();
            rule.id = checkName.get();
            rule.description = checkDescription;
            checks.add(rule);
        }
        return checks;
    }

    /**
     * Obtains all pylint checks that Melnevo already knows.
     */
    private static Set<String> getMappedPylintChecks() throws IOException {
        Set<String> mappedPylintChecks = new HashSet<>();
        List<String> checkMappings = FileSystemUtils.readLinesUTF8(PYLINT_CHECK_MAPPINGS);

        for (String line : checkMappings) {
            // Only the first tab-separated column is used as the known check name, so lines
            // without tabs, including blank ones, contribute the whole line.
            String[] checkData = line.split("\t");
            mappedPylintChecks.add(checkData[0]);
        }
        return mappedPylintChecks;
    }

    /**
     * Extracts the name of the check from the output of pylint, formats it and provides it if the output refers
     * to a pylint check.
     */
    private static Optional<String> extractCheckName(String[] lines) {
        if (lines[0].indexOf('(') < 0) {
            return Optional.empty();
        }
        // The text before ": " is split on hyphens, stripped of characters outside letters,
        // digits, parentheses, spaces and hyphens, and capitalized. For example, ":unused-import
        // (W0611): ..." becomes "Unused Import (W0611)", the form the TSV uses.
        String[] firstLineParts = lines[0].split(": ");
        List<String> checkNameParts = new ArrayList<>();
        for (String part : firstLineParts[0].split("-")) {
            checkNameParts.add(StringUtils.capitalize(part.replaceAll("[^A-Za-z0-9() -]", "")));
        }
        return Optional.of(String.join(" ", checkNameParts));
    }

    /**
     * Extracts the description of the check from the output of pylint.
     */
    private static String extractCheckDescription(String[] lines) {
        List<String> descriptionParts = new ArrayList<>();
        // Index 0 is the header line, so the description starts at line 1. A block with only a
        // header gives an empty description.
        for (int i = 1; i < lines.length; i++) {
            descriptionParts.add(addMarkdownMarkings(lines[i].trim()));
        }
        return String.join("\n", descriptionParts);
    }

    /**
     * Formats check descriptions containing patterns that have a special meaning in Markdown.
     */
    private static String addMarkdownMarkings(String line) {
        // The dunder replacement runs first, so later patterns see already backticked names. The
        // backtick lookbehinds are meant to skip text that is already formatted.
        return line.replaceAll(UNESCAPED_INIT_LIKE_METHOD_PATTERN, "`$1`")
                .replaceAll(UNESCAPED_METHOD_WITH_PARENTHESIS_PATTERN, "`$1`")
                .replaceAll(UNFORMATTED_URL_PATTERN, "<$1>");
    }
}
