/*
 * Holds package-private numbers that score extract method candidates. MIN_ and MAX_ pairs bound
 * the comment and length-reduction criteria, WEIGHT_ values scale each criterion, and the VALUE_
 * entries are fixed inputs: 1 or 0 for whether comments or blank lines exist, and a large value
 * for too many input parameters.
 */
package com.melnevo.service.findings.refactoring;

/**
 * Centralizes all values and weights used for the score calculation of extract method candidates.
 */
public class ExtractMethodScoreConstants {

	static final double MIN_SCORE_INTRODUCING_COMMENTS = 0;

	static final double WEIGHT_NUMBER_INTRODUCING_COMMENTS = 0.25;

	static final double MAX_SCORE_INTRODUCING_COMMENTS = 1;

	static final double WEIGHT_EXISTENCE_INTRODUCING_COMMENTS = 0.25;

	static final double MIN_SCORE_TRAILING_COMMENTS = 0;

	static final double WEIGHT_NUMBER_TRAILING_COMMENTS = 0.079;

	static final double MAX_SCORE_TRAILING_COMMENTS = 0.487;

	static final double WEIGHT_EXISTENCE_TRAILING_COMMENTS = 0.25;

	static final int VALUE_COMMENTS_OR_BLANK_LINES_EXIST = 1;

	static final int VALUE_NO_COMMENTS_OR_BLANK_LINES = 0;

	static final double MIN_SCORE_LENGTH_REDUCTION = 0;

	static final double WEIGHT_LENGTH_REDUCTION = 0.1;

	static final double MAX_SCORE_LENGTH_REDUCTION = 3;

	/**
	 * The only negative weight, so more input parameters lower a candidate's score.
	 */
	static final double WEIGHT_INPUT_PARAMETERS = -0.5;

	static final double VALUE_TOO_MANY_INPUT_PARAMETERS = 20000;

	static final double WEIGHT_NESTING_AREA_REDUCTION = 0.135;

}
