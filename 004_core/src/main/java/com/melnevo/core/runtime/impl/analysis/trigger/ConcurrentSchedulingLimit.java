package com.melnevo.core.runtime.impl.analysis.trigger;

import com.melnevo.core.analysis.AnalysisStep;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Represents a scheduling limit for an {@link AnalysisStep}, i.e. how many instances of it to run concurrently.
 */
public final class ConcurrentSchedulingLimit {

	/**
	 * The maximum number of concurrent executions.
	 */
	private final int limit;

	/**
	 * Constructs a new {@link ConcurrentSchedulingLimit} instance.
	 */
	private ConcurrentSchedulingLimit(int limit) {
		this.limit = limit;
	}

	/**
	 *  Creates a new {@link ConcurrentSchedulingLimit} instance from the given {@link AnalysisStep}.
	 */
	public static ConcurrentSchedulingLimit of(AnalysisStep analysisStep) throws SolmeRioException {
		AnalysisStep.ConcurrencyLimit configuredLimit = analysisStep.concurrencyLimit();
		// A JVM system property with the configured name overrides the annotation default; a
		// property value that is not a number falls back to the default.
		int limit = Integer.getInteger(configuredLimit.maxConcurrencyProperty(), configuredLimit.maxConcurrency());
		// Only 0 is rejected; negative values pass through unchanged.
		if (limit == 0) {
			throw new SolmeRioException("No limit configured for property %s".formatted(configuredLimit.maxConcurrencyProperty()));
		}

		return new ConcurrentSchedulingLimit(limit);
	}


	/** Returns the concurrency limit. */
	public int getLimit() {
		return limit;
	}
}
