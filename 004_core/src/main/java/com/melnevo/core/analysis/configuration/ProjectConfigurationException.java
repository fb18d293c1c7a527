/*
 * Signals a failed project configuration, optionally carrying the code-scope validation violations
 * that caused it.
 */
package com.melnevo.core.analysis.configuration;

import java.util.Collection;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Exception thrown if there is an error in a project configuration.
 */
public class ProjectConfigurationException extends Exception {

	/** Unused serial id. */
	private static final long serialVersionUID = 1L;
	/**
	 * Stays null unless the message-and-violations constructor is used; the collection is stored
	 * as passed.
	 */
	private @Nullable Collection<CodeScopeValidationViolation> codeScopeViolations;

	/** Constructor. */
	public ProjectConfigurationException(String message) {
		super(message);
	}

	/**
	 * Sets no cause, so callers read the details from the violations instead.
	 */
	public ProjectConfigurationException(String message, @NonNull Collection<CodeScopeValidationViolation> codeScopeViolations) {
		super(message);
		this.codeScopeViolations = codeScopeViolations;
	}

	/** Constructor. */
	public ProjectConfigurationException(Throwable cause) {
		super(cause);
	}

	/** Constructor. */
	public ProjectConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Returns null for exceptions built by any other constructor, so callers must check before
	 * iterating.
	 */
	public @Nullable Collection<CodeScopeValidationViolation> getCodeScopeViolations() {
		return codeScopeViolations;
	}
}
