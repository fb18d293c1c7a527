/*
 * Turns a severity id from a Polarion SOAP reply into one of a fixed set of default severities,
 * each with a display name that toString returns. resolve upper-cases the raw id, matches it
 * against constant names, and gives NONE when the id is missing.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.model.polarion;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.EnumOptionId;

import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Default Polarion severities for Work Items
 */
public enum EPolarionDefaultWorkItemSeverity {

	MUST_HAVE("Must have"), SHOULD_HAVE("Should have"), NICE_TO_HAVE("Nice to have"),
	/**
	 * NONE has an empty display name and covers a null id, a null reply object, or an id naming no
	 * constant.
	 */
	WILL_NOT_HAVE("Will not have"), NONE("");

	private final String readableName;

	private EPolarionDefaultWorkItemSeverity(String readableName) {
		this.readableName = readableName;
	}

	/** @return the severity from the SOAP reply */
	public static EPolarionDefaultWorkItemSeverity resolve(EnumOptionId severityId) {
		if (severityId == null || severityId.getId() == null) {
			return NONE;
		}

		// The match is on constant names: "must_have" becomes MUST_HAVE, but "must have" becomes
		// "MUST HAVE" and matches no constant.
		EPolarionDefaultWorkItemSeverity severity = EnumUtils.valueOf(EPolarionDefaultWorkItemSeverity.class,
				severityId.getId().toUpperCase());
		if (severity != null) {
			return severity;
		} else {
			return NONE;
		}
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return readableName;
	}
}
