package com.melnevo.index.report.parser;

import com.melnevo.index.testgap.abap.AbapScovMethodMappingIndex;

/**
 * Interface for a report parser which can handle an {@link
 * com.melnevo.index.testgap.abap.AbapScovMethodMappingIndex}.
 */
public interface IAbapScovHandlingParser extends IReportParser {

	/**
	 * Set the {@link AbapScovMethodMappingIndex}.
	 */
	void setAbapScovMethodMappingIndex(AbapScovMethodMappingIndex abapScovMethodMappingIndex);
}
