/*
 * Extends an inline comment with the robot id, robot run id and url that Gerrit adds to robot
 * comments. Jackson builds it through one creator that hands the six shared properties to
 * CommentInfo and keeps the three robot ones here; getRobotComments returns these grouped in lists
 * per map key.
 */
package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Representation of a Gerrit robot comment. */
public class RobotCommentInfo extends CommentInfo {

	protected static final String ROBOT_ID_PROPERTY = "robot_id";
	protected static final String ROBOT_RUN_ID_PROPERTY = "robot_run_id";
	protected static final String URL_PROPERTY = "url";

	@JsonProperty(ROBOT_ID_PROPERTY)
	private final String robotId;

	@JsonProperty(ROBOT_RUN_ID_PROPERTY)
	private final String robotRunId;

	@JsonProperty(URL_PROPERTY)
	private final String url;

	/**
	 * The shared JSON keys come from CommentInfo's protected constants, so a key renamed there
	 * changes in both classes at once.
	 */
	@JsonCreator
	public RobotCommentInfo(@JsonProperty(ID_PROPERTY) String id,
			@JsonProperty(PATCH_SET_PROPERTY) long patchSet,
			@JsonProperty(TAG_PROPERTY) String tag,
			@JsonProperty(MESSAGE_PROPERTY) String message,
			@JsonProperty(RANGE_PROPERTY) CommentRange range,
			@JsonProperty(UNRESOLVED_PROPERTY) boolean unresolved,
			@JsonProperty(ROBOT_ID_PROPERTY) String robotId,
			@JsonProperty(ROBOT_RUN_ID_PROPERTY) String robotRunId,
			@JsonProperty(URL_PROPERTY) String url) {
		super(id, patchSet, tag, message, range, unresolved);
		this.robotId = robotId;
		this.robotRunId = robotRunId;
		this.url = url;
	}

	public String getRobotId() { return robotId; }

	public String getRobotRunId() { return robotRunId; }

	public String getUrl() { return url; }
}
