/*
 * Pins down the arithmetic of the region classes through worked cases. SimpleRegion and its
 * offset- and line-based subclasses use inclusive ends, so the length is end - start + 1 and
 * regions sharing one position overlap. They sort by start and then by end, and equality respects
 * canEqual from both sides. The RegionSet cases cover membership, merging of overlapping and
 * adjacent regions, and counting distinct positions; FuzzyRegion exposes separate start and end
 * ranges.
 */
package org.solmerio.lib.commons.region;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/** Tests the region arithmetic of {@link SimpleRegion}, {@link Region}, {@link RegionSet} and {@link FuzzyRegion}. */
class RegionTest {

	/** Tests {@link SimpleRegion} and its subclasses (inclusive ends). */
	@Nested
	class SimpleRegions {

		@Test
		void lengthCountsBothEnds() {
			// With inclusive ends, 5..5 has length 5 - 5 + 1 = 1 and 0..9 has length 10.
			assertEquals(1, new OffsetBasedRegion(5, 5).getLength());
			assertEquals(10, new OffsetBasedRegion(0, 9).getLength());
		}

		@Test
		void overlapIncludesTouchingEnds() {
			OffsetBasedRegion region = new OffsetBasedRegion(10, 20);
			// Sharing only position 20, or only position 10, counts as overlapping. 21..30 and
			// 0..9 leave a gap of one position and do not overlap.
			assertTrue(region.overlaps(new OffsetBasedRegion(20, 30)));
			assertTrue(region.overlaps(new OffsetBasedRegion(0, 10)));
			assertTrue(region.overlaps(new OffsetBasedRegion(12, 13)));
			// Containment counts as overlap in both directions.
			assertTrue(new OffsetBasedRegion(12, 13).overlaps(region));
			assertFalse(region.overlaps(new OffsetBasedRegion(21, 30)));
			assertFalse(region.overlaps(new OffsetBasedRegion(0, 9)));
		}

		@Test
		void orderedByStartThenEnd() {
			List<SimpleRegion> regions = new ArrayList<>(List.of(new LineBasedRegion(3, 4), new LineBasedRegion(1, 9),
					new LineBasedRegion(1, 2)));
			regions.sort(SimpleRegion.START_AND_END_COMPARATOR);
			assertEquals(List.of(new LineBasedRegion(1, 2), new LineBasedRegion(1, 9), new LineBasedRegion(3, 4)),
					regions);
			// compareTo uses the same order: with equal starts, the smaller end comes first.
			assertTrue(new OffsetBasedRegion(1, 2).compareTo(new OffsetBasedRegion(1, 3)) < 0);
		}

		@Test
		void binarySearchWithPlainRegionAsKey() {
			List<OffsetBasedRegion> regions = List.of(new OffsetBasedRegion(0, 4), new OffsetBasedRegion(5, 9),
					new OffsetBasedRegion(10, 20));
			// A plain SimpleRegion serves as the search key for a list of OffsetBasedRegion
			// because only start and end are compared; it is found at index 1.
			assertEquals(1, Collections.binarySearch(regions, new SimpleRegion(5, 9)));
		}

		@Test
		void subclassWithStateNeverEqualsPlainRegion() {
			class TimedRegion extends OffsetBasedRegion {
				private static final long serialVersionUID = 1L;

				TimedRegion(int start, int end) {
					super(start, end);
				}

				@Override
				protected boolean canEqual(Object other) {
					return other instanceof TimedRegion;
				}
			}
			OffsetBasedRegion plain = new OffsetBasedRegion(1, 2);
			TimedRegion timed = new TimedRegion(1, 2);
			assertNotEquals(plain, timed);
			assertNotEquals(timed, plain);
			assertEquals(timed, new TimedRegion(1, 2));
			assertEquals(plain, new OffsetBasedRegion(1, 2));
			// Comparing sets looks regions up by hashCode and then equals, so equal plain regions
			// must also hash alike.
			assertEquals(Set.of(plain), Set.of(new OffsetBasedRegion(1, 2)));
		}
	}

	/** Tests {@link RegionSet} (merging of overlapping and adjacent regions). */
	@Nested
	class RegionSets {

		@Test
		void containsPositionOfAnyRegion() {
			RegionSet set = new RegionSet();
			set.add(new Region(1, 3));
			set.add(new Region(10, 10));
			// Both ends of 1..3 and the single position 10 are contained; 4 and 11 lie just past
			// the regions.
			assertTrue(set.contains(1));
			assertTrue(set.contains(3));
			assertTrue(set.contains(10));
			assertFalse(set.contains(4));
			assertFalse(set.contains(11));
		}

		@Test
		void compactMergesOverlappingAndAdjacentRegions() {
			RegionSet set = new RegionSet();
			set.add(new Region(5, 8));
			set.add(new Region(1, 3));
			set.add(new Region(4, 4));
			set.add(new Region(7, 12));
			set.add(new Region(20, 21));
			// 30..29 ends before it starts, and it is absent from the expected compact set.
			set.add(new Region(30, 29));
			// 1..3, 4..4, 5..8 and 7..12 chain into 1..12 through adjacency and overlap. 20..21
			// stays separate because positions 13 to 19 are uncovered.
			assertEquals(Set.of(new Region(1, 12), new Region(20, 21)), set.createCompact());
		}

		@Test
		void positionCountCountsOverlapsOnce() {
			RegionSet set = new RegionSet();
			assertTrue(set.isEmpty());
			assertEquals(0, set.getPositionCount());
			set.add(new Region(0, 9));
			set.add(new Region(5, 14));
			set.add(new Region(20, 20));
			// 0..9 and 5..14 together cover 0..14, which is 15 positions; adding position 20 gives
			// 16.
			assertEquals(16, set.getPositionCount());
		}
	}

	/** Tests {@link FuzzyRegion}. */
	@Nested
	class FuzzyRegions {

		@Test
		void startAndEndRanges() {
			FuzzyRegion region = new FuzzyRegion(1, 3, 7, 9);
			// The start range is 1..3 and the end range is 7..9, both inclusive. So 2 lies in the
			// first and 4 does not, while 9 lies in the second and 6 does not.
			assertTrue(region.getStartIndexRegion().containsPosition(2));
			assertFalse(region.getStartIndexRegion().containsPosition(4));
			assertTrue(region.getEndIndexRegion().containsPosition(9));
			assertFalse(region.getEndIndexRegion().containsPosition(6));
		}
	}
}
