package org.solmerio.lib.commons.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.equals.IEquator;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Computes the difference between two sequences as a minimal edit script of deletions and insertions, using the
 * linear space variant of Myers' O(ND) algorithm.
 * <p>
 * The result is a {@link Delta}: a list of entries, each with a signed position and the element concerned. A negative
 * position {@code -(i + 1)} means that element {@code i} of the first sequence is deleted, a positive position
 * {@code j + 1} means that element {@code j} of the second sequence is inserted (the shift by one keeps a sign for
 * index 0). The entries are sorted along both sequences; between two common elements, all deletions come before the
 * insertions. A changed element thus shows up as a deletion followed by an insertion.
 */
public class Diff {

	/** No instances, only static methods. */
	private Diff() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Computes the delta between the two arrays, comparing elements with {@link Object#equals(Object)}. */
	public static <T> Delta<T> computeDelta(T[] a, T[] b) {
		return computeDelta(Arrays.asList(a), Arrays.asList(b));
	}

	/** Computes the delta between the two lists, comparing elements with {@link Object#equals(Object)}. */
	public static <T> Delta<T> computeDelta(List<T> a, List<T> b) {
		return computeDelta(a, b, Integer.MAX_VALUE);
	}

	/**
	 * Computes the delta between the two lists, comparing elements with {@link Object#equals(Object)}.
	 *
	 * @see #computeDelta(List, List, int, IEquator)
	 */
	public static <T> Delta<T> computeDelta(List<T> a, List<T> b, int maxDeltaSize) {
		return computeDelta(a, b, maxDeltaSize, Objects::equals);
	}

	/** Computes the delta between the two lists, comparing elements with the given equator. */
	public static <T> Delta<T> computeDelta(List<T> a, List<T> b, IEquator<? super T> equator) {
		return computeDelta(a, b, Integer.MAX_VALUE, equator);
	}

	/**
	 * Computes the delta between the two lists, comparing elements with the given equator.
	 * <p>
	 * The work is bounded by {@code maxDeltaSize}: if the minimal edit script has more entries, the search is aborted
	 * and the returned delta holds exactly {@code maxDeltaSize} entries of a (not minimal) edit script that deletes and
	 * re-inserts everything between the common prefix and suffix. Such a truncated delta is incomplete, so callers
	 * should treat a delta of size {@code maxDeltaSize} as "too large".
	 */
	public static <T> Delta<T> computeDelta(List<T> a, List<T> b, int maxDeltaSize, IEquator<? super T> equator) {
		MyersDiffer<T> differ = new MyersDiffer<>(a, b, equator);
		if (!differ.compare(0, a.size(), 0, b.size(), maxDeltaSize)) {
			differ.markAllChangedBetweenPrefixAndSuffix();
		}
		return differ.createDelta(maxDeltaSize);
	}

	/**
	 * The result of a diff: an edit script of deletions (negative positions) and insertions (positive positions), see
	 * {@link Diff}.
	 */
	public static class Delta<T> {

		/** The signed, shifted positions of the entries. */
		private final List<Integer> positions = new ArrayList<>();

		/** The elements of the entries, taken from the first sequence for deletions and the second for insertions. */
		private final List<T> elements = new ArrayList<>();

		/** Adds an entry. */
		private void add(int position, T element) {
			positions.add(position);
			elements.add(element);
		}

		/** Returns the number of entries, i.e. the number of deleted plus inserted elements. */
		public int getSize() {
			return positions.size();
		}

		/**
		 * Returns the position of the entry at the given index: {@code -(i + 1)} for a deletion of element {@code i} of
		 * the first sequence, {@code j + 1} for an insertion of element {@code j} of the second sequence.
		 */
		public int getPosition(int index) {
			return positions.get(index);
		}

		/** Returns the element that is deleted or inserted by the entry at the given index. */
		public T getT(int index) {
			return elements.get(index);
		}

		/**
		 * Returns one line per entry, e.g. {@code "- 3: foo"} for the deletion of element 3 (0-based) of the first
		 * sequence and {@code "+ 5: bar"} for the insertion of element 5 of the second sequence.
		 */
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < positions.size(); i++) {
				int position = positions.get(i);
				if (position < 0) {
					builder.append("- ").append(-position - 1);
				} else {
					builder.append("+ ").append(position - 1);
				}
				builder.append(": ").append(elements.get(i)).append(System.lineSeparator());
			}
			return builder.toString();
		}
	}

	/**
	 * Linear space Myers differ. Marks the deleted elements of the first and the inserted elements of the second
	 * sequence, which are then turned into a {@link Delta}.
	 */
	private static class MyersDiffer<T> {

		/** The first sequence. */
		private final List<T> a;

		/** The second sequence. */
		private final List<T> b;

		/** Equality of elements. */
		private final IEquator<? super T> equator;

		/** Marks the deleted elements of {@link #a}. */
		private final boolean[] deleted;

		/** Marks the inserted elements of {@link #b}. */
		private final boolean[] inserted;

		/** Furthest reaching x per diagonal k = x - y for the forward search, indexed by {@code k + offset}. */
		private final int[] forward;

		/** Furthest reaching x per diagonal for the backward search, indexed by {@code k + offset}. */
		private final int[] backward;

		/** Offset of diagonal indices in {@link #forward} and {@link #backward}. */
		private final int offset;

		/** Middle point of the last {@link #findMiddle} call (x coordinate). */
		private int middleX;

		/** Middle point of the last {@link #findMiddle} call (y coordinate). */
		private int middleY;

		/** Constructor. */
		private MyersDiffer(List<T> a, List<T> b, IEquator<? super T> equator) {
			this.a = a;
			this.b = b;
			this.equator = equator;
			deleted = new boolean[a.size()];
			inserted = new boolean[b.size()];
			offset = b.size() + 1;
			forward = new int[a.size() + b.size() + 3];
			backward = new int[a.size() + b.size() + 3];
		}

		/** Returns whether a[x] equals b[y]. */
		private boolean matches(int x, int y) {
			return equator.isEqual(a.get(x), b.get(y));
		}

		/**
		 * Compares a[xLow, xHigh) with b[yLow, yHigh) and marks the changes. Returns false (and marks nothing) if the
		 * edit distance exceeds the given limit.
		 */
		private boolean compare(int xLow, int xHigh, int yLow, int yHigh, int limit) {
			while (xLow < xHigh && yLow < yHigh && matches(xLow, yLow)) {
				xLow++;
				yLow++;
			}
			while (xHigh > xLow && yHigh > yLow && matches(xHigh - 1, yHigh - 1)) {
				xHigh--;
				yHigh--;
			}

			if (xLow == xHigh) {
				if (yHigh - yLow > limit) {
					return false;
				}
				Arrays.fill(inserted, yLow, yHigh, true);
				return true;
			}
			if (yLow == yHigh) {
				if (xHigh - xLow > limit) {
					return false;
				}
				Arrays.fill(deleted, xLow, xHigh, true);
				return true;
			}

			if (findMiddle(xLow, xHigh, yLow, yHigh, limit) > limit) {
				return false;
			}
			// The sub-problems have a smaller edit distance than this one, so they stay below the limit.
			int x = middleX;
			int y = middleY;
			compare(xLow, x, yLow, y, Integer.MAX_VALUE);
			compare(x, xHigh, y, yHigh, Integer.MAX_VALUE);
			return true;
		}

		/**
		 * Finds a point (stored in {@link #middleX}, {@link #middleY}) that lies on a minimal edit path between
		 * a[xLow, xHigh) and b[yLow, yHigh) and splits the path into two halves of about equal cost, by running the
		 * greedy search from both ends until they meet. The first and last elements of the ranges must differ. Returns
		 * the edit distance of the ranges, or a value above the limit once the edit distance is known to exceed it.
		 */
		private int findMiddle(int xLow, int xHigh, int yLow, int yHigh, int limit) {
			int minDiagonal = xLow - yHigh;
			int maxDiagonal = xHigh - yLow;
			int forwardMiddle = xLow - yLow;
			int backwardMiddle = xHigh - yHigh;
			int forwardMin = forwardMiddle;
			int forwardMax = forwardMiddle;
			int backwardMin = backwardMiddle;
			int backwardMax = backwardMiddle;
			boolean odd = ((forwardMiddle - backwardMiddle) & 1) != 0;

			forward[offset + forwardMiddle] = xLow;
			backward[offset + backwardMiddle] = xHigh;

			for (int cost = 1;; cost++) {
				if (2 * cost - 1 > limit) {
					return 2 * cost - 1;
				}

				// Extend the forward search by one diagonal on each side (if possible), marking new borders unreachable.
				if (forwardMin > minDiagonal) {
					forward[offset + --forwardMin - 1] = -1;
				} else {
					forwardMin++;
				}
				if (forwardMax < maxDiagonal) {
					forward[offset + ++forwardMax + 1] = -1;
				} else {
					forwardMax--;
				}
				for (int k = forwardMax; k >= forwardMin; k -= 2) {
					int fromBelow = forward[offset + k - 1];
					int fromAbove = forward[offset + k + 1];
					int x = fromBelow >= fromAbove ? fromBelow + 1 : fromAbove;
					int y = x - k;
					while (x < xHigh && y < yHigh && matches(x, y)) {
						x++;
						y++;
					}
					forward[offset + k] = x;
					if (odd && backwardMin <= k && k <= backwardMax && backward[offset + k] <= x) {
						middleX = x;
						middleY = y;
						return 2 * cost - 1;
					}
				}

				// Same for the backward search, where smaller x values reach further.
				if (backwardMin > minDiagonal) {
					backward[offset + --backwardMin - 1] = Integer.MAX_VALUE;
				} else {
					backwardMin++;
				}
				if (backwardMax < maxDiagonal) {
					backward[offset + ++backwardMax + 1] = Integer.MAX_VALUE;
				} else {
					backwardMax--;
				}
				for (int k = backwardMax; k >= backwardMin; k -= 2) {
					int fromBelow = backward[offset + k - 1];
					int fromAbove = backward[offset + k + 1];
					int x = fromBelow < fromAbove ? fromBelow : fromAbove - 1;
					int y = x - k;
					while (x > xLow && y > yLow && matches(x - 1, y - 1)) {
						x--;
						y--;
					}
					backward[offset + k] = x;
					if (!odd && forwardMin <= k && k <= forwardMax && x <= forward[offset + k]) {
						middleX = x;
						middleY = y;
						return 2 * cost;
					}
				}
			}
		}

		/** Marks everything between the common prefix and the common suffix as changed. */
		private void markAllChangedBetweenPrefixAndSuffix() {
			int start = 0;
			int endA = a.size();
			int endB = b.size();
			while (start < endA && start < endB && matches(start, start)) {
				start++;
			}
			while (endA > start && endB > start && matches(endA - 1, endB - 1)) {
				endA--;
				endB--;
			}
			Arrays.fill(deleted, start, endA, true);
			Arrays.fill(inserted, start, endB, true);
		}

		/**
		 * Creates the delta from the marks, with at most the given number of entries. Between two common elements,
		 * deletions are listed before insertions.
		 */
		private Delta<T> createDelta(int maxSize) {
			Delta<T> delta = new Delta<>();
			int i = 0;
			int j = 0;
			while (delta.getSize() < maxSize) {
				while (i < a.size() && deleted[i] && delta.getSize() < maxSize) {
					delta.add(-(i + 1), a.get(i));
					i++;
				}
				while (j < b.size() && inserted[j] && delta.getSize() < maxSize) {
					delta.add(j + 1, b.get(j));
					j++;
				}
				if (i >= a.size() && j >= b.size()) {
					break;
				}
				// a[i] and b[j] are a common element (or the size limit was reached).
				i++;
				j++;
			}
			return delta;
		}
	}
}
