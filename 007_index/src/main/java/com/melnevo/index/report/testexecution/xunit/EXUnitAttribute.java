package com.melnevo.index.report.testexecution.xunit;

/**
 * Enum for XUnit attributes.
 */
enum EXUnitAttribute {
	/**
	 * Lowercased, these names are the XML attribute keys read by getAttribute.
	 */
	NAME, TIME, RESULT, METHOD, TYPE
}
