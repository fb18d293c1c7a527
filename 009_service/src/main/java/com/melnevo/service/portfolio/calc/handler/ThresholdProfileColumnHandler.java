/*
 * Computes the threshold-profile cell for one resolved portfolio entry by copying the entry's
 * threshold configuration name into a ThresholdProfileCellValue. When the entry has no name, it
 * returns a not-available cell instead. columnClass and columnType tie the handler to
 * ThresholdProfileColumn and THRESHOLD_PROFILE, and mode declares it LIVE.
 */
package com.melnevo.service.portfolio.calc.handler;

import com.melnevo.index.portfolio.ColumnCellResult;
import com.melnevo.index.portfolio.DataCell;
import com.melnevo.index.portfolio.EPortfolioColumnType;
import com.melnevo.index.portfolio.NotAvailableCell;
import com.melnevo.index.portfolio.metadata.ThresholdProfileCellValue;
import com.melnevo.index.portfolio.metadata.ThresholdProfileColumn;
import com.melnevo.service.portfolio.calc.ECalculationMode;
import com.melnevo.service.portfolio.calc.IPortfolioColumnHandler;
import com.melnevo.service.portfolio.calc.ResolvedPortfolioEntry;

import org.jspecify.annotations.Nullable;

/**
 * Evaluator for {@link EPortfolioColumnType#THRESHOLD_PROFILE}. Pure forwarder: echoes the
 * threshold-configuration name captured at resolution time into the cell value.
 */
public class ThresholdProfileColumnHandler
		implements IPortfolioColumnHandler<ThresholdProfileColumn, ThresholdProfileCellValue> {

	@Override
	public Class<ThresholdProfileColumn> columnClass() {
		return ThresholdProfileColumn.class;
	}

	@Override
	public EPortfolioColumnType columnType() {
		return EPortfolioColumnType.THRESHOLD_PROFILE;
	}

	@Override
	public ECalculationMode mode() {
		return ECalculationMode.LIVE;
	}

	@Override
	public ColumnCellResult<ThresholdProfileCellValue> computeCell(ThresholdProfileColumn column,
			ResolvedPortfolioEntry entry) {
		@Nullable
		String thresholdConfigurationName = entry.thresholdConfigurationName();
		// A null name yields a NotAvailableCell tagged with this handler's column type rather than
		// a DataCell, so a ThresholdProfileCellValue is only ever built around a non-null name.
		if (thresholdConfigurationName == null) {
			return new NotAvailableCell(columnType());
		}
		return new DataCell<>(new ThresholdProfileCellValue(thresholdConfigurationName));
	}
}
