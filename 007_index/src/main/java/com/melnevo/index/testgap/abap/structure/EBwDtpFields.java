package com.melnevo.index.testgap.abap.structure;

/** Subset of DTP database table columns used by Melnevo. */
public enum EBwDtpFields {
	/** RSBKDTP */
	RSBKDTP,
	/** Source name in DTP */
	SRC,
	/** Source object type */
	SRCTP,
	/** Source object type logical name */
	SRCTLOGO,
	/** Target name in DTP */
	TGT,
	/** Target object type */
	TGTTP,
	/** Target object type logical name */
	TGTTLOGO,
	/** DTP name */
	DTP
}
