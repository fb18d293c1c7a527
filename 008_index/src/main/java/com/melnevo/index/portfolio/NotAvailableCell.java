package com.melnevo.index.portfolio;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * This differs from SkippedCell, which says the cell won't be calculated on purpose, and from
 * ErrorCell, which shows an error.
 */
@IndexValueClass
/**
 * Indicates that a cell cannot be computed. Use {@link ErrorCell} to show an error message in the cell.
 *
 * @param <VALUE>
 * 		the expected type of {@link ColumnCellValue}
 */
public record NotAvailableCell<VALUE extends ColumnCellValue>(
		@JsonProperty("columnType") EPortfolioColumnType columnType
) implements ColumnCellResult<VALUE> {

	@Serial
	private static final long serialVersionUID = 1L;
}
