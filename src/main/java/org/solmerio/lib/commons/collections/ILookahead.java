package org.solmerio.lib.commons.collections;

import org.jspecify.annotations.Nullable;

/**
 * Gives access to the elements ahead of the current position of a sequence.
 *
 * @param <T>
 *            the element type.
 * @param <E>
 *            the exception thrown when looking ahead.
 */
public interface ILookahead<T, E extends Exception> {

	/** Returns the element the given number of positions ahead, or null beyond the end of the sequence. */
	@Nullable T lookahead(int length) throws E;
}
