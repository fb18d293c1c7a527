package com.melnevo.core.runtime.impl.worker;

import org.solmerio.engine.persistence.store.IStore;

/** Store that is responsible for tracking whether write operations were made. */
public interface IWriteTrackingStore extends IStore {

	/** Whether this store has had at least one write operation. */
	boolean hadWrite();
}
