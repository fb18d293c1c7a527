/*
 * Orders strings by length alone, shortest first, so strings of equal length compare as equal
 * whatever their characters.
 */
package org.solmerio.lib.commons.collections;

import java.io.Serial;
import java.io.Serializable;
import java.util.Comparator;

/** Compares strings by their length (shorter first). */
public class StringLengthComparator implements Comparator<String>, Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** {@inheritDoc} */
	@Override
	public int compare(String first, String second) {
		// For example, lengths 3 and 5 give a negative result, so the shorter string sorts first.
		return Integer.compare(first.length(), second.length());
	}
}
