package org.solmerio.engine.commons.findings.location;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * The location of a finding that covers a text region of an element. The raw offsets and lines
 * refer to the original file content; offsets are 0-based and lines are 1-based, and both ends are
 * inclusive. Offsets are -1 when only the lines are known.
 */
public class TextRegionLocation extends ElementLocation {

	private static final long serialVersionUID = 1L;

	/** The name of the JSON property holding {@link #rawStartOffset}. */
	private static final String RAW_START_OFFSET_PROPERTY = "rawStartOffset";

	/** The name of the JSON property holding {@link #rawEndOffset}. */
	private static final String RAW_END_OFFSET_PROPERTY = "rawEndOffset";

	/** The name of the JSON property holding {@link #rawStartLine}. */
	private static final String RAW_START_LINE_PROPERTY = "rawStartLine";

	/** The name of the JSON property holding {@link #rawEndLine}. */
	private static final String RAW_END_LINE_PROPERTY = "rawEndLine";

	/** The start offset of the region in the raw content. */
	@JsonProperty(RAW_START_OFFSET_PROPERTY)
	private final int rawStartOffset;

	/** The (inclusive) end offset of the region in the raw content. */
	@JsonProperty(RAW_END_OFFSET_PROPERTY)
	private final int rawEndOffset;

	/** The start line of the region in the raw content. */
	@JsonProperty(RAW_START_LINE_PROPERTY)
	private final int rawStartLine;

	/** The (inclusive) end line of the region in the raw content. */
	@JsonProperty(RAW_END_LINE_PROPERTY)
	private final int rawEndLine;

	/** Constructor. */
	@JsonCreator
	public TextRegionLocation(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(RAW_START_OFFSET_PROPERTY) int rawStartOffset,
			@JsonProperty(RAW_END_OFFSET_PROPERTY) int rawEndOffset,
			@JsonProperty(RAW_START_LINE_PROPERTY) int rawStartLine,
			@JsonProperty(RAW_END_LINE_PROPERTY) int rawEndLine) {
		super(uniformPath);
		this.rawStartOffset = rawStartOffset;
		this.rawEndOffset = rawEndOffset;
		this.rawStartLine = rawStartLine;
		this.rawEndLine = rawEndLine;
	}

	/** Returns the start offset of the region in the raw content. */
	public int getRawStartOffset() {
		return rawStartOffset;
	}

	/** Returns the (inclusive) end offset of the region in the raw content. */
	public int getRawEndOffset() {
		return rawEndOffset;
	}

	/** Returns the start line of the region in the raw content. */
	public int getRawStartLine() {
		return rawStartLine;
	}

	/** Returns the (inclusive) end line of the region in the raw content. */
	public int getRawEndLine() {
		return rawEndLine;
	}

	/** Returns the uniform path followed by the line range, e.g. <code>src/Main.java:3-5</code>. */
	@Override
	public String toLocationString() {
		return getUniformPath() + ":" + rawStartLine + "-" + rawEndLine;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (!super.equals(other)) {
			return false;
		}
		TextRegionLocation location = (TextRegionLocation) other;
		return rawStartOffset == location.rawStartOffset && rawEndOffset == location.rawEndOffset
				&& rawStartLine == location.rawStartLine && rawEndLine == location.rawEndLine;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), rawStartOffset, rawEndOffset, rawStartLine, rawEndLine);
	}
}
