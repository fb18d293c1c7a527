package com.melnevo.index.code_clones.report;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** {@link CollectingCloneClassReporter} with filtering based on the clone class size. */
public class SizeFilteringCollectingCloneClassReporter extends CollectingCloneClassReporter {

	private final int cloneClassSizeLimit;
	private static final Logger LOGGER = LogManager.getLogger();

	private boolean loggedWarning = false;

	/**
	 * Constructor.
	 *
	 * @param cloneClassSizeLimit clone classes with an instance count higher than this will not be reported.
	 */
	public SizeFilteringCollectingCloneClassReporter(int cloneClassSizeLimit) {
		this.cloneClassSizeLimit = cloneClassSizeLimit;
	}

	@Override
	public boolean shouldReport(int normalizedLength, int numberOfClones) {
		// The limit is inclusive: with a limit of 100, a class of exactly 100 clones is still
		// reported and one of 101 is dropped.
		if (numberOfClones > cloneClassSizeLimit) {
			// Only the first rejected class is logged per reporter instance, so a run with many
			// oversized classes produces one warning.
			if (!loggedWarning) {
				loggedWarning = true;
				LOGGER.warn(
						"Ignored very frequent clone with " + numberOfClones + " instances, exceeding the current limit of " + cloneClassSizeLimit + " configured in the analysis profile. This is only logged for the first clone exceeding the limit.");
			}
			// Returning false means report is never called for this class, so it is not collected.
			return false;
		}
		return true;
	}
}
