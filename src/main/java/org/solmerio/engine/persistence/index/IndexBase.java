package org.solmerio.engine.persistence.index;

import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * Base class for indexes working directly on their store, which they access through a {@link ConvenientStore}.
 */
public abstract class IndexBase implements IStorageIndex {

	/** The store of the index. */
	protected final ConvenientStore store;

	/** Constructor. */
	protected IndexBase(IStore store) {
		this.store = new ConvenientStore(store);
	}

	/**
	 * Constructor setting whether range, prefix and prefix removal queries are allowed on a store that abbreviates
	 * strings (see {@link ConvenientStore#setAllowRangeQueries(boolean)}).
	 */
	protected IndexBase(IStore store, boolean allowRangeQueries) {
		this.store = new ConvenientStore(store, allowRangeQueries);
	}

	/** Runs the operation while holding the store lock with the given name. */
	public <E extends Exception> void runLocked(String lockName, RunnableWithException<E> operation) throws E {
		computeLocked(lockName, () -> {
			operation.run();
			return null;
		});
	}

	/** Computes a result while holding the store lock with the given name. */
	public <R, E extends Exception> R computeLocked(String lockName, SupplierWithException<R, E> computation)
			throws E {
		Lock lock = store.obtainLock(lockName);
		lock.lock();
		try {
			return computation.get();
		} finally {
			lock.unlock();
		}
	}
}
