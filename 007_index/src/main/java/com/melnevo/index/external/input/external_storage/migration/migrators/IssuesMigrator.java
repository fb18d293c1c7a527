/*
 * Lets the preparsed-report base migrate issue results. Each result of the type returned below is
 * converted here and serialized into its own preparsed JSON report.
 */
package com.melnevo.index.external.input.external_storage.migration.migrators;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoIssues;
import com.melnevo.index.external.result.ExternalAnalysisResultIssues;

/**
 * Responsible for migrating Tiger-Team results of the type {@link ExternalAnalysisResultIssues}.
 */
class IssuesMigrator extends ExternalAnalysisResultToPreparsedReportMigratorBase<ExternalAnalysisResultIssues> {

	@Override
	protected ExternalAnalysisImportInfoIssues convert(
			ExternalAnalysisResultIssues result, String path
	) {
		// Besides the data and path, the result's connector id is carried into the import info.
		return new ExternalAnalysisImportInfoIssues(path, result.getData(), result.getConnectorId());
	}

	@Override
	protected Class<ExternalAnalysisResultIssues> getMigratedType() {
		return ExternalAnalysisResultIssues.class;
	}

}
