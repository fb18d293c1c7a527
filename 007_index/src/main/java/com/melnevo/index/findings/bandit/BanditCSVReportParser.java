/*
 * Turns Bandit's CSV report text into FindingInfo objects, one per data row. parse runs the whole
 * text through a list parser built on the shared comma-delimited CONFIG, skips the header row, and
 * passes every other row to parseCSVRow, which reads fields by column position.
 */
package com.melnevo.index.findings.bandit;

import com.melnevo.core.utils.CSVParserBase;
import com.melnevo.core.utils.CsvStringListParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.string.StringUtils;

public class BanditCSVReportParser {

	/**
	 * One configuration is shared by every parse call; each call builds its own parser from it.
	 */
	private static final CSVParserBase.Configuration CONFIG = new CSVParserBase.Configuration();

	static {
		CONFIG.setDelimiterChar(',');
	}

	public static List<FindingInfo> parse(@Nullable String report) throws SolmeRioException {
		if (StringUtils.isEmpty(report)) {
			return Collections.emptyList();
		}
		CsvStringListParser parser = new CsvStringListParser(CONFIG);
		StringReader reader = new StringReader(report);
		parser.parseAndWrapExceptions(reader);
		List<FindingInfo> findings = new ArrayList<>();
		for (List<String> lineParts : parser) {
			if(lineParts.get(0).equals("filename")) {
				// The header of the code analysis report can safely be skipped
				continue;
			}
			FindingInfo finding = parseCSVRow(lineParts);
			findings.add(finding);
		}
		return findings;
	}

	/**
	 * Column positions used: 0 path, 2 test id, 6 message, 7 start line, 8 and 9 start and end
	 * column, 10 line range. A non-numeric number cell throws NumberFormatException.
	 */
	private static FindingInfo parseCSVRow(List<String> rawLine) {
		String checkId = "bandit." + rawLine.get(2);
		int rowStart = Integer.parseInt(rawLine.get(7));
		String rowRange = rawLine.get(10);
		int rowEnd = parseEndLine(rowRange);
		int columnStart = Integer.parseInt(rawLine.get(8));
		int columnEnd = Integer.parseInt(rawLine.get(9));
		String message = rawLine.get(6);
		String path = rawLine.get(0);
		return new FindingInfo(checkId, rowStart, rowEnd, columnStart, columnEnd, message, path);
	}

	/**
	 * Takes the last entry of the bracketed line list, e.g. "[5, 6, 7]" becomes "5, 6, 7", then "
	 * 7", then 7.
	 */
	private static int parseEndLine(String rowRange) {
		String lineEnd = StringUtils.removeAll(rowRange, "[", "]");
		lineEnd = StringUtils.getLastPart(lineEnd, ",").trim();
		return Integer.parseInt(lineEnd);
	}

}
