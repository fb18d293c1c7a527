/*
 * Lists the two sort directions, which are exported to TypeScript.
 */
package com.melnevo.service.base;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Supported sort orders. */
@ExportToTypeScript
public enum ESortOrder {
	ASCENDING, DESCENDING
}
