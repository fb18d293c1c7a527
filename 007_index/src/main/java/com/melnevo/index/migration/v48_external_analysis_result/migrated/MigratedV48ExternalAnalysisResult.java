package com.melnevo.index.migration.v48_external_analysis_result.migrated;

import java.io.Serializable;

/**
 * Base class for the result of an external analysis.
 *
 * @param <ResultType> The type of the result data.
 */
public abstract class MigratedV48ExternalAnalysisResult<ResultType> implements Serializable {

	/**
	 * Must stay at 1L to match serialized results.
	 */
	private static final long serialVersionUID = 1L;

	public abstract ResultType getData();
}
