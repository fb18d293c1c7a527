package com.melnevo.core.ai;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Describes the complexity of an {@link EAiTask} for routing configurations. */
@ExportToTypeScript
public enum EAiTaskComplexity {

	/** High complexity. */
	HIGH,

	/** Medium complexity requires expert knowledge but has rather small amounts of data and output tokens. */
	MEDIUM,

	/** Low complexity means simple reasoning over large amounts of data or pure data transformations. */
	LOW
}
