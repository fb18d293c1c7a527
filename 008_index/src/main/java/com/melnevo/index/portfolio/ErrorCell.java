package com.melnevo.index.portfolio;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * The error text is nullable, so the frontend must handle an error cell that carries no message.
 */
@IndexValueClass
/**
 * Cell containing an error that e.g. occurred during the generation of a cell. Unlike {@link NotAvailableCell}, this
 * always propagates the error to the frontend and causes the cell to be rendered as an error cell. {@link SkippedCell}
 * is used to indicate that a value is not available and can be ignored.
 *
 * @param error
 * 		the error that occurred, may be null
 */
public record ErrorCell<VALUE extends ColumnCellValue>(
		@JsonProperty("columnType") EPortfolioColumnType columnType,
		@JsonProperty("error") @Nullable String error
) implements ColumnCellResult<VALUE> {

	@Serial
	private static final long serialVersionUID = 1L;
}
