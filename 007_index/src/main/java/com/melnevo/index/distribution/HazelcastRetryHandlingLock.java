/*
 * Wraps a Lock so every call runs through HazelcastRetryUtils, which reruns the call after a
 * HazelcastException that is or wraps a RetryableException, with waits doubling from 100 ms up to
 * one minute, and rethrows any other failure.
 */
package com.melnevo.index.distribution;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * Handles distributed locking when used with CP subsystem and an unstable
 * cluster.
 */
public class HazelcastRetryHandlingLock implements Lock {

	private final Lock lock;

	public HazelcastRetryHandlingLock(Lock lock) {
		this.lock = lock;
	}

	@Override
	public void lock() {
		HazelcastRetryUtils.runHazelCastOperationWithRetry(lock::lock);
	}

	@Override
	public void lockInterruptibly() throws InterruptedException {
		// An InterruptedException is not a HazelcastException, so it passes straight through
		// without a retry.
		HazelcastRetryUtils.runHazelCastOperationWithRetry(lock::lockInterruptibly);
	}

	@Override
	public boolean tryLock() {
		return HazelcastRetryUtils.runHazelCastOperationWithRetryAndResult(lock::tryLock);
	}

	@Override
	public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
		// Each retry starts the full wait again, so the total time spent can exceed the given
		// timeout.
		return HazelcastRetryUtils.runHazelCastOperationWithRetryAndResult(() -> lock.tryLock(time, unit));
	}

	@Override
	public void unlock() {
		HazelcastRetryUtils.runHazelCastOperationWithRetry(lock::unlock);
	}

	@Override
	public Condition newCondition() {
		return HazelcastRetryUtils.runHazelCastOperationWithRetryAndResult(lock::newCondition);
	}

}
