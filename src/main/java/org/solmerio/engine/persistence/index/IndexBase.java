package org.solmerio.engine.persistence.index;

import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.lib.commons.function.RunnableWithException;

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

	/** Runs the operation while holding the store lock with the given name. */
	public <E extends Exception> void runLocked(String lockName, RunnableWithException<E> operation) throws E {
		Lock lock = store.obtainLock(lockName);
		lock.lock();
		try {
			operation.run();
		} finally {
			lock.unlock();
		}
	}
}
