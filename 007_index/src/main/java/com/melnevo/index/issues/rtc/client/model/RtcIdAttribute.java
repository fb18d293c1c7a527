package com.melnevo.index.issues.rtc.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;

/** Model class representing a RTC JazzRestTypes.IdAttribute */
public class RtcIdAttribute {
	/**
	 * Package-private so that RtcWorkItem can read it without a getter.
	 */
	String id;

	@JsonCreator
	public RtcIdAttribute() {
	}

	public RtcIdAttribute(String id) {
		this.id = id;
	}
}
