package com.melnevo.index.task;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Denotes the states of tasks.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum ETaskStatus {
	/** Issue has been created */
	OPEN("Open"),
	/** Issue has been resolved */
	RESOLVED("Ready for review"),
	/** Resolution of issue has been verified successfully */
	VERIFIED("Closed"),
	/** Issue has been discarded */
	DISCARDED("Discarded"),
	;

	/** The human-readable name. */
	private final String readableName;

	/**
	 * Display names are given explicitly rather than derived, so renaming a constant does not
	 * change its shown text.
	 */
	ETaskStatus(String readableName) {
		this.readableName = readableName;
	}

	/** Returns the display name. */
	public String getReadableName() {
		return readableName;
	}
}
