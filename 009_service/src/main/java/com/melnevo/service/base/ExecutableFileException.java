package com.melnevo.service.base;

import java.io.IOException;

/**
 * Exception thrown when an executable file is detected in a multipart body
 */
public class ExecutableFileException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * Extends IOException so the check can be thrown from readBodyPart, whose callers already
	 * handle I/O failures.
	 */
	public ExecutableFileException(String message) {
		super(message);
	}
}
