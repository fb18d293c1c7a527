/*
 * Holds one robot comment as a Jackson-mapped object whose properties use the snake_case names
 * declared in the constants, such as robot_id and robot_run_id. An instance is built in one of two
 * ways: Jackson reads it back through the annotated creator, or the second constructor fills it
 * from an IReviewComment using its path, start line, detail URL and text with an assessment
 * prefix.
 */
package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.merge_request.comments.comments.IReviewComment;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** Represents a Gerrit robot comment by Melnevo. */
public class RobotCommentInput {
	private static final String PATH_PROPERTY = "path";
	private static final String MESSAGE_PROPERTY = "message";
	private static final String RANGE_PROPERTY = "range";
	private static final String ROBOT_ID_PROPERTY = "robot_id";
	private static final String ROBOT_RUN_ID_PROPERTY = "robot_run_id";
	private static final String URL_PROPERTY = "url";

	@JsonProperty(PATH_PROPERTY)
	private final String path;
	@JsonProperty(MESSAGE_PROPERTY)
	private final String message;
	@JsonProperty(RANGE_PROPERTY)
	private final CommentRange range;
	@JsonProperty(ROBOT_ID_PROPERTY)
	private final String robotId = "Melnevo";
	@JsonProperty(ROBOT_RUN_ID_PROPERTY)
	private final String robotRunId;
	@JsonProperty(URL_PROPERTY)
	private final String url;

	@JsonCreator
	public RobotCommentInput(@JsonProperty(PATH_PROPERTY) String path, @JsonProperty(MESSAGE_PROPERTY) String message,
							 @JsonProperty(RANGE_PROPERTY) CommentRange range,
							 @JsonProperty(ROBOT_RUN_ID_PROPERTY) String robotRunId,
							 @JsonProperty(URL_PROPERTY) String url) {
		this.path = path;
		this.message = message;
		this.range = range;
		this.robotRunId = robotRunId;
		this.url = url;
	}

	/**
	 * Builds the comment from a review finding. The range covers only the finding's start line,
	 * and the URL comes from getMelnevoCommitDetailUrl.
	 */
	public RobotCommentInput(IReviewComment reviewComment, String robotRunId) {
		this(reviewComment.getLocation().getUniformPath(), createMessage(reviewComment),
				new CommentRange(reviewComment.getStartLine()), robotRunId, reviewComment.getMelnevoCommitDetailUrl());
	}

	/**
	 * Prefixes the text with a symbol chosen by the assessment: code point 0x26A0 for YELLOW,
	 * 0x26D4 for RED and nothing for any other color. The space is always appended, so a RED
	 * finding with text "Long method" yields the symbol followed by " Long method", while other
	 * colors start with a bare space.
	 */
	private static String createMessage(IReviewComment reviewComment) {
		StringBuilder sb = new StringBuilder();
		if (reviewComment.getAssessment() == ETrafficLightColor.YELLOW) {
			sb.appendCodePoint(0x26A0); // WARNING SIGN
		} else if (reviewComment.getAssessment() == ETrafficLightColor.RED) {
			sb.appendCodePoint(0x26D4); // NO ENTRY
		}
		sb.append(" ").append(reviewComment.getText());
		return sb.toString();
	}

	public String getPath() {
		return path;
	}
}
