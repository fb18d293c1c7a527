/*
 * Builds the warning text returned for an analysis profile that still uses the deprecated ABAPLint
 * config file option.
 */
package com.melnevo.index.migration;

public class MigrationVersion144ABAPLintConfigFileUtils {

	public static final String DEPRECATED_ABAPLINT_CONFIG_FILE_OPTION = "ABAPLint config file";

	/**
	 * @param analysisProfile the affected analysis profile
	 */
	public static String getWarningMessage(String analysisProfile) {
		// The option name goes in backticks and the profile name in single quotes. For example,
		// profile Default yields "Detected usage of the `ABAPLint config file` option for analysis
		// profile 'Default': This option is no longer supported…".
		return "Detected usage of the `" + DEPRECATED_ABAPLINT_CONFIG_FILE_OPTION + "` option" + " for analysis profile '" + analysisProfile + "'"
				+ ": This option is no longer supported in favor of specifying the checks and their options directly in the analysis profile. You can create such an analysis profile automatically by importing your abaplint configuration file (via Projects -> Analysis Profiles -> Import analysis profile ->"
				+ " Abaplint Configuration File" + ").";
	}
}
