/*
 * Lists the two kinds of pattern used to detect test code, each carrying a human-readable label.
 */
package com.melnevo.core.analysis.configuration.model.option;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Type of test code detection pattern. */
@ExportToTypeScript
public enum ETestCodePatternType {

	ANT("Ant"),

	REGEX("Regex");

	private final String readableName;

	ETestCodePatternType(String readableName) {
		this.readableName = readableName;
	}

}
