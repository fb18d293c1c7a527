package com.melnevo.index.ai.merge_request;

/**
 * Exception thrown when an AI merge request review fails.
 */
public class MergeRequestReviewException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Used where no underlying exception exists.
	 */
	public MergeRequestReviewException(String message) {
		super(message);
	}

	/**
	 * Keeps the failing cause, such as a macro or service error.
	 */
	public MergeRequestReviewException(String message, Throwable t) {
		super(message, t);
	}
}
