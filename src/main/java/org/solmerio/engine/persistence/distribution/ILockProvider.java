package org.solmerio.engine.persistence.distribution;

import java.util.concurrent.locks.Lock;

/**
 * Provides named locks shared by all users of the provider (cluster-wide for distributed implementations).
 */
@FunctionalInterface
public interface ILockProvider {

	/** Returns the lock with the given name; the same name always yields a lock guarding the same resource. */
	Lock obtainLock(String name);
}
