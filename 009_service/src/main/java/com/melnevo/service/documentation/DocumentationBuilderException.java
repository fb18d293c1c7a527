/*
 * Checked exception for failures while building documentation, carrying a message and optionally
 * the underlying cause.
 */
package com.melnevo.service.documentation;

public class DocumentationBuilderException extends Exception {

	private static final long serialVersionUID = 1L;

	public DocumentationBuilderException(String message) {
		super(message);
	}

	public DocumentationBuilderException(String message, Throwable cause) {
		super(message, cause);
	}

}
