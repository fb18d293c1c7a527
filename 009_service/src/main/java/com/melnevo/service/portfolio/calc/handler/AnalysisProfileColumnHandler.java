/*
 * Builds the analysis profile cell of a portfolio row from the profile name on the resolved entry
 * and the version number that the global version history gives for the project's analysis
 * timestamp. An entry without a profile name yields a not-available cell. A profile that has no
 * history still yields a data cell, with a null version.
 */
package com.melnevo.service.portfolio.calc.handler;

import com.melnevo.index.configuration.AnalysisProfileVersionedIndex;
import com.melnevo.index.portfolio.ColumnCellResult;
import com.melnevo.index.portfolio.DataCell;
import com.melnevo.index.portfolio.EPortfolioColumnType;
import com.melnevo.index.portfolio.NotAvailableCell;
import com.melnevo.index.portfolio.metadata.AnalysisProfileCellValue;
import com.melnevo.index.portfolio.metadata.AnalysisProfileColumn;
import com.melnevo.service.portfolio.calc.ECalculationMode;
import com.melnevo.service.portfolio.calc.IPortfolioColumnHandler;
import com.melnevo.service.portfolio.calc.ResolvedPortfolioEntry;

import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

public class AnalysisProfileColumnHandler
		implements IPortfolioColumnHandler<AnalysisProfileColumn, AnalysisProfileCellValue> {

	@Override
	public Class<AnalysisProfileColumn> columnClass() {
		return AnalysisProfileColumn.class;
	}

	@Override
	public EPortfolioColumnType columnType() {
		return EPortfolioColumnType.ANALYSIS_PROFILE;
	}

	@Override
	public ECalculationMode mode() {
		return ECalculationMode.PRECOMPUTED;
	}

	@Override
	public ColumnCellResult<AnalysisProfileCellValue> computeCell(AnalysisProfileColumn column,
			ResolvedPortfolioEntry entry) throws StorageException {
		String analysisProfileName = entry.analysisProfileName();
		if (analysisProfileName == null) {
			return new NotAvailableCell(columnType());
		}
		Integer version = computeDisplayedVersion(analysisProfileName, entry);
		return new DataCell<>(new AnalysisProfileCellValue(analysisProfileName, version));
	}

	/**
	 * Opens the global analysis profile index and looks up the history by profile name, returning
	 * null when no history exists. Otherwise the history picks the version number to show for the
	 * project's analysis timestamp, which is its only input besides the history itself.
	 */
	private static @Nullable Integer computeDisplayedVersion(String analysisProfileName, ResolvedPortfolioEntry entry)
			throws StorageException {
		AnalysisProfileVersionedIndex versionedIndex = entry.storageInfo().getGlobalStorageSystem()
				.openGlobalIndex(AnalysisProfileVersionedIndex.class);
		AnalysisProfileVersionedIndex.AnalysisProfileVersionHistory history = versionedIndex
				.getAnalysisProfileVersionHistory(analysisProfileName);
		if (history == null) {
			return null;
		}
		return history.getDisplayedVersionNumber(entry.projectInfo().getAnalysisTimestamp());
	}
}
