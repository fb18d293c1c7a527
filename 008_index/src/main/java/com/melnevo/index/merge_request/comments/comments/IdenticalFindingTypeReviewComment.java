package com.melnevo.index.merge_request.comments.comments;

import com.google.common.collect.ImmutableMap;
import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.repository.git.common.CcpCommentUtils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TrackedFinding;

/**
 * A comment for a cluster of findings of identical type, which describes e.g. the fact that five missing interface
 * comments can be observed in this file.
 *
 * It makes sense to create this comment and aggregate all findings in one comment, because there is
 * no benefit in looping over all of the findings separately when this is exactly the same type of finding.
 */
public class IdenticalFindingTypeReviewComment extends MultiFindingReviewCommentBase {

	private static final String MISSING_INTERFACE_COMMENTS_MESSAGE = "In this file %d interface comments are missing. Consider adding explanatory comments or restricting the visibility.";

	private static final String PUBLIC_ATTRIBUTES_MESSAGE = "This file has %d public attributes, which can be an indicator for poor encapsulation. You could resolve this by using getters and setters or by restricting the visibility, if possible.";

    /**
     * All types that have a corresponding description message. If we want to add more types, this has to be extended.
     */
    public static final Map<String, String> TYPE_IDS_TO_INTRODUCTION_MESSAGE_MAP =
            ImmutableMap.of(IndexFinding.makeFindingTypeId("Comments", "Missing Interface Comment"),
                            MISSING_INTERFACE_COMMENTS_MESSAGE,
                            IndexFinding.makeFindingTypeId("Bad Practice", "Public class attribute"),
                            PUBLIC_ATTRIBUTES_MESSAGE,
                            IndexFinding.makeFindingTypeId("Design Flaws", "Public class attribute (C++)"),
                            PUBLIC_ATTRIBUTES_MESSAGE);

	public IdenticalFindingTypeReviewComment(FindingsForReviewComment findingsForReviewComment,
											 CommitDescriptor commentedCommit, MelnevoCommitLinkProvider linkProvider) {
		super(findingsForReviewComment, commentedCommit, linkProvider);
		// The constructor fails fast with IllegalStateException for a type without an introduction
		// message, instead of failing later while rendering text.
		getIntroductionMessageFor(finding); // verify that finding can be processed
	}

	@Override
	public String getText() {
		return getCommentText("[New] ", "Line %d: %s", "\n", "\n", true);
	}

	@Override
	public String getTextWithoutLinks() {
		return getCommentText("[New] ", "line %d", ", ", "\n", false);
	}

	@Override
	public String getMarkdownText() {
		return getCommentText("**[New]** ", "[Line %d](%s)", ",  \n", "  \n", true);
	}

	private String getCommentText(String newLabel, String findingFormatString, String findingSeparator,
								  String sectionLineBreak, boolean addLinks) {
		StringBuilder sb = new StringBuilder();
		// Unlike the contiguous-lines comment, the "new" label here depends only on the primary
		// status, not on whether the messages match.
		if (isNewFinding()) {
			sb.append(newLabel);
		}
		List<TrackedFinding> findingsToComment = getFindingsToComment();
		// The introduction message is chosen from the primary finding's type, and all clustered
		// findings are assumed to share that type. The %d placeholder receives the finding count.
		sb.append(String.format(getIntroductionMessageFor(finding), findingsToComment.size()));
		sb.append(sectionLineBreak);
		sb.append(sectionLineBreak);
		if (addLinks) {
			sb.append("View in Melnevo:");
			sb.append(sectionLineBreak);
		} else {
			sb.append("Locations: ");
		}
		sb.append(
				CcpCommentUtils.createFindingLocationsText(findingFormatString, findingSeparator, findingsToComment, linkProvider));
		return sb.toString();
	}

	private List<TrackedFinding> getFindingsToComment() {
		return findingsForReviewComment.getAllFindings().stream()
				.sorted(new TrackedFinding.TrackedFindingComparator()).collect(Collectors.toList());
	}

	private static String getIntroductionMessageFor(TrackedFinding finding) {
		String message = TYPE_IDS_TO_INTRODUCTION_MESSAGE_MAP.get(finding.getTypeId());
		if (message == null) {
			throw new IllegalStateException("Finding typeId '" + finding.getTypeId() + "' is not in TYPE_IDS_TO_INTRODUCTION_MESSAGE_MAP — this finding should have been filtered out by the cluster strategy.");
		}
		return message;
	}

}
