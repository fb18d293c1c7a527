package org.solmerio.engine.abap;

/**
 * The elements of the method includes table of an ABAP export, which gives for each method include of a class its
 * line offset in the class source. The constant names are the XML element names (matched ignoring case).
 */
public enum EMethodIncludeFields {

	/** One row (method include) of the table. */
	ITEM,

	/** Name of the method include. */
	INCNAME,

	/** Line of the class source at which the method include starts. */
	OFFSET,

	/** Line of the method include at which the method starts (may be empty). */
	START_LINE
}
