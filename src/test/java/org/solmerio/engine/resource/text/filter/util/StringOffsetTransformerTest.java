package org.solmerio.engine.resource.text.filter.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.resource.text.filter.base.Deletion;

/** Tests filtering and offset transformation of {@link StringOffsetTransformer} and {@link Deletion} compaction. */
class StringOffsetTransformerTest {

	/** Deletions [2,4) and [6,9) of "0123456789AB", given out of order. */
	private final StringOffsetTransformer transformer = new StringOffsetTransformer(
			List.of(new Deletion(6, 9, true), new Deletion(2, 4, false)));

	@Test
	void filtersAndTransformsOffsets() {
		assertEquals("01459AB", transformer.filterString("0123456789AB"));

		// a filtered offset where a deletion was removed maps to the first character after it
		assertEquals(4, transformer.getUnfilteredOffset(2));
		assertEquals(9, transformer.getUnfilteredOffset(4));
		assertEquals(1, transformer.getUnfilteredOffset(1));

		// an offset inside a deletion maps to where the deletion was removed
		assertEquals(4, transformer.getFilteredOffset(7));
		assertEquals(4, transformer.getFilteredOffset(9));
		assertEquals(2, transformer.getFilteredOffset(4));

		assertTrue(transformer.isFilteredOffset(8));
		assertFalse(transformer.isFilteredOffset(9));
		assertThrows(StringIndexOutOfBoundsException.class, () -> transformer.filterString("0123"));
	}

	@Test
	void compactsOverlappingAndAdjacentDeletions() {
		assertEquals(List.of(new Deletion(0, 130, true), new Deletion(140, 150, false)),
				Deletion.compactDeletions(List.of(new Deletion(50, 120, false), new Deletion(0, 60, true),
						new Deletion(120, 130, false), new Deletion(140, 150, false))));
	}
}
