package com.melnevo.core.option;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Supported types for a parameter of an {@link IOption}. */
@ExportToTypeScript
public enum EOptionParameterType {
	/** An integer. */
	INTEGER,

	/** A floating point number. */
	DOUBLE,

	/** A string. */
	STRING,

	/** A boolean value. */
	BOOLEAN,

	/** A password. */
	PASSWORD,

	/** A multi-line string. */
	MULTILINE,

	/** A date. */
	DATE,

	/** A schedule. */
	SCHEDULE,

	/**
	 * A list of pairs of strings, for example key-value pairs.
	 */
	PAIRLIST,

	/**
	 * Denotes a custom type (i.e. nested object) type. Must be used in combination with {@link CustomTypeOption}.
	 */
	CUSTOM;
}
