package com.melnevo.reportparser.parser;

/**
 * The line coverage formats read by the coverage report parsers of this package. A report format of
 * the index names its coverage format, so reports of that format can be parsed (and compacted)
 * through the shared coverage parsers.
 */
public enum ECoverageFormat {

	/** JaCoCo XML coverage report. */
	JACOCO,

	/** The compact JSON coverage format with fully, partially and uncovered lines per file. */
	MELNEVO_COMPACT_COVERAGE
}
