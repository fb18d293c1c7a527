package com.melnevo.core.option;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Constants are exported to TypeScript, so renaming or removing one affects client code that uses
 * the generated type.
 */
@ExportToTypeScript
public enum EOptionParameterType {

	/** Java int, default is barebone generated editable, upper and lower bounds can be defined. */
	INTEGER,

	/** Java double, default is barebone generated editable, upper and lower bounds can be defined. */
	DOUBLE,

	/** String, default is barebone generated editable. */
	STRING,

	/** Boolean, default is barebone generated editable. */
	BOOLEAN,

	/** Specific enum, default is barebone generated editable. */
	ENUM,

	/** String, but visually masked. */
	PASSWORD,

	/** String, multiline text input. */
	MULTILINE,

	/** String storing an iso-date (YYYY-MM-DD), barebone generated editable as date-picker-box, no time. */
	DATE,

	/** String available for storing schedule config as a cron job. */
	SCHEDULE,

	/** Ordered set of pairs (value : double) with a string key: e.g. (key, value) pairs. */
	PAIRLIST_STRING_NUMERIC,

	/** Ordered set of pairs (value : string) with a string key: e.g. (key, value) pairs. */
	PAIRLIST_STRING_STRING,

	/** Threshold configuration */
	THRESHOLD_CONFIGURATION,

	/** Branch selection. */
	BRANCH_SELECTION,

	/** Partition Selection. */
	PARTITION_SELECTION,

	/** Quality Goal Selection. */
	QUALITY_GOAL_SELECTION,
	/** Selection of a file or folder on the filesystem. */
	PATH_SELECTION,

	/**
	 * Configuration of automatic AI model routing.
	 */
	AI_MODEL_ROUTING
}
