package com.melnevo.core.analysis.configuration.model.option;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** An enum indicating which type of pattern (and matching) we want to use. */
@ExportToTypeScript
public enum EPatternType implements IReadableNameEnum {
	/** {@link org.solmerio.lib.commons.ant.AntMatcher} glob patterns. */
	ANT("Glob"),

	/** {@link java.util.regex.Pattern} regex patterns. */
	REGEX("Regex");

	/**
	 * Label shown in the frontend instead of the constant name.
	 */
	private final String readableName;

	private EPatternType(String readableName) {
		this.readableName = readableName;
	}

	@Override
	public String getReadableName() {
		return readableName;
	}
}
