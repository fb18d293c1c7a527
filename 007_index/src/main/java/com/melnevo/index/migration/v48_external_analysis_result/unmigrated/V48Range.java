package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.io.Serializable;

/**
 * A double range, whose inclusiveness of bounds is configurable.
 *
 */
public class V48Range implements Serializable {

	/** ID for serialization. */
	private static final long serialVersionUID = 1;

	/** Lower bound */
	public double lower;

	/** Upper bound */
	public double upper;

	/**
	 * True, if lower bound is included in the range, false if excluded
	 */
	private boolean lowerIsInclusive;

	/**
	 * True, if upper bound is included in the range, false if excluded
	 */
	private boolean upperIsInclusive;

}
