package com.melnevo.core.ai.usage;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The criteria by which AI usage can be grouped. */
@ExportToTypeScript
public enum EAiUsageCriterion {
	/** The user who triggered the AI call. */
	USERNAME,

	/** The project the call was made in. */
	PROJECT,

	/** The AI model used for the call. */
	MODEL,

	/** The kind of task the call belonged to. */
	TASK,

	/** The specific task details the call was recorded with. */
	TASK_DETAILS,
}
