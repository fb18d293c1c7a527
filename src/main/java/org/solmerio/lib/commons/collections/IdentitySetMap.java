package org.solmerio.lib.commons.collections;

import java.io.Serial;
import java.util.IdentityHashMap;

/**
 * A {@link SetMap} whose keys are compared by identity instead of equality.
 *
 * @param <K>
 *            the key type.
 * @param <V>
 *            the value type.
 */
public class IdentitySetMap<K, V> extends SetMap<K, V> {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public IdentitySetMap() {
		super(new IdentityHashMap<>(), ESetFactory.HASHSET);
	}
}
