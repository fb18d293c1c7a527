/*
 * Reads a report that is already in the ExternalAnalysisImportInfo JSON form and returns it
 * wrapped as import infos without any conversion. parseStringReportInternal must run before
 * convertToImportInfos, which wraps the stored importInfo.
 */
package com.melnevo.index.report.parser;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.reportparser.parser.ReportParserException;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.Nullable;

/** Parser for reports that are already imported into the Melnevo specific Json Format found at {@link ExternalAnalysisImportInfo} */
public class PreparsedReportParser extends ReportParserBase {

	/**
	 * Holds the one deserialized import info; it is assigned only by parseStringReportInternal.
	 */
	private ExternalAnalysisImportInfo<?> importInfo;

	@Override
	protected void parseStringReportInternal(@Language("JSON") String report, @Nullable String reportPath) throws ReportParserException {
		try {
			importInfo = JsonUtils.deserializeFromJson(report, ExternalAnalysisImportInfo.class);
		} catch (JsonSerializationException e) {
			throw new ReportParserException(e);
		}
	}

	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() throws StorageException {
		return new ExternalAnalysisImportInfos(importInfo);

	}
}
