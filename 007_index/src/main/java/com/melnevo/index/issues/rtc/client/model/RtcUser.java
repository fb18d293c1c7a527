/*
 * Holds an RTC user name; a name equal to "unassigned", ignoring case, means no user, and
 * RtcWorkItem then reports null.
 */
package com.melnevo.index.issues.rtc.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;

/** Model class representing a RTC JazzRestTypes.NamedAttribute */
public class RtcUser {

	private static final String UNASSIGNED = "unassigned";
	public String name;

	public boolean isUnassigned() {
		// Requires a non-null name. "Unassigned" also matches because case is ignored.
		return name.equalsIgnoreCase(UNASSIGNED);
	}

	@JsonCreator
	public RtcUser() {
	}

	public RtcUser(String name) {
		this.name = name;
	}
}
