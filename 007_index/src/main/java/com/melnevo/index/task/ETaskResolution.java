package com.melnevo.index.task;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Denotes the different resolutions of tasks.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum ETaskResolution {
	/** No resolution given. */
	NONE,
	/** The issue was addressed. */
	FIXED,
	/** The task is not considered feasible. */
	INFEASIBLE,
	/** The task is not considered feasible due to too much effort. */
	TOO_MUCH_EFFORT,
	;
	
	/** The human-readable name. */
	private final String readableName;

	ETaskResolution() {
		// Derives the display name from the constant, e.g. TOO_MUCH_EFFORT gives "Too much
		// effort". Renaming a constant therefore changes its displayed text.
		this.readableName = StringUtils.capitalize(name().replace('_', ' ').toLowerCase());
	}

	/** Returns the display name. */
	public String getReadableName() {
		return readableName;
	}
}
