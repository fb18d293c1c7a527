/*
 * Holds the configuration option migrations for Simulink MAB check findings as one constant list,
 * with no behavior of its own. Each replacement maps an old option name and analysis group to a
 * new name and group, in that argument order, and each deletion names an option and its group.
 * Some entries keep the name and change only the group, as cqse.jmaab.db_0042 moves from Naming to
 * Formatting. Others keep the group and only rename the option, as Minimum length becomes Minimum
 * length of port names within Naming.
 */
package com.melnevo.index.migration;

import com.melnevo.index.migration.finding.ConfigurationOptionDeletion;
import com.melnevo.index.migration.finding.ConfigurationOptionMigrationBase;
import com.melnevo.index.migration.finding.ConfigurationOptionReplacement;

import java.util.Arrays;
import java.util.List;

/**
 * Configuration option migrations for the Simulink MAB check findings.
 */
public class MigrationVersion105SimulinkMabCheckFindings {

	/**
	 * Arrays.asList gives the list a fixed size. The replacements here pass no conflict resolution
	 * strategy, unlike the MERGE replacements built for the SonarLint rules.
	 */
	public static final List<ConfigurationOptionMigrationBase> MIGRATION_105_FINDING_MIGRATIONS = Arrays.asList(
			new ConfigurationOptionReplacement("cqse.jmaab.db_0042", "Naming", "cqse.jmaab.db_0042", "Formatting"),
			new ConfigurationOptionReplacement("Check for duplicated inports", "Naming", "Check for duplicated inports", "Formatting"),
			new ConfigurationOptionReplacement("Allowed bus name templates", "Discouraged APIs",
					"Allowed bus type name templates", "Discouraged APIs"),
			new ConfigurationOptionReplacement("cqse.naab.jc_0201", "Naming", "cqse.maab.jc_0201", "Naming"),
			new ConfigurationOptionDeletion("Allowed Block Types on Function Level", "Bad Practice"),
			new ConfigurationOptionReplacement("Minimum length", "Naming", "Minimum length of port names", "Naming"),
			new ConfigurationOptionReplacement("Maximum length", "Naming", "Maximum length of port names", "Naming"),
			new ConfigurationOptionReplacement("Maximum parameter name length", "Naming",
					"Maximum length of parameter names", "Naming"),
			new ConfigurationOptionReplacement("Signal and bus min name length", "Naming",
					"Minimum length of bus names", "Naming"),
			new ConfigurationOptionReplacement("Signal and bus max name length", "Naming",
					"Maximum length of bus names", "Naming"),
			new ConfigurationOptionReplacement("Maximum Stateflow data name length", "Naming",
					"Maximum length of Stateflow data names", "Naming"),
			new ConfigurationOptionReplacement("Maximum subsystem name length", "Naming",
					"Maximum length of subsystem names", "Naming"),
			new ConfigurationOptionDeletion("Tunable value regex", "Error-prone Practices"),
			new ConfigurationOptionReplacement("Check if signals are split into multiple sublines", "Bad Practice",
					"Check whether signals split into more than two sub lines at an intersection", "Bad Practice"),
			// Only the analysis group changes its capitalization
			new ConfigurationOptionReplacement("Mixing basic blocks and subsystems", "Bad practice",
					"Mixing basic blocks and subsystems", "Bad Practice"),
			new ConfigurationOptionDeletion(
					"Block types that require incoming signals to have a label if content preview is disabled",
					"Bad Practice")
	);

}
