package com.melnevo.index.resource;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Common extension to the classification by {@link EFileContentType} used in Melnevo.
 *
 */
@ExportToTypeScript
@IndexValueClass
public enum EExtendedResourceType {

	/** The content of this file was excluded from the index. */
	CONTENT_EXCLUDED,

	/** This file is test code. */
	TEST_CODE,

	/** This file is a Simulink model. */
	SIMULINK_MODEL,

	/** This file is a Simulink data dictionary. */
	SIMULINK_DATA_DICTIONARY,

}
