package com.melnevo.index.requirements_tracing.tools.polarion.model.polarion;

import com.polarion.alm.ws.client.types.tracker.EnumOptionId;

import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Enum type for all possible standard work item severities in Polarion.
 */
public enum EPolarionDefaultWorkItemSeverity {
	/**
	 * Constant names must equal the upper-cased Polarion option id for resolve to match. NONE has
	 * an empty name, which callers treat as "no severity".
	 */
	MUST_HAVE("Must have"), SHOULD_HAVE("Should have"), NICE_TO_HAVE("Nice to have"), WILL_NOT_HAVE("Will not have"),
	NONE("");

	private final String readableName;

	EPolarionDefaultWorkItemSeverity(String readableName) {
		this.readableName = readableName;
	}

	/**
	 * Handles enum resolution with "none" as default if no matching enum value exists
	 */
	public static EPolarionDefaultWorkItemSeverity resolve(EnumOptionId severityId) {
		// Null or unknown ids yield NONE rather than null, so callers can always call toString.
		if (severityId == null || severityId.getId() == null) {
			return NONE;
		}
		EPolarionDefaultWorkItemSeverity severity = EnumUtils
				.valueOf(EPolarionDefaultWorkItemSeverity.class, severityId.getId().toUpperCase());
		if (severity != null) {
			return severity;
		}
		return NONE;
	}

	@Override
	public String toString() {
		return readableName;
	}

}
