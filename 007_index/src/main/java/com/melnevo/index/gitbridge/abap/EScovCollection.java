package com.melnevo.index.gitbridge.abap;

/** Enum of elements of the SCOV collection export. */
public enum EScovCollection {
	/**
	 * Constant names must match the XML element names of the export exactly.
	 */
	item, LOCAL_DATE, LOCAL_TIME

}
