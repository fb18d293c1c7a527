package com.melnevo.index.gitbridge.abap;

/** Enum of elements of the changed packages export. */
public enum EChangedPackages {
	/**
	 * Constant names must match the XML element names exactly, including case.
	 */
	item,
	DEVCLASS,
	FROM_PATH,
	TO_PATH
}
