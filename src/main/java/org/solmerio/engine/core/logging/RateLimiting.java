package org.solmerio.engine.core.logging;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.Level;

/**
 * Limits how often similar log messages are logged at their normal level. Messages are grouped by a key (e.g. a
 * marker); once more than the limit of messages was logged for a key, further messages of that key get a reduced
 * level.
 */
public class RateLimiting {

	/** The number of messages per key logged at the normal level. */
	private final int limit;

	/** The number of messages seen per key since the last {@link #reset()}. */
	private final ConcurrentMap<Object, AtomicInteger> counts = new ConcurrentHashMap<>();

	/** Constructor. */
	public RateLimiting(int limit) {
		this.limit = limit;
	}

	/**
	 * Counts a message for the given key and returns the level to log it with: the normal level for the first
	 * {@code limit} messages of the key, the reduced level afterwards. The given action runs once, for the first
	 * message of the key that exceeds the limit (e.g. to log that messages are reduced).
	 */
	public Level applyLimit(Object key, Level normalLevel, Level reducedLevel, Runnable onLimitExceeded) {
		int count = counts.computeIfAbsent(key, ignored -> new AtomicInteger()).incrementAndGet();
		if (count <= limit) {
			return normalLevel;
		}
		if (count == limit + 1) {
			onLimitExceeded.run();
		}
		return reducedLevel;
	}

	/** Forgets all counted messages, so every key starts at the normal level again. */
	public void reset() {
		counts.clear();
	}
}
