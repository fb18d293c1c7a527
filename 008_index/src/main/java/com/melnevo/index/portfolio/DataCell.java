package com.melnevo.index.portfolio;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;

import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass
/**
 * Cell containing actual data of a column for a certain entry.
 *
 * @param value
 * 		the {@link ColumnCellValue} container
 * @param <VALUE>
 * 		the type of the {@link ColumnCellValue}
 */
public record DataCell<VALUE extends ColumnCellValue>(
		@JsonProperty("value") VALUE value
) implements ColumnCellResult<VALUE> {

	@Serial
	private static final long serialVersionUID = 1L;

	@Override
	public EPortfolioColumnType columnType() {
		// This requires value to be non-null; a data cell with a null value throws when asked for
		// its column type.
		return value.columnType();
	}
}
