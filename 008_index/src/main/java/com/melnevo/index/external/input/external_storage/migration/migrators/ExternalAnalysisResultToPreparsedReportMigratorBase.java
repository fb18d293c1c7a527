package com.melnevo.index.external.input.external_storage.migration.migrators;

import com.melnevo.index.external.input.external_storage.migration.StorageBackendMigrationException;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.external.result.ExternalAnalysisResult;
import com.melnevo.index.external.result.ExternalAnalysisResults;
import com.melnevo.index.report.EReportFormat;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonUtils;

/**
 * A base class for {@link IExternalAnalysisResultsMigrator} implementations that migrate a single
 * {@link ExternalAnalysisResult} type into {@link EReportFormat#PREPARSED} format, with each converted
 * {@link ExternalAnalysisImportInfo} serialized as pretty-printed JSON.
 */
abstract class ExternalAnalysisResultToPreparsedReportMigratorBase<T extends ExternalAnalysisResult<?>>
		implements IExternalAnalysisResultsMigrator {

	private static final String PREPARSED_REPORT_FILE_NAME = "migrated-preparsed.json";
	/**
	 * Results from all collectResults calls pile up here, and every converted result becomes its
	 * own report with its own builder.
	 */
	private final ExternalAnalysisImportInfos migratedData = new ExternalAnalysisImportInfos();

	@Override
	public void collectResults(
			ExternalAnalysisResults resultsToMigrate,
			String path
	) throws StorageBackendMigrationException {
		try {
			List<T> filteredResults = getResultsHandledByMigrator(resultsToMigrate);
			migratedData.addAll(migrateAll(filteredResults, path));

		} catch (Throwable e) {
			throw new StorageBackendMigrationException(e);
		}
	}

	@Override
	public ExternalAnalysisImportInfos getMigratedData() {
		return migratedData;
	}

	/**
	 * Filters the given analysis results.
	 */
	private List<T> getResultsHandledByMigrator(ExternalAnalysisResults resultsToMigrate) {
		return resultsToMigrate.getByType(getMigratedType());
	}

	private ExternalAnalysisImportInfos migrateAll(List<T> results, String path) throws Exception {
		ExternalAnalysisImportInfos importInfos = new ExternalAnalysisImportInfos();
		for (T result : results) {
			importInfos.addAll(migrateAndWrapAsPreparsedReport(result, path));
		}
		return importInfos;
	}

	private ExternalAnalysisImportInfos migrateAndWrapAsPreparsedReport(T result, String path) throws Exception {
		ExternalAnalysisImportInfoReport.Builder builder =
				new ExternalAnalysisImportInfoReport.Builder("", EReportFormat.PREPARSED);
		// Each result is written under the same file name but in a separate import info, so the
		// names never clash.
		builder.addReport(PREPARSED_REPORT_FILE_NAME, encodePreparsedReport(convert(result, path)));
		return builder.build();
	}

	private static String encodePreparsedReport(ExternalAnalysisImportInfo<?> data) {
		return JsonUtils.serializeToJSONPrettyPrint(data);
	}

	/**
	 * Converts the given analysis result to import info data, which can then be serialized and stored in
	 * {@link ExternalAnalysisImportInfos}.
	 */
	protected abstract ExternalAnalysisImportInfo<?> convert(T result, String path) throws Exception;

	/**
	 * The concrete class of the {@link ExternalAnalysisResult}s to convert
	 */
	protected abstract Class<T> getMigratedType();

	@Override
	public Set<Class<? extends ExternalAnalysisResult<?>>> getHandledTypes() {
		return Set.of(getMigratedType());
	}
}
