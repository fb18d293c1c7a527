package com.melnevo.index.dataflow.filters.java;

import com.melnevo.index.dataflow.controlflowgraph.heuristics.java.JavaDefUseHeuristic;
import com.melnevo.index.dataflow.filters.InstanceOfFalsePositiveFilterBase;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.util.tokens.TokenPattern;

/**
 * The instanceof check on nullvalues is always false. Therefore, Java also allows to check a
 * variable, that might be null, against instanceof without giving a null pointer exception.
 * That's why this really might be an appropriate null check and therefore should be filtered.
 */
public class InstanceofNullPointerFilter extends InstanceOfFalsePositiveFilterBase {

	/** Matches instanceof expression. */
	private static final TokenPattern INSTANCE_OF_CHECK_PATTERN = new TokenPattern()
			.notPrecededBy(JavaDefUseHeuristic.NOT_ALLOWED_BEFORE_IDENTIFIER).sequence(ETokenType.ETokenClass.IDENTIFIER).group(0)
			.sequence(ETokenType.INSTANCEOF);

	/**
	 * Creates a new instance of the {@link InstanceofNullPointerFilter}.
	 */
	public InstanceofNullPointerFilter() {
		// The base class uses this pattern to find the instanceof tests; group 0 captures the
		// identifier directly before the instanceof keyword, and the notPrecededBy guard keeps the
		// match to a plain variable.
		super(INSTANCE_OF_CHECK_PATTERN);
	}

}
