package org.solmerio.engine.resource.text.filter.base;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A region of a text that a text filter removes, given by its start offset (inclusive) and end offset
 * (exclusive) in the unfiltered text. A gap deletion marks removed content (e.g. generated code) across which
 * the remaining text must not be treated as contiguous, whereas a deletion that is no gap just drops characters.
 * Instances are immutable.
 */
@IndexValueClass(containedInBackup = true)
public class Deletion implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The start offset (inclusive) in the unfiltered text. */
	@JsonProperty("startOffset")
	private final int startOffset;

	/** The end offset (exclusive) in the unfiltered text. */
	@JsonProperty("endOffset")
	private final int endOffset;

	/** Whether this deletion is a gap. */
	@JsonProperty("gap")
	private final boolean isGap;

	/** Constructor. */
	@JsonCreator
	public Deletion(@JsonProperty("startOffset") int startOffset, @JsonProperty("endOffset") int endOffset,
			@JsonProperty("gap") boolean isGap) {
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.isGap = isGap;
	}

	/** Returns the start offset (inclusive) in the unfiltered text. */
	public int getStartOffset() {
		return startOffset;
	}

	/** Returns the end offset (exclusive) in the unfiltered text. */
	public int getEndOffset() {
		return endOffset;
	}

	/** Returns whether this deletion is a gap. */
	public boolean isGap() {
		return isGap;
	}

	/**
	 * Returns whether the raw region of the location (whose end offset is inclusive) lies completely within this
	 * deletion. Locations without known offsets (-1) are never covered.
	 */
	public boolean covers(TextRegionLocation location) {
		return location.getRawStartOffset() >= 0 && startOffset <= location.getRawStartOffset()
				&& location.getRawEndOffset() < endOffset;
	}

	/** Returns whether the given offset of the unfiltered text lies within one of the deletions. */
	public static boolean isFilteredOffset(int offset, Collection<Deletion> deletions) {
		for (Deletion deletion : deletions) {
			if (deletion.startOffset <= offset && offset < deletion.endOffset) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the deletions sorted by start offset, with overlapping and adjacent deletions merged into one. A
	 * merged deletion is a gap if any of its parts is. For example, [0,60) and [50,120) give [0,120). The given
	 * list is not changed; the returned list is a new, modifiable one.
	 */
	public static List<Deletion> compactDeletions(List<Deletion> deletions) {
		List<Deletion> sortedDeletions = new ArrayList<>(deletions);
		sortedDeletions.sort(Comparator.comparingInt(Deletion::getStartOffset));

		List<Deletion> result = new ArrayList<>();
		Deletion current = null;
		for (Deletion deletion : sortedDeletions) {
			if (current != null && deletion.startOffset <= current.endOffset) {
				current = new Deletion(current.startOffset, Math.max(current.endOffset, deletion.endOffset),
						current.isGap || deletion.isGap);
			} else {
				if (current != null) {
					result.add(current);
				}
				current = deletion;
			}
		}
		if (current != null) {
			result.add(current);
		}
		return result;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof Deletion deletion && startOffset == deletion.startOffset
				&& endOffset == deletion.endOffset && isGap == deletion.isGap;
	}

	@Override
	public int hashCode() {
		return 31 * (31 * startOffset + endOffset) + Boolean.hashCode(isGap);
	}

	@Override
	public String toString() {
		return "[" + startOffset + ", " + endOffset + ")" + (isGap ? " (gap)" : "");
	}
}
