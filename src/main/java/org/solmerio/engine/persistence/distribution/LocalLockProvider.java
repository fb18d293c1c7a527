package org.solmerio.engine.persistence.distribution;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * {@link ILockProvider} for a single node, holding one reentrant lock per name.
 */
public class LocalLockProvider implements ILockProvider {

	/** The locks by name. */
	private final Map<String, Lock> locks = new ConcurrentHashMap<>();

	/** {@inheritDoc} */
	@Override
	public Lock obtainLock(String name) {
		return locks.computeIfAbsent(name, key -> new ReentrantLock());
	}
}
