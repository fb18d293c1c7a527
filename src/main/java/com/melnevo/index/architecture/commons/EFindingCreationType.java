package com.melnevo.index.architecture.commons;

/**
 * Which findings the analysis of an architecture creates.
 */
public enum EFindingCreationType {

	/** The user did not choose yet. */
	UNSELECTED("Unselected"),

	/** No findings are created. */
	NONE("None"),

	/** Findings are created for dependency and constraint violations. */
	VIOLATIONS("Violations"),

	/** Findings are created for violations and for types matched by no component (orphans). */
	VIOLATIONS_ORPHANS("Violations and orphans");

	/** The name shown to users. */
	private final String readableName;

	/** Constructor. */
	EFindingCreationType(String readableName) {
		this.readableName = readableName;
	}

	/** Returns the name shown to users. */
	public String getReadableName() {
		return readableName;
	}
}
