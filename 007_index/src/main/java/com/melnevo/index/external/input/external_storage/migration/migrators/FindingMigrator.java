/*
 * Lets the preparsed-report base migrate findings results. The base class selects results of the
 * type returned below, calls convert once for each of them, and serializes the resulting import
 * info into a preparsed JSON report.
 */
package com.melnevo.index.external.input.external_storage.migration.migrators;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoFindings;
import com.melnevo.index.external.result.ExternalAnalysisResultFindings;

import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Responsible for migrating Tiger-Team results of the type {@link ExternalAnalysisResultFindings}.
 * <p>
 * This class only copies the data set.
 */
class FindingMigrator extends ExternalAnalysisResultToPreparsedReportMigratorBase<ExternalAnalysisResultFindings> {

	@Override
	protected ExternalAnalysisImportInfoFindings convert(
			ExternalAnalysisResultFindings result, String path
	) {
		// Mapping each element through the identity function produces a list typed
		// List<DetachedFinding>, which the import-info constructor takes. The elements themselves
		// pass through unchanged.
		List<DetachedFinding> detachedFindings = CollectionUtils.map(result.getData(), Function.identity());
		return new ExternalAnalysisImportInfoFindings(path, detachedFindings);
	}

	@Override
	protected Class<ExternalAnalysisResultFindings> getMigratedType() {
		return ExternalAnalysisResultFindings.class;
	}

}
