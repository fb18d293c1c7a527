package com.melnevo.reportparser.parser.lcov;

import com.melnevo.reportparser.CoverageReportParserBase;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parser for LCOV tracefiles. A tracefile holds one record per source file, from {@code SF:<path>} to
 * {@code end_of_record}. The coverable lines of a file are the ones with a {@code DA:<line>,<count>[,<checksum>]}
 * entry: a line with a count of 0 is not covered. An executed line is partially covered if one of its branches
 * ({@code BRDA:<line>,<block>,<branch>,<taken>}, where a taken value of {@code -} means that the block was never
 * executed) was not taken, and fully covered otherwise. Test names, function and summary entries are not needed for
 * line coverage and are skipped. Several records of the same file (e.g. of several tests) are merged.
 */
public class LcovReportParser extends CoverageReportParserBase {

	private static final String SOURCE_FILE_PREFIX = "SF:";
	private static final String LINE_DATA_PREFIX = "DA:";
	private static final String BRANCH_DATA_PREFIX = "BRDA:";
	private static final String END_OF_RECORD = "end_of_record";

	@Override
	public void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		List<String> lines = StringUtils.splitLinesAsList(report);
		Record record = null;
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i).strip();
			int lineNumber = i + 1;
			if (line.startsWith(SOURCE_FILE_PREFIX)) {
				storeRecord(record, coverageInfoRetriever);
				String path = line.substring(SOURCE_FILE_PREFIX.length()).strip();
				if (path.isEmpty()) {
					throw new ReportParserException("Empty source file path in line " + lineNumber);
				}
				record = new Record(path);
			} else if (line.equals(END_OF_RECORD)) {
				storeRecord(record, coverageInfoRetriever);
				record = null;
			} else if (line.startsWith(LINE_DATA_PREFIX)) {
				requireRecord(record, lineNumber).addLineData(line.substring(LINE_DATA_PREFIX.length()), lineNumber);
			} else if (line.startsWith(BRANCH_DATA_PREFIX)) {
				requireRecord(record, lineNumber).addBranchData(line.substring(BRANCH_DATA_PREFIX.length()),
						lineNumber);
			}
		}
		// a last record may lack its end_of_record
		storeRecord(record, coverageInfoRetriever);
	}

	/** Returns the given record, failing if a data entry stands outside of a record. */
	private static Record requireRecord(@Nullable Record record, int lineNumber) throws ReportParserException {
		if (record == null) {
			throw new ReportParserException("Coverage data without a preceding SF entry in line " + lineNumber);
		}
		return record;
	}

	/** Adds the line coverage of the given record (if any) to the retriever. */
	private static void storeRecord(@Nullable Record record, CoverageInfoRetriever coverageInfoRetriever) {
		if (record == null) {
			return;
		}
		LineCoverageInfo coverageInfo = coverageInfoRetriever.getOrCreateLineCoverageInfo(record.path);
		record.executionCounts.forEach((line, count) -> coverageInfo.addLineCoverage(line, record.getCoverage(line)));
	}

	/** The coverage entries of one source file record. */
	private static class Record {

		private final String path;

		/** The execution count per coverable line. */
		private final Map<Integer, Long> executionCounts = new TreeMap<>();

		/** Per line with branches, whether one of them was not taken. */
		private final Map<Integer, Boolean> hasMissedBranches = new HashMap<>();

		private Record(String path) {
			this.path = path;
		}

		/** Adds a {@code DA} entry (without its prefix). */
		private void addLineData(String data, int lineNumber) throws ReportParserException {
			String[] parts = data.split(",");
			if (parts.length < 2) {
				throw new ReportParserException("Invalid DA entry in line " + lineNumber + ": " + data);
			}
			int line = parseLineNumber(parts[0], lineNumber);
			long count = parseCount(parts[1], lineNumber);
			executionCounts.merge(line, count, Long::sum);
		}

		/** Adds a {@code BRDA} entry (without its prefix). */
		private void addBranchData(String data, int lineNumber) throws ReportParserException {
			String[] parts = data.split(",");
			if (parts.length < 4) {
				throw new ReportParserException("Invalid BRDA entry in line " + lineNumber + ": " + data);
			}
			int line = parseLineNumber(parts[0], lineNumber);
			String taken = parts[parts.length - 1].strip();
			boolean missed = taken.equals("-") || parseCount(taken, lineNumber) == 0;
			hasMissedBranches.merge(line, missed, Boolean::logicalOr);
		}

		/** Returns the coverage of the given coverable line. */
		private ELineCoverage getCoverage(int line) {
			if (executionCounts.get(line) == 0) {
				return ELineCoverage.NOT_COVERED;
			}
			if (hasMissedBranches.getOrDefault(line, false)) {
				return ELineCoverage.PARTIALLY_COVERED;
			}
			return ELineCoverage.FULLY_COVERED;
		}

		private static int parseLineNumber(String value, int lineNumber) throws ReportParserException {
			String message = "Invalid line number '" + value + "' in line " + lineNumber;
			int line;
			try {
				line = Integer.parseInt(value.strip());
			} catch (NumberFormatException e) {
				throw new ReportParserException(message, e);
			}
			if (line < 1) {
				throw new ReportParserException(message);
			}
			return line;
		}

		/**
		 * Parses an execution count. A negative count (as written by some gcov versions when a counter overflowed)
		 * counts as executed.
		 */
		private static long parseCount(String value, int lineNumber) throws ReportParserException {
			try {
				return Math.abs(Long.parseLong(value.strip()));
			} catch (NumberFormatException e) {
				throw new ReportParserException("Invalid execution count '" + value + "' in line " + lineNumber, e);
			}
		}
	}
}
