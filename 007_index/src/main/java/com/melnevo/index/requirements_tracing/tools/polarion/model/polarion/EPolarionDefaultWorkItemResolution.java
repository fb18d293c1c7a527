package com.melnevo.index.requirements_tracing.tools.polarion.model.polarion;

import com.polarion.alm.ws.client.types.tracker.EnumOptionId;

import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Enum type for all possible standard work item resolutions in Polarion. Field is not always filled out depending on
 * the work item type.
 */
public enum EPolarionDefaultWorkItemResolution {
	/**
	 * Constant names must equal the upper-cased Polarion option id for resolve to match them. NONE
	 * has an empty name, which callers treat as "no resolution".
	 */
	OBSOLETE("Obsolete"), DUPLICATE("Duplicate"), INVALID("Invalid"), LATER("Later"), NONE("");

	private final String readableName;

	EPolarionDefaultWorkItemResolution(String readableName) {
		this.readableName = readableName;
	}

	/**
	 * Handles enum resolution with "none" as default if no matching enum value exists
	 */
	public static EPolarionDefaultWorkItemResolution resolve(EnumOptionId resolutionId) {
		// Matching upper-cases the id, so ids differing only in case map to the same constant; any
		// id that matches no constant yields NONE.
		if (resolutionId == null || resolutionId.getId() == null) {
			return NONE;
		}
		EPolarionDefaultWorkItemResolution resolution = EnumUtils.valueOf(EPolarionDefaultWorkItemResolution.class,
				resolutionId.getId().toUpperCase());
		if (resolution != null) {
			return resolution;
		}
		return NONE;
	}

	@Override
	public String toString() {
		return readableName;
	}

}
