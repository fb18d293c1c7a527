package com.melnevo.index.testcoverage;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.volume.CodeBranch;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CompactLines;

/** Class that can convert line coverage to branch coverage. */
public class LineCoverageToBranchCoverageConverter {

	private static final Logger LOGGER = LogManager.getLogger();
	private final List<CodeBranch> coverableBranches;
	private final CompactLines fullyCoveredLines;
	private final CompactLines partiallyCoveredLines;
	private final CompactLines uncoveredLines;

	/**
	 * Subtypes whose decision is made on the first line of the existing branch, so a not-present
	 * counterpart reads its condition from the start line.
	 */
	private static final Set<String> SUBTYPES_WITH_CONDITION_IN_FIRST_LINE = CollectionUtils.asHashSet("if",
			"else if", "elseif", "for", "while", "exit");

	/** Constructs the class for the given data. */
	public LineCoverageToBranchCoverageConverter(LineCoverageInfo lineCoverageInfo, List<CodeBranch> coverableBranches) {
		this(lineCoverageInfo.getFullyCoveredLines(), lineCoverageInfo.getPartiallyCoveredLines(),
				lineCoverageInfo.getUncoveredLines(), coverableBranches);
	}

	/** Constructs the class for the given data. */
	public LineCoverageToBranchCoverageConverter(CompactLines fullyCoveredLines, CompactLines partiallyCoveredLines,
			CompactLines uncoveredLines, List<CodeBranch> coverableBranches) {
		this.coverableBranches = coverableBranches;
		this.fullyCoveredLines = fullyCoveredLines;
		this.partiallyCoveredLines = partiallyCoveredLines;
		this.uncoveredLines = uncoveredLines;
	}

	/**
	 * Calculates the number of covered branches from the given line coverage and branch data.
	 */
	public int calculateNumberOfCoveredBranches() {
		return CollectionUtils.filter(this.coverableBranches, this::isBranchCovered).size();
	}

	/** Determines whether the {@code codeBranch} is covered. */
	public boolean isBranchCovered(CodeBranch codeBranch) {
		if (codeBranch.isBranchNotPresent()) {
			return isNotPresentBranchCovered(codeBranch);
		}

		// With branches to check but no covered or partially covered line at all, nothing can be
		// covered, so the range checks below are skipped.
		if (!coverableBranches.isEmpty() && fullyCoveredLines.isEmpty() && partiallyCoveredLines.isEmpty()) {
			return false;
		}

		CompactLines branchConditionLines = new CompactLines(getConditionLines(codeBranch));

		// The body is taken to start on the line after the last condition line; with no condition
		// lines it starts at the branch start line.
		int branchStartLineNumber = branchConditionLines.isEmpty() ? codeBranch.getStartLine()
				: branchConditionLines.getHighestLineNumber() + 1;
		// Never let the computed start fall before the branch's own start line.
		branchStartLineNumber = Math.max(branchStartLineNumber, codeBranch.getStartLine());

		// A one-line branch whose only condition line is its start line would otherwise get start
		// = end + 1; keep the start line so the range is not empty.
		if (branchConditionLines.size() == 1 && branchConditionLines.getHighestLineNumber()
				== codeBranch.getStartLine() && codeBranch.getStartLine() == codeBranch.getEndLine()) {
			branchStartLineNumber = codeBranch.getStartLine();
		}

		int branchEndLineNumber = codeBranch.getEndLine();
		// An inverted range cannot be checked against the line sets, so it is reported and counted
		// as not covered.
		if (branchStartLineNumber > branchEndLineNumber) {
			LOGGER.warn("Encountered branch with start line after end line: " + codeBranch);
			return false;
		}

		/*
		 * The branch is covered if any line in its range is fully covered, or any line after its first line is
		 * partially covered.
		 */
		if (fullyCoveredLines.containsAny(branchStartLineNumber, branchEndLineNumber)
				|| partiallyCoveredLines.containsAny(branchStartLineNumber + 1, branchEndLineNumber)) {
			return true;
		}

		/*
		 * The branch is also considered covered if all of its condition lines are fully covered.
		 */
		if (fullyCoveredLines.containsAll(branchConditionLines) && !branchConditionLines.isEmpty()) {
			return true;
		}

		// If every condition line of the counter branch is fully covered, the decision was
		// evaluated, and this branch is counted as covered too.
		if (isCounterBranchFullyCovered(codeBranch)) {
			return true;
		}

		/*
		 * If any line in the branch is uncovered, the branch is not covered.
		 */
		if (this.uncoveredLines.containsAny(branchStartLineNumber, branchEndLineNumber)) {
			return false;
		}

		/*
		 * No line in the branch range carries coverage information, so the branch counts as covered unless one of
		 * its condition lines is uncovered.
		 */
		return !uncoveredLines.intersects(branchConditionLines);
	}

	/**
	 * Methods have no condition; an "if" uses the lines of its identifier and literal tokens; any
	 * other branch uses its start line.
	 */
	private static List<Integer> getConditionLines(CodeBranch branch) {
		if (branch.getEntity().getType() == EShallowEntityType.METHOD) {
			return Collections.emptyList();
		}
		if ("if".equals(branch.getEntity().getSubtype())) {
			return filteredLineRange(branch.getEntity().ownStartTokens());
		}

		return Collections.singletonList(branch.getStartLine());
	}

	private static List<Integer> filteredLineRange(List<IToken> tokens) {
		return tokens.stream()
				.filter(LineCoverageToBranchCoverageConverter::isRelevantConditionToken)
				.map(token -> token.getLineNumber() + 1)
				.distinct()
				.collect(Collectors.toList());
	}

	private static boolean isRelevantConditionToken(IToken token) {
		ETokenType.ETokenClass tokenClass = token.getType().getTokenClass();
		return tokenClass == ETokenType.ETokenClass.IDENTIFIER || tokenClass == ETokenType.ETokenClass.LITERAL;
	}

	/**
	 * While there is no "real" branch coverage for branches that are not present, the coverage of the condition line
	 * of the existing counter branch tells whether they were taken. "default" branches are never considered covered.
	 */
	private boolean isNotPresentBranchCovered(CodeBranch codeBranch) {
		if ("default".equals(codeBranch.getDecision())) {
			return false;
		}

		if (codeBranch.getCounterBranch() == null) {
			return false;
		}
		String existingBranchSubType = codeBranch.getEntity().getSubtype();
		CodeBranch existingBranch = codeBranch.getCounterBranch();
		// The counter of a not-present branch must itself be present, since its lines give the
		// condition line.
		CCSMAssert.isFalse(existingBranch.isBranchNotPresent(), "Counter branch does not exist");
		int conditionLine = extractConditionLine(existingBranchSubType, existingBranch);

		if (fullyCoveredLines.contains(conditionLine)) {
			return true;
		}
		// A partially covered condition means only one outcome was taken, so the not-present
		// branch counts as covered exactly when the existing one is not.
		if (partiallyCoveredLines.contains(conditionLine)) {
			// No infinite recursion: the counter branch is present, so isBranchCovered does not
			// come back here.
			return !isBranchCovered(existingBranch);
		}

		/* If the condition line is uncovered, the branch is not covered. */
		if (uncoveredLines.contains(conditionLine) || partiallyCoveredLines.contains(conditionLine)) {
			return false;
		}

		/*
		 * If the condition line has no coverage information at all, the branch is considered as covered.
		 */
		return true;
	}

	private int extractConditionLine(String existingBranchSubType, CodeBranch existingBranch) {
		if (SUBTYPES_WITH_CONDITION_IN_FIRST_LINE.contains(existingBranchSubType)) {
			return existingBranch.getStartLine();
		} else if ("do".equals(existingBranchSubType)) {
			// For "do" the condition follows the body, so it is on the end line.
			return existingBranch.getEndLine();
		}

		// Unknown subtypes fall back to the start line so the count still proceeds.
		LOGGER.warn("Unexpected sub type when handling a not present branch: " + existingBranchSubType);
		return existingBranch.getStartLine();
	}

	private boolean isCounterBranchFullyCovered(CodeBranch codeBranch) {
		// A counter branch with no condition lines, such as a method, passes containsAll
		// trivially.
		return codeBranch.getCounterBranch() != null && fullyCoveredLines.containsAll(
				new CompactLines(getConditionLines(codeBranch.getCounterBranch())));
	}
}
