package com.melnevo.index.gitbridge.abap;

/** Enum of elements of the deleted objects export. */
public enum EDeletedElements {
	/**
	 * Constant names must match the XML element names exactly; ZCQSEEXPOBJ is the legacy record
	 * element.
	 */
	item, ZCQSEEXPOBJ, OBJECT, OBJ_NAME;
}
