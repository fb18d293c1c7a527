/*
 * Turns a resolution id from a Polarion SOAP reply into one of a fixed set of default resolutions,
 * each with a display name that toString returns. resolve upper-cases the raw id, matches it
 * against constant names, and gives NONE when the id is missing.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.model.polarion;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.EnumOptionId;

import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Default Polarion resolutions for Work Items
 */
public enum EPolarionDefaultWorkItemResolution {

	/**
	 * NONE has an empty display name and covers a null id, a null reply object, or an id naming no
	 * constant.
	 */
	OBSOLETE("Obsolete"), DUPLICATE("Duplicate"), INVALID("Invalid"), LATER("Later"), NONE("");

	private final String readableName;

	private EPolarionDefaultWorkItemResolution(String readableName) {
		this.readableName = readableName;
	}

	/** @return the resolution from the SOAP reply */
	public static EPolarionDefaultWorkItemResolution resolve(EnumOptionId resolutionId) {
		if (resolutionId == null || resolutionId.getId() == null) {
			return NONE;
		}
		// The match is on constant names, not display names: id "later" becomes "LATER" and
		// resolves to LATER.
		EPolarionDefaultWorkItemResolution resolution = EnumUtils.valueOf(EPolarionDefaultWorkItemResolution.class,
				resolutionId.getId().toUpperCase());
		if (resolution != null) {
			return resolution;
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
