package com.melnevo.index.issues.rtc.client.model;

/** Model class representing a RTC JazzRestTypes.ItemReferenceWrapper */
class RtcRef {
	/**
	 * Any of these may be null; every reader checks before dereferencing.
	 */
	String uri;
	RtcReferenceType referenceType;
	RtcItemRef referencedItem;
}
