package com.melnevo.service.testgap.method_history;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Indicates the possible ways of how a method's source code can change.
 */
@ExportToTypeScript
public enum EMethodChangeType {
	/**
	 * Declaration order matters: MethodHistoryEntry.compareTo orders entries of the same commit by
	 * this ordinal, so reordering or inserting constants changes sort order.
	 */
	UNCHANGED, ADDED, MODIFIED, HISTORY_ON_BRANCH, TESTED, UNKNOWN
}
