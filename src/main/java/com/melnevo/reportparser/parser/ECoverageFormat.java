package com.melnevo.reportparser.parser;

/**
 * The line coverage formats read by the coverage report parsers of this package. A report format of
 * the index names its coverage format, so reports of that format can be parsed (and compacted)
 * through the shared coverage parsers.
 */
public enum ECoverageFormat {

	/** JaCoCo XML coverage report. */
	JACOCO,

	/** LCOV tracefile, as written by lcov and by many JavaScript and C/C++ coverage tools. */
	LCOV,

	/** Cobertura XML coverage report (also written by coverage.py and many other tools). */
	COBERTURA,

	/** The compact JSON coverage format with fully, partially and uncovered lines per file. */
	MELNEVO_COMPACT_COVERAGE
}
