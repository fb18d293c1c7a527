/*
 * Gives the shared instance-of filter base a C# pattern for an "is" test on a variable.
 */
package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.controlflowgraph.heuristics.cs.CsDefUseHeuristic;
import com.melnevo.index.dataflow.filters.InstanceOfFalsePositiveFilterBase;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.util.tokens.TokenPattern;

/**
 * <p>
 * Filter for "is"-checks in C#. See
 * https://docs.microsoft.com/en-us/dotnet/csharp/language-reference/keywords/is
 * .
 * 
 * Uses the pattern "IDENT IS".
 */
public class IsCheckNullPointerFilter extends InstanceOfFalsePositiveFilterBase {

	/**
	 * Group 0 is the identifier directly before "is", such as x in "x is Foo", unless a token from
	 * the heuristic's disallowed set comes before it.
	 */
	private static final TokenPattern IS_CHECK_PATTERN = new TokenPattern()
			.notPrecededBy(CsDefUseHeuristic.NOT_ALLOWED_BEFORE_IDENTIFIER)
			.sequence(ETokenType.ETokenClass.IDENTIFIER).group(0)
			.sequence(ETokenType.IS);

	/** CTOR. */
	public IsCheckNullPointerFilter() {
		super(IS_CHECK_PATTERN);
	}

}
