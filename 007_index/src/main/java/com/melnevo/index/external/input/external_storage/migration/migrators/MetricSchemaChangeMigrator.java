/*
 * Converts a stored metric schema change result into its import info so that it can live on as a
 * preparsed report entry. The generic migrator base calls the two methods here: getMigratedType to
 * pick the results and convert to turn each one into an import info.
 */
package com.melnevo.index.external.input.external_storage.migration.migrators;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoMetricSchemaChange;
import com.melnevo.index.external.result.ExternalAnalysisResultMetricSchemaChange;

/**
 * Migrates {@link ExternalAnalysisResultMetricSchemaChange} to {@link ExternalAnalysisImportInfoMetricSchemaChange}
 */
class MetricSchemaChangeMigrator
		extends ExternalAnalysisResultToPreparsedReportMigratorBase<ExternalAnalysisResultMetricSchemaChange> {

	@Override
	protected ExternalAnalysisImportInfoMetricSchemaChange convert(ExternalAnalysisResultMetricSchemaChange result,
			String path) {
		// The path argument goes unused, so this import info is built from the result's data
		// alone, unlike the path-carrying migrators beside it.
		return new ExternalAnalysisImportInfoMetricSchemaChange(result.getData());
	}

	@Override
	protected Class<ExternalAnalysisResultMetricSchemaChange> getMigratedType() {
		return ExternalAnalysisResultMetricSchemaChange.class;
	}
}
