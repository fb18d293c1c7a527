package org.solmerio.lib.commons.collections;

import java.io.Serial;
import java.util.Collection;
import java.util.TreeSet;

import org.jspecify.annotations.Nullable;

/**
 * Set of strings that compares its elements ignoring case. The first added spelling of a string is kept. Iteration is
 * in case-insensitive order.
 */
public class CaseInsensitiveStringSet extends TreeSet<String> {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public CaseInsensitiveStringSet() {
		super(String.CASE_INSENSITIVE_ORDER);
	}

	/** Constructor with the given strings. */
	public CaseInsensitiveStringSet(Collection<String> strings) {
		this();
		addAll(strings);
	}

	/** Returns the contained string that equals the given one ignoring case, or null. */
	public @Nullable String get(String string) {
		String candidate = floor(string);
		if (candidate != null && candidate.equalsIgnoreCase(string)) {
			return candidate;
		}
		return null;
	}
}
