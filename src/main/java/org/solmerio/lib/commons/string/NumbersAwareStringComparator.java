package org.solmerio.lib.commons.string;

import java.util.Comparator;

/**
 * Compares strings like {@link String#compareTo(String)}, but compares runs of digits by their
 * numeric value, so "c2" comes before "c10". Strings that only differ in leading zeros are ordered
 * by {@link String#compareTo(String)}.
 */
public class NumbersAwareStringComparator implements Comparator<String> {

	/** The singleton instance. */
	public static final NumbersAwareStringComparator INSTANCE = new NumbersAwareStringComparator();

	private NumbersAwareStringComparator() {
		// singleton
	}

	/** {@inheritDoc} */
	@Override
	public int compare(String first, String second) {
		int i = 0;
		int j = 0;
		while (i < first.length() && j < second.length()) {
			char c1 = first.charAt(i);
			char c2 = second.charAt(j);
			if (isDigit(c1) && isDigit(c2)) {
				int end1 = endOfDigits(first, i);
				int end2 = endOfDigits(second, j);
				int result = compareNumbers(first.substring(i, end1), second.substring(j, end2));
				if (result != 0) {
					return result;
				}
				i = end1;
				j = end2;
			} else {
				if (c1 != c2) {
					return Character.compare(c1, c2);
				}
				i++;
				j++;
			}
		}
		int result = Integer.compare(first.length() - i, second.length() - j);
		if (result != 0) {
			return result;
		}
		return first.compareTo(second);
	}

	/** Compares two digit strings by numeric value (of arbitrary length). */
	private static int compareNumbers(String digits1, String digits2) {
		String stripped1 = stripLeadingZeros(digits1);
		String stripped2 = stripLeadingZeros(digits2);
		if (stripped1.length() != stripped2.length()) {
			return Integer.compare(stripped1.length(), stripped2.length());
		}
		return stripped1.compareTo(stripped2);
	}

	private static String stripLeadingZeros(String digits) {
		int index = 0;
		while (index < digits.length() - 1 && digits.charAt(index) == '0') {
			index++;
		}
		return digits.substring(index);
	}

	private static int endOfDigits(String text, int start) {
		int end = start;
		while (end < text.length() && isDigit(text.charAt(end))) {
			end++;
		}
		return end;
	}

	private static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}
}
