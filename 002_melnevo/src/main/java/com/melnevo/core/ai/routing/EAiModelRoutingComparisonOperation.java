/*
 * Comparisons a routing precondition applies; the MATCHES forms treat the value as a regex.
 */
package com.melnevo.core.ai.routing;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass(containedInBackup = true)
@ExportToTypeScript
public enum EAiModelRoutingComparisonOperation {
	EQUALS,
	NOT_EQUALS,
	MATCHES,
	NOT_MATCHES
}
