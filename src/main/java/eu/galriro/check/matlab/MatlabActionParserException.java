package eu.galriro.check.matlab;

import java.io.Serial;

/** Thrown by the {@link MatlabActionParser} if tokens cannot be parsed as MATLAB action code. */
public class MatlabActionParserException extends Exception {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public MatlabActionParserException(String message) {
		super(message);
	}
}
