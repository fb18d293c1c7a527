package com.melnevo.index.gitbridge.abap;

/**
 * Enum of elements of moved.xml.
 */
public enum EMovedElements {
	/**
	 * Constant names must match the XML element names in moved.xml exactly.
	 */
	item, OBJECT, OBJ_NAME, TO_DEVCLASS, NEW_PACKAGE_PATH
}
