package com.melnevo.service.findings.refactoring;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.List;

/**
 * Calculates the {@link ExtractMethodCandidate}'s score. Further information on individual score values can be found
 * at the documentation of the individual functions. The score of each individual {@link ExtractMethodCandidate} is calculated by following formula: f(Emc) = wl*lr(Emc) + wnr*nr(Emc) + wicbl*icbl(Emc) +
 * wtcbl*tcbl(Emc) + wip*ip(Emc) (weight * attribute value) for an {@link ExtractMethodCandidate} Emc in the original
 * {@link Method}. The weights wl, wnr, wicbl, wtcbl and wip are defined as follows: <br>
 * 		wl = 0.1<br>
 * 		wnr = 0.135<br>
 * 		wicbl = 0.25<br>
 * 		wtcbl = 0.079<br>
 * 		wip = -0.5<br>
 * <br>
 * These values are hard-coded and not parameterized.
 */
public class ScoreCalculator {

	/**
	 * Calculates and returns a given {@link ExtractMethodCandidate}'s total score. More detailed description - see class description.
	 */
	public static double getTotalScore(ExtractMethodCandidate candidate, Method method) {
		// The length contribution is clamped to [0, 3], so a reduction of 40 entities still adds
		// at most 0.1 * 40 capped to 3.
		double lengthReductionScore = calculateBoundedScore(0.1, getLengthReduction(candidate, method), 0d, 3d);
		double nestingScore = calculateUnboundedScore(0.135, getNestingAreaReduction(candidate, method));
		double Tip = getTransformedNumberOfInputParameter(candidate, method);
		// The weight is negative, so fewer parameters than allowed raise the score; an over-limit
		// candidate gets 20000 * -0.5 = -10000, which outweighs every other term.
		double inputParameterScore = calculateUnboundedScore(-0.5, Tip);
		double existenceOfCommentsOrBlankLinesAtBeginningScore = calculateUnboundedScore(0.25,
				getExistenceOfIntroducingCommentsOrBlankLines(candidate));
		// Capped at 1, so with weight 0.25 only the first four introducing comments or blank lines
		// add to the score.
		double numberOfCommentsOrBlankLinesAtBeginningScore = calculateBoundedScore(0.25,
				getNumberOfIntroducingCommentsOrBlankLines(candidate), 0d, 1d);
		double existenceOfCommentsOrBlankLinesAtEndScore = calculateUnboundedScore(0.25,
				getExistenceOfTrailingCommentsOrBlankLines(candidate));
		// Capped at 0.487, so with weight 0.079 counts above about six trailing comments or blank
		// lines add nothing more.
		double numberOfCommentsOrBlankLinesAtEndScore = calculateBoundedScore(0.079,
				getNumberOfTrailingCommentsOrBlankLines(candidate), 0d, 0.487d);
		// The comment and blank-line terms are added on top of the weighted formula in the class
		// description, so a candidate with both leading and trailing gaps gains up to 0.25 + 1 +
		// 0.25 + 0.487.
		return lengthReductionScore + inputParameterScore + nestingScore + existenceOfCommentsOrBlankLinesAtBeginningScore + numberOfCommentsOrBlankLinesAtBeginningScore + existenceOfCommentsOrBlankLinesAtEndScore + numberOfCommentsOrBlankLinesAtEndScore;
	}

	/**
	 * This function calculates the score of an {@link ExtractMethodCandidate} for an individual attribute. Thereto, the attribute depending weight is multiplied by a given
	 * attribute value and bounded afterwards by the given lower and upper bound.
	 */
	private static double calculateBoundedScore(double weight, double value, double lowerScoreBound, double upperScoreBound) {
		// Clamps the weighted value, not the raw value; the lower bound also turns a negative
		// product into 0.
		return Math.min(Math.max(weight * value, lowerScoreBound), upperScoreBound);
	}

	/**
	 * This function calculates the score of an {@link ExtractMethodCandidate} for an individual attribute. Thereto, the attribute depending weight simply is multiplied by the
	 * attributes' value.
	 */
	private static double calculateUnboundedScore(double weight, double value) {
		return weight * value;
	}

	/**
	 * lr(Emc) = minimum(len_rem, len_red - 1), where len_red is the number of shallow entities of the candidate and len_rem
	 * the number of shallow entities remaining in the method after extracting the candidate.
	 */
	private static double getLengthReduction(ExtractMethodCandidate candidate, Method method) {
		int sLocMethod = ShallowEntityTraversalUtils.getAllEntities(method.getEntity().getChildren()).size();
		int sLocCandidate = ShallowEntityTraversalUtils.getAllEntities(candidate.getShallowEntities()).size();
		// Takes the smaller of what stays and what moves, so extracting 9 of 10 entities gives
		// min(1, 8) = 1 and favors balanced splits; a single-entity candidate yields 0 or less.
		return Math.min(sLocMethod - sLocCandidate, sLocCandidate - 1);
	}

	/**
	 * nr(Emc) = minimum(nesting area of the candidate, nesting area of the method minus nesting area of the candidate).
	 */
	public static int getNestingAreaReduction(ExtractMethodCandidate candidate, Method method) {
		int candidateNestingArea = ShallowParsingUtils.getNestingArea(candidate.getShallowEntities());
		// Like the length reduction, this peaks when the nesting area is split evenly between
		// candidate and remainder.
		return Math.min(candidateNestingArea, method.getNestingArea() - candidateNestingArea);
	}

	/**
	 * ip(Emc) =	#p(Emc) - max(#p(m),3)		if (#p(Emc) ≤ max(#p(m),3))
	 *				20000						else
	 * , with #p(Emc) is the number of input parameters of the ExtractMethodCandidate and #p(m) the number of input parameters of the original method m.
	 */
	private static double getTransformedNumberOfInputParameter(ExtractMethodCandidate candidate, Method method) {
		int numberOfInputParameters = candidate.getInputParameters().size();
		int maximalNumberOfAllowedInputParameters = getMaximalNumberOfAllowedParameter(method);
		if (numberOfInputParameters > maximalNumberOfAllowedInputParameters) {
			// Sentinel that, after the -0.5 weight, pushes the total far below any candidate
			// within the parameter limit.
			return 20000d;
		}
		// Always zero or negative here, e.g. 2 parameters with a limit of 3 gives -1.
		return numberOfInputParameters +  -1 * maximalNumberOfAllowedInputParameters;
	}

	/**
	 * Returns max(#p(m),3), where #p(m) is the number of input parameters of the original method.
	 */
	private static int getMaximalNumberOfAllowedParameter(Method method) {
		int numberOfOriginalMethodInputParameters = method.getNumberOfInputParameters();
		// At least 3 parameters are always allowed, even when the original method has fewer.
		return Math.max(3, numberOfOriginalMethodInputParameters);
	}

	private static int getExistenceOfIntroducingCommentsOrBlankLines(ExtractMethodCandidate candidate) {
		// Assumes the candidate has at least one shallow entity; an empty list fails on get(0).
		int numberOfIntroducingCommentsOrBlankLines = ShallowParsingUtils.getNumberOfBlankLinesOrCommentsBefore(candidate.getShallowEntities().get(0));
		if (numberOfIntroducingCommentsOrBlankLines > 0) {
			return 1;
		} else {
			return 0;
		}
	}

	private static int getNumberOfIntroducingCommentsOrBlankLines(ExtractMethodCandidate candidate) {
		return ShallowParsingUtils.getNumberOfBlankLinesOrCommentsBefore(candidate.getShallowEntities().get(0));
	}

	private static int getExistenceOfTrailingCommentsOrBlankLines(ExtractMethodCandidate candidate) {
		List<ShallowEntity> shallowEntities = candidate.getShallowEntities();
		// Looks only at the last entity of the candidate, which must be non-empty.
		int numberOfTrailingCommentsOrBlankLines = ShallowParsingUtils.getNumberOfBlankLinesOrCommentsAfter(shallowEntities.get(shallowEntities.size() - 1));
		if (numberOfTrailingCommentsOrBlankLines > 0) {
			return 1;
		} else {
			return 0;
		}
	}

	private static int getNumberOfTrailingCommentsOrBlankLines(ExtractMethodCandidate candidate) {
		List<ShallowEntity> shallowEntities = candidate.getShallowEntities();
		return ShallowParsingUtils.getNumberOfBlankLinesOrCommentsAfter(shallowEntities.get(shallowEntities.size() - 1));
	}
}
