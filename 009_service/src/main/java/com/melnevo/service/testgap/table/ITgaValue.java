package com.melnevo.service.testgap.table;

/**
 * Abstracts the handling of a test gap assessment from the result in the table
 */
public interface ITgaValue {

	/**
	 * Returns the object written as the value of a table cell; its type must match the value type.
	 */
	Object getSerializableValue();

	ETgaFigureType getValueType();
}
