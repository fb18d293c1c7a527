package org.solmerio.lib.commons.diff;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The result of a diff between a left and a right text. Change lines and change regions are lists of
 * (start, end) pairs: entry {@code 2i} is the start and entry {@code 2i + 1} the (exclusive) end of a range. Lines are
 * 1-based, regions are character offsets. The i-th left and the i-th right line range belong to the same change; one
 * side may be empty (start equals end) for pure insertions or deletions.
 */
public class DiffDescription implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the diff, e.g. the kind of differ that produced it. */
	@JsonProperty("name")
	private final String name;

	/** Changed line ranges in the left text. */
	@JsonProperty("leftChangeLines")
	private final ArrayList<Integer> leftChangeLines;

	/** Changed line ranges in the right text. */
	@JsonProperty("rightChangeLines")
	private final ArrayList<Integer> rightChangeLines;

	/** Changed offset ranges in the left text. */
	@JsonProperty("leftChangeRegions")
	private final ArrayList<Integer> leftChangeRegions;

	/** Changed offset ranges in the right text. */
	@JsonProperty("rightChangeRegions")
	private final ArrayList<Integer> rightChangeRegions;

	/** Creates an empty diff description with the given name. */
	public DiffDescription(String name) {
		this(name, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
	}

	/** Constructor for deserialization. */
	@JsonCreator
	private DiffDescription(@JsonProperty("name") String name,
			@JsonProperty("leftChangeLines") List<Integer> leftChangeLines,
			@JsonProperty("rightChangeLines") List<Integer> rightChangeLines,
			@JsonProperty("leftChangeRegions") List<Integer> leftChangeRegions,
			@JsonProperty("rightChangeRegions") List<Integer> rightChangeRegions) {
		this.name = name;
		this.leftChangeLines = new ArrayList<>(leftChangeLines);
		this.rightChangeLines = new ArrayList<>(rightChangeLines);
		this.leftChangeRegions = new ArrayList<>(leftChangeRegions);
		this.rightChangeRegions = new ArrayList<>(rightChangeRegions);
	}

	/**
	 * Adds a change that covers the left lines [leftStart, leftEnd) and the right lines [rightStart, rightEnd).
	 */
	public void addLineRegion(int leftStart, int leftEnd, int rightStart, int rightEnd) {
		leftChangeLines.add(leftStart);
		leftChangeLines.add(leftEnd);
		rightChangeLines.add(rightStart);
		rightChangeLines.add(rightEnd);
	}

	/** Appends the given (start, end) offset pairs to the left change regions. */
	public void addLeftChangeRegions(Collection<Integer> regions) {
		leftChangeRegions.addAll(regions);
	}

	/** Appends the given (start, end) offset pairs to the right change regions. */
	public void addRightChangeRegions(Collection<Integer> regions) {
		rightChangeRegions.addAll(regions);
	}

	/** Returns the changed line ranges of the left text as (start, end) pairs. */
	public List<Integer> getLeftChangeLines() {
		return Collections.unmodifiableList(leftChangeLines);
	}

	/** Returns the changed line ranges of the right text as (start, end) pairs. */
	public List<Integer> getRightChangeLines() {
		return Collections.unmodifiableList(rightChangeLines);
	}

	/** Returns the changed offset ranges of the left text as (start, end) pairs. */
	public List<Integer> getLeftChangeRegions() {
		return Collections.unmodifiableList(leftChangeRegions);
	}

	/** Returns the changed offset ranges of the right text as (start, end) pairs. */
	public List<Integer> getRightChangeRegions() {
		return Collections.unmodifiableList(rightChangeRegions);
	}
}
