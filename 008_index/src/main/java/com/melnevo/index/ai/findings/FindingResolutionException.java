/*
 * Checked exception raised when no usable resolution is produced for a finding.
 */
package com.melnevo.index.ai.findings;

public class FindingResolutionException extends Exception {

	private static final long serialVersionUID = 1L;

	public FindingResolutionException(String message) {
		super(message);
	}

}
