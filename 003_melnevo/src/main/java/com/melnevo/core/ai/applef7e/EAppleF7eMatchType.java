package com.melnevo.core.ai.applef7e;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * How a filter pattern is matched.
 */
@IndexValueClass(containedInBackup = true)
@ExportToTypeScript
public enum EAppleF7eMatchType {

	/** The pattern matches exactly. */
	EQUALS,

	/** The pattern is a regular expression. */
	REGEX

}
