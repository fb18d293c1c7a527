/*
 * Holds the keys of the parameter map that the naming analysis reads, each paired with a
 * user-facing description of the expected value.
 */
package com.melnevo.index.simulink.analysis.naming_convention;

/**
 * Constants to describe the parameters for the findings.
 */
public class SimulinkNamingConventionConstants {

	/**
	 * Its value is parsed line by line into name=pattern pairs, and each name found in a pattern
	 * below is replaced by its pattern wrapped in parentheses.
	 */
	public static final String SUB_EXPRESSIONS_PARAMETER_NAME = "Sub Expressions";
	public static final String SUB_EXPRESSIONS_PARAMETER_DESCRIPTION =
			"Sub expressions that can be used in naming patterns. One sub expression per line: " +
					" <expressionName>=<pattern> ." +
					" Whitespace-only lines and lines starting with // are ignored." +
					" Whitespace before/after <expressionName> and <pattern> is ignored." +
					" Sub expressions can't use other sub expressions.";

	/**
	 * Applied to the names of SignalSpecification blocks.
	 */
	public static final String SIGNAL_NAME_PATTERN_PARAMETER_NAME = "Signal-Name Pattern";
	public static final String SIGNAL_NAME_PATTERN_PARAMETER_DESCRIPTION =
			"Pattern for Signal Names. Can use the configured sub expressions.";

	/**
	 * Applied to Inport, InportShadow and Outport blocks that do not qualify for the root pattern;
	 * for bus element ports the checked name comes from InterfaceData.PortName.
	 */
	public static final String STANDARD_PORT_NAME_PATTERN_PARAMETER_NAME = "Port-Name Pattern (standard)";
	public static final String STANDARD_PORT_NAME_PATTERN_PARAMETER_DESCRIPTION =
			"Pattern for Standard Port Names. This includes all ports that are not top level, in a library or in a " +
					"subsystem. Can use the configured sub expressions.";

	/**
	 * Applied only to ports directly under a model that is neither a library nor a subsystem.
	 */
	public static final String ROOT_PORT_NAME_PATTERN_PARAMETER_NAME = "Port-Name Pattern (Root Ports)";
	public static final String ROOT_PORT_NAME_PATTERN_PARAMETER_DESCRIPTION =
			"Pattern for Root Port Names. This includes all ports that are top level, not in a library and not in a " +
					"subsystem. Can use the configured sub expressions.";

	/**
	 * Split on commas and trimmed, and blocks of these types are skipped before any check.
	 */
	public static final String IGNORED_BLOCK_TYPES_PARAMETER_NAME = "Ignored Block Types";
	public static final String IGNORED_BLOCK_TYPES_PARAMETER_DESCRIPTION = "Ignored Block Types. Separated by a comma.";

	/**
	 * Applied to subsystems in non-library models and to nested subsystems inside libraries.
	 */
	public static final String SUBSYSTEM_INSTANCE_PATTERN_PARAMETER_NAME = "Subsystem Instance Pattern";
	public static final String SUBSYSTEM_INSTANCE_PATTERN_PARAMETER_DESCRIPTION =
			"Pattern describing naming conventions for subsystem blocks.";

	/**
	 * Applied to top-level subsystems of a library model when the global-library path pattern does
	 * not match.
	 */
	public static final String LIBRARY_SUBSYSTEM_PATTERN_PARAMETER_NAME = "Library Subsystem Pattern";
	public static final String LIBRARY_SUBSYSTEM_PATTERN_PARAMETER_DESCRIPTION =
			"Pattern describing naming conventions for library subsystem blocks.";

	/**
	 * Applied to top-level library subsystems when the global-library path pattern matches.
	 */
	public static final String GLOBAL_LIBRARY_SUBSYSTEM_PATTERN_PARAMETER_NAME = "Global Library Subsystem " +
			"Pattern";
	public static final String GLOBAL_LIBRARY_SUBSYSTEM_PATTERN_PARAMETER_DESCRIPTION =
			"Pattern describing naming conventions for global-library subsystem blocks.";

	/**
	 * Compiled as a regex that can match anywhere in the path; an empty value leaves it unset, so
	 * no path matches.
	 */
	public static final String GLOBAL_LIBRARY_PATH_PATTERN_NAME = "Global Library Path Pattern";
	public static final String GLOBAL_LIBRARY_PATH_PATTERN_DESCRIPTION =
			"Pattern describing the path(s) containing global libraries. An empty pattern matches on no path.";

	/**
	 * Read with Boolean.valueOf, so only "true", in any letter case, turns on the reference-block
	 * check.
	 */
	public static final String ENABLE_REFERENCE_BLOCK_CHECK_NAME = "Enable checking of reference blocks";
	public static final String ENABLE_REFERENCE_BLOCK_CHECK_DESCRIPTION = """
			When enabled, names of reference blocks are checked.
			If a reference block references, e.g., "libraryX/SYS_name", the block's name must start with "SYS_".
			This check uses the "$SYS" subexpression to identify system identifiers and only works if a subexpression named "$SYS" is set.""";
}
