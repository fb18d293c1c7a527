package com.melnevo.index.external.input.external_storage.compaction;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;
import com.melnevo.index.report.EReportFormat;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.Collection;

import org.solmerio.engine.index.shared.RepositoryException;

/**
 * One handler for some report kinds within a compaction. Each instance collects state from accept
 * until buildReports is called.
 */
interface IArchiveCompactor {
	/**
	 * Adds the report if this compactor can handle it.
	 *
	 * @param reportFormat the format of the report
	 * @param fileName     the name of the report file, e.g. "coverage.simple"
	 * @param content      the content of the report file
	 * @return true, if this compactor can handle this report
	 */
	boolean accept(EReportFormat reportFormat, String fileName, String content)
			throws ReportParserException, RepositoryException;

	/**
	 * Returns the import info object for the accepted reports.
	 */
	Collection<ExternalAnalysisImportInfoReport> buildReports() throws RepositoryException;
}
