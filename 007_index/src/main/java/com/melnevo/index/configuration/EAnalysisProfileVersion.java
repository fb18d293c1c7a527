/*
 * Defines the analysis-profile format versions as enum constants in declaration order, each
 * overriding migrate(String) to turn profile JSON text into the shape its version expects. Most
 * steps build a list of IJsonMigration objects (per-group option deletions and replacements,
 * global option changes, or lists prepared by data-driven helpers reading resource directories)
 * and hand the input text to one JsonMigrator run. The other steps parse the text into a Jackson
 * ObjectNode, edit the tools, languages, options or quality-indicator nodes directly, and
 * serialize the tree again. Many steps first read the languages or tools in use from the JSON and
 * return the input string untouched when the profile does not qualify. CURRENT_VERSION is the last
 * declared constant, so the position of a constant in the list determines whether it is current.
 */
package com.melnevo.index.configuration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.option.StringValuePairListOptionDescriptor;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.configuration.migrations.V174CrossComponentCloneMigration;
import com.melnevo.index.configuration.tools.ABAPLintConfiguration;
import com.melnevo.index.configuration.tools.CodeInspectorConfiguration;
import com.melnevo.index.configuration.tools.SonarLintConfiguration;
import com.melnevo.index.migration.AnalysisProfileVersion184MagicNumberUsageOptions;
import com.melnevo.index.migration.ConditionalStatementsSwiftMigrator;
import com.melnevo.index.migration.MigrateVersion185CppcheckUseCheckID;
import com.melnevo.index.migration.MigrationVersion125TslintRules;
import com.melnevo.index.migration.MigrationVersion130ClangTidyCheckNames;
import com.melnevo.index.migration.MigrationVersion144ABAPLintConfigFileUtils;
import com.melnevo.index.migration.MigrationVersion158VariousUpdates;
import com.melnevo.index.migration.MigrationVersion159ESLintUpdates;
import com.melnevo.index.migration.MigrationVersion160SecurityCodeScan;
import com.melnevo.index.migration.MigrationVersion163RemoveDeletedSecurityCodeScanChecks;
import com.melnevo.index.migration.MigrationVersion170ExceptionCatching;
import com.melnevo.index.migration.finding.ConfigurationOptionDeletion;
import com.melnevo.index.migration.finding.ConfigurationOptionReplacement;
import com.melnevo.index.migration.finding.DataDrivenFindingMigration;
import com.melnevo.index.migration.finding.GlobalBooleanOptionAddition;
import com.melnevo.index.migration.finding.GlobalOptionDeletion;
import com.melnevo.index.migration.finding.GlobalOptionReplacement;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.resources.Resource;

/**
 * The possible formats of the Analysis Profile config files.
 */
public enum EAnalysisProfileVersion implements IJsonFileVersion<AnalysisProfile> {

    /**
     * Oldest version; migrating from it is not supported.
     */
    ANALYSIS_PROFILE_VERSION_121 {
        // No older format exists to convert from, so the call fails with an unchecked
        // UnsupportedOperationException instead of the declared MigrationException; the constant
        // still occupies the first position in the declaration order that CURRENT_VERSION is
        // computed from.
        @Override
        public String migrate(String json) throws MigrationException {
            throw new UnsupportedOperationException();
        }
    },

    /**
     * Changes:
     * <ul>
     * <li>Remove option "ABAPLint cli executable path".</li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_122 {
        @Override
        public String migrate(String json) throws MigrationException {
            // Applies unconditionally: no languages or tools are inspected and the text is not
            // parsed here, so the result is whatever JsonMigrator returns after running this
            // single deletion on the input.
            return new JsonMigrator(
                    List.of(new ConfigurationOptionDeletion("ABAPLint cli executable path", ""))
            ).migrate(json);
        }
    },

    /**
     * Changes:
     * <ul>
     * <li>Migrate quality indicators for analyzer SonarLint</li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_123 {
        @Override
        public String migrate(String json) throws MigrationException {
            // The whole step is one data-driven migration built from the resource files under
            // SONARLINT_MIGRATIONS_LOCATION and keyed to SonarLintConfiguration's class; the
            // number 122 and the false flag are passed through to DataDrivenFindingMigration as
            // given.
            return new JsonMigrator(
                    DataDrivenFindingMigration
                            .migrateQualityIndicatorAndCategory(SonarLintConfiguration.class,
                                    SONARLINT_MIGRATIONS_LOCATION, 122, false)
            ).migrate(json);
        }
    },

    /**
     * Changes:
     * <ul>
     * <li>Swift profiles without ABAP: nesting and cyclomatic_complexity get new names</li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_124 {
        @Override
        public String migrate(String json) throws MigrationException {
            // The language set is read once from the raw JSON. Worked cases: {SWIFT, JAVA} gets
            // both renames, while {SWIFT, ABAP} and {JAVA} skip the branch and return the input
            // string itself.
            Set<String> languages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(json);
            if (languages.contains("SWIFT") && !languages.contains("ABAP")) {
                // Each replacement is given an old name and group followed by a new name and
                // group; the group is the same on both sides, so only the option key changes,
                // gaining a swift- prefix.
                return new JsonMigrator(List.of(
                        new ConfigurationOptionReplacement("nesting", "Nesting Depth", "swift-nesting",
                                "Nesting Depth"),
                        new ConfigurationOptionReplacement("cyclomatic_complexity", "Complexity",
                                "swift-cyclomatic_complexity", "Complexity")
                )).migrate(json);
            }
            // Returning the very same string keeps the profile text unchanged for every profile
            // the language test excludes.
            return json;
        }
    },

    /**
     * Changes:
     * <ul>
     * <li>Remove the option "Possible division by zero" from C++ profiles that use neither Java nor C#.</li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_125 {
        @Override
        public String migrate(String json) throws MigrationException {
            Set<String> languages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(json);
            // All three tests must hold: CPP present, JAVA absent and CS absent. Worked cases:
            // {CPP, C} gets the deletion, while {CPP, CS}, {CPP, JAVA} and {C} are returned as
            // they came.
            if (languages.contains("CPP") && !languages.contains("JAVA")
                    && !languages.contains("CS")) {
                return new JsonMigrator(
                        List.of(new ConfigurationOptionDeletion("Possible division by zero", "Possible Bugs"))
                ).migrate(json);
            }
            // Profiles that fail the language test are not passed through JsonMigrator at all.
            return json;
        }
    },

    /**
     * Changes:
     * <p>
     * <ul>
     * <li>Replace TSLint by ESLint in the tools and options of the profile.</li>
     * </ul>
     * <p>
     * Afterwards the TSLint rules are migrated via {@link MigrationVersion125TslintRules}.
     */
    ANALYSIS_PROFILE_VERSION_126 {
        @Override
        public String migrate(String json) throws MigrationException {
            // Runs in two phases: a direct tree edit of tools and options, serialized back only
            // when TSLINT was listed, followed by the TSLint rule migrations, which run on every
            // profile whether or not TSLint was found.
            try {
                // Parsing into an ObjectNode lets the helpers below change the tools array and
                // options in place; a JsonSerializationException from parsing or serializing is
                // rethrown as MigrationException by the catch below.
                ObjectNode profile = JsonUtils.deserializeFromJson(json, ObjectNode.class);
                boolean replaceTSLint = replaceTsLintInTools(profile);

                // Options are touched only after the tools list confirmed TSLint, so a profile
                // that never used it keeps both its options and its original text for the rule
                // phase.
                if (replaceTSLint) {
                    replaceTsLintOptions(profile);
                    // Reassigning json makes the rule migrations below run on the edited tree
                    // rather than the text the method was called with.
                    json = JsonUtils.serializeToJSON(profile);
                }
            } catch (JsonSerializationException e) {
                throw new MigrationException(e);
            }
            // The removed-rule migrations are added before the replaced-rule ones, so JsonMigrator
            // receives them in that list order.
            List<IJsonMigration> migrations = new ArrayList<>();
            migrations.addAll(MigrationVersion125TslintRules.MIGRATION_125_REMOVED_RULES_MIGRATIONS);
            migrations.addAll(MigrationVersion125TslintRules.MIGRATION_125_REPLACED_RULES_MIGRATIONS);
            return new JsonMigrator(migrations).migrate(json);
        }

        /**
         * Replaces "TSLint" in tools with "ESLint"
         *
         * @return true, if TSLint was found
         */
        private static boolean replaceTsLintInTools(ObjectNode profile) {
            // Walks the tools array with an explicit iterator so TSLINT entries can be removed
            // during the walk; the loop keeps going after a removal, so every TSLINT entry goes.
            // Worked cases: [TSLINT, JAVA] becomes [JAVA, ESLINT] and the result is true; [TSLINT,
            // ESLINT] becomes [ESLINT] with no second ESLINT; [JAVA] stays as it is and the result
            // is false.
            JsonNode toolNode = profile.get("tools");
            boolean foundTslint = false;
            boolean foundEslint = false;
            for (Iterator<JsonNode> iterator = toolNode.elements(); iterator.hasNext(); ) {
                JsonNode currentNode = iterator.next();

                // Entries are compared through textValue(), so the tools array is expected to hold
                // plain strings.
                if (currentNode.textValue().equals("TSLINT")) {
                    foundTslint = true;
                    iterator.remove();
                } else if (currentNode.textValue().equals("ESLINT")) {
                    foundEslint = true;
                }
            }
            // ESLINT is appended at the end of the array only when it was not already there, which
            // keeps the tools list free of duplicates.
            if (foundTslint && !foundEslint) {
                ((ArrayNode) toolNode).add("ESLINT");
            }
            // The result reports whether TSLint was present, not whether ESLINT was added, so the
            // caller also rewrites options for profiles that already listed ESLint.
            return foundTslint;
        }

        private static void replaceTsLintOptions(ObjectNode profile) throws MigrationException {
            // Reads the profile-level options into a map; the last statement of this method
            // replaces the profile's options node with a tree built from the map, which is how the
            // removals and the addition below reach the profile.
            Map<String, String> options = AnalysisProfileMigrationUtils.getOptionsInUse(profile);
            CCSMAssert.isNotNull(options);
            // The warning is logged for any non-empty TSLint settings file value; the value itself
            // is dropped in every case, because the key is removed right after.
            if (!options.get("TSLint settings file").isEmpty()) {
                LogManager.getLogger().warn(
                        "TSLint settings file detected. The migration from TSLint to ESLint will ignore all settings "
                                +
                                "from the old settings files. These settings need to be manually migrated to an ESLint config file."
                );
            }
            options.remove("TSLint settings file");
            options.remove("TSLint executable path");
            // putIfAbsent keeps an ESLint settings file value the profile already had and only
            // creates the key when it is missing.
            options.putIfAbsent("ESLint settings file", "");
            ObjectMapper mapper = JsonUtils.getObjectMapper();
            // valueToTree converts the map into an object node, which replaces the old options
            // node as a whole rather than merging into it.
            profile.set("options", mapper.valueToTree(options));
        }
    },

    /**
     * Changes:
     * <p>
     * <ul>
     * <li>For profiles using clang-tidy, remove the clang-tidy options of C++ if only Objective-C is
     *     in use, and those of Objective-C if only C++ is in use.</li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_127 {
        @Override
        public String migrate(String json) throws MigrationException {
            // Profiles without CLANG_TIDY in their tools return the input unchanged before any
            // language lookup.
            if (!AnalysisProfileMigrationUtils.getToolsInUseJson(json).contains("CLANG_TIDY")) {
                return json;
            }

            Set<String> languages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(json);
            // The two branches are exclusive. Worked cases: {OBJECTIVE_C, JAVA} loses the options
            // listed in the C++ file, {CPP, C} loses those in the Objective-C file, and {CPP,
            // OBJECTIVE_C} or a set with neither falls through unchanged.
            if (languages.contains("OBJECTIVE_C") && !languages.contains("CPP")) {
                return removeOptionsPresentInFile(json, "clangtidy_cpp_options.txt");
            }
            if (languages.contains("CPP") && !languages.contains("OBJECTIVE_C")) {
                return removeOptionsPresentInFile(json, "clangtidy_objc_options.txt");
            }
            return json;
        }

        // Reads a text file with one option per line (in the format "analysis_group---option_name"),
        // and deletes all options mentioned in that file from the given analysis profile JSON.
        private static String removeOptionsPresentInFile(String json, String fileName) throws MigrationException {
            List<IJsonMigration> migrations = new ArrayList<>();
            // The path is a literal resolved against EAnalysisProfileVersion's class; it is not
            // derived from the constant's name, so the resource directory and this string must be
            // kept in step.
            for (String line : Resource.of(
                    EAnalysisProfileVersion.class,
                    "migration/ANALYSIS_PROFILE_VERSION_127/" + fileName
            ).getLines()) {
                // The limit of 2 splits only at the first separator, so a line such as Possible
                // Bugs---a---b yields group Possible Bugs and option a---b; every line must
                // contain the separator, because a line without it leaves a one-element array and
                // reading index 1 throws.
                String[] groupAndOptionName = line.split("---", 2);
                String analysisGroup = groupAndOptionName[0];
                String optionName = groupAndOptionName[1];
                // The deletion is built with the option name first and the group second, the
                // reverse of the order in the resource line.
                migrations.add(new ConfigurationOptionDeletion(optionName, analysisGroup));
            }
            // All deletions read from the file go into one JsonMigrator run; an empty file yields
            // an empty list.
            return new JsonMigrator(migrations).migrate(json);
        }
    },

    /**
     * Changes:
     * <ul>
     *  <li> Migrate the SonarLint check options from the readable names to the IDs.
     *      The actual migration is data-driven by the files in the
     *      {@link #SONARLINT_MIGRATIONS_LOCATION} directory.
     *  </li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_128 {
        @Override
        public String migrate(String json) throws MigrationException {
            // The list returned for SonarLint's resource directory is copied into a new ArrayList
            // before JsonMigrator gets it; 128 is passed through to DataDrivenFindingMigration as
            // given.
            List<IJsonMigration> migrations = new ArrayList<>(DataDrivenFindingMigration
                    .migrateFromReadableNameToIds(EAnalysisProfileVersion.class, SONARLINT_MIGRATIONS_LOCATION, 128));
            return new JsonMigrator(migrations).migrate(json);
        }
    },

    /**
     * Changes:
     * Migrate the quality indicators of the internal checks, SonarLint (C#), Code Inspector and ABAPLint.
     */
    ANALYSIS_PROFILE_VERSION_129 {
        @Override
        public String migrate(String json) throws MigrationException {
            // Collects four data-driven migrations, one per analyzer, each reading its own
            // resource directory; all receive 128 and true, and the internal checks are keyed to
            // CheckRegistry's class rather than to a tool configuration class.
            List<IJsonMigration> migrations = new ArrayList<>();

            migrations.add(DataDrivenFindingMigration.migrateQualityIndicatorAndCategory(CheckRegistry.class,
                    "/META-INF/migrations/internal-checks/", 128, true));

            migrations.add(DataDrivenFindingMigration.migrateQualityIndicatorAndCategory(SonarLintConfiguration.class,
                    "/META-INF/migrations/sonarlint-cs/", 128, true));

            migrations
                    .add(DataDrivenFindingMigration.migrateQualityIndicatorAndCategory(CodeInspectorConfiguration.class,
                            CODE_INSPECTOR_MIGRATIONS_LOCATION, 128, true));

            migrations.add(DataDrivenFindingMigration.migrateQualityIndicatorAndCategory(ABAPLintConfiguration.class,
                    ABAPLINT_MIGRATIONS_LOCATION, 128, true));

            // All four run in one JsonMigrator pass, handed over in the order they were added:
            // internal checks, SonarLint C#, Code Inspector, ABAPLint.
            return new JsonMigrator(migrations).migrate(json);
        }
    },

    /**
     * Changes:
     * <ul>
     *  <li> Migrate the Clang Tidy check options from the readable names to the IDs.
     *      The actual migration is data-driven by the files in the
     *      {@link #CLANG_TIDY_MIGRATIONS_LOCATION} directory.
     *  </li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_130 {
        @Override
        public String migrate(String json) throws MigrationException {
            // Starts from the readable-name-to-ID migrations built from the clang-tidy resource
            // directory and appends the renamings held by MigrationVersion130ClangTidyCheckNames,
            // so the data-driven entries come first in the list JsonMigrator receives.
            List<IJsonMigration> migrations = DataDrivenFindingMigration
                    .migrateFromReadableNameToIds(EAnalysisProfileVersion.class, CLANG_TIDY_MIGRATIONS_LOCATION, 130);

            migrations.addAll(MigrationVersion130ClangTidyCheckNames.CHECK_OPTION_RENAMING);
            return new JsonMigrator(migrations).migrate(json);
        }
    },

    /**
     * Changes:
     * <ul>
     *  <li> Remove the check {@code SA1603}.
     *  </li>
     *  </ul>
     */
    ANALYSIS_PROFILE_VERSION_131 {
        @Override
        public String migrate(String json) throws MigrationException {
            // JsonMigrator is given the single deletion directly rather than wrapped in a list, as
            // several later steps also do.
            return new JsonMigrator(
                    new ConfigurationOptionDeletion("SA1603", "Malformed Comments")
            ).migrate(json);
        }
    },

    /**
     * Changes:
     * <ul>
     *  <li> Migrate quality indicators and categories of the Code Inspector findings.</li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_132 {
        @Override
        public String migrate(String json) throws MigrationException {
            // The result is the text JsonMigrator returns for one data-driven quality-indicator
            // and category migration keyed to CodeInspectorConfiguration, with 131 and true passed
            // through.
            return new JsonMigrator(
                    DataDrivenFindingMigration.migrateQualityIndicatorAndCategory(CodeInspectorConfiguration.class,
                            ABAPLINT_MIGRATIONS_LOCATION, 131, true)
            ).migrate(json);
        }
    },

    /**
     * Changes:
     * <ul>
     *  <li> Move cqse-friend-declaration for C++ profiles from Error-prone Practices to Design Flaws. </li>
     *  </ul>
     */
    ANALYSIS_PROFILE_VERSION_133 {
        @Override
        public String migrate(String json) throws MigrationException {
            Set<String> analysisProfileLanguages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(json);
            // Only CPP is tested, so any profile listing it, whatever else it lists, gets the
            // move; the check keeps its ID and only its group changes.
            if (analysisProfileLanguages.contains("CPP")) {
                return new JsonMigrator(
                        new ConfigurationOptionReplacement("cqse-friend-declaration", "Error-prone Practices",
                                "cqse-friend-declaration", "Design Flaws")
                ).migrate(json);
            }
            return json;
        }
    },

    /**
     * Changes:
     * <ul>
     *  <li> ABAP profiles: rename check "cqse-multiple-statements-per-line" to
     *       "cqse-abap-multiple-statements-per-line"; other profiles: remove "Ignored ABAP statements"</li>
     *  <li> remove "cqse-multiple-statements-per-line" if none of its other languages is in use</li>
     *  </ul>
     */
    ANALYSIS_PROFILE_VERSION_134 {
        @Override
        public String migrate(String json) throws MigrationException {
            // The language set is read once and drives both decisions below: the ABAP-dependent
            // rename or deletion, and whether the generic check survives.
            Set<String> analysisProfileLanguages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(json);

            List<IJsonMigration> replacements = new ArrayList<>();

            // Exactly one of these two branches adds an entry, so the list already holds one
            // migration before the generic-check test: the rename for ABAP profiles, otherwise the
            // deletion of the ABAP-only option.
            if (analysisProfileLanguages.contains("ABAP")) {
                replacements.add(
                        new ConfigurationOptionReplacement("cqse-multiple-statements-per-line", "Formatting",
                                "cqse-abap-multiple-statements-per-line", "Formatting", false)
                );
            } else {
                replacements.add(
                        new ConfigurationOptionDeletion("Ignored ABAP statements", "Formatting")
                );
            }

            // Entries are compared as plain strings with the profile's language set, so each one
            // must match the stored language key exactly; ABAP is deliberately not in this list.
            List<String> nonAbapLanguagesOfMultipleStatementsInLineCheck =
                    Arrays.asList("JAVA", "ADA", "CS", "C", "CPP", "PLSQL", "JAVASCRIPT", "PYTHON", "DELPHI",
                            "MATLAB", "FORTRAN", "IEC61131", "XTEND", "OCAML", "TSQL", "GROOVY", "PHP",
                            "SQLSCRIPT", "OPEN_CL", "RUST", "VB", "SWIFT", "GOSU", "OSCRIPT", "COBOL",
                            "KOTLIN", "LINE", "OBJECTIVE_C");

            // The generic check is only kept if one of its other languages is in use.
            boolean checkAddedByOtherLanguage = nonAbapLanguagesOfMultipleStatementsInLineCheck.stream()
                    .anyMatch(analysisProfileLanguages::contains);

            // Worked cases: {ABAP} gets the rename and then the deletion of the generic check;
            // {ABAP, JAVA} gets the rename and keeps the generic check; {JAVA} gets the deletion
            // of Ignored ABAP statements and keeps the generic check.
            if (!checkAddedByOtherLanguage) {
                replacements.add(
                        new ConfigurationOptionDeletion("cqse-multiple-statements-per-line",
                                "Formatting")
                );
            }


            if (!replacements.isEmpty()) {
                json = new JsonMigrator(replacements).migrate(json);
            }
            return json;
        }

    },

    /**
     * Changes:
     * <ul>
     *  <li> Add the language C to profiles that contain C++.</li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_135 {
        @Override
        public String migrate(String xmlOrJson) throws MigrationException {
            // The languages array is read into a set, extended and written back as a new array;
            // the tree is serialized on every call, so the step never returns the input string
            // itself, even when CPP is absent.
            String languageProperty = "languages";
            ObjectNode analysisProfile = AnalysisProfileMigrationUtils.getAnalysisProfileObjectNode(xmlOrJson);
            Set<String> properties =
                    AnalysisProfileMigrationUtils.getPropertiesFromProfile(analysisProfile, languageProperty);
            if (properties.contains("CPP")) {
                // Only CPP triggers the addition; a C-only profile or one without either language
                // keeps its language list.
                addELanguageC(analysisProfile, properties, languageProperty);
            }
            return JsonUtils.serializeToJSON(analysisProfile);
        }

        private static void addELanguageC(ObjectNode analysisProfile, Set<String> properties,
                                          String analysisProfileProperty) {
            // Because properties is a Set, a profile that already lists C gains no duplicate; the
            // rebuilt array follows the set's iteration order, which need not match the order in
            // the input.
            properties.add("C");
            JsonNodeFactory factory = JsonNodeFactory.instance;
            ArrayNode arrayNode = factory.arrayNode();
            for (String value : properties) {
                arrayNode.add(value);
            }
            // set replaces the whole languages property with the rebuilt array rather than
            // appending to the old one.
            analysisProfile.set(analysisProfileProperty, arrayNode);
        }
    },

    /**
     * Changes:
     * <ul>
     *  <li> Rename check "Custom Exception Definition." to "Custom Exception Definition"
     *  </li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_136 {
        @Override
        public String migrate(String xmlOrJson) throws MigrationException {
            // Old and new name differ only in the trailing period, and the group is the same on
            // both sides, so the string comparison must include that period.
            return new JsonMigrator(
                    new ConfigurationOptionReplacement("Custom Exception Definition.", "Exception Handling"
                            , "Custom Exception Definition", "Exception Handling")
            ).migrate(xmlOrJson);
        }
    },

    /**
     * Changes:
     * <ul>
     *  <li> Remove the option "Include method hierarchies".
     *  </li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_137 {
        @Override
        public String migrate(String xmlOrJson) throws MigrationException {
            // One deletion handed directly to JsonMigrator; no language or tool test is made.
            return new JsonMigrator(
                    new ConfigurationOptionDeletion("Include method hierarchies", "Bad Practice")
            ).migrate(xmlOrJson);
        }
    },

    /**
     * Changes:
     * <ul>
     *  <li> Remove no longer existing clang-tidy check options</li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_138 {
        @Override
        public String migrate(String xmlOrJson) throws MigrationException {
            // Eight deletions across three groups; each option key is the check name, a colon,
            // three spaces and the option text, and must match the stored key exactly, spacing
            // included.
            List<IJsonMigration> migrations = new ArrayList<>();

            migrations.add(new ConfigurationOptionDeletion(
                    "bugprone-not-null-terminated-result:   want to use safe functions", "Possible Bugs"));

            migrations.add(new ConfigurationOptionDeletion(
                    "bugprone-string-constructor:   large length threshold", "Error-prone Practices"));

            migrations.add(new ConfigurationOptionDeletion(
                    "bugprone-string-constructor:   warn on large length", "Error-prone Practices"));

            migrations.add(new ConfigurationOptionDeletion(
                    "bugprone-suspicious-missing-comma:   max concatenated tokens", "Error-prone Practices"));

            migrations.add(new ConfigurationOptionDeletion(
                    "bugprone-suspicious-missing-comma:   ratio threshold", "Error-prone Practices"));

            migrations.add(new ConfigurationOptionDeletion(
                    "bugprone-suspicious-missing-comma:   size threshold", "Error-prone Practices"));

            migrations.add(new ConfigurationOptionDeletion(
                    "readability-implicit-bool-conversion:   allow integer conditions", "Bad Practice"));

            migrations.add(new ConfigurationOptionDeletion(
                    "readability-implicit-bool-conversion:   allow pointer conditions", "Bad Practice"));

            return new JsonMigrator(
                    migrations
            ).migrate(xmlOrJson);
        }
    },

    /**
     * Changes:
     * <ul>
     *  <li> Rename check "Allowed Block Types on Top Level (Integration Model)" and Allowed Block Types on
     *      Top Level (Functional Model)" to "Allowed Block Types on All Levels Below Root (Integration Model)"
     *      and "Allowed Block Types on All Levels Below Root (Functional Model)" respectively.
     *  </li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_139 {
        @Override
        public String migrate(String xmlOrJson) throws MigrationException {
            // List.of yields an immutable list; both replacements keep Bad Practice as the group
            // and change only the option name.
            List<IJsonMigration> migrations = List.of(
                    new ConfigurationOptionReplacement("Allowed Block Types on Top Level (Integration Model)",
                            "Bad Practice",
                            "Allowed Block Types on All Levels Below Root (Integration Model)", "Bad Practice"),
                    new ConfigurationOptionReplacement("Allowed Block Types on Top Level (Functional Model)",
                            "Bad Practice",
                            "Allowed Block Types on All Levels Below Root (Functional Model)", "Bad Practice")
            );
            return new JsonMigrator(migrations).migrate(xmlOrJson);
        }
    },

    /**
     * Changes:
     * <ul>
     *  <li> Rename check "Regex for C++ constants" and "Regex for C constants" to
     *      "Regex for C++ global constants" and "Regex for C global constants" respectively.
     *  </li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_140 {
        @Override
        public String migrate(String xmlOrJson) throws MigrationException {
            // Both renames stay inside the Naming group and only insert the word global into the
            // option name.
            List<IJsonMigration> migrations = List.of(
                    new ConfigurationOptionReplacement(
                            "Regex for C++ constants",
                            "Naming", "Regex for C++ global constants", "Naming"
                    ),
                    new ConfigurationOptionReplacement(
                            "Regex for C constants",
                            "Naming", "Regex for C global constants", "Naming"
                    )
            );

            return new JsonMigrator(migrations).migrate(xmlOrJson);
        }
    },

    /**
     * Changes:
     * <ul>
     *  <li> Remove C-only options from C++ profiles without C and C++-only options from C profiles without C++.
     *  </li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_141 {
        @Override
        public String migrate(String xmlOrJson) throws MigrationException {
            List<IJsonMigration> migrations = new ArrayList<>();

            // The branches are exclusive. Worked cases: {CPP} deletes four C-specific entries, {C}
            // deletes three C++-specific ones, and {C, CPP} or a set with neither leaves the list
            // empty before JsonMigrator runs.
            Set<String> languages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(xmlOrJson);
            if (languages.contains("CPP") && !languages.contains("C")) {
                migrations.add(new ConfigurationOptionDeletion("cqse-c-method-parameter-count",
                        "Excessive Parameters"));
                migrations.add(new ConfigurationOptionDeletion(
                        "Methods should not have too many parameters (C): max. parameters",
                        "Excessive Parameters"));

                migrations.add(new ConfigurationOptionDeletion("cqse-flexible-array-member", "Error-prone Practices"));

                migrations.add(
                        new ConfigurationOptionDeletion("cqse-types-shall-be-explicitly-specified", "Bad Practice"));

            } else if (languages.contains("C") && !languages.contains("CPP")) {

                migrations.add(new ConfigurationOptionDeletion("cqse-cpp-forbidden-types", "Discouraged APIs"));
                migrations.add(new ConfigurationOptionDeletion("Forbidden types", "Discouraged APIs"));

                migrations.add(new ConfigurationOptionDeletion("cqse-method-definition-in-header", "Design Flaws"));
            }

            return new JsonMigrator(migrations).migrate(xmlOrJson);
        }
    },

    /**
     * Changes:
     * <ul>
     *  <li> Update migrations for C# compiler warnings.
     *  </li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_142 {
        @Override
        public String migrate(String xmlOrJson) throws MigrationException {

            // Each entry maps an old compiler-warning text and group to a new one; the CS8073
            // entry keeps its text and only moves from the Level 2 group to the Level 5 group,
            // while every other entry keeps its level group and changes only the text.
            List<IJsonMigration> migrations = List.of(
                    new ConfigurationOptionReplacement(
                            "A possible null value may not be passed to a target marked with the [DisallowNull] attribute (CS8607)",
                            "Compiler warning Level 1 (C# Compiler)",
                            "A possible null value may not be used for a type marked with [NotNull] or [DisallowNull] (CS8607)",
                            "Compiler warning Level 1 (C# Compiler)"
                    ),
                    new ConfigurationOptionReplacement(
                            "Expected disable, restore or enable after #pragma warning (CS1634)",
                            "Compiler warning Level 1 (C# Compiler)",
                            "Expected 'disable' or 'restore' after #pragma warning (CS1634)",
                            "Compiler warning Level 1 (C# Compiler)"
                    ),
                    new ConfigurationOptionReplacement(
                            "Non-nullable field is uninitialized (CS8618)",
                            "Compiler warning Level 1 (C# Compiler)",
                            "Non-nullable field must contain a non-null value when exiting constructor. Consider declaring as nullable (CS8618)",
                            "Compiler warning Level 1 (C# Compiler)"
                    ),
                    new ConfigurationOptionReplacement(
                            "Nullability of reference types in return type doesn't match the target delegate (CS8621)",
                            "Compiler warning Level 1 (C# Compiler)",
                            "Nullability of reference types in return type doesn't match the target delegate (possibly because of nullability attributes) (CS8621)",
                            "Compiler warning Level 1 (C# Compiler)"
                    ),
                    new ConfigurationOptionReplacement(
                            "Nullability of reference types in type of parameter doesn't match the target delegate (CS8622)",
                            "Compiler warning Level 1 (C# Compiler)",
                            "Nullability of reference types in type of parameter doesn't match the target delegate (possibly because of nullability attributes) (CS8622)",
                            "Compiler warning Level 1 (C# Compiler)"
                    ),
                    new ConfigurationOptionReplacement(
                            "The annotation for nullable reference types should only be used in code within a '#nullable' context (CS8632)",
                            "Compiler warning Level 1 (C# Compiler)",
                            "The annotation for nullable reference types should only be used in code within a '#nullable' annotations context (CS8632)",
                            "Compiler warning Level 1 (C# Compiler)"
                    ),
                    new ConfigurationOptionReplacement(
                            "The switch expression does not handle all possible inputs (it is not exhaustive) (CS8509)",
                            "Compiler warning Level 1 (C# Compiler)",
                            "The switch expression does not handle all possible values of its input type (it is not exhaustive) (CS8509)",
                            "Compiler warning Level 1 (C# Compiler)"
                    ),
                    new ConfigurationOptionReplacement(
                            "The entry point of the program is global script code; ignoring entry point (CS7022)",
                            "Compiler warning Level 2 (C# Compiler)",
                            "The entry point of the program is global code; ignoring entry point (CS7022)",
                            "Compiler warning Level 2 (C# Compiler)"
                    ),
                    new ConfigurationOptionReplacement(
                            "The result of the expression is always the same since a value of this type is never equal to 'null' (CS8073)",
                            "Compiler warning Level 2 (C# Compiler)",
                            "The result of the expression is always the same since a value of this type is never equal to 'null' (CS8073)",
                            "Compiler warning Level 5 (C# Compiler)"
                    ),
                    new ConfigurationOptionReplacement(
                            "Type does not implement the collection pattern; member is either static or not public (CS0279)",
                            "Compiler warning Level 2 (C# Compiler)",
                            "Type does not implement the collection pattern; member is is not a public instance or extension method (CS0279)",
                            "Compiler warning Level 2 (C# Compiler)"
                    ),
                    new ConfigurationOptionReplacement(
                            "New protected member declared in sealed class (CS0628)",
                            "Compiler warning Level 4 (C# Compiler)",
                            "New protected member declared in sealed type (CS0628)",
                            "Compiler warning Level 4 (C# Compiler)"
                    )
            );
            // All eleven replacements are applied by one JsonMigrator run on the input text.
            return new JsonMigrator(migrations).migrate(xmlOrJson);
        }
    },

    /**
     * Changes:
     * <ul>
     *  <li> Remove the PROFILER_COVERAGE tool.
     *  </li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_143 {
        @Override
        public String migrate(String json) throws MigrationException {

            // The tools array is edited directly on the parsed tree; a JsonSerializationException
            // from parsing or serializing is wrapped by the catch below.
            try {

                ObjectNode profile = JsonUtils.deserializeFromJson(json, ObjectNode.class);
                JsonNode toolNode = profile.get("tools");
                for (Iterator<JsonNode> iterator = toolNode.elements(); iterator.hasNext(); ) {
                    JsonNode currentNode = iterator.next();

                    // The method returns right after the first PROFILER_COVERAGE entry is removed,
                    // with the tree serialized again; any later duplicate entry stays in the
                    // array.
                    if (currentNode.textValue().equals("PROFILER_COVERAGE")) {
                        iterator.remove();
                        return JsonUtils.serializeToJSON(profile);
                    }
                }

                // A profile without the tool gets back the original string, not a reserialization
                // of the tree.
                return json;
            } catch (JsonSerializationException e) {
                // Wrapping keeps the declared MigrationException as the only checked exception the
                // step throws.
                throw new MigrationException(e);
            }
        }

    },

    /**
     * Changes:
     * <ul>
     *  <li> Remove the global option "ABAPLint config file" (with a warning if it was set)
     *  <li> Remove no longer existing abap lint checks {@code check_no_handler_pragma},
     *       {@code form_no_dash}, {@code local_testclass_location}, and {@code type_begin_single_include}.
     *  </li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_144 {
        @Override
        public String migrate(String json) throws MigrationException {

            // The four check deletions come first; the global option deletion is appended only
            // after the warning check, so it ends up last in the list.
            List<IJsonMigration> migrations = new ArrayList<>();
            migrations.add(new ConfigurationOptionDeletion("check_no_handler_pragma", "Bad Practice"));
            migrations.add(new ConfigurationOptionDeletion("form_no_dash", "Naming"));
            migrations.add(new ConfigurationOptionDeletion("local_testclass_location", "Test Smells"));
            migrations.add(new ConfigurationOptionDeletion("type_begin_single_include", "Design Flaws"));

            try {
                // The profile is parsed here only to inspect the option for the warning; the tree
                // is discarded afterwards and JsonMigrator works on the original text.
                ObjectNode analysisProfile = JsonUtils.deserializeFromJson(json, ObjectNode.class);
                ObjectNode options = (ObjectNode) analysisProfile.get("options");
                // The has test guards the get call; an option that is missing or set to an empty
                // text produces no warning.
                if (options.has("ABAPLint config file")
                        && !options.get("ABAPLint config file").asText().isEmpty()) {
                    // The message is built from the profile's name field, read with asText, so the
                    // log identifies which profile had the config file set.
                    LogManager.getLogger().warn(
                            MigrationVersion144ABAPLintConfigFileUtils
                                    .getWarningMessage((analysisProfile.get("name")).asText())
                    );
                }
            } catch (JsonSerializationException e) {
                throw new MigrationException(e);
            }

            // Queued only after parsing succeeded, so a MigrationException from parsing aborts the
            // step before any migration runs.
            migrations.add(new GlobalOptionDeletion("ABAPLint config file"));

            return new JsonMigrator(
                    migrations
            ).migrate(json);
        }
    },

    /**
     * Changes:
     * <ul>
     *  <li> Remove the PROFILER_COVERAGE tool.
     *  </li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_145 {
        @Override
        public String migrate(String json) throws MigrationException {

            // Repeats the tree edit of version 143: the first PROFILER_COVERAGE entry found is
            // removed and the tree serialized, otherwise the input string is returned unchanged.
            try {

                ObjectNode profile = JsonUtils.deserializeFromJson(json, ObjectNode.class);
                JsonNode toolNode = profile.get("tools");
                for (Iterator<JsonNode> iterator = toolNode.elements(); iterator.hasNext(); ) {
                    JsonNode currentNode = iterator.next();

                    if (currentNode.textValue().equals("PROFILER_COVERAGE")) {
                        iterator.remove();
                        return JsonUtils.serializeToJSON(profile);
                    }
                }

                return json;
            } catch (JsonSerializationException e) {
                // Parse or serialization failures surface as MigrationException, as in the other
                // tree-editing steps.
                throw new MigrationException(e);

            }
        }

    },
    /**
     * Changes:
     * <ul>
     *  <li> Remove the checks S1128, S3990, and S3992.
     *  </li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_146 {
        @Override
        public String migrate(String json) throws MigrationException {

            // Three deletions, each naming a different group, applied in one JsonMigrator run.
            List<IJsonMigration> migrations = new ArrayList<>();

            migrations.add(new ConfigurationOptionDeletion("S1128", "Unused Code"));
            migrations.add(new ConfigurationOptionDeletion("S3990", "Compatibility"));
            migrations.add(new ConfigurationOptionDeletion("S3992", "Bad Practice"));

            return new JsonMigrator(migrations).migrate(json);
        }
    },

    /**
     * Changes:
     * <ul>
     *  <li> Rename the global option "ABAPLint default language" to "abaplint default language"
     *  </li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_147 {
        @Override
        public String migrate(String json) throws MigrationException {

            // GlobalOptionReplacement takes just an old and a new option name and no group; here
            // the two names differ only in the letter case of the tool name.
            return new JsonMigrator(new GlobalOptionReplacement("ABAPLint default language",
                    "abaplint default language")).migrate(json);
        }
    },
    /**
     * Changes:
     * <ul>
     * <li> Remove the check java:S1228.
     * </li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_148 {
        @Override
        public String migrate(String json) throws MigrationException {
            // One deletion handed directly to JsonMigrator, without a language or tool test.
            return new JsonMigrator(new ConfigurationOptionDeletion("java:S1228", "Comment Completeness"))
                    .migrate(json);
        }
    },
    /**
     * Changes:
     * <ul>
     * <li>Remove the check "@typescript-eslint/no-unused-vars-experimental".
     * </li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_150 {
        @Override
        public String migrate(String json) throws MigrationException {
            // A one-element list holding a deletion in Error-prone Practices.
            List<IJsonMigration> migrations = new ArrayList<>();
            migrations.add(new ConfigurationOptionDeletion("@typescript-eslint/no-unused-vars-experimental",
                    "Error-prone Practices"));
            return new JsonMigrator(migrations).migrate(json);
        }
    },

    /**
     * Changes:
     * <ul>
     * <li>Add global boolean option "Enable Code Ownership Analysis"</li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_151 {
        @Override
        public String migrate(String json) throws MigrationException {
            // The option is added with the value true for every profile that passes through this
            // step.
            return new JsonMigrator(new GlobalBooleanOptionAddition("Enable Code Ownership Analysis", true)).migrate(
                    json);
        }
    },

    /**
     * Changes:
     * <ul>
     *  <li> Rename check "No data declarations in functional code blocks" to "No data declarations in
     *  statement blocks"
     *  </li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_152 {
        @Override
        public String migrate(String json) throws MigrationException {
            List<IJsonMigration> migrations = new ArrayList<>();
            // The check ID and its readable option name are renamed by separate entries, each
            // keeping its own group on both sides.
            migrations.add(new ConfigurationOptionReplacement(
                    "cqse-no-data-declaration-in-functional-code-block", "Bad Practice",
                    "cqse-no-data-declaration-in-statement-block", "Bad Practice"));

            // This entry works on a different group, so it is listed separately from the ID rename
            // above.
            migrations.add(new ConfigurationOptionReplacement(
                    "No data declarations in functional code blocks", "VW ABAP Coding Guideline",
                    "No data declarations in statement blocks", "VW ABAP Coding Guideline"));

            return new JsonMigrator(migrations).migrate(json);
        }
    },


    /**
     * Changes:
     * <ul>
     * <li>Remove check "SA1215"</li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_153 {
        @Override
        public String migrate(String json) throws MigrationException {
            // One deletion in Member Ordering, applied without any language test.
            List<IJsonMigration> migrations = new ArrayList<>();
            migrations.add(new ConfigurationOptionDeletion("SA1215", "Member Ordering"));
            return new JsonMigrator(migrations).migrate(json);
        }
    },

    /**
     * Changes:
     * <ul>
     * <li>Rename option `C/C++ Unwanted Methods` to `Unwanted function calls`.</li>
     * <li>Rename check `cqse-cpp-unwanted-method-calls` to `cqse-clike-unwanted-function-calls`.</li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_154 {
        @Override
        public String migrate(String json) throws MigrationException {
            // Uses the three-argument form, with old name, new name and a single group, for both
            // the option and the check ID, which keeps both in Discouraged APIs.
            List<IJsonMigration> migrations = List.of(
                    new ConfigurationOptionReplacement("C/C++ Unwanted Methods", "Unwanted function calls",
                            "Discouraged APIs"),
                    new ConfigurationOptionReplacement("cqse-cpp-unwanted-method-calls",
                            "cqse-clike-unwanted-function-calls",
                            "Discouraged APIs")
            );
            return new JsonMigrator(migrations).migrate(json);
        }
    },

    /**
     * Changes:
     * <ul>
     * <li> Rename check "identifier_name.validates_start_lowercase" into
     *      "identifier_name.validates_start_with_lowercase"</li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_155 {
        @Override
        public String migrate(String json) throws MigrationException {
            // One rename in Naming, passed as an immutable one-element list.
            List<IJsonMigration> migrations = List.of(
                    new ConfigurationOptionReplacement("identifier_name.validates_start_lowercase",
                            "identifier_name.validates_start_with_lowercase", "Naming")
            );
            return new JsonMigrator(migrations).migrate(json);
        }
    },

    /**
     * Changes:
     * <ul>
     *  <li> Remove "Commented-out code" finding if there is no comment classification
     *       available for the analysis profile's current language set.</li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_156 {
        @Override
        public String migrate(String json) throws MigrationException {

            // The decision depends only on the language set read from the JSON.
            Set<String> languages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(json);

            List<IJsonMigration> migrations = new ArrayList<>();
            // When comment classification is supported for the set, the list stays empty and
            // JsonMigrator receives no migrations.
            if (!CommentAnalysisConfiguration.isCommentClassificationSupportedFromStringSet(languages)) {
                migrations.add(new ConfigurationOptionDeletion("Commented-out code", "Bad Practice"));
            }
            return new JsonMigrator(migrations).migrate(json);
        }
    },

    /**
     * Changes:
     * <ul>
     * <li> Rename option "Name from java.lang used: Allow names from sub-packages" to
     * "Type uses name from java.lang: Allow names from sub-packages"</li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_157 {
        @Override
        public String migrate(String json) throws MigrationException {
            // One rename in Bad Practice, wrapped in an immutable list.
            return new JsonMigrator(
                    List.of(
                            new ConfigurationOptionReplacement(
                                    "Name from java.lang used: Allow names from sub-packages",
                                    "Type uses name from java.lang: Allow names from sub-packages", "Bad Practice")
                    )).migrate(json);
        }
    },

    /**
     * Changes:
     * <ul>
     * <li> Migrate removed or renamed internal, SonarLint, SonarLint C# and clang-tidy checks
     * </li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_158 {
        @Override
        public String migrate(String filePath) throws MigrationException {
            // The argument is the profile text handed unchanged to JsonMigrator; the four prepared
            // lists are concatenated in the order internal, SonarLint, SonarLint C#, clang-tidy.
            List<IJsonMigration> migrations = new ArrayList<>();
            migrations.addAll(MigrationVersion158VariousUpdates.MIGRATION_158_INTERNAL_MIGRATIONS);
            migrations.addAll(MigrationVersion158VariousUpdates.MIGRATION_158_SONARLINT_MIGRATIONS);
            migrations.addAll(MigrationVersion158VariousUpdates.MIGRATION_158_SONARLINT_CS_MIGRATIONS);
            migrations.addAll(MigrationVersion158VariousUpdates.MIGRATION_158_CLANG_TIDY_MIGRATIONS);

            return new JsonMigrator(migrations).migrate(filePath);
        }
    },

    /**
     * Changes:
     * <ul>
     * <li> Migrate removed or changed ESLint checks
     * </li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_159 {
        @Override
        public String migrate(String filePath) throws MigrationException {
            // The prepared ESLint list is copied into a new ArrayList before JsonMigrator receives
            // it.
            List<IJsonMigration> migrations =
                    new ArrayList<>(MigrationVersion159ESLintUpdates.MIGRATION_159_CHECK_MIGRATIONS);
            return new JsonMigrator(migrations).migrate(filePath);
        }
    },

    /**
     * Changes:
     * <ul>
     * <li> Add the Security Code Scan {@link EAnalysisTool} to profiles using RAEX and migrate its checks.
     * </li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_160 {
        @Override
        public String migrate(String filePath) throws MigrationException {
            // The tool names are copied into a HashSet so SECURITY_CODE_SCAN can be added without
            // creating a duplicate entry.
            Set<String> toolsInUse = new HashSet<>(AnalysisProfileMigrationUtils.getToolsInUseJson(filePath));
            if (!toolsInUse.contains("RAEX")) {
                // Nothing to migrate, therefore, skip this migration step.
                // Otherwise, the profile would have updated its version but would have no actual changes.
                return filePath;
            }
            // The enum constant's name() gives the tool key exactly as it is stored in the tools
            // array.
            toolsInUse.add(EAnalysisTool.SECURITY_CODE_SCAN.name());

            ObjectNode analysisProfileAsJsonObject =
                    AnalysisProfileMigrationUtils.getAnalysisProfileObjectNode(filePath);
            // valueToTree turns the set into a JSON array that replaces the tools array; its order
            // follows HashSet iteration rather than the order in the input.
            analysisProfileAsJsonObject.set("tools", new ObjectMapper().valueToTree(toolsInUse));

            // The parameter is reassigned so the check migrations below run on text that already
            // lists the new tool.
            filePath = JsonUtils.serializeToJSON(analysisProfileAsJsonObject);

            List<IJsonMigration> migrations =
                    new ArrayList<>(MigrationVersion160SecurityCodeScan.MIGRATION_160_CHECK_MIGRATIONS);
            return new JsonMigrator(migrations).migrate(filePath);
        }
    },

    /**
     * Empty migration step.
     */
    ANALYSIS_PROFILE_VERSION_161 {
        @Override
        public String migrate(String json) throws MigrationException {
            // Returns the input string as it is, so profiles pass this version without any change.
            return json;
        }
    },

    /**
     * Changes:
     * <ul>
     * <li> Rename `line_length.ignores urls`, `line_length.ignores function declarations`,
     * `line_length.ignores comments`, and `line_length.ignores interpolated strings` to
     *      `line_length.ignores_urls`, `line_length.ignores_function_declarations`,
     *      `line_length.ignores_comments`, and `line_length.ignores_interpolated_strings`
     * </li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_162 {
        @Override
        public String migrate(String json) throws MigrationException {
            // Four renames in Bad Practice, each turning spaces after the line_length prefix into
            // underscores; the old keys must match exactly, spaces included.
            List<IJsonMigration> migrations = new ArrayList<>();
            migrations.add(new ConfigurationOptionReplacement("line_length.ignores urls",
                    "line_length.ignores_urls", "Bad Practice"));
            migrations.add(new ConfigurationOptionReplacement("line_length.ignores function declarations",
                    "line_length.ignores_function_declarations", "Bad Practice"));
            migrations.add(new ConfigurationOptionReplacement("line_length.ignores comments",
                    "line_length.ignores_comments", "Bad Practice"));
            migrations.add(new ConfigurationOptionReplacement("line_length.ignores interpolated strings",
                    "line_length.ignores_interpolated_strings", "Bad Practice"));

            // All four renames run in one JsonMigrator pass on the input text.
            return new JsonMigrator(migrations).migrate(json);
        }
    },

    /**
     * Changes:
     * <ul>
     * <li> For profiles using RAEX, remove the RAEX executable path and the deleted Security Code Scan checks.
     * </li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_163 {
        @Override public String migrate(String analysisProfileAsJSON) throws MigrationException {
            // The HashSet copy of the tools is used only for the RAEX membership test below.
            Set<String> toolsInUse = new HashSet<>(AnalysisProfileMigrationUtils.getToolsInUseJson(analysisProfileAsJSON));
            if (!toolsInUse.contains("RAEX")) {
                // Nothing to migrate, therefore, skip this migration step.
                // Otherwise, the profile would have updated its version but would have no actual changes.
                return analysisProfileAsJSON;
            }

            ObjectNode analysisProfileAsJsonObject =
                    AnalysisProfileMigrationUtils.getAnalysisProfileObjectNode(analysisProfileAsJSON);
            // Delete the path to the RAEX executable.
            ObjectNode options = (ObjectNode) analysisProfileAsJsonObject.get("options");
            // The key contains a non-ASCII letter written as a Unicode escape; ObjectNode.remove
            // on an absent key simply returns null, so a profile without the option passes.
            options.remove("RA\u00cbX executable path");
            // Puts back the same node the remove above already changed in place.
            analysisProfileAsJsonObject.set("options", options);

            List<ConfigurationOptionDeletion> deletions = new ArrayList<>();
            // Deletions are gathered per group: each check ID from the prepared set is tested
            // against that group's own options and queued only where present, so a check
            // configured in two groups yields two deletions.
            Map<String, ObjectNode> analysisGroupsByName = AnalysisProfileMigrationUtils.getAnalysisGroupsByName(analysisProfileAsJsonObject);
            for (Map.Entry<String, ObjectNode> groupEntry : analysisGroupsByName.entrySet()) {
                JsonNode optionsInGroup = groupEntry.getValue().get("options");
                // Groups without an options node are skipped, since there is nothing to look up in
                // them.
                if (optionsInGroup == null) {
                    continue;
                }
                String groupName = groupEntry.getKey();
                MigrationVersion163RemoveDeletedSecurityCodeScanChecks.SECURITY_CODE_SCAN_CHECKS_TO_DELETE.forEach(checkId -> {
                    if (optionsInGroup.has(checkId)) {
                        // Delete each deleted check that is still configured in this group
                        deletions.add(new ConfigurationOptionDeletion(checkId, groupName));
                    }
                });
            }

            // The tree with the executable path removed is serialized first, so the queued
            // deletions apply on top of that edit; with no matching check the deletion list is
            // empty.
            return new JsonMigrator(deletions).migrate(JsonUtils.serializeToJSON(analysisProfileAsJsonObject));
        }
    },

    /**
     * Changes:
     * <ul>
     * <li> Rename option "Column Threshold" to "SQL SELECT INTO unique object count - Object Threshold"
     * in the groups "Bad Practice" and "IFS Checks".
     * </li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_164 {
        @Override
        public String migrate(String analysisProfileAsJSON) throws MigrationException {
            List<IJsonMigration> migrations = new ArrayList<>();
            // The same option is renamed twice by two entries, once for each group, since each
            // replacement names a single group.
            migrations.add(new ConfigurationOptionReplacement("Column Threshold",
                    "SQL SELECT INTO unique object count - Object Threshold", "Bad Practice"));
            migrations.add(new ConfigurationOptionReplacement("Column Threshold",
                    "SQL SELECT INTO unique object count - Object Threshold", "IFS Checks"));
            return new JsonMigrator(migrations).migrate(analysisProfileAsJSON);
        }
    },

    /**
     * Changes:
     * <ul>
     * <li> Remove the check "cqse-runtime-literal-concatenation" from ESQL profiles without PL/SQL.</li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_165 {
        @Override
        public String migrate(String analysisProfileAsJSON) throws MigrationException {
            Set<String> languages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(analysisProfileAsJSON);
            // Language keys come from ELanguage.name() rather than literals. Worked cases: {ESQL}
            // gets the deletion, {ESQL, PLSQL} keeps the check, {PLSQL} is returned as it came.
            if (languages.contains(ELanguage.ESQL.name()) && !languages.contains(ELanguage.PLSQL.name())) {
                return new JsonMigrator(
                        List.of(new ConfigurationOptionDeletion("cqse-runtime-literal-concatenation", "Runtime Performance"))
                ).migrate(analysisProfileAsJSON);
            }
            return analysisProfileAsJSON;
        }
    },
    /**
     * Changes:
     * <ul>
     * <li> Remove "Ignore partial classes" option from the Unused Code group. </li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_166 {
        @Override
        public String migrate(String analysisProfileAsJSON) throws MigrationException {
            // One deletion in Unused Code, applied to every profile.
            return new JsonMigrator(List.of(new ConfigurationOptionDeletion("Ignore partial classes", "Unused Code")))
                    .migrate(analysisProfileAsJSON);
        }
    },
    /**
     * Changes:
     * <ul>
     * <li> Remove "clang-analyzer-apiModeling.StdCLibraryFunctions" from the API Misuse group. </li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_167 {
        @Override
        public String migrate(String analysisProfileAsJSON) throws MigrationException {
            // One deletion in API Misuse, applied to every profile.
            return new JsonMigrator(List.of(
                    new ConfigurationOptionDeletion("clang-analyzer-apiModeling.StdCLibraryFunctions",
                            "API Misuse"))).migrate(analysisProfileAsJSON);
        }
    },

    /**
     * - Rename the option "Max (kotlin:S104)" to "max (kotlin:S104)".
     */
    ANALYSIS_PROFILE_VERSION_168 {
        @Override
        public String migrate(String analysisProfileAsJSON) throws MigrationException {
            // Old and new key differ only in the case of their first letter, so the match is
            // case-sensitive.
            return new JsonMigrator(List.of(
                    new ConfigurationOptionReplacement("Max (kotlin:S104)", "max (kotlin:S104)", "File Length"))).migrate(analysisProfileAsJSON);
        }
    },

    /**
     * Changes:
     * <ul>
     * <li>Rename the ternary operator options "Allow only simple ternary operators" and
     * "Allow only single-line ternary expressions".</li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_169 {
        @Override
        public String migrate(String analysisProfileAsJSON) throws MigrationException {
            // Both renames stay in Bad Practice and rewrite the option names of the two
            // ternary-operator settings.
            List<IJsonMigration> migrations =
                    List.of(
                            new ConfigurationOptionReplacement("Allow only simple ternary operators",
                                    "Allow non-nested simple ternary operators", "Bad Practice"),
                            new ConfigurationOptionReplacement("Allow only single-line ternary expressions",
                                    "Allow single-line non-nested ternary expressions", "Bad Practice")
                    );
            return new JsonMigrator(migrations).migrate(analysisProfileAsJSON);
        }
    },
    /**
     * Changes:
     * <ul>
     * <li>Migrate the exception catching checks, see {@link MigrationVersion170ExceptionCatching}.
     * </li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_170 {
        @Override
        public String migrate(String analysisProfileAsJSON) throws MigrationException {
            // The prepared list from MigrationVersion170ExceptionCatching is handed to
            // JsonMigrator as it is.
            return new JsonMigrator(MigrationVersion170ExceptionCatching.MIGRATIONS).migrate(analysisProfileAsJSON);
        }
    },
    /**
     * Changes:
     * <ul>
     * <li> Remove "Unused function" and "Unused struct member" checks.</li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_171 {
        @Override public String migrate(String analysisProfileAsJSON) throws MigrationException {
            // Both deletions target Unused Code and run in one JsonMigrator pass.
            return new JsonMigrator(List.of(
                    new ConfigurationOptionDeletion("Unused function", "Unused Code"),
                    new ConfigurationOptionDeletion("Unused struct member", "Unused Code"))).migrate(analysisProfileAsJSON);
        }
    },
    /**
     * Changes:
     * <ul>
     * <li> Merge duplicated code clones groups.</li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_172 {
        @Override
        public String migrate(String filePath) throws MigrationException {
            // The whole step, parsing included, is delegated to AnalysisProfileMigrationUtils,
            // whose result is returned unchanged.
            return AnalysisProfileMigrationUtils.mergeDuplicateCodeClonesGroups(filePath);
        }
    },
    /**
     * Change: "Ignore missing default cases of switch statements" option name changed.
     */
    ANALYSIS_PROFILE_VERSION_173 {
        @Override
        public String migrate(String filePath) throws MigrationException {
            // One rename in Error-prone Practices.
            return new JsonMigrator(List.of(new ConfigurationOptionReplacement(
                    "Ignore missing default cases of switch statements",
                    "Ignore missing default cases in switch statements over enums", "Error-prone Practices"
            ))).migrate(filePath);
        }
    },
    /**
     * Changes:
     * <ul>
     * <li> Migrate the cross component clone options, see {@link V174CrossComponentCloneMigration}. </li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_174 {
        @Override
        public String migrate(String filePath) throws MigrationException {
            // The step is delegated entirely to V174CrossComponentCloneMigration, whose result is
            // returned as is.
            return V174CrossComponentCloneMigration.migrate(filePath);
        }
    },

    /**
     * Changes:
     * <ul>
     * <li> Option values that name an {@link EFindingEnablement} (in any case) are made uppercase.
     * </li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_175 {
        @Override
        public String migrate(String filePath) throws MigrationException {
            // Only the options inside each analysis group are visited; options stored outside the
            // groups are left alone.
            ObjectNode profile = AnalysisProfileMigrationUtils.getAnalysisProfileObjectNode(filePath);
            List<ObjectNode> analysisGroups = AnalysisProfileMigrationUtils.getAnalysisGroups(profile);
            for (ObjectNode analysisGroup : analysisGroups) {
                Map<String, String> options = AnalysisProfileMigrationUtils.getOptionsInUse(analysisGroup);
                // Each value is compared ignoring case with every EFindingEnablement name; a match
                // is stored upper-cased, and any other value is put back unchanged, so the keys
                // never change during the walk. Example: a value equal to a constant's name
                // written in lower case becomes exactly that name.
                options.forEach((option, optionValue) -> {
                    boolean optionIsFindingEnablement =
                            Arrays.stream(EFindingEnablement.values())
                                    .anyMatch(enablement -> enablement.name().equalsIgnoreCase(optionValue));
                    if (optionIsFindingEnablement) {
                        options.put(option, optionValue.toUpperCase());
                    } else {
                        options.put(option, optionValue);
                    }
                });
                // The group's options node is replaced by a tree built from its updated map.
                analysisGroup.set("options", JsonUtils.getObjectMapper().valueToTree(options));
            }

            // The tree is serialized on every call, even when no value changed.
            return JsonUtils.serializeToJSON(profile);
        }
    },

    /**
     * Changes:
     * <ul>
     * <li> Remove unused check options and rename two formatting options. </li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_176 {
        @Override
        public String migrate(String filePath) throws MigrationException {
            // Fourteen deletions across four groups, then two renames in Formatting that change
            // camel-case suffixes to snake case.
            List<IJsonMigration> migrations = new ArrayList<>();
            migrations.add(new ConfigurationOptionDeletion("custom_rules.user-defined", "Bad Practice"));
            migrations.add(new ConfigurationOptionDeletion("custom_rules", "Bad Practice"));
            migrations.add(new ConfigurationOptionDeletion("file_header.forbidden_pattern", "Bad Practice"));
            migrations.add(new ConfigurationOptionDeletion("file_header.forbidden_string", "Bad Practice"));
            migrations.add(new ConfigurationOptionDeletion("file_header.required_pattern", "Bad Practice"));
            migrations.add(new ConfigurationOptionDeletion("file_header.required_string", "Bad Practice"));
            migrations.add(new ConfigurationOptionDeletion("number_separator.minimum_fraction_length", "Bad Practice"));
            migrations.add(new ConfigurationOptionDeletion("inclusive_language.additional_terms", "Naming"));
            migrations.add(new ConfigurationOptionDeletion("inclusive_language.override_terms", "Naming"));
            migrations.add(new ConfigurationOptionDeletion("inclusive_language.override_allowed_terms", "Naming"));
            migrations.add(new ConfigurationOptionDeletion("expiring_todo.approaching_expiry_severity", "Task Tags"));
            migrations.add(
                    new ConfigurationOptionDeletion("expiring_todo.reached_or_passed_expiry_severity", "Task Tags"));
            migrations.add(new ConfigurationOptionDeletion("private_unit_test.error", "Test Smells"));
            migrations.add(new ConfigurationOptionDeletion("private_unit_test.warning", "Test Smells"));

            migrations.add(new ConfigurationOptionReplacement("multiline_parameters.allowsSingleLine",
                    "multiline_parameters.allows_single_line", "Formatting"));
            migrations.add(new ConfigurationOptionReplacement("opening_brace.allowMultilineFunc",
                    "opening_brace.allow_multiline_func", "Formatting"));
            return new JsonMigrator(migrations).migrate(filePath);
        }
    },

    /**
     * Changes:
     * <ul>
     * <li> Remove @typescript-eslint/no-redundant-type-constituents from analysis profiles. </li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_177 {
        @Override
        public String migrate(String filePath) throws MigrationException {
            // One deletion in Possible Bugs, wrapped in an immutable list.
            ConfigurationOptionDeletion deletion = new ConfigurationOptionDeletion(
                    "@typescript-eslint/no-redundant-type-constituents", "Possible Bugs");
            List<IJsonMigration> migrations = List.of(deletion);

            return new JsonMigrator(migrations).migrate(filePath);
        }
    },

    /**
     * Changes:
     * <ul>
     * <li> Rename the option "Cross Component Clones: Architecture filename" to
     *      "Component-based Clone Analysis: Architecture filename".</li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_178 {
        @Override
        public String migrate(String filePath) throws MigrationException {
            // One rename in Code Clones, passed to JsonMigrator directly.
            return new JsonMigrator(
                    new ConfigurationOptionReplacement(
                            "Cross Component Clones: Architecture filename",
                            "Component-based Clone Analysis: Architecture filename", "Code Clones"
                    )
            ).migrate(filePath);
        }
    },

    /**
     * Changes:
     * <ul>
     * <li> Migrate Swift conditional statement options, see {@link ConditionalStatementsSwiftMigrator}. </li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_179 {
        @Override
        public String migrate(String json) throws MigrationException {
            // The step is delegated entirely to ConditionalStatementsSwiftMigrator.
            return ConditionalStatementsSwiftMigrator.migrate(json);
        }
    },

    /**
     * Changes:
     * <ul>
     * <li> Add capture group requirement for test extraction pattern check.
     * Melnevo requires a capture group within the RegEx to be able to associate it with a test,
     * so we add a migration that deletes all malformed test extraction pattern.
     * </li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_180 {
        @Override
        public String migrate(String json) throws MigrationException {
            // Reads the profile-level options into a map; only the Test identification patterns
            // key is inspected.
            ObjectNode profile = AnalysisProfileMigrationUtils.getAnalysisProfileObjectNode(json);
            Map<String, String> options = AnalysisProfileMigrationUtils.getOptionsInUse(profile);
            String optionName = "Test identification patterns";
            String testIdentificationPatterns = options.get(optionName);
            // A profile without this option returns the input string without being serialized
            // again.
            if (testIdentificationPatterns == null) {
                // No option set in this profile, nothing to migrate
                return json;
            }
            try {
                // The value is parsed into pairs, and only the pairs whose second element passes
                // the capture-group test survive, in their original order. Example: a pair with
                // pattern (\w+)Test stays, while one with Test.* is dropped.
                PairList<String, String> patterns =
                        StringValuePairListOptionDescriptor.parseFromString(testIdentificationPatterns);
                patterns = patterns.stream()
                        .filter(pattern -> isValidTestExtractionPattern(pattern.getSecond()))
                        .collect(PairList.toPairList());
                // The filtered pairs are written back as text in the option's own format, so a
                // list whose patterns all fail ends up with no pairs.
                options.put(optionName, StringValuePairListOptionDescriptor.getValueAsString(patterns));
            } catch (ProjectConfigurationException e) {
                // If the whole pattern list is malformed, we need to reset the option
                options.put(optionName, "");
            }

            // Writing the map back replaces the whole options node, and the tree is then
            // serialized.
            profile.set("options", JsonUtils.getObjectMapper().valueToTree(options));
            return JsonUtils.serializeToJSON(profile);
        }

        // Compiles the pattern and asks a matcher for its group count, which depends only on the
        // pattern, not on the text being matched. Non-capturing groups do not count, so (?:a)b is
        // rejected while (a)b passes; a syntax error such as an unclosed parenthesis also yields
        // false.
        private static boolean isValidTestExtractionPattern(String pattern) {
            try {
                Pattern compiledPattern = Pattern.compile(pattern);
                Matcher matcher = compiledPattern.matcher("");
                if (matcher.groupCount() >= 1) {
                    return true;
                } else {
                    return false;
                }
            } catch (
                    PatternSyntaxException e) {
                return false;
            }
        }
    },

    /**
     * Changes:
     * <ul>
     * <li> Removal of 'Findings Density', 'Findings Density (Yellow)' and 'Findings Density (Red)' in Quality
     * Indicators of profiles that involve only natural language languages (NL_XYZ).</li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_181 {
        @Override
        public String migrate(String json) throws MigrationException {
            Set<String> analysisProfileLanguages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(json);
            Set<String> naturalLanguages = Set.of("NL_TESTS", "NL_ISSUES", "NL_REQUIREMENTS");
            // The loop returns at the first language outside the three natural-language keys, so
            // the removal only runs when every language is one of them; an empty language set also
            // passes the loop.
            for (String analysisProfileLanguage : analysisProfileLanguages) {
                if (!naturalLanguages.contains(analysisProfileLanguage)) {
                    return json;
                }
            }

            ObjectNode profileNode = AnalysisProfileMigrationUtils.getAnalysisProfileObjectNode(json);
            ArrayNode qualityIndicators = AnalysisProfileMigrationUtils.getQualityIndicators(profileNode);
            // A profile without quality indicators returns the input string unchanged.
            if (qualityIndicators == null) {
                return json;
            }

            for (JsonNode qualityIndicator : qualityIndicators) {
                // Indicators without an options node have nothing to remove and are skipped.
                if (!qualityIndicator.has("options")) {
                    continue;
                }
                // checkedCast asserts the options node is an object before keys are removed from
                // it in place.
                ObjectNode indicatorOptions = CCSMAssert.checkedCast(qualityIndicator.get(
                        "options"), ObjectNode.class);
                indicatorOptions.remove("Findings Density");
                indicatorOptions.remove("Findings Density (Red)");
                indicatorOptions.remove("Findings Density (Yellow)");
            }

            // Serialized after all indicators were edited in place on the shared profile tree.
            return JsonUtils.serializeToJSON(profileNode);
        }
    },

    /**
     * Changes:
     * <ul>
     * <li> Renaming of clone detection options separately for code clones and specification clones.
     * </li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_182 {
        @Override
        public String migrate(String json) throws MigrationException {
            // The same three old names are renamed differently per group: to code clone names in
            // Code Clones and to spec item names in Specification Clones, where Exclude Path
            // Patterns is renamed as well.
            return new JsonMigrator(List.of(
                    new ConfigurationOptionReplacement("Minimal clone length", "Minimal code clone length", "Code Clones"),
                    new ConfigurationOptionReplacement("Allow gaps", "Allow code gaps", "Code Clones"),
                    new ConfigurationOptionReplacement("Clone instance limit", "Code clone instance limit", "Code Clones"),

                    new ConfigurationOptionReplacement("Minimal clone length", "Minimal spec item clone length",
                            "Specification Clones"),
                    new ConfigurationOptionReplacement("Allow gaps", "Allow spec item gaps", "Specification Clones"),
                    new ConfigurationOptionReplacement("Clone instance limit", "Spec item clone instance limit",
                            "Specification Clones"),
                    new ConfigurationOptionReplacement("Exclude Path Patterns", "Exclude Spec Item Patterns",
                            "Specification Clones")
            )).migrate(json);
        }
    },

    /**
     * Deletion of obsolete analyzer options.
     */
    ANALYSIS_PROFILE_VERSION_183 {
        @Override
        public String migrate(String json) throws MigrationException {
            // Eleven deletions across five groups; every old option name must match the stored key
            // exactly for its deletion to find anything.
            return new JsonMigrator(List.of(
                    new ConfigurationOptionDeletion("Buffer is being written before its old content has been used",
                            "Bad Practice"),
                    new ConfigurationOptionDeletion("Address of an auto-variable is returned", "Error-prone Practices"),
                    new ConfigurationOptionDeletion("Possible leak in public functin", "Memory Leaks"),
                    new ConfigurationOptionDeletion("Address of function parameter returned", "Possible Bugs"),
                    new ConfigurationOptionDeletion("Deallocating a deallocated pointer", "Possible Bugs"),
                    new ConfigurationOptionDeletion("Pointer to local array variable returned", "Possible Bugs"),
                    new ConfigurationOptionDeletion("Reading from an empty container", "Possible Bugs"),
                    new ConfigurationOptionDeletion("The allocated size is not a multiple of the underlying type's size",
                            "Possible Bugs"),
                    new ConfigurationOptionDeletion("Using an uninitialized string", "Possible Bugs"),
                    new ConfigurationOptionDeletion("Using an uninitialized variable", "Possible Bugs"),
                    new ConfigurationOptionDeletion("Wrong pipe parameter size", "Possible Bugs")
            )).migrate(json);
        }
    },

    /**
     * Changes:
     * <ul>
     * <li> Migrate the Magic Number Usage options, see {@link AnalysisProfileVersion184MagicNumberUsageOptions}.
     * </li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_184 {
        @Override
        public String migrate(String json) throws MigrationException {
            // A one-element list with a new AnalysisProfileVersion184MagicNumberUsageOptions
            // instance, applied to the input.
            return new JsonMigrator(List.of(new AnalysisProfileVersion184MagicNumberUsageOptions())).migrate(json);
        }
    },

    /**
     * Changes:
     * <ul>
     * <li> Updates the check options for Cppcheck to use the checks' IDs as the key rather than the human-readable names.
     * </li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_185 {
        @Override
        public String migrate(String json) throws MigrationException {
            // The list is obtained from MigrateVersion185CppcheckUseCheckID.getMigrations() on
            // each call and handed to JsonMigrator.
            return new JsonMigrator(MigrateVersion185CppcheckUseCheckID.getMigrations()).migrate(json);
        }
    },

    /**
     * Changes:
     * <ul>
     * <li> Rename the check "Clones" in the group "Specification Clones" to "spec-item-clones".
     * </li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_186 {
        @Override
        public String migrate(String json) throws MigrationException {
            // One rename in Specification Clones, replacing a readable check name with an ID.
            return new JsonMigrator(
                    new ConfigurationOptionReplacement("Clones", "spec-item-clones", "Specification Clones")
            ).migrate(json);
        }
    },

    /**
     * Changes:
     * - Rename options of the system field and hard-coded user name checks
     */
    ANALYSIS_PROFILE_VERSION_187 {
        @Override
        public String migrate(String json) throws MigrationException {
            // Three renames in Usage of System Fields drop the SY-... marker from the option
            // names; the fourth, in Hard-Coded Credentials, extends an option name.
            return new JsonMigrator(List.of(
                    new ConfigurationOptionReplacement("Control flow depending on system variable (SY-...) - relevant system fields",
                            "Control flow depending on system variables - relevant system variables",
                            "Usage of System Fields"),
                    new ConfigurationOptionReplacement("Usage of system variables (SY-...) - relevant system fields",
                            "Usage of system variables - relevant system variables",
                            "Usage of System Fields"),
                    new ConfigurationOptionReplacement("Usage of system variables (SY-...) - ignore control statements",
                            "Usage of system variables - ignore control statements",
                            "Usage of System Fields"),
                    new ConfigurationOptionReplacement("Hard-coded user name - Ignore in context of SY-UNAME",
                            "Hard-coded user name - Ignore in context of SY-UNAME or ABAP context info class",
                            "Hard-Coded Credentials")
            )).migrate(json);
        }
    },

    /**
     * Changes:
     * <ul>
     * <li>Delete the obsolete checks S4834, S4823, S4829, S4818, S2255, S4784, S4787, S4564 and S2228.</li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_188 {
        @Override
        public String migrate(String json) throws MigrationException {
            // Nine deletions: seven share Critical and Suspicious Statements, and the other two
            // each use their own group.
            List<IJsonMigration> migrations = List.of(
                    new ConfigurationOptionDeletion("S4834", "Critical and Suspicious Statements"),
                    new ConfigurationOptionDeletion("S4823", "Critical and Suspicious Statements"),
                    new ConfigurationOptionDeletion("S4829", "Critical and Suspicious Statements"),
                    new ConfigurationOptionDeletion("S4818", "Critical and Suspicious Statements"),
                    new ConfigurationOptionDeletion("S2255", "Critical and Suspicious Statements"),
                    new ConfigurationOptionDeletion("S4784", "Critical and Suspicious Statements"),
                    new ConfigurationOptionDeletion("S4787", "Critical and Suspicious Statements"),
                    new ConfigurationOptionDeletion("S4564", "Insufficient Authority Checks"),
                    new ConfigurationOptionDeletion("S2228", "Logging")
            );

            return new JsonMigrator(migrations).migrate(json);
        }
    },

    /**
     * Changes:
     * <ul>
     * <li> Remove the global option "Disable clone-based move tracking".
     * </li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_189 {
        @Override
        public String migrate(String json) throws MigrationException {
            // A global option deletion, which takes only the option name and no group.
            List<IJsonMigration> migrations = List.of(
                    new GlobalOptionDeletion("Disable clone-based move tracking")
            );
            return new JsonMigrator(migrations).migrate(json);
        }
    },
    /**
     * Changes:
     * <ul>
     * <li>Delete the check boostForeachError</li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_190 {
        @Override
        public String migrate(String analysisProfileAsJSON) throws MigrationException {
            // One deletion in Possible Bugs.
            List<IJsonMigration> migrations = List.of(
                    new ConfigurationOptionDeletion("boostForeachError", "Possible Bugs")
            );

            return new JsonMigrator(migrations).migrate(analysisProfileAsJSON);
        }
    },
    /**
     * Changes:
     * <ul>
     * <li> Move some premium checks from misspelled analysis groups to the correct ones.</li>
     * </ul>
     */
    ANALYSIS_PROFILE_VERSION_191 {
        @Override
        public String migrate(String analysisProfileAsJSON) throws MigrationException {
            // Each entry keeps the check ID and changes only the group; the old group strings are
            // matched exactly as written here, so each must equal the stored group name character
            // for character.
            return new JsonMigrator(List.of(
                    new ConfigurationOptionReplacement("premium-ignoredReturnValue", "Error-prone Practice",
                            "premium-ignoredReturnValue", "Error-prone Practices"),
                    new ConfigurationOptionReplacement("premium-misra-cpp-2023-5.13.7", "Possible Bugs-cpp",
                            "premium-misra-cpp-2023-5.13.7", "Possible Bugs"),
                    new ConfigurationOptionReplacement("premium-misra-c-2023-12.6", "Error-prone Practices Bugs",
                            "premium-misra-c-2023-12.6", "Error-prone Practices"),
                    new ConfigurationOptionReplacement(
                            "premium-cert-dcl40-c", "Eror-prone Practices",
                            "premium-cert-dcl40-c", "Error-prone Practices")
            ))
                    .migrate(analysisProfileAsJSON);
        }
    }
    /**
     * Ends the constant list; a new version goes right before this semicolon, because
     * CURRENT_VERSION takes the last declared constant.
     */
    ;

    /**
     * Resource directories for the data-driven steps; they are read only when a step's migrate
     * runs, after class initialization, which lets the constant bodies above refer to them.
     */
    private static final String ABAPLINT_MIGRATIONS_LOCATION = "/META-INF/migrations/abaplint/";
    private static final String CODE_INSPECTOR_MIGRATIONS_LOCATION = "/META-INF/migrations/code-inspector/";
    private static final String CLANG_TIDY_MIGRATIONS_LOCATION = "/META-INF/migrations/clang-tidy/";

    /**
     * Directory used by versions 123 and 128 for the SonarLint data-driven migrations.
     */
    private static final String SONARLINT_MIGRATIONS_LOCATION = "/META-INF/migrations/sonarlint/";
    private static final String SONARLINT_CS_MIGRATIONS_LOCATION = "/META-INF/migrations/sonarlint-cs/";

    /**
     * The current version; to migrate from another version, see
     * {@link EAnalysisProfileVersion#migrate(String)}
     */
    public static final EAnalysisProfileVersion CURRENT_VERSION;

    static {
        // values() lists the constants in declaration order, so the last declared constant becomes
        // current; each call returns a new array of the same length, so both calls here agree.
        CURRENT_VERSION = EAnalysisProfileVersion.values()[EAnalysisProfileVersion.values().length - 1];
    }
}
