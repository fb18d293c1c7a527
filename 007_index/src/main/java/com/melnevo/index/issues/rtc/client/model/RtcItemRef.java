package com.melnevo.index.issues.rtc.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;

/** Model class representing a RTC JazzRestTypes.WorkItemReferenceWrapper */
class RtcItemRef {
	/**
	 * Read directly by RtcAuditableLink within this package.
	 */
	String itemId;

	@JsonCreator
	public RtcItemRef() {
	}

	RtcItemRef(String itemId) {
		this.itemId = itemId;
	}
}
