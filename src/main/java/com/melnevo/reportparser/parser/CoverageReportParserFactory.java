/*
 * Maps each coverage format to a new parser instance, returned as the shared base type so callers
 * can parse any supported format the same way.
 */
package com.melnevo.reportparser.parser;

import com.melnevo.reportparser.CoverageReportParserBase;
import com.melnevo.reportparser.parser.cobertura.CoberturaReportParser;
import com.melnevo.reportparser.parser.compact.MelnevoCompactCoverageReportParser;
import com.melnevo.reportparser.parser.jacoco.JaCoCoReportParser;
import com.melnevo.reportparser.parser.lcov.LcovReportParser;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Creates the parser for a {@link ECoverageFormat}. */
public class CoverageReportParserFactory {

	private CoverageReportParserFactory() {
		// Throws rather than returning, so even reflective instantiation of this static-only class
		// fails.
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns a new parser for reports of the given coverage format. */
	public static CoverageReportParserBase createParser(ECoverageFormat coverageFormat) {
		// The switch expression has no default, so a new ECoverageFormat constant will not compile
		// until it gets a case here.
		return switch (coverageFormat) {
			case JACOCO -> new JaCoCoReportParser();
			case LCOV -> new LcovReportParser();
			case COBERTURA -> new CoberturaReportParser();
			case MELNEVO_COMPACT_COVERAGE -> new MelnevoCompactCoverageReportParser();
		};
	}
}
