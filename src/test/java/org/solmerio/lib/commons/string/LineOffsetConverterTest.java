/*
 * Tests LineOffsetConverter with 1-based line numbers and 0-based character offsets, mostly on
 * MIXED_TEXT, where a sits at 0, the \n at 2, c at 3, the \r\n at 5 and 6 and e at 7, for a length
 * of 8.
 */
package org.solmerio.lib.commons.string;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/** Tests the line/offset arithmetic of {@link LineOffsetConverter}. */
class LineOffsetConverterTest {

	/** Lines "ab", "cd" and "e" with the line break styles \n, \r\n (and no break at the end). */
	private static final String MIXED_TEXT = "ab\ncd\r\ne";

	/** Tests {@link LineOffsetConverter#getOffset(int)} and {@link LineOffsetConverter#getLineCount()}. */
	@Nested
	class LineToOffset {

		@Test
		void firstLineStartsAtZero() {
			assertEquals(0, new LineOffsetConverter(MIXED_TEXT).getOffset(1));
		}

		@Test
		void lineAfterWindowsLineBreakStartsAfterBothCharacters() {
			LineOffsetConverter converter = new LineOffsetConverter(MIXED_TEXT);
			// The second line starts after the \n at 2; the third starts at 7, after both
			// characters of the \r\n at 5 and 6 rather than after the \r alone.
			assertEquals(3, converter.getOffset(2));
			assertEquals(7, converter.getOffset(3));
		}

		@Test
		void oldMacLineBreakEndsLine() {
			LineOffsetConverter converter = new LineOffsetConverter("a\rb");
			assertEquals(2, converter.getLineCount());
			// The lone \r at 1 ends the first line, so the second starts at 2.
			assertEquals(2, converter.getOffset(2));
		}

		@Test
		void lineAfterLastLineGivesTextLengthPlusOne() {
			LineOffsetConverter converter = new LineOffsetConverter(MIXED_TEXT);
			assertEquals(3, converter.getLineCount());
			// getOffset accepts one past the last line, 4 here, and yields 9, as if a break
			// followed the final e.
			assertEquals(MIXED_TEXT.length() + 1, converter.getOffset(4));
			// end of the last line's content, as used by callers with getOffset(line + 1) - 1
			assertEquals(MIXED_TEXT.length(), converter.getOffset(4) - 1);
			// end of a middle line points at its line break
			assertEquals(2, converter.getOffset(2) - 1);
		}

		@Test
		void trailingLineBreakStartsEmptyLastLine() {
			LineOffsetConverter converter = new LineOffsetConverter("a\n");
			assertEquals(2, converter.getLineCount());
			// The break at 1 opens an empty second line that starts at 2, which is the text
			// length.
			assertEquals(2, converter.getOffset(2));
			// Even empty text counts as one line.
			assertEquals(1, new LineOffsetConverter("").getLineCount());
		}

		@Test
		void linesOutOfRangeAreRejected() {
			LineOffsetConverter converter = new LineOffsetConverter(MIXED_TEXT);
			assertThrows(IllegalArgumentException.class, () -> converter.getOffset(0));
			// 4 is accepted as the line after the last, so 5 is the first rejected value above the
			// range.
			assertThrows(IllegalArgumentException.class, () -> converter.getOffset(5));
		}
	}

	/** Tests {@link LineOffsetConverter#getLine(int)}. */
	@Nested
	class OffsetToLine {

		@Test
		void offsetsOfFirstLineIncludingItsLineBreak() {
			LineOffsetConverter converter = new LineOffsetConverter(MIXED_TEXT);
			assertEquals(1, converter.getLine(0));
			assertEquals(1, converter.getLine(2));
		}

		@Test
		void bothCharactersOfWindowsLineBreakBelongToTheLineTheyEnd() {
			LineOffsetConverter converter = new LineOffsetConverter(MIXED_TEXT);
			assertEquals(2, converter.getLine(3));
			assertEquals(2, converter.getLine(5));
			// Offsets 5 and 6 hold the \r and the \n, and both still belong to the second line.
			assertEquals(2, converter.getLine(6));
			assertEquals(3, converter.getLine(7));
		}

		@Test
		void textLengthBelongsToLastLine() {
			// Offset 8 equals the length and is still valid, mapping to the last line; for "a\n"
			// that last line is the empty one.
			assertEquals(3, new LineOffsetConverter(MIXED_TEXT).getLine(MIXED_TEXT.length()));
			assertEquals(2, new LineOffsetConverter("a\n").getLine(2));
		}

		@Test
		void offsetsOutOfRangeAreRejected() {
			LineOffsetConverter converter = new LineOffsetConverter(MIXED_TEXT);
			assertThrows(IllegalArgumentException.class, () -> converter.getLine(-1));
			// 9 is one past the length and is rejected, unlike getOffset, which accepts the line
			// count plus one.
			assertThrows(IllegalArgumentException.class, () -> converter.getLine(MIXED_TEXT.length() + 1));
		}
	}

	/** Tests {@link LineOffsetConverter#isValidLine(int)}. */
	@Nested
	class LineValidity {

		@Test
		void onlyExistingLinesAreValid() {
			LineOffsetConverter converter = new LineOffsetConverter(MIXED_TEXT);
			assertFalse(converter.isValidLine(0));
			assertTrue(converter.isValidLine(1));
			assertTrue(converter.isValidLine(3));
			// isValidLine counts only the three real lines, even though getOffset takes 4 as the
			// end value.
			assertFalse(converter.isValidLine(4));
		}
	}
}
