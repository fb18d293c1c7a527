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

/**
 * Utility class for calculating branch coverage from line coverage using coverable branches.
 */
public class LineCoverageToBranchCoverageConverter {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Sub types of branches whose condition is located in the first line of the branch.
	 */
	private static final Set<String> SUBTYPES_WITH_CONDITION_IN_FIRST_LINE = CollectionUtils.asHashSet("if", "else if",
			"elseif", "for", "foreach", "while", "exit");

	private final List<CodeBranch> coverableBranches;
	private final CompactLines fullyCoveredLines;
	private final CompactLines partiallyCoveredLines;
	private final CompactLines uncoveredLines;

	public LineCoverageToBranchCoverageConverter(LineCoverageInfo lineCoverageInfo,
			List<CodeBranch> coverableBranches) {
		this(lineCoverageInfo.getFullyCoveredLines(), lineCoverageInfo.getPartiallyCoveredLines(),
				lineCoverageInfo.getUncoveredLines(), coverableBranches);
	}

	public LineCoverageToBranchCoverageConverter(CompactLines fullyCoveredLines, CompactLines partiallyCoveredLines,
			CompactLines uncoveredLines,
			List<CodeBranch> coverableBranches) {
		this.coverableBranches = coverableBranches;
		this.fullyCoveredLines = fullyCoveredLines;
		this.partiallyCoveredLines = partiallyCoveredLines;
		this.uncoveredLines = uncoveredLines;
	}

	/**
	 * Calculates the number of covered branches, based on the line coverage information and the {@link #coverableBranches}.
	 *
	 * @return The number of covered branches.
	 */
	public int calculateNumberOfCoveredBranches() {
		return CollectionUtils.filter(coverableBranches, this::isBranchCovered).size();
	}

	/**
	 * Calculates whether the given {@link CodeBranch} is covered based on line coverage information.
	 */
	public boolean isBranchCovered(CodeBranch codeBranch) {
		if (codeBranch.isBranchNotPresent()) {
			return isNotPresentBranchCovered(codeBranch);
		}

		// If no line is fully or partially covered, every present branch counts as uncovered,
		// whatever the uncovered lines say.
		if (!coverableBranches.isEmpty() && (fullyCoveredLines.isEmpty() && partiallyCoveredLines.isEmpty())) {
			// If there are coverable branches but no covered lines at all, all
			// branches are considered uncovered.
			return false;
		}

		CompactLines branchConditionLines = new CompactLines(getConditionLines(codeBranch));

		// The body is taken to start on the line after the last condition line. For example,
		// conditions on lines 10–11 give a start of 12. It is never earlier than the branch's own
		// start.
		int branchStartLineNumber = branchConditionLines.getHighestLineNumber().map(x -> x + 1)
				.orElseGet(codeBranch::getStartLine);
		branchStartLineNumber = Math.max(branchStartLineNumber, codeBranch.getStartLine());

		// In some cases, branches are present but their range can only be one line
		// (e.g., a single-line else-if).
		// Therefore, the start line number becomes the end line number, which is
		// incorrect.
		if (branchConditionLines.size() == 1
				&& branchConditionLines.getHighestLineNumber().get() == codeBranch.getStartLine()
				&& codeBranch.getStartLine() == codeBranch.getEndLine()) {
			branchStartLineNumber = codeBranch.getStartLine();
		}
		int branchEndLineNumber = codeBranch.getEndLine();

		// This happens when the condition is the branch's last line, such as an empty body.
		if (branchStartLineNumber > branchEndLineNumber) {
			LOGGER.warn("Encountered branch with start line after end line: " + codeBranch);
			return false;
		}

		// A partially covered first body line does not count, because it may only reflect the
		// condition. Later partially covered lines do count.
		if (fullyCoveredLines.containsAny(branchStartLineNumber, branchEndLineNumber)
				|| partiallyCoveredLines.containsAny(branchStartLineNumber + 1, branchEndLineNumber)) {
			return true;
		} else if (fullyCoveredLines.containsAll(branchConditionLines) && !branchConditionLines.isEmpty()) {
			return true;
		} else if (isCounterBranchFullyCovered(codeBranch)) {
			// A counter branch represents the alternative branch of the same decision.
			// If its condition lines are fully covered, this branch counts as covered.
			return true;
		} else if (uncoveredLines.containsAny(branchStartLineNumber, branchEndLineNumber)) {
			// uncovered lines within the branch range -> not covered
			return false;
		} else {
			// With no coverage information in the range, the branch counts as covered unless one
			// of its condition lines is uncovered.
			return !uncoveredLines.intersects(branchConditionLines);
		}
	}

	/** Returns the condition lines of the given branch. For method branches, we return an empty list. */
	private static List<Integer> getConditionLines(CodeBranch branch) {
		// Method branches have no condition, so only their body range decides coverage.
		if (branch.getEntity().getType() == EShallowEntityType.METHOD) {
			return Collections.emptyList();
		}

		if ("if".equals(branch.getEntity().getSubtype())) {
			return filteredLineRange(branch.getEntity().ownStartTokens());
		}

		// Otherwise the condition is taken to be in the start line of the branch.
		return Collections.singletonList(branch.getStartLine());
	}

	/**
	 * Code statements are added to "else if" and "else" branches. Because of this, the coverage decision cannot be
	 * simply passed from the branch of the "if" statement. We thus obtain the lines that only belong to the condition,
	 * which we then use to join with the coverage data.
	 */
	private static List<Integer> filteredLineRange(List<IToken> tokens) {
		return tokens.stream().filter(LineCoverageToBranchCoverageConverter::isRelevantConditionToken)
				.map(token -> token.getLineNumber() + 1).distinct().collect(Collectors.toList());
	}

	/**
	 * We only filter identifiers and literals as we assume that only these elements add to the complexity of a boolean
	 * expression. Operators and keywords are usually only useful for formatting.
	 */
	private static boolean isRelevantConditionToken(IToken token) {
		ETokenType.ETokenClass tokenClass = token.getType().getTokenClass();
		return tokenClass == ETokenType.ETokenClass.IDENTIFIER || tokenClass == ETokenType.ETokenClass.LITERAL;
	}

	/**
	 * Determines coverage of a branch that is not present in the code, based on the condition line of its counter
	 * branch.
	 */
	private boolean isNotPresentBranchCovered(CodeBranch codeBranch) {
		// A missing default branch is never counted as covered.
		if ("default".equals(codeBranch.getDecision())) {
			return false;
		}

		if (codeBranch.getCounterBranch() == null) {
			return false;
		}

		String existingBranchSubType = codeBranch.getEntity().getSubtype();
		CodeBranch existingBranch = codeBranch.getCounterBranch();

		// A counter branch that is itself not present would cause endless recursion through
		// isBranchCovered.
		CCSMAssert.isFalse(existingBranch.isBranchNotPresent(), "Counter branch does not exist");

		// The subtype comes from the missing branch's entity, but the line is taken from the
		// existing counter branch.
		int conditionLine = extractConditionLine(existingBranchSubType, existingBranch);

		if (fullyCoveredLines.contains(conditionLine)) {
			return true;
		} else if (partiallyCoveredLines.contains(conditionLine)) {
			// partially covered condition -> covered if the existing branch is not
			return !isBranchCovered(existingBranch);
		} else if (!uncoveredLines.contains(conditionLine) && !partiallyCoveredLines.contains(conditionLine)) {
			return true;
		}

		return false;
	}

	private int extractConditionLine(String existingBranchSubType, CodeBranch existingBranch) {
		if (SUBTYPES_WITH_CONDITION_IN_FIRST_LINE.contains(existingBranchSubType)) {
			return existingBranch.getStartLine();
		} else if ("do".equals(existingBranchSubType)) {
			return existingBranch.getEndLine();
		}
		LOGGER.warn("Unexpected sub type when handling a not present branch: " + existingBranchSubType);
		// Falls back to the start line so that coverage can still be computed.
		return existingBranch.getStartLine();
	}

	private boolean isCounterBranchFullyCovered(CodeBranch codeBranch) {
		return codeBranch.getCounterBranch() != null
				&& fullyCoveredLines.containsAll(getConditionLines(codeBranch.getCounterBranch()));
	}

}
