/*
 * Hands out named distributed locks from the instance's CP subsystem, fetching each with retries
 * and wrapping it so every later lock operation is retried too.
 */
package com.melnevo.index.distribution;

import com.hazelcast.core.HazelcastInstance;

import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.distribution.ILockProvider;

/**
 * Hazelcast implementation of {@link ILockProvider}.
 */
public class HazelcastLockProvider implements ILockProvider {

	private final HazelcastInstance hazelcastInstance;

	public HazelcastLockProvider(HazelcastInstance hazelcastInstance) {
		this.hazelcastInstance = hazelcastInstance;
	}

	@Override
	public Lock obtainLock(String name) {
		// No local cache is kept; each call fetches the lock by name again.
		Lock lock = HazelcastRetryUtils.runHazelCastOperationWithRetryAndResult(
				() -> hazelcastInstance.getCPSubsystem().getLock(name));
		return new HazelcastRetryHandlingLock(lock);
	}

}
