package com.melnevo.index.report.astree;

import org.solmerio.lib.commons.enums.EnumValueMap;

/**
 * List of all interesting elements of an astree report.
 */
public enum EAstreeReportXmlElement {

	/**
	 * Constant names must equal the upper-cased XML element names, because the handler looks
	 * elements up by that string.
	 */
	ALARM_MESSAGE, ERROR_MESSAGE, FUNCTION, FILE, LOCATION, TEXTLINE, ALARM_TYPE, ALARM_CATEGORY, RULE_DESCRIPTION, CHECK_DESCRIPTION, RULE, CHECK;

	/** Conversion map. */
	public static final EnumValueMap<EAstreeReportXmlElement> VALUES = new EnumValueMap<>(
			EAstreeReportXmlElement.class);

}
