/*
 * Roles that a chat message can carry, exported to TypeScript and marked for index storage.
 */
package com.melnevo.core.log.ai;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass
@ExportToTypeScript
public enum EChatMessageRole {
	SYSTEM,
	USER,
	ASSISTANT,
	TOOL
}
