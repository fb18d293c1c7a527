/*
 * Turns a stored metrics result into a metrics import info through the migrator base's convert and
 * getMigratedType hooks.
 */
package com.melnevo.index.external.input.external_storage.migration.migrators;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoMetrics;
import com.melnevo.index.external.result.ExternalAnalysisResultMetrics;

/**
 * Migrates {@link ExternalAnalysisResultMetrics} to {@link ExternalAnalysisImportInfoMetrics}
 */
class MetricsMigrator
		extends ExternalAnalysisResultToPreparsedReportMigratorBase<ExternalAnalysisResultMetrics> {

	@Override
	protected ExternalAnalysisImportInfoMetrics convert(ExternalAnalysisResultMetrics result, String path) {
		// The path handed in by the base becomes the import info's uniform path, and the result's
		// data is passed over directly.
		return new ExternalAnalysisImportInfoMetrics(path, result.getData());
	}

	@Override
	protected Class<ExternalAnalysisResultMetrics> getMigratedType() {
		return ExternalAnalysisResultMetrics.class;
	}
}
