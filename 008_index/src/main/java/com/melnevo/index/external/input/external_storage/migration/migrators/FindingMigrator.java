/*
 * Accumulates findings results over repeated calls to collectResults and turns them into a single
 * GENERIC_FINDINGS report serialized to JSON. Each call first merges all findings results of one
 * batch, then appends that merge to the accumulated result, so current and deleted findings keep
 * their collection order. The accumulated field is the only shared state, and it is never cleared.
 * getMigratedData therefore reflects every batch collected before it is called and can be called
 * again with the same outcome.
 */
package com.melnevo.index.external.input.external_storage.migration.migrators;

import com.melnevo.index.external.input.external_storage.migration.StorageBackendMigrationException;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoFindings;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.external.result.ExternalAnalysisResult;
import com.melnevo.index.external.result.ExternalAnalysisResultFindings;
import com.melnevo.index.external.result.ExternalAnalysisResults;
import com.melnevo.index.report.EReportFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Migrates {@link ExternalAnalysisResultFindings} results to GENERIC_FINDINGS pre-parsed reports.
 * This migrator merges all collected findings results into a single report.
 */
class FindingMigrator implements IExternalAnalysisResultsMigrator {

	/**
	 * Used both as the report entry name given to the builder and as the path stored in the import
	 * info, so the two stay in step.
	 */
	private static final String MIGRATED_FINDINGS_FILE_NAME = "migrated-findings.json";

	/**
	 * Starts with empty lists so that the first merge just copies the first batch; each later call
	 * replaces this reference with a freshly merged result instead of mutating it.
	 */
	private ExternalAnalysisResultFindings accumulatedFindingsResults = new ExternalAnalysisResultFindings(
			CollectionUtils.emptyList(), CollectionUtils.emptyList()
	);

	@Override
	public void collectResults(ExternalAnalysisResults resultsToMigrate,
							   String path) throws StorageBackendMigrationException {
		// Pairwise reduction folds every findings result of this batch into one; a batch without
		// findings falls back to a result built from an empty list, so the merge below never sees
		// an absent value.
		var findingsResults = resultsToMigrate.getByType(ExternalAnalysisResultFindings.class)
				.stream()
				.reduce(FindingMigrator::mergeFindingsResult)
				.orElseGet(() -> new ExternalAnalysisResultFindings(new ArrayList<>()));

		accumulatedFindingsResults = mergeFindingsResult(accumulatedFindingsResults, findingsResults);
	}

	/**
	 * Plain concatenation into new lists with no de-duplication: merging 2 findings with 3
	 * findings yields 5, even if some are equal, and deleted findings are combined the same way.
	 */
	private static ExternalAnalysisResultFindings mergeFindingsResult(
			ExternalAnalysisResultFindings first, ExternalAnalysisResultFindings second) {
		var findings = new ArrayList<IndexFinding>();
		findings.addAll(first.getData());
		findings.addAll(second.getData());

		var deletedFindings = new ArrayList<IndexFinding>();
		deletedFindings.addAll(first.getDeletedFindings());
		deletedFindings.addAll(second.getDeletedFindings());
		return new ExternalAnalysisResultFindings(findings, deletedFindings);
	}

	@Override
	public ExternalAnalysisImportInfos getMigratedData() {
		var builder = new ExternalAnalysisImportInfoReport.Builder("", EReportFormat.GENERIC_FINDINGS);
		// The whole accumulation goes into one JSON entry, which is why the class merges rather
		// than emitting one report per batch.
		builder.addReport(MIGRATED_FINDINGS_FILE_NAME, JsonUtils.serializeToJSON(migrate(accumulatedFindingsResults)));
		return builder.build();
	}

	private static ExternalAnalysisImportInfoFindings migrate(ExternalAnalysisResultFindings result) {
		return new ExternalAnalysisImportInfoFindings(
				MIGRATED_FINDINGS_FILE_NAME,
				asDetachedFindings(result.getData()),
				asDetachedFindings(result.getDeletedFindings())
		);
	}

	/**
	 * Maps each finding to itself, which only widens the element type from IndexFinding to
	 * DetachedFinding.
	 */
	private static ArrayList<DetachedFinding> asDetachedFindings(List<IndexFinding> result) {
		return CollectionUtils.map(result, Function.identity());
	}

	@Override
	public Set<Class<? extends ExternalAnalysisResult<?>>> getHandledTypes() {
		return Collections.singleton(ExternalAnalysisResultFindings.class);
	}

}
