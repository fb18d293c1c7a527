package org.solmerio.lib.commons.collections;

import java.io.Serial;

/**
 * A {@link PairList} whose adding methods may be called by several threads at once.
 *
 * @param <S>
 *            type of the first values.
 * @param <T>
 *            type of the second values.
 */
public class SynchronizedPairList<S, T> extends PairList<S, T> {

	@Serial
	private static final long serialVersionUID = 1L;

	/** {@inheritDoc} */
	@Override
	public synchronized void add(S first, T second) {
		super.add(first, second);
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void addAll(PairList<? extends S, ? extends T> other) {
		super.addAll(other);
	}

	/** {@inheritDoc} */
	@Override
	public synchronized int size() {
		return super.size();
	}
}
