package org.solmerio.engine.persistence.index.keyed.query.error;

import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;

/** Thrown if a token of another type is found where a token of a certain type was expected. */
public class ExpectedTypeNotFoundException extends QueryParsingException {

	private static final long serialVersionUID = 1L;

	/** Creates the exception for the given expected type and the token found instead. */
	public ExpectedTypeNotFoundException(EQueryTokenType expectedType, QueryToken foundToken) {
		super("Expected " + expectedType + " at position " + foundToken.getPosition() + " but found "
				+ foundToken.getType() + " \"" + foundToken.getText() + "\".", foundToken);
	}
}
