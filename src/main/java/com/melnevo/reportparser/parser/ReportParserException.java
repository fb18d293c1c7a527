package com.melnevo.reportparser.parser;

/**
 * Signals that an external report could not be parsed, e.g. because its content does not match the
 * expected format or a value in it is invalid. Parsers wrap lower-level errors (I/O, JSON, XML,
 * storage) in this exception, so callers only need to handle this one type.
 */
public class ReportParserException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Creates an exception with the given message. */
	public ReportParserException(String message) {
		super(message);
	}

	/** Creates an exception with the given message and cause. */
	public ReportParserException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Creates an exception wrapping the given cause, taking over its message. */
	public ReportParserException(Throwable cause) {
		super(cause);
	}
}
