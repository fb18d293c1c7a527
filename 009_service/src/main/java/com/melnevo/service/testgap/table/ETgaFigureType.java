package com.melnevo.service.testgap.table;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Defines the type of a test gap figure value that is available in the table service
 *
 * The type must correspond to the values in @see TgaValueEntry. This is the case that the
 * numeric type has a value of {@link Integer}.
 */
@ExportToTypeScript
public enum ETgaFigureType {
	/**
	 * Each constant fixes the Java type of the serialized value: an Integer for numeric, a summary
	 * object for the other.
	 */
	NUMERIC, TGA_SUMMARY
}
