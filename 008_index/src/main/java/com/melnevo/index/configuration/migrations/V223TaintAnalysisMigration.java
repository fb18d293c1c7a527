/*
 * Builds the ordered list of JSON migrations that move taint analysis settings out of the "Taint
 * Propagation" group into the "Potential Injection" and "Directory Traversal" groups.
 * getMigrations first rewrites FILENAME sanitizer patterns, then copies the shared options into
 * both new groups, then renames the per-kind findings and deletes the "Taint Graph Generation"
 * option. For profiles that use ABAP, it appends one more step that adds each new finding as OFF
 * where no earlier step created it.
 */
package com.melnevo.index.configuration.migrations;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.configuration.AnalysisProfileMigrationUtils;
import com.melnevo.index.migration.finding.ConfigurationOptionDeletion;
import com.melnevo.index.migration.finding.ConfigurationOptionMigrationBase;
import com.melnevo.index.migration.finding.ConfigurationOptionReplacement;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.NonNull;

/** Handles the migration for the overhaul of the taint analysis. */
public class V223TaintAnalysisMigration {

	private static final String TAINT_PROPAGATION = "Taint Propagation";
	private static final String POTENTIAL_INJECTION = "Potential Injection";
	private static final String DIRECTORY_TRAVERSAL = "Directory Traversal";

	/**
	 * One finding rename: the old option in Taint Propagation, the new option name, the target
	 * group, and whether the old option is removed afterwards.
	 */
	private record TaintFindingMigration(String oldName, String newName, String group, boolean removeOldOption) {}

	/**
	 * The FILENAME finding appears twice. The first entry keeps the old option (false), so the
	 * second can still read it and then remove it, which yields both a client and a server finding
	 * from one setting.
	 */
	private static final List<TaintFindingMigration> NEW_TAINT_FINDINGS = List.of(
			new TaintFindingMigration("Taint Propagation - ABAP_COMMAND_INJECTION", "Potential ABAP Command Injection", POTENTIAL_INJECTION, true),
			new TaintFindingMigration("Taint Propagation - GENERIC_MODULE_EXECUTION", "User Input in Dynamic Call", POTENTIAL_INJECTION, true),
			new TaintFindingMigration("Taint Propagation - OS_COMMAND", "Potential OS Command Injection", POTENTIAL_INJECTION, true),
			new TaintFindingMigration("Taint Propagation - OTHER", "User Input in critical Statement", POTENTIAL_INJECTION, true),
			new TaintFindingMigration("Taint Propagation - SQL_INJECTION", "Potential Open SQL/ABAP SQL Injection", POTENTIAL_INJECTION, true),
			new TaintFindingMigration("Taint Propagation - USER_DEPENDENT_DB_ACCESS", "User Input in Database Query", POTENTIAL_INJECTION, true),

			new TaintFindingMigration("Taint Propagation - FILENAME", "Potential Directory Traversal on Client", DIRECTORY_TRAVERSAL, false),
			new TaintFindingMigration("Taint Propagation - FILENAME", "Potential Directory Traversal on Server", DIRECTORY_TRAVERSAL, true)
	);

	/**
	 * Returns the list of migrations for the overhaul of the taint analysis. The provided json is used to determine if
	 * the migrations for the previously not supported abap language is needed.
	 */
	public static @NonNull List<IJsonMigration> getMigrations(@Language("JSON") String json) {
		List<IJsonMigration> migrations = new ArrayList<>();
		// Added first so that, in list order, the Sanitizer functions value is already rewritten
		// before mapOptions copies it into the new groups.
		migrations.add(mapFilename());
		migrations.addAll(mapOptions());
		for (TaintFindingMigration finding : NEW_TAINT_FINDINGS) {
			migrations.add(new ConfigurationOptionReplacement(finding.oldName(), TAINT_PROPAGATION, finding.newName(),
					finding.group(), finding.removeOldOption()));
		}
		migrations.add(new ConfigurationOptionDeletion("Taint Graph Generation", "Taint Graph Generation"));

		try {
			if (AnalysisProfileMigrationUtils.getLanguagesInUseJson(json).contains("ABAP")) {
				// Appended after all renames, so findings that already received a value from an
				// old option keep it, and only the remaining ones are set to OFF.
				migrations.add(disableNewFindingsIfPreviouslyAbsent());
			}
		} catch (MigrationException e) {
			// no definitive decision possible, so the new findings are not disabled.
		}

		return migrations;
	}

	private static IJsonMigration disableNewFindingsIfPreviouslyAbsent() {
		return analysisProfile -> {
			for (TaintFindingMigration finding : NEW_TAINT_FINDINGS) {
				addFindingAsOffIfAbsent(analysisProfile, finding.newName(), finding.group());
			}
		};
	}

	private static void addFindingAsOffIfAbsent(ObjectNode analysisProfile, String findingName, String groupName) {
		// Leaves profiles without the target group unchanged and never overwrites an existing
		// value for the finding.
		ObjectNode group = AnalysisProfileMigrationUtils.getAnalysisGroup(analysisProfile, groupName);
		if (group == null) {
			return;
		}
		ObjectNode groupOptions = CCSMAssert.checkedCast(group.get("options"), ObjectNode.class);
		if (!groupOptions.has(findingName)) {
			groupOptions.set(findingName, JsonNodeFactory.instance.textNode("OFF"));
		}
	}

	private static List<IJsonMigration> mapOptions() {
		List<IJsonMigration> migrations = new ArrayList<>();
		// Each option is copied twice. The first copy passes false, so the source option stays in
		// place for the second copy into Directory Traversal, which uses the four-argument
		// constructor.
		for (String globalOption : List.of("Assume that unknown methods clear taints",
				"Ignore calls to SAP library methods",
				"Max. number of paths between statements",
				"Sanitizer functions",
				"Store partial graph on abort",
				"Support sideeffects on unused fields")) {
			migrations.add(new ConfigurationOptionReplacement(globalOption, TAINT_PROPAGATION, globalOption,
					POTENTIAL_INJECTION, false));
			migrations.add(new ConfigurationOptionReplacement(globalOption, TAINT_PROPAGATION, globalOption,
					DIRECTORY_TRAVERSAL));
		}
		return migrations;
	}


	private static IJsonMigration mapFilename() {
		// Rewrites the Sanitizer functions option of Taint Propagation in place; a profile without
		// that option is left as is.
		return new ConfigurationOptionMigrationBase("Sanitizer functions", TAINT_PROPAGATION) {
			@Override
			protected void doMigrateJson(ObjectNode analysisProfile) {
				JsonNode optionNode = options.get("Sanitizer functions");
				if (optionNode == null) {
					return;
				}
				List<String> newPatterns = new ArrayList<>();
				for (String pattern : CollectionUtils.parseMultiValueStringToList(optionNode.asText(), true)) {
					// Example: "FILENAME:foo" keeps the suffix ":foo" and becomes "USER_FILE:foo"
					// and "SERVER_FILE:foo"; a pattern that contains FILENAME anywhere other than
					// at its start is kept unchanged.
					if (pattern.startsWith("FILENAME:")) {
						String suffix = pattern.substring("FILENAME".length());
						newPatterns.add("USER_FILE" + suffix);
						newPatterns.add("SERVER_FILE" + suffix);
					} else {
						newPatterns.add(pattern);
					}
				}
				// Joins the list back with the multi-value delimiter, escaping through
				// concatWithEscapeCharacter, so the value keeps the multi-value format it was
				// parsed from.
				options.set("Sanitizer functions", JsonNodeFactory.instance.textNode(StringUtils.concatWithEscapeCharacter(newPatterns,
						CollectionUtils.MULTI_VALUE_DELIMITER)));
			}
		};
	}

}
