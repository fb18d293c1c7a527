package com.melnevo.index.testgap.abap.structure;

/** Subset of transformation database table columns used by Melnevo */
public enum EBwTransformationFields {
	/** RSTRAN */
	RSTRAN,
	/** source object name */
	SOURCENAME,
	/** source object type */
	SOURCETYPE,
	/** source object subtype */
	SOURCESUBTYPE,
	/** target object name */
	TARGETNAME,
	/**  target object type */
	TARGETTYPE,
	/** target object subtype */
	TARGETSUBTYPE,
	/** transformation program name */
	TRANPROG,
	/** transformation id */
	TRANID
}
