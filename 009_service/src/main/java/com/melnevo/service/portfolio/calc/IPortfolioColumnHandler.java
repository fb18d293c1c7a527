package com.melnevo.service.portfolio.calc;

import com.melnevo.index.portfolio.ColumnCellResult;
import com.melnevo.index.portfolio.ColumnCellValue;
import com.melnevo.index.portfolio.EPortfolioColumnType;
import com.melnevo.index.portfolio.PortfolioOverviewColumn;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Computes all cells for one column kind. The generic parameters tie the column class to the type of cell value the
 * handler produces.
 */
public interface IPortfolioColumnHandler<C extends PortfolioOverviewColumn, V extends ColumnCellValue> {

	/**
	 * The column class this handler is registered under.
	 */
	Class<C> columnClass();

	/**
	 * The type of cell value supported by this handler
	 */
	EPortfolioColumnType columnType();

	/**
	 * Computation mode: determines whether cell values for this column are calculated immediately on demand ("live"
	 * mode) or taken from the Precomputation Store ("precomputed" mode).
	 */
	ECalculationMode mode();

	/**
	 * Compute one cell.
	 */
	ColumnCellResult<V> computeCell(C column, ResolvedPortfolioEntry entry) throws StorageException;
}
