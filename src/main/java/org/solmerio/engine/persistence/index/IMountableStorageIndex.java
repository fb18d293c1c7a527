package org.solmerio.engine.persistence.index;

import java.util.concurrent.locks.Lock;

/**
 * An index whose store can be mounted into the storage systems of other projects (see
 * {@link org.solmerio.engine.persistence.index.schema.EStorageOption#CROSS_PROJECT_MOUNTABLE}). Accesses from other
 * projects are synchronized by locks on the index's own store.
 */
public interface IMountableStorageIndex extends IStorageIndex {

	/**
	 * Obtains the lock with the given name on the store of the index.
	 *
	 * @return a lock which has to be unlocked.
	 */
	Lock obtainStoreLock(String name);
}
