package com.melnevo.index.portfolio;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;

import org.solmerio.lib.commons.test.NoIndexValueClass;

/**
 * Skipped cells are not persisted as index values. The reason tells why the cell is absent, for
 * example when it lies beyond the preview limit.
 */
@NoIndexValueClass
/**
 * Expresses that a cell has been skipped or more specifically won't ever be calculated. For calculation errors, use
 * {@link ErrorCell}.
 *
 * @param reason
 * 		the reason why the cell has been skipped
 * @param <VALUE>
 * 		expected type of {@link ColumnCellValue}
 */
public record SkippedCell<VALUE extends ColumnCellValue>(
		@JsonProperty("columnType") EPortfolioColumnType columnType,
		@JsonProperty("reason") ESkippedCellReason reason
) implements ColumnCellResult<VALUE> {

	@Serial
	private static final long serialVersionUID = 1L;
}
