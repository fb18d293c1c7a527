/*
 * Lists the analysis profile format versions as enum constants in ascending order, and lets each
 * constant build, through getMigrator(json, context), the IJsonMigrator that rewrites a profile's
 * JSON for that version. Most constants return a JsonMigrator of declarative option deletions and
 * replacements. Others first read the profile's languages, tools or options through
 * AnalysisProfileMigrationUtils and then pick a migration set or the shared NO_OP_MIGRATOR. Some
 * edit the parsed JSON directly and return a JsonMigratorWithKnownResult that holds the finished
 * document. The Context record carries the GlobalStorageSystem that versions 200 and 211 read, and
 * CURRENT_VERSION is the last declared constant, so declaration order defines version order.
 */
package com.melnevo.index.configuration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.option.StringValuePairListOptionDescriptor;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.core.migration.JsonMigratorWithKnownResult;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.configuration.migrations.V174CrossComponentCloneMigration;
import com.melnevo.index.configuration.migrations.V195SonarLintUpdateMigration;
import com.melnevo.index.configuration.migrations.V200ExternalFindingTypeIds;
import com.melnevo.index.configuration.migrations.V211FixFaultyMigration204;
import com.melnevo.index.configuration.migrations.V213EnableClangCheckIds;
import com.melnevo.index.configuration.migrations.V215SwiftlintUpdateMigration;
import com.melnevo.index.configuration.migrations.V223TaintAnalysisMigration;
import com.melnevo.index.configuration.tools.ABAPLintConfiguration;
import com.melnevo.index.configuration.tools.CodeInspectorConfiguration;
import com.melnevo.index.configuration.tools.SonarLintConfiguration;
import com.melnevo.index.migration.AnalysisProfileVersion184MagicNumberUsageOptions;
import com.melnevo.index.migration.AnalysisProfileVersion216ConsiderPreviousSystemVariableConfig;
import com.melnevo.index.migration.ConditionalStatementsSwiftMigrator;
import com.melnevo.index.migration.MigrateVersion185CppcheckUseCheckID;
import com.melnevo.index.migration.MigrateVersion195CppcheckSeparateChecks;
import com.melnevo.index.migration.MigrationVersion125TslintRules;
import com.melnevo.index.migration.MigrationVersion130ClangTidyCheckNames;
import com.melnevo.index.migration.MigrationVersion144ABAPLintConfigFileUtils;
import com.melnevo.index.migration.MigrationVersion158VariousUpdates;
import com.melnevo.index.migration.MigrationVersion159ESLintUpdates;
import com.melnevo.index.migration.MigrationVersion160SecurityCodeScan;
import com.melnevo.index.migration.MigrationVersion163RemoveDeletedSecurityCodeScanChecks;
import com.melnevo.index.migration.MigrationVersion170ExceptionCatching;
import com.melnevo.index.migration.MigrationVersion205RemoveTestSmellGroup;
import com.melnevo.index.migration.MigrationVersion218Updates;
import com.melnevo.index.migration.MigrationVersion222GoLangCILintV2Updates;
import com.melnevo.index.migration.finding.ConfigurationOptionDeletion;
import com.melnevo.index.migration.finding.ConfigurationOptionMigrationBase;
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
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.NonNull;

/**
 * Enumerates the historic versions of the respective data structure.
 */
@IndexValueClass
public enum EAnalysisProfileVersion implements IJsonFileVersion<EAnalysisProfileVersion.Context>, MetaIndex.IMetaIndexEntry {

	/* @formatter:off */

	ANALYSIS_PROFILE_VERSION_121() {
		// Version 121 supplies no migrator: getMigrator throws UnsupportedOperationException for
		// any JSON and context passed to it.
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			throw new UnsupportedOperationException();
		}
	},

	ANALYSIS_PROFILE_VERSION_122() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			// Deletes the option "ABAPLint cli executable path" for every profile, with an empty
			// string as the group argument; nothing about the profile is inspected first.
			return new JsonMigrator(List.of(
					new ConfigurationOptionDeletion("ABAPLint cli executable path",
							""))
			);
		}
	},

	ANALYSIS_PROFILE_VERSION_123() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			// Builds one data-driven migration that moves SonarLint checks between quality
			// indicators and categories, from the SonarLint data folder. It passes version number
			// 122 and the last flag false, unlike the true passed by the later data-driven
			// versions in this enum.
			return new JsonMigrator(
					DataDrivenFindingMigration.migrateQualityIndicatorAndCategory(SonarLintConfiguration.class,
							SONARLINT_MIGRATIONS_LOCATION, 122, false)
			);
		}
	},

	ANALYSIS_PROFILE_VERSION_124() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context)
				throws MigrationException {
			// Languages are read from the raw JSON before any migration is chosen, so the returned
			// migrator depends on the profile passed in and not only on the version.
			Set<String> languages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(json);

			// Only profiles with Swift and without ABAP get the two renames into the "swift-"
			// check names. With {SWIFT, JAVA}, "nesting" in group "Nesting Depth" becomes
			// "swift-nesting". With {SWIFT, ABAP} or {JAVA}, both options keep their old names.
			if (languages.contains("SWIFT") && !languages.contains("ABAP")) {
				return new JsonMigrator(List.of(
						new ConfigurationOptionReplacement("nesting", "Nesting Depth",
								"swift-nesting", "Nesting Depth"),
						new ConfigurationOptionReplacement("cyclomatic_complexity", "Complexity",
								"swift-cyclomatic_complexity", "Complexity")
				));
			}
			return JsonMigrator.NO_OP_MIGRATOR;
		}
	},

	ANALYSIS_PROFILE_VERSION_125() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context)
				throws MigrationException {
			Set<String> languages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(json);

			// The division-by-zero option leaves "Possible Bugs" only when C++ is in use and
			// neither Java nor C# is. {CPP} deletes it, while {CPP, JAVA} or {CPP, CS} keep it.
			if (languages.contains("CPP") && !languages.contains("JAVA") && !languages.contains("CS")) {
				return new JsonMigrator(
						new ConfigurationOptionDeletion("Possible division by zero", "Possible Bugs")
				);
			}

			return JsonMigrator.NO_OP_MIGRATOR;
		}
	},

	ANALYSIS_PROFILE_VERSION_126() {
		@Override
		public @NonNull IJsonMigrator getMigrator(@Language("JSON") String json, Context context) throws MigrationException {
			// resultJson starts out as the input string, so the equality test further down tells
			// whether the tool rewrite took place.
			String resultJson = json;
			try {
				// The profile is parsed into a mutable ObjectNode, which the two helpers below
				// edit in place. A JsonSerializationException here or during re-serialization is
				// rethrown as MigrationException.
				ObjectNode profile = (ObjectNode) JsonUtils.deserializeFromJson(json, ObjectNode.class);

				// The option rewrite and re-serialization happen only when replaceTsLintInTools
				// reports that it removed TSLINT from the tools array.
				if (replaceTsLintInTools(profile)) {
					// re-serialize if potential changes were made
					replaceTsLintOptions(profile);
					resultJson = JsonUtils.serializeToJSON(profile);
				}
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}

			// The TSLint rule removals are listed before the rule replacements. The same combined
			// list is used on both return paths below.
			List<IJsonMigration> migrations = new ArrayList<>();
			migrations.addAll(MigrationVersion125TslintRules.MIGRATION_125_REMOVED_RULES_MIGRATIONS);

			migrations.addAll(MigrationVersion125TslintRules.MIGRATION_125_REPLACED_RULES_MIGRATIONS);

			// When no TSLINT tool was found, resultJson is still the input string, so a plain
			// JsonMigrator holding the rule migrations is returned.
			if (resultJson.equals(json)) {
				return new JsonMigrator(migrations);
			}
			// Otherwise the tool and option changes exist only in resultJson. The rule migrations
			// are therefore run here on that rewritten JSON, and their output is returned as a
			// fixed result.
			return new JsonMigratorWithKnownResult(new JsonMigrator(migrations).migrate(resultJson));
		}

		// Walks the "tools" array once, removes every TSLINT entry through the iterator, and
		// records whether ESLINT is present. It returns whether TSLINT was seen. For example,
		// ["TSLINT", "CLANG_TIDY"] becomes ["CLANG_TIDY", "ESLINT"] and the method returns true.
		// ["TSLINT", "ESLINT"] becomes ["ESLINT"] with no second ESLINT entry.
		private static boolean replaceTsLintInTools(ObjectNode profile) {
			JsonNode toolNode = profile.get("tools");
			boolean foundTslint = false;
			boolean foundEslint = false;
			Iterator<JsonNode> iterator = toolNode.elements();
			while (iterator.hasNext()) {
				JsonNode currentNode = iterator.next();
				// Each element is compared through textValue(), so the tools array is expected to
				// hold tool names as JSON strings.
				if (currentNode.textValue().equals("TSLINT")) {
					foundTslint = true;
					iterator.remove();
				} else if (currentNode.textValue().equals("ESLINT")) {
					foundEslint = true;
				}
			}
			if (foundTslint && !foundEslint) {
				// We add ESLINT iff it was not already explicitly active because
				// we removed TSLINT
				((ArrayNode) toolNode).add("ESLINT");
			}
			return foundTslint;
		}

		// Reads the global options into a map and logs a warning when a TSLint settings file was
		// configured. It then removes both TSLint options, adds an empty ESLint settings file
		// unless one is already set, and writes the map back as the profile's "options" object.
		private static void replaceTsLintOptions(ObjectNode profile) throws MigrationException {
			Map<String, String> options = AnalysisProfileMigrationUtils.getOptionsInUse(profile);
			CCSMAssert.isNotNull(options);

			// The TSLint settings file entry is read without a presence check, so the option must
			// exist in the global options whenever TSLINT was listed as a tool.
			if (!options.get("TSLint settings file").isEmpty()) {
				LogManager.getLogger().warn("TSLint settings file detected. The migration from TSLint to ESLint will ignore all settings from the old settings files. These settings need to be manually migrated to an ESLint config file.");
			}

			options.remove("TSLint settings file");
			options.remove("TSLint executable path");
			// putIfAbsent keeps an ESLint settings file value the profile already had; only a
			// missing key is given the empty string.
			options.putIfAbsent("ESLint settings file", "");

			ObjectMapper mapper = JsonUtils.getObjectMapper();

			// The edited map is converted back into a JSON tree and set as the new "options"
			// object, replacing the previous one in the profile node.
			profile.set("options", mapper.valueToTree(options));
		}
	},

	ANALYSIS_PROFILE_VERSION_127() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context)
				throws MigrationException {

			//ClangTidy options changed depending on the language which is used.
			//So only migrate if it is used.
			if (!AnalysisProfileMigrationUtils.getToolsInUseJson(json).contains("CLANG_TIDY")) {
				return JsonMigrator.NO_OP_MIGRATOR;
			}
			// Languages are read only after CLANG_TIDY is known to be active, so profiles without
			// that tool skip the language lookup entirely.
			Set<String> languages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(json);

			// Objective-C without C++ removes the C++-only clang-tidy options listed in the
			// resource file. C++ without Objective-C removes the Objective-C-only ones. With both
			// languages or neither, nothing changes.
			if (languages.contains("OBJECTIVE_C") && !languages.contains("CPP")) {
				return removeOptionsPresentInFile("clangtidy_cpp_options.txt");
			}

			if (languages.contains("CPP") && !languages.contains("OBJECTIVE_C")) {
				return removeOptionsPresentInFile("clangtidy_objc_options.txt");
			}

			return JsonMigrator.NO_OP_MIGRATOR;
		}

		// Builds one ConfigurationOptionDeletion per line of the named resource under
		// migration/ANALYSIS_PROFILE_VERSION_127/, in the order the lines appear in the file.
		private static JsonMigrator removeOptionsPresentInFile(String fileName) {
			List<IJsonMigration> migrations = new ArrayList<>();

			for (String line : Resource.of(EAnalysisProfileVersion.class,
					"migration/ANALYSIS_PROFILE_VERSION_127/" + fileName).getLines()) {
				// Each line is split at "---" into at most two parts, group first and option name
				// second. For example, "Naming---foo" deletes option "foo" from group "Naming".
				// Every line needs the separator, because the second element is read without a
				// length check.
				String[] groupAndOptionName = StringUtils.splitByWholeSeparator(line, "---", 2);
				String analysisGroup = groupAndOptionName[0];
				String optionName = groupAndOptionName[1];
				migrations.add(new ConfigurationOptionDeletion(optionName, analysisGroup));
			}
			return new JsonMigrator(migrations);
		}
	},

	ANALYSIS_PROFILE_VERSION_128() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			// Converts SonarLint option names from readable names to IDs using the data passed as
			// version 128. The result is copied into a new ArrayList before it is wrapped.
			List<IJsonMigration> migrations = new ArrayList<>(DataDrivenFindingMigration
					.migrateFromReadableNameToIds(EAnalysisProfileVersion.class, SONARLINT_MIGRATIONS_LOCATION, 128));
			return new JsonMigrator(migrations);
		}
	},

	ANALYSIS_PROFILE_VERSION_129() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			List<IJsonMigration> migrations = new ArrayList<>();

			// Four data-driven quality indicator and category migrations are applied in this
			// order: internal checks, SonarLint C#, code inspector and ABAPLint. Each passes
			// version 128 and the flag true, with its own class and data folder.
			migrations.add(DataDrivenFindingMigration.migrateQualityIndicatorAndCategory(CheckRegistry.class,
					"/META-INF/migrations/internal-checks/", 128, true));

			migrations.add(DataDrivenFindingMigration.migrateQualityIndicatorAndCategory(SonarLintConfiguration.class,
					"/META-INF/migrations/sonarlint-cs/", 128, true));

			migrations.add(DataDrivenFindingMigration.migrateQualityIndicatorAndCategory(CodeInspectorConfiguration.class,
					"/META-INF/migrations/code-inspector/", 128, true));

			migrations.add(DataDrivenFindingMigration.migrateQualityIndicatorAndCategory(ABAPLintConfiguration.class,
					"/META-INF/migrations/abaplint/", 128, true));

			return new JsonMigrator(migrations);
		}
	},

	ANALYSIS_PROFILE_VERSION_130() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			// Clang-tidy readable option names are first mapped to IDs with the version 130 data.
			// The explicit check option renamings are then appended, so they follow the ID
			// conversion in the migrator's list.
			List<IJsonMigration> migrations = DataDrivenFindingMigration
					.migrateFromReadableNameToIds(EAnalysisProfileVersion.class, CLANG_TIDY_MIGRATIONS_LOCATION,
							130);
			migrations.addAll(MigrationVersion130ClangTidyCheckNames.CHECK_OPTION_RENAMING);
			return new JsonMigrator(migrations);
		}
	},

	ANALYSIS_PROFILE_VERSION_131() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			// Deletes the StyleCop-style rule option "SA1603" from group "Malformed Comments" in
			// every profile, regardless of languages.
			return new JsonMigrator(
					new ConfigurationOptionDeletion("SA1603", "Malformed Comments")
			);
		}
	},

	ANALYSIS_PROFILE_VERSION_132() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			// One data-driven quality indicator and category migration, with version number 131
			// and the flag true, using the class and data folder passed here.
			return new JsonMigrator(
					DataDrivenFindingMigration.migrateQualityIndicatorAndCategory(CodeInspectorConfiguration.class,
							"/META-INF/migrations/abaplint/", 131, true)
			);
		}
	},

	ANALYSIS_PROFILE_VERSION_133() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context)
				throws MigrationException {
			Set<String> analysisProfileLanguages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(json);

			// With C++ in use, "cqse-friend-declaration" moves under the same name from
			// "Error-prone Practices" to "Design Flaws". All other profiles keep it where it is.
			if (analysisProfileLanguages.contains("CPP")) {
				return new JsonMigrator(new ConfigurationOptionReplacement(
						"cqse-friend-declaration", "Error-prone Practices",
						"cqse-friend-declaration", "Design Flaws"));
			}

			return JsonMigrator.NO_OP_MIGRATOR;
		}
	},

	ANALYSIS_PROFILE_VERSION_134() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context)
				throws MigrationException {
			Set<String> analysisProfileLanguages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(json);

			// Collects at most two migrations: one from the ABAP or non-ABAP branch, and possibly
			// a deletion of the generic multiple-statements check.
			List<IJsonMigration> replacements = new ArrayList<>();
			// ABAP profiles get the generic multiple-statements-per-line check replaced by the
			// ABAP-specific one, with the flag false. Profiles without ABAP lose the "Ignored ABAP
			// statements" option instead.
			if (analysisProfileLanguages.contains("ABAP")) {
				replacements.add(new ConfigurationOptionReplacement(
						"cqse-multiple-statements-per-line", "Formatting",
						"cqse-abap-multiple-statements-per-line", "Formatting", false));
			} else {
				replacements.add(new ConfigurationOptionDeletion("Ignored ABAP statements", "Formatting"));
			}

			// if cqse-multiple-statements-per-line is still active due to other
			// language, do nothing
			List<String> nonAbapLanguagesOfMultipleStatementsInLineCheck = Arrays.asList("JAVA", "ADA", "CS",
					"C", "CPP", "PLSQL", "JAVASCRIPT", "PYTHON", "DELPHI", "MATLAB", "FORTRAN",
					"IEC61131", "XTEND", "OCAML", "TSQL", "GROOVY", "PHP", "SQLSCRIPT",
					"OPEN_CL", "RUST", "VB", "SWIFT", "GOSU", "OSCRIPT",
					"COBOL", "KOTLIN", "LINE", "OBJECTIVE_C");
			// The generic check stays when any listed language is in use. {ABAP} yields the
			// replacement plus deletion of the generic check. {ABAP, JAVA} yields only the
			// replacement. {JAVA} yields only deletion of "Ignored ABAP statements".
			boolean checkAddedByOtherLanguage = nonAbapLanguagesOfMultipleStatementsInLineCheck.stream()
					.anyMatch(analysisProfileLanguages::contains);

			if (!checkAddedByOtherLanguage) {
				replacements.add(new ConfigurationOptionDeletion("cqse-multiple-statements-per-line",
						"Formatting"));
			}
			if (!replacements.isEmpty()) {
				return new JsonMigrator(replacements);
			}
			return JsonMigrator.NO_OP_MIGRATOR;
		}

	},

	ANALYSIS_PROFILE_VERSION_135() {
		@Override
		public @NonNull IJsonMigrator getMigrator(@Language("JSON") String json, Context context) throws MigrationException {
			// Works on the parsed profile rather than through declarative migrations. The
			// "languages" array is read as a set of strings and is rebuilt with C added when it
			// holds CPP.
			String languageProperty = "languages";
			ObjectNode analysisProfile = AnalysisProfileMigrationUtils.getAnalysisProfileObjectNode(json);
			Set<String> properties = AnalysisProfileMigrationUtils.getPropertiesFromProfile(analysisProfile, languageProperty);

			if (properties.contains("CPP")) {
				addELanguageC(analysisProfile, properties, languageProperty);
			}

			// The profile node is returned as a fixed result whether or not C was added. For a
			// profile without CPP, that result is the parsed input as it was.
			return new JsonMigratorWithKnownResult(analysisProfile);
		}

		// Adds "C" to the set, so an existing C entry is not duplicated. It then replaces the
		// property with a new array built from the set, so element order follows the set's
		// iteration. For example, [CPP, JAVA] becomes an array holding CPP, JAVA and C.
		private static void addELanguageC(ObjectNode analysisProfile,
				Set<String> properties, String analysisProfileProperty) {
			properties.add("C");
			JsonNodeFactory factory = JsonNodeFactory.instance;
			ArrayNode arrayNode = factory.arrayNode();
			for (String value : properties) {
				arrayNode.add(value);
			}
			analysisProfile.set(analysisProfileProperty, arrayNode);
		}
	},

	ANALYSIS_PROFILE_VERSION_136() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			// Removes the trailing period from the custom exception definition option name; the
			// option stays in group "Exception Handling".
			return new JsonMigrator(
					new ConfigurationOptionReplacement(
							"Custom Exception Definition.", "Exception Handling",
							"Custom Exception Definition", "Exception Handling")
			);
		}
	},

	ANALYSIS_PROFILE_VERSION_137() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			return new JsonMigrator(
					new ConfigurationOptionDeletion("Include method hierarchies", "Bad Practice")
			);
		}
	},

	ANALYSIS_PROFILE_VERSION_138() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			// Deletes eight clang-tidy sub-options from three groups. The option names keep the
			// three spaces after the colon exactly as written here.
			List<IJsonMigration> migrations = new ArrayList<>();
			migrations.add(new ConfigurationOptionDeletion(
					"bugprone-not-null-terminated-result:   want to use safe functions", "Possible Bugs"
			));
			migrations.add(new ConfigurationOptionDeletion(
					"bugprone-string-constructor:   large length threshold", "Error-prone Practices"
			));
			migrations.add(new ConfigurationOptionDeletion(
					"bugprone-string-constructor:   warn on large length", "Error-prone Practices"
			));
			migrations.add(new ConfigurationOptionDeletion(
					"bugprone-suspicious-missing-comma:   max concatenated tokens", "Error-prone Practices"
			));
			migrations.add(new ConfigurationOptionDeletion(
					"bugprone-suspicious-missing-comma:   ratio threshold", "Error-prone Practices"
			));
			migrations.add(new ConfigurationOptionDeletion(
					"bugprone-suspicious-missing-comma:   size threshold", "Error-prone Practices"
			));
			migrations.add(new ConfigurationOptionDeletion(
					"readability-implicit-bool-conversion:   allow integer conditions", "Bad Practice"
			));
			migrations.add(new ConfigurationOptionDeletion(
					"readability-implicit-bool-conversion:   allow pointer conditions", "Bad Practice"
			));

			return new JsonMigrator(migrations);
		}
	},

	ANALYSIS_PROFILE_VERSION_139() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			// Renames the two "Top Level" allowed-block-type options, for the integration and the
			// functional model, to their "All Levels Below Root" names; both stay in "Bad
			// Practice".
			List<IJsonMigration> migrations = List.of(
					new ConfigurationOptionReplacement(
							"Allowed Block Types on Top Level (Integration Model)", "Bad Practice",
							"Allowed Block Types on All Levels Below Root (Integration Model)", "Bad Practice"
					),
					new ConfigurationOptionReplacement(
							"Allowed Block Types on Top Level (Functional Model)", "Bad Practice",
							"Allowed Block Types on All Levels Below Root (Functional Model)", "Bad Practice"
					)
			);

			return new JsonMigrator(migrations);
		}
	},

	ANALYSIS_PROFILE_VERSION_140() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			// Renames the C and C++ constants regex options to their "global constants" names
			// within group "Naming".
			List<IJsonMigration> migrations = List.of(
					new ConfigurationOptionReplacement(
							"Regex for C++ constants", "Naming",
							"Regex for C++ global constants", "Naming"
					),
					new ConfigurationOptionReplacement(
							"Regex for C constants", "Naming",
							"Regex for C global constants", "Naming"
					)
			);

			return new JsonMigrator(migrations);
		}
	},

	ANALYSIS_PROFILE_VERSION_141() {
		@Override
		public @NonNull JsonMigrator getMigrator(String xmlOrJson, Context context)
				throws MigrationException {
			List<IJsonMigration> migrations = new ArrayList<>();

			// The set of languages in use decides whether C-only options, C++-only options or
			// nothing are deleted.
			Set<String> languages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(xmlOrJson);

			// C++ without C deletes the four C-only options. C without C++ deletes the three
			// C++-only options. With both languages or neither, the migrator receives an empty
			// list. For example, {CPP} removes "cqse-c-method-parameter-count" from "Excessive
			// Parameters".
			if (languages.contains("CPP") && !languages.contains("C")) {
				migrations.add(new ConfigurationOptionDeletion(
						"cqse-c-method-parameter-count", "Excessive Parameters"
				));
				migrations.add(new ConfigurationOptionDeletion(
						"Methods should not have too many parameters (C): max. parameters", "Excessive Parameters"
				));
				migrations.add(new ConfigurationOptionDeletion(
						"cqse-flexible-array-member", "Error-prone Practices"
				));
				migrations.add(new ConfigurationOptionDeletion(
						"cqse-types-shall-be-explicitly-specified", "Bad Practice"
				));
			} else if (languages.contains("C") && !languages.contains("CPP")) {
				migrations.add(new ConfigurationOptionDeletion(
						"cqse-cpp-forbidden-types", "Discouraged APIs"
				));
				migrations.add(new ConfigurationOptionDeletion(
						"Forbidden types", "Discouraged APIs"
				));
				migrations.add(new ConfigurationOptionDeletion(
						"cqse-method-definition-in-header", "Design Flaws"
				));
			}

			return new JsonMigrator(migrations);
		}
	},

	ANALYSIS_PROFILE_VERSION_142() {
		@Override
		public @NonNull JsonMigrator getMigrator(String xmlOrJson, Context context) {
			// Eleven renames of C# compiler warning options. All keep their group except CS8073,
			// which keeps its name and moves from "Compiler warning Level 2" to "Compiler warning
			// Level 5".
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

			return new JsonMigrator(migrations);
		}
	},

	ANALYSIS_PROFILE_VERSION_143() {
		@Override
		public @NonNull IJsonMigrator getMigrator(@Language("JSON") String json, Context context)
				throws MigrationException {
			// Delegates to the shared helper that builds a migrator removing the PROFILER_COVERAGE
			// tool from the given profile JSON.
			return AnalysisProfileMigrationUtils.createToolRemovingMigrator(json, "PROFILER_COVERAGE");
		}
	},

	ANALYSIS_PROFILE_VERSION_144() {
		@Override
		public @NonNull JsonMigrator getMigrator(@Language("JSON") String json, Context context) throws MigrationException {
			// The four ABAPLint check deletions come first. The global "ABAPLint config file"
			// deletion is appended after the warning check below.
			List<IJsonMigration> migrations = new ArrayList<>();
			migrations.add(new ConfigurationOptionDeletion("check_no_handler_pragma", "Bad Practice"));
			migrations.add(new ConfigurationOptionDeletion("form_no_dash", "Naming"));
			migrations.add(new ConfigurationOptionDeletion("local_testclass_location", "Test Smells"));
			migrations.add(new ConfigurationOptionDeletion("type_begin_single_include", "Design Flaws"));

			try {
				// The JSON is parsed only to inspect the global options for the warning; the
				// parsed node is not used after that.
				ObjectNode analysisProfile = (ObjectNode) JsonUtils.deserializeFromJson(json, ObjectNode.class);
				ObjectNode options = (ObjectNode) analysisProfile.get("options");
				// If "ABAPLint config file" is active we display a warning
				// message in the migration logs (warn)
				if (options.has("ABAPLint config file") && !options.get("ABAPLint config file").asText().isEmpty()) {
					// The warning text is built from the profile's "name" value, so the log
					// identifies which profile had a config file set.
					LogManager.getLogger().warn(MigrationVersion144ABAPLintConfigFileUtils.getWarningMessage(analysisProfile.get("name").asText()));
				}
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}

			// The global config file option is deleted whether it was empty, set or absent; only
			// the warning depends on its value.
			migrations.add(new GlobalOptionDeletion("ABAPLint config file"));

			return new JsonMigrator(migrations);
		}
	},

	ANALYSIS_PROFILE_VERSION_145() {
		@Override
		public @NonNull IJsonMigrator getMigrator(@Language("JSON") String json, Context context)
				throws MigrationException {
			// Builds the same PROFILER_COVERAGE tool removal as version 143, for the JSON given
			// here.
			return AnalysisProfileMigrationUtils.createToolRemovingMigrator(json, "PROFILER_COVERAGE");
		}
	},

	ANALYSIS_PROFILE_VERSION_146() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			List<IJsonMigration> migrations = new ArrayList<>();

			// Deletes three SonarLint rule options, each from its own group: "Unused Code",
			// "Compatibility" and "Bad Practice".
			migrations.add(new ConfigurationOptionDeletion("S1128", "Unused Code"));
			migrations.add(new ConfigurationOptionDeletion("S3990", "Compatibility"));
			migrations.add(new ConfigurationOptionDeletion("S3992", "Bad Practice"));

			return new JsonMigrator(migrations);
		}
	},

	ANALYSIS_PROFILE_VERSION_147() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			// This option was renamed.
			return new JsonMigrator(
					new GlobalOptionReplacement("ABAPLint default language",
							"abaplint default language")
			);
		}
	},

	ANALYSIS_PROFILE_VERSION_148() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			return new JsonMigrator(
					new ConfigurationOptionDeletion("java:S1228", "Comment Completeness")
			);
		}
	},

	ANALYSIS_PROFILE_VERSION_150() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			List<IJsonMigration> migrations = new ArrayList<>();

			migrations.add(new ConfigurationOptionDeletion("@typescript-eslint/no-unused-vars-experimental",
					"Error-prone Practices"));

			return new JsonMigrator(migrations);
		}
	},

	ANALYSIS_PROFILE_VERSION_151() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			// Add the new global option to enable the code ownership analysis.
			return new JsonMigrator(new GlobalBooleanOptionAddition("Enable Code Ownership Analysis", true));
		}
	},

	ANALYSIS_PROFILE_VERSION_152() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			List<IJsonMigration> migrations = new ArrayList<>();
			// Renames the no-data-declaration check ID and its guideline option to their
			// "statement block" wording; each stays in its own group.
			migrations.add(new ConfigurationOptionReplacement("cqse-no-data-declaration-in-functional-code-block",
					"Bad Practice",
					"cqse-no-data-declaration-in-statement-block",
					"Bad Practice"));
			migrations.add(new ConfigurationOptionReplacement("No data declarations in functional code blocks",
					"VW ABAP Coding Guideline",
					"No data declarations in statement blocks",
					"VW ABAP Coding Guideline"));
			return new JsonMigrator(migrations);
		}
	},

	ANALYSIS_PROFILE_VERSION_153() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			List<IJsonMigration> migrations = new ArrayList<>();
			migrations.add(new ConfigurationOptionDeletion("SA1215", "Member Ordering"));
			return new JsonMigrator(migrations);
		}
	},

	ANALYSIS_PROFILE_VERSION_154() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			// These replacements use the three-argument form: old name, new name, group. The first
			// renames "C/C++ Unwanted Methods" to "Unwanted function calls". The second renames
			// the cqse check ID. Both stay inside "Discouraged APIs".
			List<IJsonMigration> migrations = List.of(
					new ConfigurationOptionReplacement(
							"C/C++ Unwanted Methods", "Unwanted function calls",
							"Discouraged APIs"
					),
                    new ConfigurationOptionReplacement(
							"cqse-cpp-unwanted-method-calls",
						"cqse-clike-unwanted-function-calls",
							"Discouraged APIs"
					)
			);
			return new JsonMigrator(migrations);
		}
	},

	ANALYSIS_PROFILE_VERSION_155() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			// Renames a SwiftLint identifier_name option within group "Naming", using the
			// three-argument old name, new name, group form.
			List<IJsonMigration> migrations = List.of(
					new ConfigurationOptionReplacement(
							"identifier_name.validates_start_lowercase",
							"identifier_name.validates_start_with_lowercase",
							"Naming"
					)
			);
			return new JsonMigrator(migrations);
		}
	},

	ANALYSIS_PROFILE_VERSION_156() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context)
				throws MigrationException {
			// The languages in use decide whether the commented-out code option is kept. When
			// comment classification is supported for them, the list stays empty and the returned
			// migrator has nothing to apply.
			Set<String> languages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(json);
			List<IJsonMigration> migrations = new ArrayList<>();

			// "Commented-out code" is deleted if the comment classification
			// is not supported for the languages in use.
			if (!CommentAnalysisConfiguration.isCommentClassificationSupportedFromStringSet(languages)) {
				migrations.add(new ConfigurationOptionDeletion("Commented-out code", "Bad Practice"));
			}
			return new JsonMigrator(migrations);
		}
	},

	ANALYSIS_PROFILE_VERSION_157() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			// Renames the java.lang sub-package option in group "Bad Practice" from its "Name from
			// java.lang used" wording to "Type uses name from java.lang".
			return new JsonMigrator(
					List.of(
							new ConfigurationOptionReplacement("Name from java.lang used: Allow names from sub-packages",
									"Type uses name from java.lang: Allow names from sub-packages", "Bad Practice")
					)
			);
		}
	},

	ANALYSIS_PROFILE_VERSION_158() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			// Combines four fixed migration lists in this order: internal checks, SonarLint,
			// SonarLint C# and clang-tidy.
			List<IJsonMigration> migrations = new ArrayList<>();
			migrations.addAll(MigrationVersion158VariousUpdates.MIGRATION_158_INTERNAL_MIGRATIONS);
			migrations.addAll(MigrationVersion158VariousUpdates.MIGRATION_158_SONARLINT_MIGRATIONS);
			migrations.addAll(MigrationVersion158VariousUpdates.MIGRATION_158_SONARLINT_CS_MIGRATIONS);
			migrations.addAll(MigrationVersion158VariousUpdates.MIGRATION_158_CLANG_TIDY_MIGRATIONS);

			return new JsonMigrator(migrations);
		}
	},

	ANALYSIS_PROFILE_VERSION_159() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			List<IJsonMigration> migrations = new ArrayList<>(MigrationVersion159ESLintUpdates.MIGRATION_159_CHECK_MIGRATIONS);
			return new JsonMigrator(migrations);
		}
	},

	ANALYSIS_PROFILE_VERSION_160() {
		@Override
		public @NonNull IJsonMigrator getMigrator(@Language("JSON") String json, Context context) throws MigrationException {
			// Tools are copied into a HashSet, so adding SECURITY_CODE_SCAN below cannot create a
			// duplicate entry if it is already listed.
			Set<String> toolsInUse = new HashSet<>(AnalysisProfileMigrationUtils.getToolsInUseJson(json));
			if (!toolsInUse.contains("RAEX")) {
				// no need for migration if RAEX is not active
				return JsonMigrator.NO_OP_MIGRATOR;
			}

			// Security Code Scan is added next to RAEX. The "tools" array is then rebuilt from the
			// HashSet, so its element order no longer follows the input.
			toolsInUse.add(EAnalysisTool.SECURITY_CODE_SCAN.name());
			ObjectNode analysisProfileAsJsonObject = AnalysisProfileMigrationUtils.getAnalysisProfileObjectNode(json);
			analysisProfileAsJsonObject.set("tools", new ObjectMapper().valueToTree(toolsInUse));
			// The profile is re-serialized, so the check migrations below run on a document that
			// already lists the new tool.
			json = JsonUtils.serializeToJSON(analysisProfileAsJsonObject);

			List<IJsonMigration> migrations = new ArrayList<>(MigrationVersion160SecurityCodeScan.MIGRATION_160_CHECK_MIGRATIONS);
			// The check migrations run immediately, and their output becomes a fixed result, so
			// the tool addition is part of what the caller receives.
			return new JsonMigratorWithKnownResult(new JsonMigrator(migrations).migrate(json));
		}
	},

	/** No-op migration. */
	ANALYSIS_PROFILE_VERSION_161() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			return JsonMigrator.NO_OP_MIGRATOR;
		}
	},

	ANALYSIS_PROFILE_VERSION_162() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			List<IJsonMigration> migrations = new ArrayList<>();

			migrations.add(new ConfigurationOptionReplacement("line_length.ignores urls",
					"line_length.ignores_urls",
					"Bad Practice"));
			migrations.add(new ConfigurationOptionReplacement("line_length.ignores function declarations",
					"line_length.ignores_function_declarations",
					"Bad Practice"));
			migrations.add(new ConfigurationOptionReplacement("line_length.ignores comments",
					"line_length.ignores_comments",
					"Bad Practice"));
			migrations.add(new ConfigurationOptionReplacement("line_length.ignores interpolated strings",
					"line_length.ignores_interpolated_strings",
					"Bad Practice"));

			return new JsonMigrator(migrations);
		}
	},

	ANALYSIS_PROFILE_VERSION_163() {
		@Override
		public @NonNull IJsonMigrator getMigrator(@Language("JSON") String json, Context context) throws MigrationException {
			// As in version 160, the tools are read only to test whether RAEX is active; profiles
			// without it get no migration.
			Set<String> toolsInUse = new HashSet<>(AnalysisProfileMigrationUtils.getToolsInUseJson(json));
			if (!toolsInUse.contains("RAEX")) {
				// no need for migration if RAEX is not active
				return JsonMigrator.NO_OP_MIGRATOR;
			}

			// The RAEX executable path global option is removed from the parsed profile before the
			// per-group check deletions are collected.
			ObjectNode analysisProfileAsJsonObject = AnalysisProfileMigrationUtils.getAnalysisProfileObjectNode(json);
			ObjectNode options = (ObjectNode) analysisProfileAsJsonObject.get("options");
			options.remove("RA\u00cbX executable path");
			// Setting "options" again stores the same node that was just edited in place.
			analysisProfileAsJsonObject.set("options", options);

			List<ConfigurationOptionDeletion> deletions = new ArrayList<>();
			// For each analysis group with an "options" object, one deletion is queued for every
			// listed Security Code Scan check ID present in that group. Groups without options are
			// skipped. A check ID present in two groups therefore yields two deletions.
			for (Map.Entry<String, ObjectNode> groupEntry : AnalysisProfileMigrationUtils.getAnalysisGroupsByName(analysisProfileAsJsonObject).entrySet()) {

				JsonNode optionsInGroup = groupEntry.getValue().get("options");
				if (optionsInGroup == null) {
					continue;
				}

				String groupName = groupEntry.getKey();
				MigrationVersion163RemoveDeletedSecurityCodeScanChecks.SECURITY_CODE_SCAN_CHECKS_TO_DELETE
						.forEach(checkId -> {
							if (optionsInGroup.has(checkId)) {
								deletions.add(new ConfigurationOptionDeletion(checkId, groupName));
							}
						});
			}

			// The deletions run at once on the JSON from which the executable path was already
			// removed, and the output is returned as a fixed result.
			return new JsonMigratorWithKnownResult(new JsonMigrator(deletions).migrate(JsonUtils.serializeToJSON(analysisProfileAsJsonObject)));
		}
	},

	ANALYSIS_PROFILE_VERSION_164() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			List<IJsonMigration> migrations = new ArrayList<>();

			// Replaces the old "Column Threshold" option by the new object
			// threshold option.
			migrations.add(new ConfigurationOptionReplacement("Column Threshold",
					"SQL SELECT INTO unique object count - Object Threshold",
					"Bad Practice"));
			// The same rename from "Column Threshold" to the object threshold option is queued for
			// group "IFS Checks" as well as for "Bad Practice".
			migrations.add(new ConfigurationOptionReplacement("Column Threshold",
					"SQL SELECT INTO unique object count - Object Threshold",
					"IFS Checks"));

			return new JsonMigrator(migrations);
		}
	},

	ANALYSIS_PROFILE_VERSION_165() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context)
				throws MigrationException {
			Set<String> languages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(json);
			// Language names are compared through the ELanguage enum names. {ESQL} deletes the
			// runtime literal concatenation check, while {ESQL, PLSQL} and {PLSQL} keep it.
			if (languages.contains(ELanguage.ESQL.name()) && !languages.contains(ELanguage.PLSQL.name())) {
				return new JsonMigrator(List.of(
						new ConfigurationOptionDeletion("cqse-runtime-literal-concatenation",
								"Runtime Performance")
				));
			}

			return JsonMigrator.NO_OP_MIGRATOR;
		}
	},

	/**
	 * Removes the 'Ignore partial classes' option from the group 'Unused Code'.
	 */
	ANALYSIS_PROFILE_VERSION_166() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			return new JsonMigrator(List.of(
				new ConfigurationOptionDeletion("Ignore partial classes", "Unused Code")
			));
		}
	},

	/**
	 * Removes the clang-analyzer-apiModeling.StdCLibraryFunctions check from group 'API Misuse'.
	 */
	ANALYSIS_PROFILE_VERSION_167() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			return new JsonMigrator(List.of(
				new ConfigurationOptionDeletion("clang-analyzer-apiModeling.StdCLibraryFunctions", "API Misuse")
			));
		}
	},

	/**
	 * Renames the 'Max (kotlin:S104)' option in group 'File Length' to 'max (kotlin:S104)'.
	 */
	ANALYSIS_PROFILE_VERSION_168() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			return new JsonMigrator(List.of(
				new ConfigurationOptionReplacement("Max (kotlin:S104)", "max (kotlin:S104)", "File Length")
			));
		}
	},

	/**
	 * Renames the ternary operator options in group 'Bad Practice'.
	 */
	ANALYSIS_PROFILE_VERSION_169(){
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			List<IJsonMigration> migrations = List.of(
					new ConfigurationOptionReplacement(
							"Allow only simple ternary operators",
							"Allow non-nested simple ternary operators", "Bad Practice"
					),
					new ConfigurationOptionReplacement(
							"Allow only single-line ternary expressions",
							"Allow single-line non-nested ternary expressions", "Bad Practice"
					)
			);
			return new JsonMigrator(migrations);
		}
	},

	/**
	 * Migrates the exception catching checks.
	 */
	ANALYSIS_PROFILE_VERSION_170(){
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			return new JsonMigrator(MigrationVersion170ExceptionCatching.MIGRATIONS);
		}
	},

	/**
	 * Deletes the options 'Unused function' and 'Unused struct member' from group 'Unused Code'.
	 */
	ANALYSIS_PROFILE_VERSION_171() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			return new JsonMigrator(
					new ConfigurationOptionDeletion(
							"Unused function",
							"Unused Code"
					),
					new ConfigurationOptionDeletion(
							"Unused struct member",
							"Unused Code"
					)
			);
		}
	},

	/**
	 * Merges duplicate code clones groups.
	 */
	ANALYSIS_PROFILE_VERSION_172() {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json, Context context)
				throws MigrationException {
			// The helper returns the merged JSON. An unchanged string yields the no-op migrator,
			// and any change is returned as a fixed result.
			String resultJson = AnalysisProfileMigrationUtils.mergeDuplicateCodeClonesGroups(json);
			if (resultJson.equals(json)) {
				return JsonMigrator.NO_OP_MIGRATOR;
			}
			return new JsonMigratorWithKnownResult(resultJson);
		}
	},

	/**
	 * Renames the option "Ignore missing default cases of switch statements" in group "Error-prone Practices" to
	 * "Ignore missing default cases in switch statements over enums".
	 */
	ANALYSIS_PROFILE_VERSION_173() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			return new JsonMigrator(
					new ConfigurationOptionReplacement("Ignore missing default cases of switch statements",
							"Ignore missing default cases in switch statements over enums", "Error-prone Practices")
			);
		}
	},

	/**
	 * Migrates the cross-component clone configuration.
	 */
	ANALYSIS_PROFILE_VERSION_174() {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json, Context context) throws MigrationException {
			// Same pattern as version 172: the cross-component clone helper rewrites the JSON, and
			// only a changed string is returned as a fixed result.
			String resultJson = V174CrossComponentCloneMigration.migrate(json);
			if (resultJson.equals(json)) {
				return JsonMigrator.NO_OP_MIGRATOR;
			}
			return new JsonMigratorWithKnownResult(resultJson);
		}
	},

	/**
	 * Converts option values that name an {@link EFindingEnablement} to uppercase.
	 */
	ANALYSIS_PROFILE_VERSION_175() {
		@Override
		public @NonNull IJsonMigrator getMigrator(@Language("JSON") String json, Context context) throws MigrationException {
			// Edits the parsed profile in place. Each analysis group's options are read into a
			// map, values naming a finding enablement in any letter case are uppercased, and the
			// map replaces the group's "options" object.
			ObjectNode profile = AnalysisProfileMigrationUtils.getAnalysisProfileObjectNode(json);

			List<ObjectNode> analysisGroups = AnalysisProfileMigrationUtils.getAnalysisGroups(profile);

			for (ObjectNode analysisGroup : analysisGroups) {
				Map<String, String> options = AnalysisProfileMigrationUtils.getOptionsInUse(analysisGroup);

				// Inside forEach, only values of existing keys are overwritten, so the map's key
				// set does not change during iteration.
				options.forEach((option, optionValue) -> {
					// A value that matches an EFindingEnablement constant name ignoring case, for
					// example one written in lower case, is stored in upper case. A value matching
					// no constant is put back unchanged.
					boolean optionIsFindingEnablement = Arrays.stream(EFindingEnablement.values())
							.anyMatch(enablement -> enablement.name().equalsIgnoreCase(optionValue));

					if (optionIsFindingEnablement) {
						options.put(option, optionValue.toUpperCase());
					} else {
						options.put(option, optionValue);
					}
				});

				// The group's "options" node is replaced even when no value changed.
				analysisGroup.set("options",
						JsonUtils.getObjectMapper().valueToTree(options));
			}

			// The profile is returned as a fixed result for every input, including one with no
			// enablement values.
			return new JsonMigratorWithKnownResult(profile);
		}
	},

	/**
	 * Deletes and renames several SwiftLint options.
	 */
	ANALYSIS_PROFILE_VERSION_176() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			// Fourteen SwiftLint options are deleted first. Then two camel-case option names in
			// group "Formatting" are renamed to snake case.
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
			migrations.add(new ConfigurationOptionDeletion("expiring_todo.reached_or_passed_expiry_severity", "Task Tags"));
			migrations.add(new ConfigurationOptionDeletion("private_unit_test.error", "Test Smells"));
			migrations.add(new ConfigurationOptionDeletion("private_unit_test.warning", "Test Smells"));

			migrations.add(new ConfigurationOptionReplacement("multiline_parameters.allowsSingleLine",
					"multiline_parameters.allows_single_line", "Formatting"));
			migrations.add(new ConfigurationOptionReplacement("opening_brace.allowMultilineFunc",
					"opening_brace.allow_multiline_func", "Formatting"));

			return new JsonMigrator(migrations);
		}
	},

	/**
	 * Deletes the check "@typescript-eslint/no-redundant-type-constituents" from the group "Possible Bugs".
	 */
	ANALYSIS_PROFILE_VERSION_177() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			ConfigurationOptionDeletion deletion = new ConfigurationOptionDeletion("@typescript-eslint/no-redundant-type-constituents", "Possible Bugs");
			List<IJsonMigration> migrations = List.of(deletion);

			return new JsonMigrator(migrations);
		}
	},

	/**
	 * Renames the <code>Cross Component Clones: Architecture filename</code> option in group <code>Code Clones</code>
	 * to <code>Component-based Clone Analysis: Architecture filename</code>.
	 */
	ANALYSIS_PROFILE_VERSION_178() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			return new JsonMigrator(
					new ConfigurationOptionReplacement(
							"Cross Component Clones: Architecture filename",
							"Component-based Clone Analysis: Architecture filename",
							"Code Clones"
					)
			);
		}
	},

	/**
	 * Migrates the conditional statements options for Swift.
	 */
	ANALYSIS_PROFILE_VERSION_179() {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json, Context context) throws MigrationException {
			String resultJson = ConditionalStatementsSwiftMigrator.migrate(json);
			if (resultJson.equals(json)) {
				return JsonMigrator.NO_OP_MIGRATOR;
			}
			return new JsonMigratorWithKnownResult(resultJson);
		}
	},

	/**
	 * Removes test identification patterns that are invalid or have no capturing group.
	 */
	ANALYSIS_PROFILE_VERSION_180() {
		@Override
		public @NonNull IJsonMigrator getMigrator(@Language("JSON") String json, Context context) throws MigrationException {
			// Reads the global options map. A profile without "Test identification patterns" is
			// left unchanged.
			ObjectNode profile = AnalysisProfileMigrationUtils.getAnalysisProfileObjectNode(json);
			Map<String, String> options = AnalysisProfileMigrationUtils.getOptionsInUse(profile);

			String optionName = "Test identification patterns";
			String testIdentificationPatterns = options.get(optionName);
			if (testIdentificationPatterns == null) {
				// nothing to do if the option is not present
				return JsonMigrator.NO_OP_MIGRATOR;
			}

			try {
				// The option value is parsed as a list of string pairs. Only pairs whose second
				// element is a valid extraction pattern are kept, in their original order.
				PairList<String, String> patterns = StringValuePairListOptionDescriptor.parseFromString(testIdentificationPatterns);
				patterns = patterns.stream()
						.filter(pattern -> isValidTestExtractionPattern(pattern.getSecond()))
						.collect(PairList.toPairList());

				// The filtered pairs are converted back into the option's string form and stored
				// under the same option name.
				options.put(optionName, StringValuePairListOptionDescriptor.getValueAsString(patterns));
			} catch (ProjectConfigurationException e) {
				// on malformed configs, we reset the option to empty
				options.put(optionName, "");
			}

			// The whole options map is written back into the profile, which is then returned as a
			// fixed result.
			profile.set("options", JsonUtils.getObjectMapper().valueToTree(options));
			return new JsonMigratorWithKnownResult(profile);
		}

		// A pattern qualifies when it compiles and has at least one capturing group. groupCount
		// depends only on the pattern, so a matcher on the empty string is enough. "(.*)Test" has
		// one group and is kept. ".*Test" and "(?:a)b" have none and are dropped. "(" fails to
		// compile and is dropped.
		private static boolean isValidTestExtractionPattern(String pattern) {
			try {
				Pattern compiledPattern = Pattern.compile(pattern);
				Matcher matcher = compiledPattern.matcher("");
				if (matcher.groupCount() >= 1) {
					return true;
				}
				return false;
			} catch (PatternSyntaxException e) {
				return false;
			}
		}
	},

	/**
	 * Removes the findings density options from all quality indicators of profiles that only use natural
	 * languages.
	 */
	ANALYSIS_PROFILE_VERSION_181() {
		@Override
		public @NonNull IJsonMigrator getMigrator(@Language("JSON") String json, Context context) throws MigrationException {
			// Every language in use must be one of the three natural-language kinds; any other
			// language makes this a no-op. An empty language set passes the loop, so the removal
			// also runs for it.
			Set<String> analysisProfileLanguages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(json);
			Set<String> naturalLanguages = Set.of("NL_TESTS", "NL_ISSUES", "NL_REQUIREMENTS");
			for (String analysisProfileLanguage : analysisProfileLanguages) {
				if (!naturalLanguages.contains(analysisProfileLanguage)) {
					return JsonMigrator.NO_OP_MIGRATOR;
				}
			}

			ObjectNode profileNode = AnalysisProfileMigrationUtils.getAnalysisProfileObjectNode(json);
			// Profiles whose quality indicators cannot be found are left unchanged.
			ArrayNode qualityIndicators = AnalysisProfileMigrationUtils.getQualityIndicators(profileNode);
			if (qualityIndicators == null) {
				return JsonMigrator.NO_OP_MIGRATOR;
			}

			// Indicators without "options" are skipped. For the others, the options node must be a
			// JSON object, or the checked cast fails.
			for (JsonNode indicator : qualityIndicators) {
				if (!indicator.has("options")) {
					continue;
				}

				ObjectNode options = CCSMAssert.checkedCast(indicator.get("options"), ObjectNode.class);

				// All three Findings Density options are removed from the indicator; removing an
				// absent key leaves the node as it was.
				options.remove("Findings Density");
				options.remove("Findings Density (Red)");
				options.remove("Findings Density (Yellow)");
			}

			return new JsonMigratorWithKnownResult(profileNode);
		}
	},

	/**
	 * Renames the clone options in the groups "Code Clones" and "Specification Clones".
	 */
	ANALYSIS_PROFILE_VERSION_182() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			// The same old names ("Minimal clone length", "Allow gaps", "Clone instance limit")
			// get different new names per group: code clone names in "Code Clones" and spec item
			// names in "Specification Clones". The latter group also gets the path pattern rename.
			return new JsonMigrator(
					new ConfigurationOptionReplacement("Minimal clone length",
							"Minimal code clone length", "Code Clones"),
					new ConfigurationOptionReplacement("Allow gaps",
							"Allow code gaps", "Code Clones"),
					new ConfigurationOptionReplacement("Clone instance limit",
							"Code clone instance limit", "Code Clones"),

					new ConfigurationOptionReplacement("Minimal clone length",
							"Minimal spec item clone length", "Specification Clones"),
					new ConfigurationOptionReplacement("Allow gaps",
							"Allow spec item gaps", "Specification Clones"),
					new ConfigurationOptionReplacement("Clone instance limit",
							"Spec item clone instance limit", "Specification Clones"),
					new ConfigurationOptionReplacement("Exclude Path Patterns",
							"Exclude Spec Item Patterns", "Specification Clones")

			);
		}
	},

	/**
	 * Deletes several options from their groups.
	 */
	ANALYSIS_PROFILE_VERSION_183() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			// Deletes eleven Cppcheck-style options from four groups, ordered by group; eight of
			// them are in "Possible Bugs".
			return new JsonMigrator(
					new ConfigurationOptionDeletion("Buffer is being written before its old content has been used", "Bad Practice"),
					new ConfigurationOptionDeletion("Address of an auto-variable is returned", "Error-prone Practices"),
					new ConfigurationOptionDeletion("Possible leak in public functin", "Memory Leaks"),
					new ConfigurationOptionDeletion("Address of function parameter returned", "Possible Bugs"),
					new ConfigurationOptionDeletion("Deallocating a deallocated pointer", "Possible Bugs"),
					new ConfigurationOptionDeletion("Pointer to local array variable returned", "Possible Bugs"),
					new ConfigurationOptionDeletion("Reading from an empty container", "Possible Bugs"),
					new ConfigurationOptionDeletion("The allocated size is not a multiple of the underlying type's size", "Possible Bugs"),
					new ConfigurationOptionDeletion("Using an uninitialized string", "Possible Bugs"),
					new ConfigurationOptionDeletion("Using an uninitialized variable", "Possible Bugs"),
					new ConfigurationOptionDeletion("Wrong pipe parameter size", "Possible Bugs")
			);
		}
	},

	/**
	 * Migrates the magic number usage options.
	 */
	ANALYSIS_PROFILE_VERSION_184 {

		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			// The whole magic number usage migration is a single dedicated migration object
			// wrapped in a JsonMigrator.
			return new JsonMigrator(
					new AnalysisProfileVersion184MagicNumberUsageOptions()
			);
		}
	},

	/**
	 * Migrates the Cppcheck options to use check IDs.
	 */
	ANALYSIS_PROFILE_VERSION_185 {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			return new JsonMigrator(
					MigrateVersion185CppcheckUseCheckID.getMigrations()
			);
		}
	},

	/**
	 * Renames the option "Clones" in group "Specification Clones" to "spec-item-clones".
	 */
	ANALYSIS_PROFILE_VERSION_186 {

		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			return new JsonMigrator(
					new ConfigurationOptionReplacement("Clones", "spec-item-clones", "Specification Clones")
			);
		}
	},

	/**
	 * Renames the system variable options.
	 */
	ANALYSIS_PROFILE_VERSION_187 {

		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			// Four renames. Three in group "Usage of System Fields" drop the "(SY-...)" wording.
			// One in "Hard-Coded Credentials" extends the SY-UNAME option name.
			return new JsonMigrator(
					new ConfigurationOptionReplacement("Control flow depending on system variable (SY-...) - relevant system fields",
							"Control flow depending on system variables - relevant system variables", "Usage of System Fields"),
					new ConfigurationOptionReplacement("Usage of system variables (SY-...) - relevant system fields",
							"Usage of system variables - relevant system variables", "Usage of System Fields"),
					new ConfigurationOptionReplacement("Usage of system variables (SY-...) - ignore control statements",
							"Usage of system variables - ignore control statements", "Usage of System Fields"),
					new ConfigurationOptionReplacement("Hard-coded user name - Ignore in context of SY-UNAME",
							"Hard-coded user name - Ignore in context of SY-UNAME or ABAP context info class", "Hard-Coded Credentials")
			);
		}
	},

	ANALYSIS_PROFILE_VERSION_188() {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			// Deletes nine SonarLint rule options: seven from "Critical and Suspicious Statements"
			// and one each from "Insufficient Authority Checks" and "Logging".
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

			return new JsonMigrator(migrations);
		}
	},
    /**
     * Deletes the global option "Disable clone-based move tracking".
     */
	ANALYSIS_PROFILE_VERSION_189 {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			return new JsonMigrator(
					new GlobalOptionDeletion("Disable clone-based move tracking")
			);

		}
	},
    /**
     * Deletes the option "boostForeachError" from group "Possible Bugs".
     */
    ANALYSIS_PROFILE_VERSION_190 {
        @Override
        public @NonNull JsonMigrator getMigrator(String json, Context context) {	
        	return new JsonMigrator(
        			new ConfigurationOptionDeletion("boostForeachError", "Possible Bugs")
			);
        }
    },
    /**
     * Moves several premium checks from misspelled groups to the correct groups.
     */
    ANALYSIS_PROFILE_VERSION_191 {
        @Override
        public @NonNull JsonMigrator getMigrator(String json, Context context) {
            // Each replacement keeps the check name and changes only the group, from the first
            // group name given to the second; four premium checks are moved.
            return new JsonMigrator(
            		new ConfigurationOptionReplacement("premium-ignoredReturnValue", 
                        "Error-prone Practice", 
                        "premium-ignoredReturnValue", 
                        "Error-prone Practices"),
                    new ConfigurationOptionReplacement("premium-misra-cpp-2023-5.13.7", 
                        "Possible Bugs-cpp", 
                        "premium-misra-cpp-2023-5.13.7", 
                        "Possible Bugs"),
                    new ConfigurationOptionReplacement("premium-misra-c-2023-12.6", 
                        "Error-prone Practices Bugs", 
                        "premium-misra-c-2023-12.6", 
                        "Error-prone Practices"),
                    new ConfigurationOptionReplacement("premium-cert-dcl40-c", 
                        "Eror-prone Practices", 
                        "premium-cert-dcl40-c", 
                        "Error-prone Practices")
        	);
        }
    },
    /**
     * Deletes the options of group "Code review".
     */
    ANALYSIS_PROFILE_VERSION_192 {
        @Override
        public @NonNull JsonMigrator getMigrator(String json, Context context) {
            List<IJsonMigration> migrations = List.of(
                 new ConfigurationOptionDeletion("Disable browser-based rating", "Code review"),
                 new ConfigurationOptionDeletion("Read in-file ratings", "Code review")
            );
            return new JsonMigrator(migrations);
        }
    },
    /**
     * Renames the JavaScript naming options to JavaScript/TypeScript naming options.
     */
    ANALYSIS_PROFILE_VERSION_193 {
        @Override
        public @NonNull JsonMigrator getMigrator(String xmlOrJson, Context context) {

            // All ten renames stay within group "Naming". Each replaces "JavaScript" with
            // "JavaScript/TypeScript" in the option name.
            String analysisGroup = "Naming";
            List<IJsonMigration> migrations = List.of(
                 new ConfigurationOptionReplacement("JavaScript naming conventions",
                	 "JavaScript/TypeScript naming conventions", analysisGroup),	
                	 
                 new ConfigurationOptionReplacement("Regex for JavaScript attributes",
                     "Regex for JavaScript/TypeScript attributes", analysisGroup),
                     
                 new ConfigurationOptionReplacement("Regex for JavaScript classes",
                    "Regex for JavaScript/TypeScript classes", analysisGroup),
                    
                 new ConfigurationOptionReplacement("Regex for JavaScript constants",
                    "Regex for JavaScript/TypeScript constants", analysisGroup),
                    
                 new ConfigurationOptionReplacement("Regex for JavaScript function parameters",
                    "Regex for JavaScript/TypeScript function parameters", analysisGroup),
                    
                 new ConfigurationOptionReplacement("Regex for JavaScript functional components",
                    "Regex for JavaScript/TypeScript functional components", analysisGroup),
                    
                 new ConfigurationOptionReplacement("Regex for JavaScript functions",
                    "Regex for JavaScript/TypeScript functions", analysisGroup),
                    
                 new ConfigurationOptionReplacement("Regex for JavaScript global variables",
                    "Regex for JavaScript/TypeScript global variables", analysisGroup),
                    
                 new ConfigurationOptionReplacement("Regex for JavaScript local variables",
                    "Regex for JavaScript/TypeScript local variables", analysisGroup),
                    
                 new ConfigurationOptionReplacement("Regex for JavaScript namespaces",
                    "Regex for JavaScript/TypeScript namespaces", analysisGroup)
            );
            
            return new JsonMigrator(migrations);
        }
    },
    /**
     * Moves the check "strict_sql" from group "Possible Bugs" to group "Bad Practice" for ABAP profiles.
     */
    ANALYSIS_PROFILE_VERSION_194 {
        @Override
        public @NonNull JsonMigrator getMigrator(String xmlOrJson, Context context) throws MigrationException {

            // Only ABAP profiles get the move of strict_sql, and the replacement is created with
            // the flag true; all others keep the check where it is.
            Set<String> languages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(xmlOrJson);
            if (languages.contains("ABAP")) {
                return new JsonMigrator(new ConfigurationOptionReplacement("strict_sql",
                		"Possible Bugs",
                        "strict_sql",
                        "Bad Practice", true));
            }

            return JsonMigrator.NO_OP_MIGRATOR;
        }
    },
    /**
     * Separates the Cppcheck checks depending on the languages in use.
     */
    ANALYSIS_PROFILE_VERSION_195 {
        @Override
        public @NonNull JsonMigrator getMigrator(String json, Context context) throws MigrationException {
        	// The Cppcheck separation migrations are chosen from the languages read out of this
        	// profile's JSON.
        	return new JsonMigrator(MigrateVersion195CppcheckSeparateChecks.getMigrations(
					AnalysisProfileMigrationUtils.getLanguagesInUseJson(json)));
        }
    },
    /**
     * Applies the SonarLint update migrations.
     */
    ANALYSIS_PROFILE_VERSION_196 {

        @Override
        public @NonNull JsonMigrator getMigrator(String xmlOrJson, Context context) {
            return new JsonMigrator(V195SonarLintUpdateMigration.MIGRATIONS);
        }
    },
    /**
     * Renames the global option "jQAssistant Project Findings File".
     */
    ANALYSIS_PROFILE_VERSION_197 {
        @Override
        public @NonNull JsonMigrator getMigrator(String json, Context context) {
            return new JsonMigrator(
                    new GlobalOptionReplacement("jQAssistant Project Findings File",
                            "jQAssistant Project Findings Files")
            );
        }
    },
	/**
	 * Deletes options of group 'Possible Bugs' that do not apply to the languages in the analysis profile.
	 */
	ANALYSIS_PROFILE_VERSION_198 {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context)
				throws MigrationException {
			// Each block deletes options belonging to absent languages. {JAVA} deletes the C#
			// asserts option and the malloc option and keeps the rest. {C} deletes every option
			// except the malloc one.
			Set<String> languages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(json);

			List<IJsonMigration> migrations = new ArrayList<>();

			if (!languages.contains("CS") && !languages.contains("JAVA")) {
				migrations.add(new ConfigurationOptionDeletion("Custom assert methods", "Possible Bugs"));
				migrations.add(new ConfigurationOptionDeletion("Token stream transformations", "Possible Bugs"));
			}

			if (!languages.contains("JAVA")) {
				migrations.add(new ConfigurationOptionDeletion("Java: JUnit asserts", "Possible Bugs"));
				migrations.add(new ConfigurationOptionDeletion("Java: JUnit version", "Possible Bugs"));
			}

			if (!languages.contains("CS")) {
				migrations.add(new ConfigurationOptionDeletion("C#: NUnit/xUnit.NET/MSTest asserts", "Possible Bugs"));
			}

			if (!languages.contains("C") && !languages.contains("CPP")) {
				migrations.add(new ConfigurationOptionDeletion("Ignore null-pointer dereference for pointers assigned by malloc", "Possible Bugs"));
			}

			return new JsonMigrator(migrations);
		}
	},
	/**
	 * Microsoft-C++/CLI language is not a modifier/option of C++ language anymore, but a separate language.
	 * "Enable Microsoft-C++/Cli support" option is not needed anymore.
	 * If the option is enabled, the C++ language is exchanged for Microsoft C++/CLI.
	 */
	ANALYSIS_PROFILE_VERSION_199 {
		@Override
		public @NonNull JsonMigrator getMigrator(String xmlOrJson, Context context)
				throws MigrationException {

			Set<String> languages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(xmlOrJson);
			// without C++ language we do not need to migrate
			if (!languages.contains("CPP")) {
				return JsonMigrator.NO_OP_MIGRATOR;
			}
			// The anonymous migration handles the Microsoft C++/CLI option itself. The options and
			// languages used in doMigrateJson are members inherited from
			// ConfigurationOptionMigrationBase.
			return new JsonMigrator(new ConfigurationOptionMigrationBase("Enable Microsoft-C++/Cli support", "group is irrelevant here") {
				@Override
				protected void doMigrateJson(ObjectNode analysisProfile) {
					// Only the text "true" switches the profile's language from CPP to "MS
					// C++/CLI". The option is removed on every call that reaches this line,
					// whatever its value.
					if (options.get("Enable Microsoft-C++/Cli support").textValue().equals("true")) {
						languages.remove("CPP");
						languages.add("MS C++/CLI");
					}
					options.remove("Enable Microsoft-C++/Cli support");
				}
			});
		}
	},
	/**
	 * Migrates the external finding type IDs.
	 */
	ANALYSIS_PROFILE_VERSION_200 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson, Context context)
				throws MigrationException {
			// The migrations are built from the context's global storage system. A
			// StorageException while building them is rethrown as MigrationException.
			try {
				return new JsonMigrator(
						V200ExternalFindingTypeIds.getMigrations(context.globalStorageSystem()));
			} catch (StorageException e) {
				throw new MigrationException(e);
			}
		}
	},
	ANALYSIS_PROFILE_VERSION_201 {
		@Override
		public @NonNull JsonMigrator getMigrator(String xmlOrJson, Context context) {
			// Add the new global option to enable test gap analysis, Pareto
			// optimization and test impact analysis.
			return new JsonMigrator(new GlobalBooleanOptionAddition("Enable Test Gap Analysis, Pareto Optimization and Test Impact Analysis", true));
		}
	},
	/**
	 * Deletes the option "Clone Coverage" from the group "Specification Clones".
	 */
	ANALYSIS_PROFILE_VERSION_202 {
		@Override
		public @NonNull JsonMigrator getMigrator(String xmlOrJson, Context context) {
			return new JsonMigrator(
					new ConfigurationOptionDeletion("Clone Coverage","Specification Clones"));
		}
	},
	/**
	 * Moves the check "premium-misra-cpp-2023-19.3.1" from group "Possible Bugs" to group "Bad Practice".
	 */
	ANALYSIS_PROFILE_VERSION_203 {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			return new JsonMigrator(
					new ConfigurationOptionReplacement("premium-misra-cpp-2023-19.3.1",
							"Possible Bugs",
							"premium-misra-cpp-2023-19.3.1",
							"Bad Practice", true)
			);
		}
	},
	/**
	 * Deletes the options 'Excluded function names' and 'cqse-compatible-declaration-shall-be-visible'
	 * from group 'Bad Practice' for profiles with C++-like languages but neither C nor Objective-C.
	 */
	ANALYSIS_PROFILE_VERSION_204 {
		@Override
		public @NonNull JsonMigrator getMigrator(String xmlOrJson, Context context)
				throws MigrationException {
			// Deletion requires that neither C nor Objective-C is in use and that at least one of
			// CPP, OBJECTIVE_CPP, CPP_MS_CLI or OPEN_CL is. {CPP} deletes both options. {CPP, C}
			// and {JAVA} leave them.
			Set<String> languages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(xmlOrJson);
			if (!languages.contains("C") && !languages.contains("OBJECTIVE_C")) {
				if (!languages.contains("CPP") && !languages.contains("OBJECTIVE_CPP") && !languages.contains("CPP_MS_CLI") && !languages.contains("OPEN_CL")) {
					return JsonMigrator.NO_OP_MIGRATOR;
				}
				return new JsonMigrator(List.of(
						new ConfigurationOptionDeletion("Excluded function names",
								"Bad Practice"),
						new ConfigurationOptionDeletion("cqse-compatible-declaration-shall-be-visible",
								"Bad Practice")
				));
			}
			return JsonMigrator.NO_OP_MIGRATOR;
		}
	},
	/**
	 * Removes the test smell group.
	 */
	ANALYSIS_PROFILE_VERSION_205 {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			List<IJsonMigration> migrations = new ArrayList<>(MigrationVersion205RemoveTestSmellGroup.MIGRATION_205_CHECK_MIGRATIONS);
			return new JsonMigrator(migrations);
		}
	},
	/**
	 * Replaces the option <code>javascript_buf_rule-buffer-noassert</code> by
	 * <code>javascript_buf_rule-buffer-noassert-read</code> and
	 * <code>javascript_buf_rule-buffer-noassert-write</code> and deletes
	 * <code>rules_lgpl_javascript_memory_rule-buffer-noassert</code>.
	 */
	ANALYSIS_PROFILE_VERSION_206 {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			// All three migrations use one group name. There is one deletion, and the old noassert
			// option is then replaced twice: first by the read variant with flag false, then by
			// the write variant with flag true.
			String criticalStatements = "Critical and Suspicious Statements";

			List<IJsonMigration> migrations = List.of(
					new ConfigurationOptionDeletion("rules_lgpl_javascript_memory_rule-buffer-noassert", criticalStatements),
					new ConfigurationOptionReplacement("javascript_buf_rule-buffer-noassert", criticalStatements, "javascript_buf_rule-buffer-noassert-read", criticalStatements, false),
					new ConfigurationOptionReplacement("javascript_buf_rule-buffer-noassert", criticalStatements, "javascript_buf_rule-buffer-noassert-write", criticalStatements, true)
			);

			return new JsonMigrator(migrations);
		}
	},
	/**
	 * Moves the check "cqse-avoid-insecure-hash-algorithms" from group "Insufficient Authority Checks"
	 * to group "Weak Cryptography".
	 */
	ANALYSIS_PROFILE_VERSION_207 {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			return new JsonMigrator(List.of(
					new ConfigurationOptionReplacement("cqse-avoid-insecure-hash-algorithms",
							"Insufficient Authority Checks",
							"cqse-avoid-insecure-hash-algorithms", "Weak Cryptography")
			));
		}
	},
	/**
	 * Renames the check "cqse-abap-check-usage-released-apis-tier1" to
	 * "cqse-abap-usage-of-released-apis".
	 */
	ANALYSIS_PROFILE_VERSION_208 {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			// Uses the three-argument form: the ABAP released-APIs check is renamed within group
			// "Compatibility".
			return new JsonMigrator(List.of(
					new ConfigurationOptionReplacement("cqse-abap-check-usage-released-apis-tier1",
							"cqse-abap-usage-of-released-apis",
							"Compatibility")
			));
		}
	},
	/**
	 * Migrates quality indicators and categories of the SonarLint checks.
	 */
	ANALYSIS_PROFILE_VERSION_209 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json, Context context) {
			// The data-driven SonarLint migration for version 208, with flag true, is unpacked
			// into its inner migrations. These are wrapped in a new JsonMigrator.
			List<IJsonMigration> migrations = DataDrivenFindingMigration
							.migrateQualityIndicatorAndCategory(EAnalysisProfileVersion.class,
									"/META-INF/migrations/sonarlint/", 208, true)
					.getInnerMigrations();

			return new JsonMigrator(migrations);
		}
	},
	/**
	 * Deletes the option "premium-boostForeachError" from group "Possible Bugs".
	 */
	ANALYSIS_PROFILE_VERSION_210 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json, Context context) {
			return new JsonMigrator(List.of(
					new ConfigurationOptionDeletion("premium-boostForeachError", "Possible Bugs")
			));
		}
	},
	/**
	 * Fixes the faulty migration of version 204.
	 */
	ANALYSIS_PROFILE_VERSION_211 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json, Context context) throws MigrationException {
			// The returned migrator is a dedicated object constructed with the context's global
			// storage system rather than a JsonMigrator.
			return new V211FixFaultyMigration204(context.globalStorageSystem());
		}
	},
	/**
	 * Deletes several clang-tidy options.
	 */
	ANALYSIS_PROFILE_VERSION_212 {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			// Deletes twenty-one clang-tidy options across five groups. Most are header-extension
			// and const-correctness sub-options in "Bad Practice", "Design Flaws" and "Error-prone
			// Practices".
			return new JsonMigrator(List.of(
					new ConfigurationOptionDeletion("cppcoreguidelines-prefer-member-initializer: use assignment",
							"Bad Practice"),
					new ConfigurationOptionDeletion("google-global-names-in-headers: header file extensions",
							"Bad Practice"),
					new ConfigurationOptionDeletion("misc-const-correctness: analyze references default true",
							"Bad Practice"),
					new ConfigurationOptionDeletion("misc-const-correctness: analyze values default true",
							"Bad Practice"),
					new ConfigurationOptionDeletion(
							"misc-const-correctness: transform pointers as values default false",
							"Bad Practice"),
					new ConfigurationOptionDeletion("misc-const-correctness: transform references default true",
							"Bad Practice"),
					new ConfigurationOptionDeletion("misc-const-correctness: transform values default true",
							"Bad Practice"),
					new ConfigurationOptionDeletion(
							"misc-const-correctness: warn pointers as values default false",
							"Bad Practice"),
					new ConfigurationOptionDeletion("clang-analyzer-cplusplus.VirtualCallModeling",
							"Design Flaws"),
					new ConfigurationOptionDeletion("google-build-namespaces: header file extensions",
							"Design Flaws"),
					new ConfigurationOptionDeletion("misc-definitions-in-headers: header file extensions",
							"Design Flaws"),
					new ConfigurationOptionDeletion("misc-definitions-in-headers: use header file extension",
							"Design Flaws"),
					new ConfigurationOptionDeletion(
							"readability-identifier-naming: hungarian notation  c string  char printer",
							"Naming"),
					new ConfigurationOptionDeletion(
							"readability-identifier-naming: hungarian notation  c string  wide char printer",
							"Naming"),
					new ConfigurationOptionDeletion("bugprone-dynamic-static-initializers: header file extensions",
							"Error-prone Practices"),
					new ConfigurationOptionDeletion("bugprone-suspicious-include: header file extensions",
							"Error-prone Practices"),
					new ConfigurationOptionDeletion("bugprone-suspicious-include: implementation file extensions",
							"Error-prone Practices"),
					new ConfigurationOptionDeletion("cert-dcl21-cpp", "Error-prone Practices"),
					new ConfigurationOptionDeletion("llvm-header-guard: header file extensions",
							"Error-prone Practices"),
					new ConfigurationOptionDeletion("clang-analyzer-nullability.NullabilityBase", "Possible Bugs"),
					new ConfigurationOptionDeletion("clang-analyzer-core.DynamicTypePropagation", "Possible Bugs")

			));
		}
	},
    /**
     * Enables the option-less Clang checks.
     */
	ANALYSIS_PROFILE_VERSION_213 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json, Context context)
				throws MigrationException {
			// We only want to migrate when Clang is used
			if (!AnalysisProfileMigrationUtils.getToolsInUseJson(json)
					.contains("CLANG")) {
				return JsonMigrator.NO_OP_MIGRATOR;
			}
			// The check-ID enabling logic lives entirely in the single migration object passed
			// here.
			return new JsonMigrator(new V213EnableClangCheckIds());
		}
	},
	/**
	 * Deletes the options <code>Excluded function names</code> and
	 * <code>cqse-compatible-declaration-shall-be-visible</code> from group <code>Bad Practice</code>
	 * for Objective-C profiles without C.
	 */
	ANALYSIS_PROFILE_VERSION_214 {
		@Override
		public @NonNull JsonMigrator getMigrator(String xmlOrJson, Context context) throws MigrationException {
			// Objective-C without C triggers the same two deletions as the C++ branch of version
			// 204. {OBJECTIVE_C, CPP} deletes them, while {OBJECTIVE_C, C} does not.
			Set<String> languages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(xmlOrJson);
			if (languages.contains("OBJECTIVE_C") && !languages.contains("C")) {
				return new JsonMigrator(List.of(
						new ConfigurationOptionDeletion("Excluded function names",
								"Bad Practice"),
						new ConfigurationOptionDeletion("cqse-compatible-declaration-shall-be-visible",
								"Bad Practice")
				));
			}
			return JsonMigrator.NO_OP_MIGRATOR;
		}
	},
	/**
	 * Applies the SwiftLint update migrations.
	 */
	ANALYSIS_PROFILE_VERSION_215 {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			return new JsonMigrator(V215SwiftlintUpdateMigration.MIGRATIONS);
		}
	},
    /**
     * Migrates the system variable options considering their previous configuration.
     */
    ANALYSIS_PROFILE_VERSION_216 {
        @Override
        public @NonNull JsonMigrator getMigrator(String json, Context context) {
			return new JsonMigrator(
					new AnalysisProfileVersion216ConsiderPreviousSystemVariableConfig()
            );
        }
    },
    /**
     * Moves the check "java:S6207" from group "Redundant Literals" to group "Design Flaws".
     */
    ANALYSIS_PROFILE_VERSION_217 {
        @Override
        public @NonNull IJsonMigrator getMigrator(String json, Context context) {
            return new JsonMigrator(new ConfigurationOptionReplacement(
                    "java:S6207",
                    "Redundant Literals",
                    "java:S6207",
                    "Design Flaws"
            ));
        }
    },
	/**
	 * Applies the migrations of version 218.
	 */
	ANALYSIS_PROFILE_VERSION_218 {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			return new JsonMigrator(MigrationVersion218Updates.MIGRATION_218);
		}
	},
	/**
	 * Removes the RAEX tool.
	 */
	ANALYSIS_PROFILE_VERSION_219 {
		@Override
		public @NonNull IJsonMigrator getMigrator(@Language("JSON") String json, Context context) throws MigrationException {
			// Delegates to the shared tool-removal helper, here for the RAEX tool.
			return AnalysisProfileMigrationUtils.createToolRemovingMigrator(json, "RAEX");
		}
	},
    /**
     * Deletes the option <code>Include final classes</code> from group <code>Error-prone Practices</code>.
     */
    ANALYSIS_PROFILE_VERSION_220 {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			return new JsonMigrator(
					new ConfigurationOptionDeletion("Include final classes", "Error-prone Practices")
			);
		}   		
    },
    /**
     * Moves the JAX-RS query parameter options to group "Naming".
     */
    ANALYSIS_PROFILE_VERSION_221 {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			// The first replacement moves the check ID unchanged to "Naming". The second also
			// renames its pattern option to "QueryParam annotation parameter naming pattern".
			return new JsonMigrator(
					new ConfigurationOptionReplacement("cqse-javax-ws-rs-query-param-value",
							"Possible Bugs","cqse-javax-ws-rs-query-param-value", "Naming"),
					new ConfigurationOptionReplacement("javax.ws.rs.QueryParam annotation parameters: Patterns",
							"Possible Bugs", "QueryParam annotation parameter naming pattern", "Naming")
			);
		}
    },
	/**
	 * Renames golangci-lint v1 options to v2 options.
	 */
	ANALYSIS_PROFILE_VERSION_222 {
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Context context) {
			return new JsonMigrator(MigrationVersion222GoLangCILintV2Updates.MIGRATIONS);
		}
	},
    /**
     * Applies the taint analysis migrations of {@link V223TaintAnalysisMigration}.
     */
    ANALYSIS_PROFILE_VERSION_223 {
        @Override
        public @NonNull JsonMigrator getMigrator(@Language("JSON") String json, Context context) {
            // The taint analysis migration list is built from this profile's JSON, so its contents
            // can differ from one profile to another.
            return new JsonMigrator(V223TaintAnalysisMigration.getMigrations(json));
        }
    },
    /**
     * Renames the check "redundant_self_in_closure" to "redundant_self".
     */
    ANALYSIS_PROFILE_VERSION_224 {
        @Override
        public @NonNull JsonMigrator getMigrator(String json, Context context) {
            return new JsonMigrator(
                    new ConfigurationOptionReplacement("redundant_self_in_closure", 
                        "Bad Practice", 
                        "redundant_self", 
                        "Bad Practice")
            );
        }
    },
    /**
     * Moves two options from group "Access Control" to group "Insufficient Authority Checks".
     */
    
    ANALYSIS_PROFILE_VERSION_225 {
        @Override
        public @NonNull JsonMigrator getMigrator(String json, Context context) {
            return new JsonMigrator(
                    new ConfigurationOptionReplacement("cqse-cds-view-odata-exposure-check",
                            "Access Control",
                            "cqse-cds-view-odata-exposure-check",
                            "Insufficient Authority Checks"),
                    new ConfigurationOptionReplacement("Additional custom namespaces",
                            "Access Control",
                            "Additional custom namespaces",
                            "Insufficient Authority Checks")
            );
        }
    },
    /**
     * Deletes an internal check from group "CQSE internal checks".
     */
    ANALYSIS_PROFILE_VERSION_226 {
        @Override
        public @NonNull JsonMigrator getMigrator(String json, Context context) {
            return new JsonMigrator(
                    new ConfigurationOptionDeletion("Subclasses of MelnevoUITestBase should use TestWithRetry",
                            "CQSE internal checks")
            );
        }
    },
    /**
     * Deletes an internal check from group "CQSE internal checks".
     */
    ANALYSIS_PROFILE_VERSION_227 {
        @Override
        public @NonNull JsonMigrator getMigrator(String json, Context context) {
            return new JsonMigrator(
                    new ConfigurationOptionDeletion("@CheckOption attributes must not be final",
                            "CQSE internal checks")
            );
        }
    },
	/**
	 * Deletes the compound body check options for Rust profiles that use none of the other languages
	 * of this check.
	 */
	ANALYSIS_PROFILE_VERSION_228 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String json, Context context) throws MigrationException {
			// Only Rust profiles are considered, and any listed language that still uses the
			// compound body check keeps both options. {RUST} deletes them, while {RUST, JAVA} and
			// {JAVA} keep them.
			Set<String> languages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(json);
			if (!languages.contains("RUST")) {
				return JsonMigrator.NO_OP_MIGRATOR;
			}
			Set<String> remainingLanguages = Set.of("ADA", "CPP", "CPP_MS_CLI", "C", "CS", "JAVA", "JAVASCRIPT",
					"XTEND", "PHP", "OPEN_CL", "GOSU", "GROOVY", "DELPHI", "OSCRIPT", "OBJECTIVE_C", "OBJECTIVE_CPP");
			if (languages.stream().anyMatch(remainingLanguages::contains)) {
				return JsonMigrator.NO_OP_MIGRATOR;
			}
			return new JsonMigrator(
					List.of(
							new ConfigurationOptionDeletion("cqse-selection-and-iteration-compound-body", "Error-prone Practices"),
							new ConfigurationOptionDeletion("Allow missing braces for these statements within the body of the conditional/loop", "Error-prone Practices")
							)
			);
		}
	};

	/* @formatter:on */

	/** Path to migrations location for ABAPlint checks. */
	private static final String ABAPLINT_MIGRATIONS_LOCATION = "/META-INF/migrations/abaplint/";

	/** Path to migrations location for code inspector checks. */
	private static final String CODE_INSPECTOR_MIGRATIONS_LOCATION = "/META-INF/migrations/code-inspector/";

	/** Path to migrations location for Clang-Tidy checks. */
	private static final String CLANG_TIDY_MIGRATIONS_LOCATION = "/META-INF/migrations/clang-tidy/";

	/** Path to migrations location for SonarLint checks. */
	private static final String SONARLINT_MIGRATIONS_LOCATION = "/META-INF/migrations/sonarlint/";

	/** Path to migrations location for SonarLint C Sharp checks. */
	private static final String SONARLINT_CS_MIGRATIONS_LOCATION = "/META-INF/migrations/sonarlint-cs/";

	/**
	 * The current version of the JSON file format that this version of
	 * Melnevo outputs.
	 */
	public static final EAnalysisProfileVersion CURRENT_VERSION = values()[values().length - 1];

	/**
	 * Creates the Context passed to getMigrator; the record's compact constructor rejects a null
	 * storage system.
	 */
	public static Context context(GlobalStorageSystem globalStorageSystem) {
		return new Context(globalStorageSystem);
	}

	/** Contextual data for creating {@link IJsonMigrator} instances. */
	public record Context(GlobalStorageSystem globalStorageSystem) {
		/**
		 * A null globalStorageSystem fails at construction with a NullPointerException naming the
		 * component. The migrators that call context.globalStorageSystem() therefore never receive
		 * null from it.
		 */
		public Context {
			Objects.requireNonNull(globalStorageSystem, "globalStorageSystem");
		}
	}
}
