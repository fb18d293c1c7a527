package com.melnevo.wia;

/** How text values of work item fields are returned. */
public enum ETextValueMode {

	/** The value as stored. */
	RAW,

	/** The value with HTML tags removed. */
	WITH_HTML_TAGS_REMOVED
}
