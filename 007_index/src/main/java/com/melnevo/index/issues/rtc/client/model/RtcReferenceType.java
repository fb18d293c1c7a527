package com.melnevo.index.issues.rtc.client.model;

/** Model class representing a RTC JazzRestTypes.ReferenceType */
public class RtcReferenceType {
	/**
	 * Literals written by the link factory methods into the target reference type.
	 */
	public static final String URI_REFERENCE_TYPE = "URI_REFERENCE";
	public static final String ITEM_REFERENCE_TYPE = "ITEM_REFERENCE";
	String literal;
}
