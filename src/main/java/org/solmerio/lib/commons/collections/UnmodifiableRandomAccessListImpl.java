package org.solmerio.lib.commons.collections;

import java.io.Serial;
import java.util.List;
import java.util.RandomAccess;

/**
 * Read-only view of a {@link List} that supports fast {@link RandomAccess}.
 *
 * @param <E>
 *            the element type.
 */
public class UnmodifiableRandomAccessListImpl<E> extends UnmodifiableListImpl<E> implements RandomAccess {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public UnmodifiableRandomAccessListImpl(List<? extends E> list) {
		super(list);
	}
}
