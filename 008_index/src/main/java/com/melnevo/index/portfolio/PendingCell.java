package com.melnevo.index.portfolio;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;

import org.solmerio.lib.commons.test.NoIndexValueClass;

/**
 * Pending cells are transient, so they are never written to the index.
 */
@NoIndexValueClass
/**
 * Placeholder for a cell that has been submitted for calculation but has not yet produced a result.
 *
 * <p>The value-type parameter is not used and is mainly used as type witness to prevent casting issues.</p>
 *
 * @param <VALUE>
 * 		the expected type of {@link ColumnCellValue}
 */
public record PendingCell<VALUE extends ColumnCellValue>(
		@JsonProperty("columnType") EPortfolioColumnType columnType
) implements ColumnCellResult<VALUE> {

	@Serial
	private static final long serialVersionUID = 1L;
}
