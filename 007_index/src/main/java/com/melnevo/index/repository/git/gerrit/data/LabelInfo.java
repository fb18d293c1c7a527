/*
 * Holds one Gerrit label of a change, as stored in ChangeInfo's labels map keyed by label name.
 * Jackson fills the value string and the disliked and recommended accounts through the annotated
 * constructor, and the getters return them unchanged.
 */
package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LabelInfo {
	private static final String VALUE_PROPERTY = "value";
	private static final String DISLIKED_PROPERTY = "disliked";
	private static final String RECOMMENDED_PROPERTY = "recommended";

	@JsonProperty(VALUE_PROPERTY)
	private final String value;

	/**
	 * Each account can be null when the JSON has no such entry.
	 */
	@JsonProperty(DISLIKED_PROPERTY)
	private final AccountInfo disliked;

	@JsonProperty(RECOMMENDED_PROPERTY)
	private final AccountInfo recommended;

	@JsonCreator
	public LabelInfo(@JsonProperty(VALUE_PROPERTY) String value,
			@JsonProperty(DISLIKED_PROPERTY) AccountInfo disliked,
			@JsonProperty(RECOMMENDED_PROPERTY) AccountInfo recommended) {
		this.value = value;
		this.disliked = disliked;
		this.recommended = recommended;
	}

	public String getValue() { return value; }
	public AccountInfo getDisliked() { return disliked; }
	public AccountInfo getRecommended() { return recommended; }
}
