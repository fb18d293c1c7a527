/*
 * Holds one name, filled by Jackson through the no-argument constructor or set directly.
 */
package com.melnevo.index.issues.rtc.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;

/** Model class representing a RTC JazzRestTypes.NamedAttribute */
public class RtcNamedAttribute {
	public String name;

	@JsonCreator
	public RtcNamedAttribute() {
	}

	public RtcNamedAttribute(String name) {
		this.name = name;
	}
}
