package org.solmerio.engine.sourcecode.coverage;

/**
 * Coverage state of a single coverable line. The constants are ordered from the weakest to the strongest coverage, so
 * a later constant wins when the coverage of the same line from several sources is combined.
 */
public enum ELineCoverage {

	/** The line was not executed at all. */
	NOT_COVERED,

	/** The line was executed, but not all of its branches or conditions were. */
	PARTIALLY_COVERED,

	/** The line and all of its branches were executed. */
	FULLY_COVERED
}
