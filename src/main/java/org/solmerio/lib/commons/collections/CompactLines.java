package org.solmerio.lib.commons.collections;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serial;
import java.io.Serializable;
import java.util.BitSet;
import java.util.Collection;
import java.util.Iterator;

import org.solmerio.lib.commons.region.LineBasedRegion;

/**
 * A set of (non-negative) line numbers, stored as a bit set. Iterating returns the lines in ascending order.
 * Serialized as the bytes of {@link BitSet#toByteArray()}.
 */
public class CompactLines implements Iterable<Integer>, Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The lines: bit i is set if line i is contained. */
	private transient BitSet lines;

	/** Constructor for an empty set. */
	public CompactLines() {
		lines = new BitSet();
	}

	/** Constructor with the given lines. */
	public CompactLines(Collection<Integer> lines) {
		this();
		lines.forEach(this::add);
	}

	/** Constructor using the given bit set. */
	private CompactLines(BitSet lines) {
		this.lines = lines;
	}

	/** Adds the line. */
	public void add(int line) {
		lines.set(line);
	}

	/** Adds the lines from start to end (both inclusive). */
	public void addRange(int startLine, int endLine) {
		if (startLine <= endLine) {
			lines.set(startLine, endLine + 1);
		}
	}

	/** Adds the given lines. */
	public void addAll(Collection<Integer> lines) {
		lines.forEach(this::add);
	}

	/** Removes the lines of the other set from this one. */
	public void removeAll(CompactLines other) {
		lines.andNot(other.lines);
	}

	/** Keeps only the lines that the other set contains as well. */
	public void retainAll(CompactLines other) {
		lines.and(other.lines);
	}

	/** Returns whether the line is contained. */
	public boolean contains(int line) {
		return line >= 0 && lines.get(line);
	}

	/** Returns whether all lines of the other set are contained. */
	public boolean containsAll(CompactLines other) {
		BitSet missing = (BitSet) other.lines.clone();
		missing.andNot(lines);
		return missing.isEmpty();
	}

	/** Returns whether any line from start to end (both inclusive) is contained. */
	public boolean containsAny(int startLine, int endLine) {
		int next = lines.nextSetBit(Math.max(0, startLine));
		return next >= 0 && next <= endLine;
	}

	/** Returns whether any line of the region is contained. */
	public boolean containsAny(LineBasedRegion region) {
		return containsAny(region.getStart(), region.getEnd());
	}

	/** Returns whether this and the other set have a line in common. */
	public boolean intersects(CompactLines other) {
		return lines.intersects(other.lines);
	}

	/** Returns a new set with the lines contained in both sets. */
	public CompactLines intersection(CompactLines other) {
		BitSet result = (BitSet) lines.clone();
		result.and(other.lines);
		return new CompactLines(result);
	}

	/** Returns the highest contained line number, or -1 if the set is empty. */
	public int getHighestLineNumber() {
		return lines.length() - 1;
	}

	/** Returns whether no line is contained. */
	public boolean isEmpty() {
		return lines.isEmpty();
	}

	/** Returns the number of contained lines. */
	public int size() {
		return lines.cardinality();
	}

	/** {@inheritDoc} */
	@Override
	public Iterator<Integer> iterator() {
		return lines.stream().iterator();
	}

	/** Writes the lines as the bytes of the bit set. */
	@Serial
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.write(lines.toByteArray());
	}

	/** Reads the lines written by {@link #writeObject(ObjectOutputStream)}. */
	@Serial
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		lines = BitSet.valueOf(in.readAllBytes());
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof CompactLines other && lines.equals(other.lines);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return lines.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return lines.toString();
	}
}
