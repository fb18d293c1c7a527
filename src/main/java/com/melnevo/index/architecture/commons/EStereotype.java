package com.melnevo.index.architecture.commons;

/**
 * The stereotype of an architecture component. It is written in lower case to the architecture
 * XML, where a missing stereotype means {@link #NONE}.
 */
public enum EStereotype {

	/** A plain component without stereotype. */
	NONE
}
