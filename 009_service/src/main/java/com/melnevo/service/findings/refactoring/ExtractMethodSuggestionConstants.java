package com.melnevo.service.findings.refactoring;

public class ExtractMethodSuggestionConstants {

	/**
	 * The maximal number of generated candidates before creating further ones is stopped during a recursive iteration.
	 * Used to avoid long running calculations.
	 *
	 * @see ExtractMethodCandidatesDeterminer#setRefactoringCandidates
	 */
	public static final int MAXIMAL_NUMBER_OF_GENERATED_CANDIDATES = 10000;

	/**
	 * The minimal number of suggested candidates.
	 */
	public static final int MINIMAL_NUMBER_OF_SUGGESTED_CANDIDATES = 3;

	/**
	 * The rate of suggested candidates in relation to the length of the evaluated method.
	 */
	public static final double RATE_OF_CANDIDATES_PER_LINE = 0.1;

	/**
	 * The minimal length of a candidate, used to avoid suggesting short candidates.
	 *
	 * @see ExtractMethodCandidate#isLongEnough()
	 */
	public static final int MINIMAL_METHOD_LENGTH = 3;

	/**
	 * The maximal number of input parameters of a candidate.
	 */
	public static final int MAXIMAL_INPUT_PARAMETER = 3;

	/**
	 * The statement that contains the call to the newly created method.
	 *
	 * @see ExtractMethodCandidate#getLengthOfMethodAfterRefactoring
	 */
	public static final int STATEMENT_FOR_METHOD_CALL = 1;

	/**
	 * A constant to clarify that the line is invalid.
	 */
	public static final int INVALID_LINE = -1;
}
