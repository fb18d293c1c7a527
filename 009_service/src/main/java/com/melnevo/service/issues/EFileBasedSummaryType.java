package com.melnevo.service.issues;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The types of how to calculate the part of the summary representing the files.
 */
@ExportToTypeScript
public enum EFileBasedSummaryType {

	/** If set, the average test gap ratio is used. */
	AVERAGE_BASED,

	/** If set, the test gap ratio of the node is used. */
	NODE_BASED,

	/** If set, the test gap ratio of the whole area is used. */
	AREA_BASED
}
