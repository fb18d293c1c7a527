package com.melnevo.index.upload.roslyn.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The region of a result's location in a file: 1-based start and end line and column. A region without end line
 * ends on its start line, one without end column at its start column.
 */
public class RoslynTextRegion {

	@JsonProperty("startLine")
	private int startLine;

	@JsonProperty("startColumn")
	private int startColumn;

	@JsonProperty("endLine")
	private int endLine;

	@JsonProperty("endColumn")
	private int endColumn;

	/** Returns the 1-based start line. */
	public int getStartLine() {
		return startLine;
	}

	/** Returns the 1-based start column. */
	public int getStartColumn() {
		return startColumn;
	}

	/** Returns the end line, which is the start line if the region has none. */
	public int getEndLine() {
		if (endLine < startLine) {
			return startLine;
		}
		return endLine;
	}

	/** Returns the end column, which is the start column if the region has none. */
	public int getEndColumn() {
		if (endColumn == 0) {
			return startColumn;
		}
		return endColumn;
	}

	@Override
	public String toString() {
		return "RoslynTextRegion [" + startLine + ":" + startColumn + "-" + getEndLine() + ":" + getEndColumn() + "]";
	}
}
