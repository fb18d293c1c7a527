package com.melnevo.index.metadata.abap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * An enum to represent the different release states of an ABAP program.
 */
@ExportToTypeScript
@IndexValueClass
public enum EReleaseState {

	/** The object has been set to decommissioned. */
	DECOMMISSIONED("Decommissioned"),

	/**
	 * Lookup in getReleaseStateFromName uses the constant name, so renaming any constant changes
	 * which annotation values it accepts.
	 */
	DEPRECATED("Deprecated"),

	/** The object can only be used locally */
	NOT_RELEASED("Not released"),

	NOT_TO_BE_RELEASED("Not to be released"),

	NOT_TO_BE_RELEASED_STABLE("Not to be released stable"),

	/** The object can be used to develop customer solutions. */
	RELEASED("Released"),

	RELEASED_WITH_FEATURE_TOGGLE("Released with feature toggle"),

	REVOKED("Revoked"),

	/** Used for unforeseen annotation values, to avoid <code>null</code> */
	UNKNOWN_STATE("Unknown State");

	/**
	 * This name links the field annotation to the creator parameter for JSON.
	 */
	private static final String HUMAN_READABLE_NAME_PROPERTY = "humanReadableName";

	@JsonProperty(HUMAN_READABLE_NAME_PROPERTY)
	private final String humanReadableName;

	@JsonCreator
	EReleaseState(@JsonProperty(HUMAN_READABLE_NAME_PROPERTY) String humanReadableName) {
		this.humanReadableName = humanReadableName;
	}

	/**
	 * Extracts a release state from an ABAP release state annotation within an ABAP program
	 * or include.
	 *
	 * @param enumName The annotation value corresponding to one of this enum's entries, or empty
	 * @return Corresponding {@link EReleaseState}, or {@link #UNKNOWN_STATE} if no fitting release state is found
	 */
	public static EReleaseState getReleaseStateFromName(String enumName) {
		for (EReleaseState releaseState : EReleaseState.values()) {
            // Matching is exact and case-sensitive on name(); "released" or null give
            // UNKNOWN_STATE. The name "UNKNOWN_STATE" is skipped, so it is reached only as the
            // fallback.
            if (releaseState != UNKNOWN_STATE && releaseState.name().equals(enumName)) {
                return releaseState;
            }
        }
		return UNKNOWN_STATE;
    }
}
