/*
 * Presents one untested method from the assessed test gap data as a review comment with a fixed
 * YELLOW assessment and the 'Test Gaps' category. Its location combines the method's uniform path
 * and region offsets with its line-based region. The details URL is built from that location, the
 * line region and the merge request identifier.
 */
package com.melnevo.index.merge_request.comments.comments;

import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.markup.MarkupUtils;

/**
 * A static pseudo-finding communicating the test gap which is an uncovered
 * change.
 */
public class TestGapReviewComment implements IReviewComment {

	private final AssessedTgaData.AssessedMethodData method;
	private final MelnevoCommitLinkProvider linkProvider;
	private final MergeRequestIdentifier mergeRequestIdentifier;
	public static final String TEST_GAP_COMMENT_START = "[Test Gap] ";
	private static final String TEST_GAP_COMMENT_END = "has not been tested.";
	private static final String TEST_GAP_MARKDOWN_COMMENT_START = "**[Test Gap]** ";

	/** Constructor */
	public TestGapReviewComment(AssessedTgaData.AssessedMethodData method, MelnevoCommitLinkProvider linkProvider,
			MergeRequestIdentifier mergeRequestIdentifier) {
		this.method = method;
		this.linkProvider = linkProvider;
		this.mergeRequestIdentifier = mergeRequestIdentifier;
	}

	@Override
	public ETrafficLightColor getAssessment() {
		return ETrafficLightColor.YELLOW;
	}

	/**
	 * A new TextRegionLocation is built on each call. Offsets come from the region of the method's
	 * location, while lines come from the separate line-based region.
	 */
	@Override
	public ElementLocation getLocation() {
		return new TextRegionLocation(method.getLocation().getUniformPath().toStringAsMigrationFrontier(),
				getStartOffset(),
				getEndOffset(),
				getStartLine(), getEndLine());
	}

	@Override
	public String getMarkdownText() {
		return TEST_GAP_MARKDOWN_COMMENT_START + getTestGapMessage() + " [(view in Melnevo)]("
				+ getMelnevoDetailsUrl() + ")";
	}

	@Override
	public String getText() {
		return getTextWithoutLinks() + "\n" + getMelnevoDetailsUrl();
	}

	/**
	 * The prefix is added after unescaping, so only the message part, including the backticks
	 * around the method name, passes through unescapeMarkdownRelevantSymbols.
	 */
	@Override
	public String getTextWithoutLinks() {
		return TEST_GAP_COMMENT_START + MarkupUtils.unescapeMarkdownRelevantSymbols(getTestGapMessage());
	}

	/**
	 * Calls getLocation only for its uniform path, which was taken from the method's location.
	 */
	@Override
	public String getMelnevoDetailsUrl() {
		return linkProvider.createMergeRequestTestGapDetailsLink(getLocation().getUniformPath(),
				method.getLineBasedRegion(), mergeRequestIdentifier);
	}

	@Override
	public int getStartLine() {
		return method.getLineBasedRegion().getStart();
	}

	@Override
	public int getEndLine() {
		return method.getLineBasedRegion().getEnd();
	}

	private int getStartOffset() {
		return method.getLocation().getRegion().getStart();
	}

	private int getEndOffset() {
		return method.getLocation().getRegion().getEnd();
	}

	@Override
	public String getCategory() {
		return "Test Gaps";
	}

	@Override
	public String getGroup() {
		return "";
	}

	@Override
	public List<ElementLocation> getSecondaryLocations() {
		return Collections.emptyList();
	}

	/**
	 * Picks the wording from the test gap state, and any other state keeps the neutral 'Method '.
	 * For example, UNTESTED_ADDITION for method foo gives 'Added method `foo` has not been
	 * tested.'
	 */
	private String getTestGapMessage() {
		String text = "Method ";

		if (method.getTestGapState() == ETestGapState.UNTESTED_CHANGE) {
			text = "Changed method ";
		} else if (method.getTestGapState() == ETestGapState.UNTESTED_ADDITION) {
			text = "Added method ";
		}

		return text + "`" + method.getMethodName() + "` " + TEST_GAP_COMMENT_END;
	}

	public ETestGapState getTestGapState() {
		return method.getTestGapState();
	}
}
