package com.melnevo.index.portfolio;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The "state" names are the stored and sent format, so renaming one makes cells that were already
 * serialized unreadable.
 */
@IndexValueClass
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "state")
@JsonSubTypes({
		@JsonSubTypes.Type(value = DataCell.class, name = "DATA"),
		@JsonSubTypes.Type(value = PendingCell.class, name = "PENDING"),
		@JsonSubTypes.Type(value = SkippedCell.class, name = "SKIPPED"),
		@JsonSubTypes.Type(value = NotAvailableCell.class, name = "NOT_AVAILABLE"),
		@JsonSubTypes.Type(value = ErrorCell.class, name = "ERROR")
})
/**
 * A cell is the intersection of an entry and a column in a portfolio overview. It is either data, i.e. a
 * {@link ColumnCellValue} itself, a placeholder, or an error.
 *
 * @param <VALUE>
 * 		the type of the value that the cell contains if it is a data cell.
 */
public sealed interface ColumnCellResult<VALUE extends ColumnCellValue> extends Serializable
		permits DataCell, PendingCell, SkippedCell, NotAvailableCell, ErrorCell {

	// Every variant must give its column type, including placeholder and error cells that hold no
	// value.
	EPortfolioColumnType columnType();
}
