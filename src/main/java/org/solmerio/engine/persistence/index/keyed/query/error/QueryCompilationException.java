package org.solmerio.engine.persistence.index.keyed.query.error;

/**
 * Thrown if a parsed query cannot be compiled against an index, e.g. because it names an unknown field or compares
 * a value that does not fit the field's type. Carries the text of the offending query part.
 */
public class QueryCompilationException extends Exception {

	private static final long serialVersionUID = 1L;

	/** The text of the query part that could not be compiled. */
	private final String text;

	/** Constructor. */
	public QueryCompilationException(String message, String text) {
		super(message);
		this.text = text;
	}

	/** Returns the text of the query part that could not be compiled. */
	public String getText() {
		return text;
	}
}
