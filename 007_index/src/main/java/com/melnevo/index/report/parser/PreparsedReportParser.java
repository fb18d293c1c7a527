/*
 * Deserializes a report whose entire content is the JSON form of one ExternalAnalysisImportInfo
 * and returns that object as the import infos. parseStringReportInternal stores the result in a
 * field that convertToImportInfos later wraps, so a report must be parsed before the infos are
 * requested.
 */
package com.melnevo.index.report.parser;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.reportparser.parser.ReportParserException;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * {@link IReportParser} for parsing reports that contain an already parsed {@link ExternalAnalysisImportInfo} as
 * JSON.
 */
public class PreparsedReportParser extends ReportParserBase {

	/**
	 * The import info contained in the report.
	 */
	private ExternalAnalysisImportInfo<?> importInfo;

	@Override
	protected void parseStringReportInternal(String report, @Nullable String reportPath) throws ReportParserException {
		try {
			importInfo = JsonUtils.deserializeFromJson(report, ExternalAnalysisImportInfo.class);
		} catch (JsonSerializationException e) {
			// JSON errors are rethrown as ReportParserException, so callers handle a single
			// exception type.
			throw new ReportParserException(e);
		}
	}

	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() throws StorageException {
		// Before any successful parse, importInfo is still null.
		return new ExternalAnalysisImportInfos(importInfo);
	}
}
