package com.melnevo.index.repository.artifact_store;

import java.util.regex.Pattern;

/**
 * A {@link Pattern} failed to extract the required information from a given String.
 */
public class ExtractionFailedException extends Exception {

	private static final long serialVersionUID = -1L;

	/**
	 * The message includes the pattern source and the full path, so a failed match can be
	 * reproduced from the log alone.
	 */
	public ExtractionFailedException(String extractedItemDescription, Pattern extractionPattern, String fullPath) {
		super("Could not extract the " + extractedItemDescription + " using pattern " + extractionPattern.pattern()
				+ " from path " + fullPath);
	}
}
