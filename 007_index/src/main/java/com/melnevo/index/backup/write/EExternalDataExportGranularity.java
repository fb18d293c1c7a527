package com.melnevo.index.backup.write;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Granularity with which external uploads are kept in an export.
 */
@ExportToTypeScript
@IndexValueClass
public enum EExternalDataExportGranularity {

	/** Discard all uploads. */
	DISCARD_ALL("discard all"),

	/** Keep only one upload per day. */
	KEEP_DAILY("keep only one per day"),

	/** Keep only one upload per week. */
	KEEP_WEEKLY("keep only one per week"),

	/** Keep all uploads. */
	KEEP_ALL("keep all");

	/** The display name. */
	private final String displayName;

	/** Constructor. */
	EExternalDataExportGranularity(String displayName) {
		// Display name shown to users; not used for matching.
		this.displayName = displayName;
	}

	/** Returns the display name. */
	public String getDisplayName() {
		return displayName;
	}
}
