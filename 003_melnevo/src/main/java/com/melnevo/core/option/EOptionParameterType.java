/*
 * Lists the kinds of option parameter; OptionParameterDescriptor picks one from a field's
 * @OptionParameterType annotation, or else from its Java type and marker annotations.
 */
package com.melnevo.core.option;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Types of {@link OptionParameterDescriptor}.
 */
@ExportToTypeScript
public enum EOptionParameterType {

	INTEGER,

	DOUBLE,

	STRING,

	BOOLEAN,

	ENUM,

	PASSWORD,

	MULTILINE,

	DATE,

	SCHEDULE,

	/**
	 * Picked for a parameterized PairList field whose second type argument is not String.
	 */
	PAIRLIST_STRING_NUMERIC,

	PAIRLIST_STRING_STRING,

	THRESHOLD_CONFIGURATION,

	BRANCH_SELECTION,

	PARTITION_SELECTION,

	QUALITY_GOAL_SELECTION,

	PATH_SELECTION,

	AI_MODEL_ROUTING,

	AI_MODEL_PRICING,

	AI_HTTP_HEADERS,

	AI_PROJECT_ACCOUNT_HEADERS;
}
