package eu.galriro.check.framework.shallowparser;

/**
 * Exception thrown if shallow parsing is not possible, e.g. as there is no parser for a language
 * or an entity selection expression is malformed.
 */
public class ShallowParserException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ShallowParserException(String message) {
		super(message);
	}
}
