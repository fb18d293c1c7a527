package com.melnevo.index.system_info;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Enumeration of the state of the full sync of a connection. Used for display in the front end. */
@ExportToTypeScript
@IndexValueClass
public enum EFullSyncState {
	/** The sync is active and running in the background. Start time can be derived from time in fragment. */
	ACTIVE_BACKGROUND,

	/** The background sync is inactive. Last time of sync can be derived from time in fragment. */
	INACTIVE_BACKGROUND,

	/**
	 * Synchronized upload is in progress. Start time can be derived from time in fragment.
	 */
	ACTIVE_SYNCHRONIZED,

	/** Synchronized upload is inactive. Last completion time can be derived from time in fragment. */
	INACTIVE_SYNCHRONIZED
}
