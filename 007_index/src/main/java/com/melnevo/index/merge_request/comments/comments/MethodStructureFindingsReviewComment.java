/*
 * Builds one review comment for a method's structure findings (long method, deep nesting, high
 * cyclomatic complexity) in plain or Markdown form. The constructor sorts the cluster's findings
 * and then its related findings into single-finding slots of StructureFindingsByType. buildComment
 * writes an optional "New" label, then a problem sentence chosen by which slots are filled, then
 * one suggestion, and for plain text a footnote section. The builder is a field that buildComment
 * resets, and the append helpers write into it, so they must only run inside buildComment.
 */
package com.melnevo.index.merge_request.comments.comments;

import com.google.common.base.Preconditions;
import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.merge_request.comments.FindingUtils;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Creates comments for findings in a method which affects the method's comprehensibility and testability. Can handle
 * long method, high cyclomatic complexity and deep nesting.
 */
public class MethodStructureFindingsReviewComment extends MultiFindingReviewCommentBase {

	private static final String LONG_METHOD_SUGGESTION = "Consider shortening it, e.g. by extracting code blocks into separate methods.";
	private static final String DEEP_NESTING_SUGGESTION = "Consider extracting helper methods or reducing the nesting by using early breaks or returns.";
	private static final String HIGH_COMPLEXITY_SUGGESTION = "Consider refactoring it to keep it comprehensible and improve the testability.";
	/** The structure findings of this class. */
	private final StructureFindingsByType findingsByType;
	/**
	 * Shared output buffer for buildComment and its append helpers; it is recreated on every call.
	 */
	private StringBuilder sb;

	public MethodStructureFindingsReviewComment(FindingsForReviewComment findingsForReviewComment,
			CommitDescriptor commentedCommit, MelnevoCommitLinkProvider linkProvider) {
		super(findingsForReviewComment, commentedCommit, linkProvider);
		this.findingsByType = new StructureFindingsByType(findingsForReviewComment);
	}

	@Override
	public String getText() {
		return buildComment(false);
	}

	@Override
	public String getMarkdownText() {
		return buildComment(true);
	}

	private String buildComment(boolean isMarkdown) {
		// A fresh builder keeps getText and getMarkdownText from accumulating each other's output.
		sb = new StringBuilder();
		if (isNewFinding()) {
			if (isMarkdown) {
				sb.append("**[New]** ");
			} else {
				sb.append("[New] ");
			}
		}
		appendProblemDescription(isMarkdown);
		appendSuggestion();
		if (!isMarkdown) {
			// Only plain text appends the footnote section; the Markdown path puts its links
			// inline.
			sb.append("\n").append(generateFootnoteLinks());
		}
		return sb.toString();
	}

	private void appendProblemDescription(boolean isMarkdown) {
		// A complexity-only cluster gets its own sentence and returns early, so "This method is"
		// is never written; appendSuggestion then adds the complexity suggestion.
		if (findingsByType.containsOnlyHighCyclomaticComplexity()) {
			sb.append(String.format("There are %s through this method. ",
					generateLink("many paths", findingsByType.cycloFinding.getId(), isMarkdown)));
			return;
		}

		sb.append("This method is ");

		// The else branch assumes a nesting finding exists.
		if (findingsByType.containsLongMethod()) {
			sb.append(generateLink(getFindingText(findingsByType.longMethodFinding), findingsByType.longMethodFinding.getId(), isMarkdown));
		} else {
			sb.append(buildNestingText(isMarkdown));
		}

		// Example: a red long method, one red nesting finding and a complexity finding give "This
		// method is quite long and deeply nested making it hard to test due to the many paths in
		// the control flow. ", followed by the nesting suggestion.
		if (findingsByType.containsLongMethod() && findingsByType.containsDeepNesting()) {
			sb.append(String.format(" and %s", buildNestingText(isMarkdown)));

			// The "hard to understand" clause is skipped when the complexity clause follows.
			if (!findingsByType.containsHighCyclomaticComplexity()) {
				sb.append(" which can make it hard to understand and maintain");
			}
		}

		if (findingsByType.containsHighCyclomaticComplexity()) {
			sb.append(String.format(" making it hard to test due to the %s in the control flow",
					generateLink("many paths", findingsByType.cycloFinding.getId(),
							isMarkdown)));
		}

		sb.append(". ");
	}

	private String buildNestingText(boolean isMarkdown) {
		// Multiple means a second nesting finding was found. Markdown links only the first two,
		// while plain text registers up to three as footnotes and prints their ids in
		// List.toString form, e.g. "[a, b]".
		if (findingsByType.containsMultipleDeepNesting()) {
			if (isMarkdown) {
				return String.format("%s in %s",
						generateLink("deeply nested", findingsByType.nestingFinding.getId(), true),
						generateLink("multiple places", findingsByType.secondNestingFinding.getId(), true));
			} else {
				List<Integer> footnoteIds = addFindingsToFootnoteLinks(findingsByType.getNestingFindings());
				return String.format("deeply nested in multiple places %s", footnoteIds.toString());
			}
		} else {
			return generateLink(getFindingText(findingsByType.nestingFinding), findingsByType.nestingFinding.getId(),
					isMarkdown);
		}
	}

	/**
	 * Returns a text representation with the given finding. The text is appended to a pre-defined structure sentence and
	 * must fit grammatically. e.g. "This method is a bit lengthy" for yellow-rated long method findings
	 */
	private static String getFindingText(TrackedFinding finding) {
		// Any other finding type throws IllegalArgumentException, so the final empty return is not
		// reached.
		Preconditions.checkArgument(
				FindingUtils.isLongMethodFinding(finding) || FindingUtils.isDeepNestingFinding(finding),
				"Expected long method or deep nesting finding."
		);

		if (FindingUtils.isLongMethodFinding(finding)) {
			// Yellow gives the mild wording; any other assessment, including red, gives the
			// stronger one.
			if (finding.getAssessment() == ETrafficLightColor.YELLOW) {
				return "a bit lengthy";
			} else {
				return "quite long";
			}
		} else if (FindingUtils.isDeepNestingFinding(finding)) {
			if (finding.getAssessment() == ETrafficLightColor.YELLOW) {
				return "slightly nested";
			} else {
				return "deeply nested";
			}
		}
		return "";
	}

	private void appendSuggestion() {
		// Only one suggestion is added, with priority nesting, then long method, then complexity.
		if (findingsByType.containsDeepNesting()) {
			sb.append(DEEP_NESTING_SUGGESTION);
		} else if (findingsByType.containsLongMethod()) {
			sb.append(LONG_METHOD_SUGGESTION);
		} else if (findingsByType.containsHighCyclomaticComplexity()) {
			sb.append(HIGH_COMPLEXITY_SUGGESTION);
		}
	}

	/** Helper class to extract the structure findings. */
	private static class StructureFindingsByType {

		/** Deep nestings to be flagged. */
		private TrackedFinding nestingFinding;
		private TrackedFinding secondNestingFinding;
		private TrackedFinding thirdNestingFinding;
		/** Long method findings to be flagged. */
		private TrackedFinding longMethodFinding;
		/** A Cyclomatic Complexity finding to be flagged. */
		private TrackedFinding cycloFinding;

		StructureFindingsByType(FindingsForReviewComment findingsForReviewComment) {
			distributeFindings(findingsForReviewComment.getFindings());
			distributeFindings(findingsForReviewComment.getRelatedFindings());
		}

		private void distributeFindings(List<TrackedFinding> findings) {
			for (TrackedFinding finding : findings) {
				// Takes the first three nesting findings and the first long method and complexity
				// finding in list order; later ones are ignored. The constructor passes cluster
				// findings before related findings, so cluster findings fill the slots first.
				if (FindingUtils.isDeepNestingFinding(finding) && nestingFinding == null) {
					nestingFinding = finding;
				} else if (FindingUtils.isDeepNestingFinding(finding) && secondNestingFinding == null) {
					secondNestingFinding = finding;
				} else if (FindingUtils.isDeepNestingFinding(finding) && thirdNestingFinding == null) {
					thirdNestingFinding = finding;
				} else if (FindingUtils.isLongMethodFinding(finding) && longMethodFinding == null) {
					longMethodFinding = finding;
				} else if (FindingUtils.isCyclomaticComplexityFinding(finding) && cycloFinding == null) {
					cycloFinding = finding;
				}
			}
		}

		boolean containsDeepNesting() {
			return nestingFinding != null;
		}

		boolean containsLongMethod() {
			return longMethodFinding != null;
		}

		boolean containsHighCyclomaticComplexity() {
			return cycloFinding != null;
		}

		/**
		 * True when at least two nesting findings were found.
		 */
		boolean containsMultipleDeepNesting() {
			return secondNestingFinding != null;
		}

		boolean containsOnlyHighCyclomaticComplexity() {
			return containsHighCyclomaticComplexity() && !containsDeepNesting() && !containsLongMethod();
		}

		/**
		 * Returns the nesting findings in slot order and expects the first slot to be filled.
		 */
		List<TrackedFinding> getNestingFindings() {
			List<TrackedFinding> findings = new ArrayList<>();
			findings.add(nestingFinding);
			if (secondNestingFinding != null) {
				findings.add(secondNestingFinding);
			}
			if (thirdNestingFinding != null) {
				findings.add(thirdNestingFinding);
			}
			return findings;
		}
	}
}
