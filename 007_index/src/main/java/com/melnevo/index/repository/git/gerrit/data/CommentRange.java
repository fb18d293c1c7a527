/*
 * Describes the line and character region of a Gerrit comment under snake_case JSON keys. Jackson
 * uses the private four-argument creator, while code builds ranges from a TextRegionLocation or a
 * single line, and both of these leave the character offsets at 0.
 */
package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

public class CommentRange {
	private static final String START_LINE_PROPERTY = "start_line";
	private static final String END_LINE_PROPERTY = "end_line";
	private static final String START_CHARACTER_PROPERTY = "start_character";
	private static final String END_CHARACTER_PROPERTY = "end_character";

	@JsonProperty(START_LINE_PROPERTY)
	private final int startLine;

	@JsonProperty(END_LINE_PROPERTY)
	private final int endLine;

	@JsonProperty(START_CHARACTER_PROPERTY)
	private final int startCharacter;

	@JsonProperty(END_CHARACTER_PROPERTY)
	private final int endCharacter;

	@JsonCreator
	private CommentRange(@JsonProperty(START_LINE_PROPERTY) int startLine,
						 @JsonProperty(END_LINE_PROPERTY) int endLine,
						 @JsonProperty(START_CHARACTER_PROPERTY) int startCharacter,
						 @JsonProperty(END_CHARACTER_PROPERTY) int endCharacter) {
		this.startLine = startLine;
		this.endLine = endLine;
		this.startCharacter = startCharacter;
		this.endCharacter = endCharacter;
	}

	public CommentRange(TextRegionLocation location) {
		this(location.getRawStartLine(), location.getRawEndLine(), 0, 0);
	}

	public CommentRange(int line) {
		this(line, line, 0, 0);
	}
}
