package com.melnevo.index.merge_request.comments.comments;

import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData;

import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.sourcecode.coverage.TokenElementLineInfo;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.markup.MarkupUtils;

/**
 * A {@link IReviewComment} for test gaps.
 */
public class TestGapReviewComment implements IReviewComment {

	private final AssessedTgaData.AssessedMethodData method;
	private final MelnevoCommitLinkProvider linkProvider;
	private final @Nullable TokenElementLineInfo methodLineInfo;
	/**
	 * Public so other code can recognize plain-text test gap comments by this prefix.
	 */
	public static final String TEST_GAP_COMMENT_START = "[Test Gap] ";
	private static final String TEST_GAP_COMMENT_END = "has not been tested.";
	private static final String TEST_GAP_MARKDOWN_COMMENT_START = "**[Test Gap]** ";

	/**
	 * Creates a new test gap comment. Test gap comments need the line info of the file to calculate the line
	 * numbers of the test gap.
	 */
	public TestGapReviewComment(AssessedTgaData.AssessedMethodData method, ReviewCommentFactoryParameters parameters,
			@Nullable TokenElementLineInfo methodLineInfo) {
		this.method = method;
		this.linkProvider = parameters.linkProvider();
		this.methodLineInfo = methodLineInfo;
	}

	@Override
	public ETrafficLightColor getAssessment() {
		// Test gaps always carry a yellow assessment regardless of the gap state.
		return ETrafficLightColor.YELLOW;
	}

	@Override
	/** Get the test gap's full location (path and offsets) */
	public ElementLocation getLocation() {
		// Offsets come from the method's region, while lines are derived from them and fall back
		// to 1 when no line info exists.
		return new TextRegionLocation(method.getLocation().getUniformPath(), getStartOffset(), getEndOffset(),
				getStartLine(), getEndLine());
	}

	/** Creates a markdown comment from an intro, test gap message, and link to the test gap details view in Melnevo */
	@Override
	public String getMarkdownText() {
		return TEST_GAP_MARKDOWN_COMMENT_START + getTestGapMessage() + " [(view in Melnevo)](" +
				getMelnevoCommitDetailUrl() + ")";
	}

	/**
	 * Creates a text comment from an intro, test gap message, and a link to the test gap details view in Melnevo.
	 */
	@Override
	public String getText() {
		return TEST_GAP_COMMENT_START + MarkupUtils.unescapeMarkdownRelevantSymbols(getTestGapMessage()) + "\n" +
				getMelnevoCommitDetailUrl();
	}

	/** Get the link to the test gap details view in Melnevo */
	@Override
	public String getMelnevoCommitDetailUrl() {
		// The link is keyed by path and offset range, not by line, so it stays valid even when
		// line info is missing.
		return linkProvider.createTestGapDetailsLink(getLocation().getUniformPath(), getStartOffset(), getEndOffset());
	}

	@Override
	/** Returns the start line for the comment, i.e. the line of the method's start offset. */
	public int getStartLine() {
		return getLineForOffset(getStartOffset());
	}

	/**
	 * Returns the end line for the comment, i.e. the line of the method's end offset. If no line info of the file is
	 * known, line 1 is used as a fallback.
	 */
	private int getEndLine() {
		// Same fallback as the start line: without line info both start and end are 1, giving a
		// single-line location at the top of the file.
		return getLineForOffset(getEndOffset());
	}

	/** This is only possible if we know the line info of the file being commented on. */
	private int getLineForOffset(int offset) {
		// This will be null when the file is not in the MR revision (e.g after deletion or move)
		if (methodLineInfo == null) {
			// Line 1 is a placeholder so the comment can still be placed somewhere in the file.
			return 1;
		}

		// Converts a raw character offset into a line number using the file's line layout.
		return methodLineInfo.getRawLineOffsetConverter().getLine(offset);
	}

	private int getStartOffset() {
		return method.getLocation().getRegion().getStart();
	}

	private int getEndOffset() {
		return method.getLocation().getRegion().getEnd();
	}

	/**  Returns the category name for test gaps */
	@Override
	public String getCategory() {
		return "Test Gaps";
	}

	/** Test gaps have no group name */
	@Override
	public String getGroup() {
		return "";
	}

	/** Test gaps don't have secondary locations */
	@Override
	public List<ElementLocation> getSecondaryLocations() {
		return Collections.emptyList();
	}

	private String getTestGapMessage() {
		String text = "Method ";
		// Untested changes and additions get a specific verb; every other state falls back to the
		// generic "Method ".
		if (method.getTestGapState() == ETestGapState.UNTESTED_CHANGE) {
			text = "Changed method ";
		} else if (method.getTestGapState() == ETestGapState.UNTESTED_ADDITION) {
			text = "Added method ";
		}
		// Backticks render the method name as code in markdown; the plain-text path unescapes the
		// message afterwards.
		return text + "`" + method.getMethodName() + "` has not been tested.";
	}

	public ETestGapState getTestGapState() {
		return method.getTestGapState();
	}
}
