package com.melnevo.index.code_clones;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/** Value type for the {@code clone-list} index. */
@IndexValueClass
public class CloneInfo implements Serializable, Comparable<CloneInfo> {

	/**
	 * Bump this if the serialized fields change, since the value is stored through Java
	 * serialization in the clone-list index.
	 */
	private static final long serialVersionUID = 1;

	/**
	 * These names are shared by the field annotations and the creator parameters so JSON reading
	 * and writing agree.
	 */
	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";
	private static final String START_LINE_PROPERTY = "startLine";
	private static final String END_LINE_PROPERTY = "endLine";
	private static final String LENGTH_IN_UNITS_PROPERTY = "lengthInUnits";
	private static final String CLONE_CLASS_ID_PROPERTY = "cloneClassId";

	/** The uniform path the clone lies in. */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;

	/** The first line that the clone spans. This is <em>one-based</em> (the first line is numbered one). */
	@JsonProperty(START_LINE_PROPERTY)
	private final int startLine;

	/** The last line that the clone spans. This is <em>one-based</em> (the first line is numbered one). */
	@JsonProperty(END_LINE_PROPERTY)
	private final int endLine;

	/** How many logical units the clone contains. */
	@JsonProperty(LENGTH_IN_UNITS_PROPERTY)
	private final int lengthInUnits;

	/** The ID of the clone class this clone belongs to. */
	@JsonProperty(CLONE_CLASS_ID_PROPERTY)
	private final String cloneClassId;

	/** Constructor. */
	@JsonCreator
	public CloneInfo(
			@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(START_LINE_PROPERTY) int startLine,
			@JsonProperty(END_LINE_PROPERTY) int endLine,
			@JsonProperty(LENGTH_IN_UNITS_PROPERTY) int lengthInUnits,
			@JsonProperty(CLONE_CLASS_ID_PROPERTY) String cloneClassId) {
		this.uniformPath = uniformPath;
		this.startLine = startLine;
		this.endLine = endLine;
		this.lengthInUnits = lengthInUnits;
		this.cloneClassId = cloneClassId;
	}

	/** Unique full path (simplified, forward slashes, including container name). */
	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * First line that clone spans.
	 * <p>
	 * <em>One-based</em>: first line of document is 1.
	 */
	public int getStartLine() {
		return startLine;
	}

	/**
	 * Last line that clone spans.
	 * <p>
	 * <em>One-based</em>: first line of document is 1.
	 */
	public int getEndLine() {
		return endLine;
	}

	/** Get the length of the clone in units */
	public int getLengthInUnits() {
		return lengthInUnits;
	}

	/** The id of the clone class this clone belongs to. */
	public String getCloneClassId() {
		return cloneClassId;
	}

	/**
	 * Yields a string of the form {@code [uniform path]:[start line]:[end line]:[clone class ID]}.
	 */
	@Override
	public String toString() {
		return uniformPath + ":" + startLine + ":" + endLine + ":" + cloneClassId;
	}

	@Override
	public int hashCode() {
		// Null uniform path or clone class ID throws a NullPointerException here; lengthInUnits is
		// left out, which stays consistent with equals.
		return uniformPath.hashCode() + 13 * startLine + 53 * endLine + 97 * cloneClassId.hashCode();
	}

	/**
	 * Equality ignores lengthInUnits, so two clones on the same lines and class but with different
	 * unit counts are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CloneInfo) {
			CloneInfo other = (CloneInfo) obj;
			return uniformPath.equals(other.uniformPath) && cloneClassId.equals(other.cloneClassId)
					&& startLine == other.startLine && endLine == other.endLine;
		}
		return false;
	}

	/**
	 * Ordering is by path, then start line, then length in units; it ignores end line and class
	 * ID, so it can return 0 for objects that equals treats as different. Keep this in mind when
	 * using sorted sets or maps.
	 */
	@Override
	public int compareTo(CloneInfo other) {
		// Path comparison is plain String ordering, so it is case-sensitive and by character code.
		int cmp = uniformPath.compareTo(other.uniformPath);
		if (cmp != 0) {
			return cmp;
		}
		cmp = Integer.compare(startLine, other.startLine);
		if (cmp != 0) {
			return cmp;
		}
		return Integer.compare(lengthInUnits, other.lengthInUnits);
	}
}
