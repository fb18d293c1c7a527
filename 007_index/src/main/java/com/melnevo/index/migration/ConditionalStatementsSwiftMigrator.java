/*
 * Moves an analysis profile from the generic "conditional statements equal" check to its
 * Swift-specific variant, but only when SWIFT is among the languages in use. It computes whether
 * no other listed language is in use and passes that flag to both replacements. The check ID and
 * the check's option are each replaced within the "Possible Bugs" group, and the JsonMigrator
 * applies the two migrations to the profile JSON.
 */
package com.melnevo.index.migration;

import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.configuration.AnalysisProfileMigrationUtils;
import com.melnevo.index.migration.finding.ConfigurationOptionReplacement;

import java.util.List;
import java.util.Set;

public class ConditionalStatementsSwiftMigrator {

	private static final String OLD_CHECK_ID = "cqse-conditional-statements-equal";
	private static final String NEW_CHECK_ID = "cqse-conditional-statements-equal-swift";
	private static final String OLD_CHECK_OPTION = "Statements in Conditional Expression are equal: Use character equality.";
	private static final String NEW_CHECK_OPTION = "Statements in Conditional Expression are equal (Swift): Use character equality.";
	private static final String ANALYSIS_GROUP = "Possible Bugs";

	/**
	 * Migrates the old check to the Swift-specific one if SWIFT is in use, passing
	 * whether SWIFT is the only relevant language to the replacements.
	 */
	public static String migrate(String analysisProfile) throws MigrationException {
		Set<String> languages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(analysisProfile);
		// Profiles without SWIFT come back unchanged, so the migration is a no-op for them.
		if (!languages.contains("SWIFT")) {
			// Do nothing if SWIFT is not used
			return analysisProfile;
		}
		Set<String> otherLanguages = Set.of("JAVA", "CS", "CPP", "C", "OPEN_CL", "JAVASCRIPT", "XTEND", "GROOVY", "GOSU", "KOTLIN", "OBJECTIVE_C", "OBJECTIVE_CPP");
		// Only the languages in this set count against Swift. For example, {SWIFT} gives true,
		// {SWIFT, JAVA} gives false, and a language missing from the set leaves the flag true.
		boolean onlySwift = languages.stream().noneMatch(otherLanguages::contains);

		ConfigurationOptionReplacement replaceCheckID = new ConfigurationOptionReplacement(OLD_CHECK_ID, ANALYSIS_GROUP, NEW_CHECK_ID, ANALYSIS_GROUP, onlySwift);
		ConfigurationOptionReplacement replaceCheckOption = new ConfigurationOptionReplacement(OLD_CHECK_OPTION, ANALYSIS_GROUP, NEW_CHECK_OPTION, ANALYSIS_GROUP, onlySwift);

		// The check ID replacement is listed before the option replacement and is handed to the
		// migrator in that order.
		List<IJsonMigration> migrations = List.of(replaceCheckID, replaceCheckOption);

		return new JsonMigrator(migrations).migrate(analysisProfile);
	}
}
