/*
 * Collects issues from a CSV whose first ten columns follow HEADER_FORMAT. Each row is parsed
 * through the base class's parseIssue and kept in issues. convertToImportInfos then wraps the
 * issues, tagged with CODE_PATH_KEY and the connector id, as the import result. resetState starts
 * a fresh list.
 */
package com.melnevo.index.report.parser;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoIssues;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.reportparser.parser.ReportParserException;
import com.melnevo.wia.MelnevoIssue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Read external issue data from a CSV.
 */
public class IssueCsvReportParser extends IssueCsvReportParserBase {

	/**
	 * Order matters here: the header must begin with exactly these columns, and parseIssue reads
	 * the values by these positions.
	 */
	private static final List<String> HEADER_FORMAT = Arrays
			.asList("id", "subject", "assignee", "author", "description", "created", "updated", "status", "closed",
					"url");

	public static final String CODE_PATH_KEY = "-csv-issues-";

	private List<MelnevoIssue> issues = new ArrayList<>();

	@Override
	protected void resetState() {
		super.resetState();
		issues = new ArrayList<>();
	}

	@Override
	protected List<String> getHeaderFormat() {
		return HEADER_FORMAT;
	}

	@Override
	protected void addItem(List<String> row, List<String> header) throws ReportParserException {
		issues.add(parseIssue(row, header));
	}

	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() {
		return new ExternalAnalysisImportInfos(new ExternalAnalysisImportInfoIssues(CODE_PATH_KEY, issues, connectorId));
	}

}
