package org.solmerio.engine.abap;

/**
 * The elements of the table of third-party object paths of an ABAP export. The constant names are the XML element
 * names (matched ignoring case).
 */
public enum EThirdPartyObjectPathFields {

	/** One row (object) of the table. */
	item,

	/** Object type. */
	OBJTYPE,

	/** Object name. */
	OBJNAME,

	/** Path of the object. */
	PATH
}
