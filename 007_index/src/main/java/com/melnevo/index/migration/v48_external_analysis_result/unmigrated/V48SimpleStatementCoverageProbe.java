package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

/**
 * Simple probe to measure simple statement coverage information.
 */
public class V48SimpleStatementCoverageProbe extends V48CoverageProbeBase {

	/**
	 * Keeps the serialized form stable; the line number comes from the base class.
	 */
	private static final long serialVersionUID = 1L;

	/** Number of times this line was executed */
	private int executionCount;
}
