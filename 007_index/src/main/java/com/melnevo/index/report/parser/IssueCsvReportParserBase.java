/*
 * Reads comma-separated issue data. parseStringReportInternal parses the whole report, checks that
 * the header starts with the subclass's column list, and hands each row to addItem. parseIssue
 * turns a row into a MelnevoIssue by fixed column positions. Number format errors and
 * SolmeRioException from parsing surface as ReportParserException.
 */
package com.melnevo.index.report.parser;

import com.melnevo.core.utils.CSVParserBase;
import com.melnevo.core.utils.CsvStringListParser;
import com.melnevo.reportparser.parser.ReportParserException;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base for parsing external issue data from a CSV.
 */
public abstract class IssueCsvReportParserBase extends ReportParserBase {

	private static final String DELIMITER = ",";
	/**
	 * Stored as the updated time when a row's updated column is empty.
	 */
	public static final long UPDATED_DEFAULT = -1;

	@Override
	protected void parseStringReportInternal(String report, @Nullable String reportPath) throws ReportParserException {
		try {
			CSVParserBase.Configuration config = new CSVParserBase.Configuration();
			config.setDelimiterChar(DELIMITER.charAt(0));

			CsvStringListParser parser = new CsvStringListParser(config);
			parser.parseAndWrapExceptions(new StringReader(report));

			List<String> header = parser.getHeader();
			if (!isValidHeader(header)) {
				throw new ReportParserException(
						"CSV has the wrong format. It must have the following fields, in that order: ["
								+ String.join(DELIMITER, getHeaderFormat()) + "]");
			}

			for (List<String> row : parser) {
				addItem(row, header);
			}
		} catch (SolmeRioException | NumberFormatException e) {
			throw new ReportParserException(e);
		}
	}

	private boolean isValidHeader(List<String> header) {
		// The check compares joined strings, so any columns after the required ones are accepted
		// and later kept as additional fields.
		return String.join(DELIMITER, header).startsWith(String.join(DELIMITER, getHeaderFormat()));
	}

	protected abstract List<String> getHeaderFormat();

	protected abstract void addItem(List<String> row, List<String> header) throws ReportParserException;

	protected MelnevoIssue parseIssue(List<String> row, List<String> header) throws ReportParserException {
		// Only the required columns are checked for. Additional columns are read from whatever the
		// row holds beyond them.
		if (row.size() < getHeaderFormat().size()) {
			throw new ReportParserException(
					"The row " + row + " from the issue CSV file contains too little entries");
		}

		String id = row.get(0);
		String subject = row.get(1);
		String assignee = row.get(2);
		String author = row.get(3);
		String description = row.get(4);
		// created must be a number; a non-numeric value throws NumberFormatException, which
		// parseStringReportInternal wraps.
		long created = Long.parseLong(row.get(5));
		long updated = UPDATED_DEFAULT;
		if (!StringUtils.isEmpty(row.get(6))) {
			updated = Long.parseLong(row.get(6));
		}
		String status = row.get(7);
		// Boolean.parseBoolean yields true only for "true", ignoring case, so any other text,
		// including an empty cell, means the issue is open.
		boolean closed = Boolean.parseBoolean(row.get(8));
		String url = row.get(9);

		List<String> additionalFieldNames = new ArrayList<>(header.subList(getHeaderFormat().size(), header.size()));
		List<String> additionalFieldValues = new ArrayList<>(row.subList(getHeaderFormat().size(), row.size()));
		// A "parent" column among the extra fields is removed from both lists. For example, extra
		// header columns priority,parent with values high and an empty cell leave names
		// [priority], values [high] and parent null.
		int indexOfParentField = additionalFieldNames.indexOf("parent");
		String parent = null;
		if (indexOfParentField != -1) {
			if (!StringUtils.isEmpty(additionalFieldValues.get(indexOfParentField))) {
				parent = additionalFieldValues.get(indexOfParentField);
			}
			additionalFieldNames.remove(indexOfParentField);
			additionalFieldValues.remove(indexOfParentField);
		}

		return new MelnevoIssue(new MelnevoIssueId(connectorId, id), subject, assignee, author,
				description, created, updated, status, closed, url, additionalFieldNames, additionalFieldValues,
				parent);
	}
}
