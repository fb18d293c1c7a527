/*
 * Builds the JSON body for one inline comment posted to Gerrit. Jackson or callers can fill path,
 * message, range and unresolved directly, or the second constructor derives them from an
 * IReviewComment: its uniform path, a range on its start line, and a message with a marker prefix.
 */
package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.merge_request.comments.comments.CommitAlertReviewComment;
import com.melnevo.index.merge_request.comments.comments.IReviewComment;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** Comment input entity. */
public class CommentInput {

	private static final String PATH_PROPERTY = "path";
	private static final String MESSAGE_PROPERTY = "message";
	private static final String RANGE_PROPERTY = "range";
	private static final String UNRESOLVED_PROPERTY = "unresolved";

	@JsonProperty(PATH_PROPERTY)
	private final String path;

	@JsonProperty(MESSAGE_PROPERTY)
	private final String message;

	@JsonProperty(RANGE_PROPERTY)
	private final CommentRange range;

	@JsonProperty(UNRESOLVED_PROPERTY)
	private final boolean unresolved;

	@JsonCreator
	public CommentInput(@JsonProperty(PATH_PROPERTY) String path,
			@JsonProperty(MESSAGE_PROPERTY) String message,
			@JsonProperty(RANGE_PROPERTY) CommentRange range,
			@JsonProperty(UNRESOLVED_PROPERTY) boolean unresolved) {

		this.path = path;
		this.message = message;
		this.range = range;
		this.unresolved = unresolved;
	}

	/**
	 * Every comment built this way is sent as unresolved, and its range covers only the start
	 * line, with both character offsets 0.
	 */
	public CommentInput(IReviewComment reviewComment) {
		this(reviewComment.getLocation().getUniformPath(),
				createMessage(reviewComment),
				new CommentRange(reviewComment.getStartLine()), true);

	}

	/**
	 * CommitAlertReviewComment is checked first, so a commit alert gets its own marker whatever
	 * its assessment; otherwise YELLOW and RED each add one code point, and any other assessment
	 * adds none.
	 */
	private static String createMessage(IReviewComment reviewComment) {
		StringBuilder sb = new StringBuilder();
		if (reviewComment instanceof CommitAlertReviewComment) {
			sb.appendCodePoint(0x2757);
		} else if (reviewComment.getAssessment() == ETrafficLightColor.YELLOW) {
			sb.appendCodePoint(0x26a0);
		} else if (reviewComment.getAssessment() == ETrafficLightColor.RED) {
			sb.appendCodePoint(0x26d4);
		}

		// The space is appended in every case, so a non-alert comment assessed GREEN yields " "
		// followed by its text.
		sb.append(" ").append(reviewComment.getText());

		return sb.toString();
	}

	public String getPath() { return path; }

}
