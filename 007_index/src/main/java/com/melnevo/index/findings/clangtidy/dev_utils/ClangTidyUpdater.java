package com.melnevo.index.findings.clangtidy.dev_utils;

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
 * Developer utility that regenerates the ClangTidy check options, expected version and check mapping resource files from
 * the installed ClangTidy.
 */
public class ClangTidyUpdater {
    /**
     * Relative to the working directory, so the updater has to be started from the repository root
     * or the files are written to the wrong place.
     */
    private static final String CLASS_RESOURCE_DIRECTORY = "server/com.melnevo.index/src/main/resources/com/melnevo/index/configuration/tools/clang-tidy/";

    /**
     * The file containing the clang-tidy version that is expected by the analysis.
     */
    private static final File EXPECTED_VERSION =
            new File(CLASS_RESOURCE_DIRECTORY + "version.txt");

    /**
     * The TSV file which lists all ClangTidy check options along with the known default values.
     */
    private static final File CHECK_OPTIONS_TSV =
            new File(CLASS_RESOURCE_DIRECTORY + "check-options.tsv");

    /**
     * The TSV file with the mappings of the ClangTidy checks.
     */
    private static final File CHECK_MAPPINGS_TSV =
            new File(CLASS_RESOURCE_DIRECTORY + "check-mappings.tsv");

    /**
     * Filled while the config dump is parsed and read later when documentation options are
     * filtered, so the config must be parsed first. The set is static and never cleared, so
     * repeated calls in one JVM keep options from earlier runs.
     */
    private static final Set<String> FOUND_CHECK_OPTION_IDS = new HashSet<>();

    /**
     * Extracts all ClangTidy check options and their default values, the version and the check mappings of the ClangTidy
     * installation and stores them in the resource files.
     */
    public static void main(String... arguments) throws SolmeRioException, IOException, URISyntaxException {
        // Check options are generated before the mappings are rewritten, because the documentation
        // pass reads the existing check-mappings.tsv from the class path and not the file written
        // below.
        FileSystemUtils.writeLines(CHECK_OPTIONS_TSV.toPath(), generateCheckOptionsTSV(), StandardCharsets.UTF_8);
        FileSystemUtils.writeFileUTF8(EXPECTED_VERSION.toPath(), generateExpectedVersion());
        CheckMappingAndCheckOptionTSVUtils.writeCheckMappingsToFile(CHECK_MAPPINGS_TSV, generateCheckMappings());
    }

    /**
     * Reads the existing {@link #CHECK_MAPPINGS_TSV} (using the class loader), and creates a map from the check ids to the
     * check mapping objects.
     */
    private static Map<String, CheckMapping> getExistingChecksByCheckId() {
        // Loaded through the class loader, so it reflects the built resources and can lag behind
        // edits to CHECK_MAPPINGS_TSV on disk until they are rebuilt.
        Resource mappingsFile = Resource.of(ClangTidyConfiguration.class, "clang-tidy/check-mappings.tsv");
        return new TreeMap<>(CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(mappingsFile, true, true));
    }

    /**
     * @return The content of the check options TSV file as a list of Strings for each line.
     */
    @VisibleForTesting
    public static List<String> generateCheckOptionsTSV() {
        // Config options have to be collected before documentation options, since the
        // documentation pass drops every option id the config pass recorded in
        // FOUND_CHECK_OPTION_IDS.
        List<String> checkOptions = new LinkedList<>();

        // Header line
        checkOptions.add("Check ID\tOption ID\tReadable Name\tDescription\tType\tDefault Value");

        // extract existing check options from the clang-tidy config
        checkOptions.addAll(loadCheckOptionsFromClangTidyConfig());

        // extract additional check options from the check documentation
        checkOptions.addAll(readCheckOptionsFromDocumentation());

        // sort the options alphabetically
        checkOptions = checkOptions.stream().sorted().toList();

        // The list is sorted as whole TSV lines, so rows end up ordered by check id and then
        // option id. Because the header starts with an upper-case letter it is placed after all
        // lower-case check ids, not first.
        return checkOptions;
    }

    /**
     * Loads all existing check options by dumping the config of the clang-tidy executable with all checks enabled.
     *
     * @return The TSV entries of the check options with their default values.
     */
    private static List<String> loadCheckOptionsFromClangTidyConfig() {
        List<String> checkOptions = new LinkedList<>();

        String configDump =
                IntegratedToolUtils.getNonAnalysisCommandLineOutput(ClangTidyRunner.loadConfiguredClangTidyExe(), "--checks=*",
                        "--dump-config").getSecond();
        // The dump can contain more than one 'CheckOptions:' section. Each one switches parsing on
        // again, and a '...' line switches it off.
        boolean isInCheckOptionsSection = false;
        for (String line : StringUtils.splitLines(configDump)) {
            line = line.trim();

            // check if we are currently in a 'CheckOptions' config section
            if (line.startsWith("CheckOptions:")) {
                // We have encountered the first check options section
                isInCheckOptionsSection = true;
            } else {
                // check if the 'CheckOptons' section has ended; the '...' string is copied from the clang-tidy dump output format
                if (line.startsWith("...")) {
                    // The '...' line itself is still checked against the flag below after it is
                    // cleared, so it is never parsed as an option.
                    isInCheckOptionsSection = false;
                }
                // Only interpret lines found in the 'CheckOptions' section
                if (isInCheckOptionsSection) {
                    // Assumes every line in the section has the form 'name: value'. A line without
                    // ':' makes indexOf return -1 and substring throws. The split is at the first
                    // ':', so any later colons stay in the value.
                    String optionName = line.substring(0, line.indexOf(":"));
                    String defaultValue = StringUtils.removeSingleQuotes(line.substring(line.indexOf(":") + 1).trim());
                    // the check id is the first part of the check option name, up until the first '.'
                    String checkId = StringUtils.getFirstPart(optionName, ".");
                    // construct a string containing the check option data that can be inserted into the TSV
                    checkOptions.add(buildOptionsTSVEntry(checkId, optionName, defaultValue));
                    // we want to be able to match the already known options to skip the duplicates from the docs
                    FOUND_CHECK_OPTION_IDS.add(optionName);
                }
            }
        }

        return checkOptions;
    }

    /**
     * For every check in the {@link #CHECK_MAPPINGS_TSV} we load the check description file and then extract the check
     * options not already found in the clang-tidy config, without default value.
     */
    private static List<String> readCheckOptionsFromDocumentation() {
        // construct mapping for all checks that we already know about
        Map<String, CheckMapping> oldVersionChecksById = getExistingChecksByCheckId();

        List<String> checkOptions = new ArrayList<>();

        // Only checks already listed in the existing mappings are scanned. Documentation for
        // checks that are new in this ClangTidy version is not read.
        for (String checkID : oldVersionChecksById.keySet()) {
            Optional<String> description =
                    CheckDescriptionLoader.getCheckDescription(ClangTidyConfiguration.class,
                            ClangTidyConfiguration.buildPathToCheckDescriptionFile(checkID));
            if (description.isPresent()) {
                List<String> checkOptionsFromRestructuredText =
                        getCheckOptionsFromRestructuredText(description.get());
                checkOptions.addAll(checkOptionsFromRestructuredText);
            }
        }
        return checkOptions;
    }

    /**
     * Extracts ClangTidy check options from the content of a restructured text file (i.e. a documentation file that is
     * provided with the ClangTidy sources) and returns them as a list of TSV entries.
     *
     * @param rstContent A string containing a restructured text file
     * @return The TSV entries (can be directly inserted into the TSV file after the header line)
     */
    private static List<String> getCheckOptionsFromRestructuredText(String rstContent) {
        List<String> checkOptions = new LinkedList<>();

        // Split the restructured text into lines
        List<String> rstLines = StringUtils.splitLinesAsList(rstContent);

        // The title of the check is used as a prefix to register further options
        String rstTitlePrefix = ".. title:: clang-tidy - ";
        // Stays empty until a title line is seen, so option lines above the title would be given
        // ids of the form '.Option'.
        String checkName = "";

        for (String line : rstLines) {
            // The check name is needed as a prefix for all options in the respective rst file
            if (line.startsWith(rstTitlePrefix)) {
                // extract the check name from the title line
                checkName = StringUtils.stripPrefix(line, rstTitlePrefix);
            } else {
                Optional<String> tsvEntry = parseCheckOption(line, checkName);

                tsvEntry.ifPresent(checkOptions::add);
            }
        }
        return checkOptions;
    }

    /**
     * @return Parses a single line of a restructured text file and returns a TSV entry with empty default value (as the
     * default value is unknown when parsing the rst file).
     */
    private static Optional<String> parseCheckOption(String line, String checkName) {
        // Registers further check options using this prefix string
        String rstOptionPrefix = ".. option:: ";

        // The prefix has to match at column zero; indented option directives are not picked up.
        if (!line.startsWith(rstOptionPrefix)) {
            // Not an option line, just sort it out
            return Optional.empty();
        }

        String simpleOptionName = StringUtils.stripPrefix(line, rstOptionPrefix).trim();

        // For example '.. option:: <name>' is a placeholder rather than a real option name.
        if (simpleOptionName.startsWith("<")) {
            // Option names like '<optionname>' indicate a sort of meta option that we can ignore
            return Optional.empty();
        }

        // Add check name prefix before the option (as is the case in the check options file)
        String optionName = checkName + "." + simpleOptionName;

        // skip already known options
        if (FOUND_CHECK_OPTION_IDS.contains(optionName)) {
            // Only compared against options found in the config dump. The same option appearing
            // twice in the documentation produces two rows.
            return Optional.empty();
        }

        // Build an entry in the options TSV using the found data
        return Optional.of(buildOptionsTSVEntry(checkName, optionName, ""));
    }

    /**
     * Generates the content for the text file describing the expected ClangTidy version.
     *
     * @return The expected ClangTidy version (to be inserted into the respective version file)
     */
    @VisibleForTesting
    public static String generateExpectedVersion() {
        StringBuilder builder = new StringBuilder();
        // This marker line is always written. When no version line is found, the file contains
        // only this line.
        builder.append("// Generated by " + ClangTidyUpdater.class.getSimpleName() + "\n");

        String versionOutput = ClangTidyRunner.determineClangTidyVersion().getSecond();

        for (String line : StringUtils.splitLinesAsList(versionOutput)) {
            // Only the first matching line is used. The text before 'LLVM version' on that line is
            // dropped, so for example 'Ubuntu LLVM version 17.0.6' becomes 'LLVM version 17.0.6'.
            if (line.contains("LLVM version")) {
                int startVersionString = line.indexOf("LLVM version");
                String versionString = line.substring(startVersionString).trim();
                builder.append(versionString);
                return builder.toString();
            }
        }

        // TODO: we could log a warning here, indicating that the expected version type could not be read
        return builder.toString();
    }

    /**
     * Generates the current list of ClangTidy check mappings using the information from the existing check mappings (see
     * {@link #CHECK_MAPPINGS_TSV}) and the list of checks returned by the currently installed ClangTidy version.
     * <p>
     * For known checks, the existing mapping from {@link #CHECK_MAPPINGS_TSV} is reused. For new checks, the meta data is
     * set to {@code "TODO"} and must be filled manually.
     *
     * @return A list of {@link CheckMapping}s for all checks of the installed ClangTidy version.
     */
    @VisibleForTesting
    public static List<CheckMapping> generateCheckMappings() {
        // Known checks are added in the key order of the TreeMap and new checks in HashSet order,
        // so the new entries at the end have no stable order.
        Map<String, CheckMapping> oldVersionChecksById = getExistingChecksByCheckId();

        // collect the known checks that are still available in the current ClangTidy version
        List<CheckMapping> mappings = new ArrayList<>();

        String newVersionChecksUnparsed =
                IntegratedToolUtils.getNonAnalysisCommandLineOutput(ClangTidyRunner.loadConfiguredClangTidyExe(), "--checks=*",
                        "--list-checks").getSecond();
        // Removes the heading of the --list-checks output, so it does not become a check id after
        // the lines are split.
        newVersionChecksUnparsed = newVersionChecksUnparsed.replace("Enabled checks:", "");

        Set<String> newVersionChecks = new HashSet<>(StringUtils.splitLinesAsList(newVersionChecksUnparsed));
        newVersionChecks = newVersionChecks.stream().map(String::trim).filter(entry -> !entry.isEmpty()).collect(Collectors.toSet());

        for (String check : oldVersionChecksById.keySet()) {
            if (newVersionChecks.contains(check)) {
                // Checks that are no longer reported by the installed ClangTidy are dropped from
                // the mappings.
                mappings.add(oldVersionChecksById.get(check));
            }
        }

        // find all new checks (i.e. all checks not already registered in the current version)
        for (String check : newVersionChecks) {
            if (!oldVersionChecksById.containsKey(check)) {
                // Creation of a new Mapping: The new Check ID, the old check ID will be the same,
                // the other fields are filled with a "TODO" placeholder, hinting at the fact that they must be set manually!
                CheckMapping mapping = new CheckMapping(check, check, "TODO", "TODO", null);
                mappings.add(mapping);
            }
        }

        return mappings;
    }

    /**
     * The readable name repeats the option id, the description is empty and the type is always
     * STRING.
     */
    private static String buildOptionsTSVEntry(String checkName, String optionName, String defaultValue) {
        // The entry string consists of tab-separated columns (see header of the check options TSV file):  Check ID\tOption ID\tReadable Name\tDescription\tType\tDefault Value
        return checkName + "\t" + optionName + "\t" + optionName + "\t" + "" + "\t" +
                "STRING" + "\t" + defaultValue;
    }
}
