/*
 * Holds a test gap count as a NUMERIC value. The boxed Integer itself is what gets serialized.
 */
package com.melnevo.service.testgap.table;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TgaNumericValue implements ITgaValue {

	@JsonProperty("testGaps") private Integer testGaps;

	public TgaNumericValue(Integer testGaps) {
		this.testGaps = testGaps;
	}

	@Override
	public Object getSerializableValue() {
		return this.testGaps;
	}

	@Override
	public ETgaFigureType getValueType() {
		return ETgaFigureType.NUMERIC;
	}
}
