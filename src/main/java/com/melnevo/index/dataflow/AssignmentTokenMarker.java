package com.melnevo.index.dataflow;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.Token;

/**
 * The operator token of a compound assignment rewritten as a binary operation (e.g. the '+' of
 * <code>x += 2</code> rewritten as <code>x + 2</code>), which remembers the assigned variable so that the
 * {@link IntegerArithmeticExpressionEvaluator} stores the result of the operation in it.
 */
public class AssignmentTokenMarker extends Token {

	private static final long serialVersionUID = 1L;

	/** The variable the result of the operation is assigned to. */
	private final String variable;

	/** Creates the marker with the data of the given operator token and the assigned variable. */
	public AssignmentTokenMarker(IToken operator, String variable) {
		super(operator.getType(), operator.getOffset(), operator.getLineNumber(), operator.getText(),
				operator.getOriginId(), operator.getLanguage());
		this.variable = variable;
	}

	/** Returns the variable the result of the operation is assigned to. */
	public String getVariable() {
		return variable;
	}
}
