/*
 * Turns a stored multi-file range coverage result into a pre-parsed import info tied to the
 * report's uniform path. It keeps the result's data and its partial-report flag, and
 * getMigratedType names the result class that convert accepts.
 */
package com.melnevo.index.external.input.external_storage.migration.migrators;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoMultiFileRangeCoverage;
import com.melnevo.index.external.result.ExternalAnalysisResultMultiFileRangeCoverage;

public class MultiFileRangeCoverageMigrator
		extends ExternalAnalysisResultToPreparsedReportMigratorBase<ExternalAnalysisResultMultiFileRangeCoverage> {
	@Override
	protected ExternalAnalysisImportInfoMultiFileRangeCoverage convert(
			ExternalAnalysisResultMultiFileRangeCoverage deserialized, String reportUniformPath) throws Exception {
		// The partial-report flag is passed through with the data, so a result marked as part of a
		// partial report keeps that mark in the import info.
		return new ExternalAnalysisImportInfoMultiFileRangeCoverage(
				reportUniformPath,
				deserialized.getData(),
				deserialized.isPartOfPartialReport());
	}

	@Override
	protected Class<ExternalAnalysisResultMultiFileRangeCoverage> getMigratedType() {
		return ExternalAnalysisResultMultiFileRangeCoverage.class;
	}
}
