package com.melnevo.core.runtime.impl.analysis.trigger;

/** Defines constants for trigger scheduling parameters. */
public class TriggerConstants {

	/** Prefix that must be used for any line of a trigger containing scheduling parameters. */
	public static final String SCHEDULING_PARAMETER_PREFIX = "#!scheduling:";

	/** Prefix that must be used for index rename configuration. */
	public static final String INDEX_RENAME_PREFIX = "#!rename:";

	/** Prefix that must be used for index hide configuration. */
	public static final String INDEX_HIDE_PREFIX = "#!hide:";

}
