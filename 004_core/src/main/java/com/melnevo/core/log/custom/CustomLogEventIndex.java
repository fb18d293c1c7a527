package com.melnevo.core.log.custom;

import java.util.List;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.RollingListIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index that stores custom log events.
 */
@Index(name = "custom-logs", options = EStorageOption.COMPRESSED)
public class CustomLogEventIndex implements IGlobalIndex {

	/** Default maximum size. */
	private static final int DEFAULT_MAX_SIZE = 10000;

	/** Internal index that actually stores the events. */
	private final RollingListIndex<LoggingEventTransport> delegate;

	/** Constructor */
	public CustomLogEventIndex(IStore store) {
		// The default cap of 10000 events applies until setMaxSize changes it on the delegate.
		delegate = new RollingListIndex<>(store, ISerializer.forSerializable(), DEFAULT_MAX_SIZE);
	}

	/** Obtains the lock for accessing the events. */
	private Lock getLock() {
		// Every method obtains the same named lock from the wrapped store, so appends, reads,
		// clears and size changes on this index are serialized against each other.
		return delegate.getWrappedStore().obtainLock("lock");
	}

	/** Adds the logging events to the index. */
	public void addLoggingEvents(List<LoggingEventTransport> events) throws StorageException {
		// An empty list returns without taking the lock or touching the store.
		if (events.isEmpty()) {
			return;
		}

		Lock lock = getLock();
		lock.lock();
		try {
			delegate.appendElements(events);
		} finally {
			lock.unlock();
		}
	}

	/** Returns the events. */
	public List<LoggingEventTransport> getEvents() throws StorageException {
		Lock lock = getLock();
		lock.lock();
		try {
			// The list is obtained while the lock is held; only the returned list leaves this
			// method.
			return delegate.getElements();
		} finally {
			lock.unlock();
		}
	}

	/** Clears all events. */
	public void clearEvents() throws StorageException {
		Lock lock = getLock();
		lock.lock();
		try {
			delegate.clear();
		} finally {
			lock.unlock();
		}
	}

	/** Sets the max size of this index. */
	public void setMaxSize(int maxSize) throws StorageException {
		Lock lock = getLock();
		lock.lock();
		try {
			delegate.setMaxSize(maxSize);
		} finally {
			lock.unlock();
		}
	}

	/** Returns the max size of the index. */
	public int getMaxSize() throws StorageException {
		Lock lock = getLock();
		lock.lock();
		try {
			return delegate.getMaxSize();
		} finally {
			lock.unlock();
		}
	}
}
