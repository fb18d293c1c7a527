package org.solmerio.lib.commons.collections;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out consecutive integer IDs (starting at 0) for objects: equal objects get the same ID until the manager is
 * cleared.
 *
 * @param <T>
 *            the type of the objects.
 */
public class IdManager<T> {

	/** The IDs handed out so far. */
	private final Map<T, Integer> ids = new HashMap<>();

	/** Returns the ID of the object, handing out the next free ID if it has none yet. */
	public int obtainId(T object) {
		return ids.computeIfAbsent(object, key -> ids.size());
	}

	/** Forgets all IDs, so numbering starts at 0 again. */
	public void clear() {
		ids.clear();
	}
}
