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
 * Migration-implementation base class, that takes Tiger-Team results
 * and copies them into a preparsed report.
 */
abstract class ExternalAnalysisResultToPreparsedReportMigratorBase<T extends ExternalAnalysisResult<?>>
		implements IExternalAnalysisResultsMigrator {

	/**
	 * Each result becomes its own report, each under this same file name.
	 */
	private static final String PREPARSED_REPORT_FILE_NAME = "migrated-preparsed.json";

	@Override
	public ExternalAnalysisImportInfos migrate(final ExternalAnalysisResults resultsToMigrate, final String path)
			throws StorageBackendMigrationException {
		// Any failure, including runtime errors from conversion or serialization, is rethrown as a
		// migration exception.
		try {
			List<T> filteredResults = getResultsHandledByMigrator(resultsToMigrate);
			return migrateAll(filteredResults, path);
		}
		catch (Throwable e) {
			throw new StorageBackendMigrationException(e);
		}
	}

	/**
	 * Extracts all results a migrator is supposed to handle.
	 */
	private List<T> getResultsHandledByMigrator(ExternalAnalysisResults resultsToMigrate) {
		return resultsToMigrate.getByType(getMigratedType());
	}

	/**
	 * Migrates a collection of individual analysis results and returns them as json-encoded preparsed reports.
	 *
	 * @param results the old storage-format results
	 * @return the same results, however formatted as preparsed reports.
	 * @throws Exception in case the results cannot be converted.
	 */
	private ExternalAnalysisImportInfos migrateAll(List<T> results, String path) throws Exception {
		ExternalAnalysisImportInfos importInfos = new ExternalAnalysisImportInfos();
		// One preparsed report per result; an empty result list yields empty import infos.
		for (T result : results) {
			importInfos.addAll(migrateAndWrapAsPreparsedReport(result, path));
		}
		return importInfos;
	}

	/**
	 * Migrates a single analysis result of the type {@code T} and returns it as a json-encoded preparsed report.
	 * @param result Tiger-team exported result (to be migrated).
	 * @param path path of the root-element of the result.
	 * @return json encoded preparsed-report, representing the migrated result.
	 */
	private ExternalAnalysisImportInfos migrateAndWrapAsPreparsedReport(T result, String path) throws Exception {
		ExternalAnalysisImportInfoReport.Builder builder = new ExternalAnalysisImportInfoReport.Builder(
				"",
				EReportFormat.PREPARSED
		);
		builder.addReport(PREPARSED_REPORT_FILE_NAME, encodePreparsedReport(convert(result, path)));
		return builder.build();
	}

	private static String encodePreparsedReport(ExternalAnalysisImportInfo<?> data) {
		return JsonUtils.serializeToJSONPrettyPrint(data);
	}

	protected abstract ExternalAnalysisImportInfo<?> convert(T result, String path) throws Exception;

	/**
	 * Only results of exactly this type are picked from the input, which may contain other types.
	 */
	protected abstract Class<T> getMigratedType();

	@Override
	public Set<Class<? extends ExternalAnalysisResult<?>>> getHandledTypes() {
		return Set.of(getMigratedType());
	}
}
