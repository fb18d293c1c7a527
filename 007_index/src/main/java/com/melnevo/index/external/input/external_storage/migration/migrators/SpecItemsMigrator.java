/*
 * Rewrites a stored spec items result as a spec items import info. It fills in the base migrator's
 * type selection and conversion hooks.
 */
package com.melnevo.index.external.input.external_storage.migration.migrators;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoSpecItems;
import com.melnevo.index.external.result.ExternalAnalysisResultSpecItems;

/**
 * Migrates {@link ExternalAnalysisResultSpecItems} to {@link ExternalAnalysisImportInfoSpecItems}
 */
class SpecItemsMigrator
		extends ExternalAnalysisResultToPreparsedReportMigratorBase<ExternalAnalysisResultSpecItems> {

	@Override
	protected ExternalAnalysisImportInfoSpecItems convert(ExternalAnalysisResultSpecItems result, String path) {
		// Besides the path and the data, the result's connector id is carried over into the import
		// info.
		return new ExternalAnalysisImportInfoSpecItems(path, result.getData(), result.getConnectorId());
	}

	@Override
	protected Class<ExternalAnalysisResultSpecItems> getMigratedType() {
		return ExternalAnalysisResultSpecItems.class;
	}
}
