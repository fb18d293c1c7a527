package org.solmerio.lib.commons.diff;

/**
 * A piece of an element's text (e.g. a line or a token) that is compared as a whole by a {@link DifferBase}. Two
 * chunks are considered equal by the differ if their (possibly normalized) texts are equal.
 *
 * @param startOffset
 *            the offset of the first character in the element's text (inclusive).
 * @param endOffset
 *            the offset after the last character in the element's text (exclusive).
 * @param startLine
 *            the 1-based line of the first character (inclusive).
 * @param endLine
 *            the 1-based line after the chunk (exclusive).
 * @param text
 *            the text that is compared, which may be normalized (e.g. without whitespace).
 */
public record TextChunk(int startOffset, int endOffset, int startLine, int endLine, String text) {
}
