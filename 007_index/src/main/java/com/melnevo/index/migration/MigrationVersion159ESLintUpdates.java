/*
 * Lists seven ESLint and typescript-eslint rule moves between finding groups. Each keeps its rule
 * name and changes only its group, for example no-unused-expressions moves from "Possible Bugs" to
 * "Error-prone Practices".
 */
package com.melnevo.index.migration;

import com.melnevo.index.migration.finding.ConfigurationOptionMigrationBase;
import com.melnevo.index.migration.finding.ConfigurationOptionReplacement;

import java.util.Arrays;
import java.util.List;

/**
 * Only a static table lives here. The list is a fixed-size Arrays.asList list, kept in declaration
 * order. Its rule names appear twice per entry because a replacement takes the option name both
 * before and after the move.
 */
public class MigrationVersion159ESLintUpdates {
	/**
	 * All checks that changed those groups will be assigned to the new group.
	 */
	public static final
	List<ConfigurationOptionMigrationBase> MIGRATION_159_CHECK_MIGRATIONS = Arrays.asList(
			new ConfigurationOptionReplacement("no-unused-expressions", "Possible Bugs",
					"no-unused-expressions", "Error-prone Practices"),
			new ConfigurationOptionReplacement("@typescript-eslint/no-implied-eval", "Error-prone Practices",
					"@typescript-eslint/no-implied-eval", "Critical and Suspicious Statements"),
			new ConfigurationOptionReplacement("no-loop-func", "Possible Bugs",
					"no-loop-func", "Error-prone Practices"),
			new ConfigurationOptionReplacement("@typescript-eslint/no-namespace", "Modernization",
					"@typescript-eslint/no-namespace", "Bad Practice"),
			new ConfigurationOptionReplacement("no-restricted-imports", "Architecture Violation",
					"no-restricted-imports", "Design Flaws"),
			new ConfigurationOptionReplacement("no-duplicate-imports", "Bad Practice",
					"no-duplicate-imports", "Unused Code"),
			new ConfigurationOptionReplacement("@typescript-eslint/comma-dangle", "Formatting",
					"@typescript-eslint/comma-dangle", "Compatibility")
	);
}
