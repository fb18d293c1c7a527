package com.melnevo.service.testgap.table;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.service.testgap.TgaSummary;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * The test gap metric value for a file or a folder.
 */
public class TgaValueEntry {

	private static final String VALUE_TYPE_PROPERTY = "valueType";
	private static final String VALUE_PROPERTY = "value";
	private static final String FIGURE_PROPERTY = "figure";

	/**
	 * Type of the test gap figure value
	 */
	@JsonProperty(VALUE_TYPE_PROPERTY) private ETgaFigureType valueType;

	/**
	 * Value of the test gap figure
	 */
	@Schema(oneOf = { Integer.class, TgaSummary.class })
	@JsonProperty(VALUE_PROPERTY) private Object value;

	/**
	 * Key of the test gap figure
	 */
	@JsonProperty(FIGURE_PROPERTY) private ETgaFigure figure;

	/**
	 * The value stays an untyped object; the value type tells clients whether it is an Integer or
	 * a summary.
	 */
	@JsonCreator
	public TgaValueEntry(
			@JsonProperty(VALUE_TYPE_PROPERTY) ETgaFigureType valueType,
			@JsonProperty(VALUE_PROPERTY) Object value,
			@JsonProperty(FIGURE_PROPERTY) ETgaFigure figure
	) {
		this.valueType = valueType;
		this.value = value;
		this.figure = figure;
	}

	/**
	 * Takes type and value from the same object, keeping them consistent.
	 */
	public TgaValueEntry(ETgaFigure figure, ITgaValue value) {
		this(value.getValueType(), value.getSerializableValue(), figure);
	}

	public ETgaFigure getFigure() {
		return figure;
	}

	public Object getValue() {
		return value;
	}
}
