/*
 * Reports an invalid analysis profile by wrapping an existing project configuration error.
 */
package com.melnevo.core.analysis.configuration;

public class InvalidAnalysisProfileException extends ProjectConfigurationException {

	private static final long serialVersionUID = 1L;

	public InvalidAnalysisProfileException(String message, ProjectConfigurationException cause) {
		// Joins both messages, e.g. "Bad profile" and "no rules" become "Bad profile: no rules".
		super(message + ": " + cause.getMessage(), cause);
	}

}
