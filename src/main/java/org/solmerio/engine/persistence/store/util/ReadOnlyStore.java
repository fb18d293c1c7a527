package org.solmerio.engine.persistence.store.util;

import java.util.List;

import org.jspecify.annotations.NonNull;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Store wrapper allowing only reads; all writes fail with an {@link UnsupportedOperationException}.
 */
public class ReadOnlyStore extends DelegatingStore {

	/** Constructor. */
	public ReadOnlyStore(IStore store) {
		super(store);
	}

	private static UnsupportedOperationException readOnly() {
		return new UnsupportedOperationException("The store is read-only");
	}

	/** Not supported. */
	@Override
	public void put(byte @NonNull [] key, byte @NonNull [] value) {
		throw readOnly();
	}

	/** Not supported. */
	@Override
	public void put(PairList<byte @NonNull [], byte @NonNull []> keysValues) {
		throw readOnly();
	}

	/** Not supported. */
	@Override
	public void remove(byte @NonNull [] key) {
		throw readOnly();
	}

	/** Not supported. */
	@Override
	public void remove(List<byte @NonNull []> keys) {
		throw readOnly();
	}

	/** Not supported. */
	@Override
	public void removeByPrefix(byte @NonNull [] prefix) {
		throw readOnly();
	}
}
