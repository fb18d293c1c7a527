package com.melnevo.service.metrics.treemap.builder;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Exception for when building a treemap fails.
 */
public class TreeMapBuilderException extends SolmeRioException {

	/** Generated */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public TreeMapBuilderException(Throwable cause) {
		// Wraps a lower-level cause as a treemap building failure.
		super(cause);
	}

	/** Constructor. */
	public TreeMapBuilderException(String message) {
		// Used when building finds nothing to show, for example when no root node results.
		super(message);
	}

	/** Constructor. */
	public TreeMapBuilderException(String message, Throwable cause) {
		// Keeps both a readable message and the underlying cause.
		super(message, cause);
	}

}
