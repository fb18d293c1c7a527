package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An inline comment as returned by Gerrit.
 */
public class CommentInfo {
	/**
	 * Protected so RobotCommentInfo can reuse the same JSON names in its creator.
	 */
	protected static final String ID_PROPERTY = "id";

	/** The patch set number for the comment. */
	protected static final String PATCH_SET_PROPERTY = "patch_set";

	protected static final String TAG_PROPERTY = "tag";
	protected static final String MESSAGE_PROPERTY = "message";
	protected static final String RANGE_PROPERTY = "range";
	protected static final String UNRESOLVED_PROPERTY = "unresolved";

	@JsonProperty(ID_PROPERTY)
	private final String id;

	/**
	 * A primitive, so an absent patch set becomes 0.
	 */
	@JsonProperty(PATCH_SET_PROPERTY)
	private final long patchSet;

	@JsonProperty(TAG_PROPERTY)
	private final String tag;

	@JsonProperty(MESSAGE_PROPERTY)
	private final String message;

	@JsonProperty(RANGE_PROPERTY)
	private final CommentRange range;

	/**
	 * A primitive, so an absent flag reads as resolved.
	 */
	@JsonProperty(UNRESOLVED_PROPERTY)
	private final boolean unresolved;

	@JsonCreator
	public CommentInfo(@JsonProperty(ID_PROPERTY) String id,
			@JsonProperty(PATCH_SET_PROPERTY) long patchSet,
			@JsonProperty(TAG_PROPERTY) String tag,
			@JsonProperty(MESSAGE_PROPERTY) String message,
			@JsonProperty(RANGE_PROPERTY) CommentRange range,
			@JsonProperty(UNRESOLVED_PROPERTY) boolean unresolved) {
		this.id = id;
		this.patchSet = patchSet;
		this.tag = tag;
		this.message = message;
		this.range = range;
		this.unresolved = unresolved;
	}

	/** The CommentInfo id that comes in Gerrit response. */
	public String getId() {
		return id;
	}

	/** The CommentInfo patchSet value that comes in Gerrit response. */
	public long getPatchSet() {
		return patchSet;
	}

	public String getTag() {
		return tag;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * the range of the comment as a {@link CommentRange line and character
	 * region}.
	 */
	public CommentRange getRange() {
		return range;
	}

	/** Whether or not the comment must be resolved by the user. */
	public boolean isUnresolved() {
		return unresolved;
	}

}
