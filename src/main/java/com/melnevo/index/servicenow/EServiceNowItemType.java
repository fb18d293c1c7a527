package com.melnevo.index.servicenow;

/**
 * The kind of analysis result that an item exported to ServiceNow stems from.
 */
public enum EServiceNowItemType {

	/** A finding of the code analysis. */
	FINDING,

	/** A violation of the software composition analysis, e.g. a vulnerable dependency. */
	VIOLATION
}
