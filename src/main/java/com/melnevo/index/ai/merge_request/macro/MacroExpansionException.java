package com.melnevo.index.ai.merge_request.macro;

import java.io.Serial;

/**
 * Thrown if a macro of an AI merge request prompt cannot be expanded. The message is meant for the user who wrote
 * the prompt.
 */
public class MacroExpansionException extends Exception {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public MacroExpansionException(String message) {
		super(message);
	}

	/** Constructor. */
	public MacroExpansionException(String message, Throwable cause) {
		super(message, cause);
	}
}
