package com.melnevo.index.testgap.abap.structure;

/** Subset of query database table columns used by Melnevo. */
public enum EBwQueryFields {
	/** RSRREPDIR */
	RSRREPDIR,
	/** Info cube name */
	INFOCUBE,
	/** Component ID */
	COMPID,
	/** Query name */
	RNAME,
	/** Unique component ID */
	COMPUID
}
