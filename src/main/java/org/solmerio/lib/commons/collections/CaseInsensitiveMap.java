package org.solmerio.lib.commons.collections;

import java.io.Serial;
import java.util.TreeMap;

/**
 * Map with string keys that compares the keys ignoring case. Iteration is in case-insensitive key order.
 *
 * @param <V>
 *            the value type.
 */
public class CaseInsensitiveMap<V> extends TreeMap<String, V> {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public CaseInsensitiveMap() {
		super(String.CASE_INSENSITIVE_ORDER);
	}
}
