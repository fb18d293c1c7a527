package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.ListMap;

/**
 * Base class of indexes whose keys consist of a partition and a uniform path, joined by {@link #KEY_SEPARATOR}.
 * Offers the helpers to take such keys (e.g. from key deltas of the store) apart.
 */
public abstract class PartitionIndexBase {

	/** Separates the partition from the uniform path in the keys. */
	public static final String KEY_SEPARATOR = "#!#";

	/** Pattern matching {@link #KEY_SEPARATOR}. */
	public static final Pattern KEY_SEPARATOR_PATTERN = Pattern.compile(Pattern.quote(KEY_SEPARATOR));

	/** Splits the keys into partition and uniform path, in the order of the keys. */
	public static List<PartitionAndPath> getPartitionAndPaths(Collection<String> keys) {
		List<PartitionAndPath> result = new ArrayList<>(keys.size());
		for (String key : keys) {
			String[] parts = splitKey(key);
			result.add(new PartitionAndPath(parts[0], parts[1]));
		}
		return result;
	}

	/** Returns the distinct uniform paths of the keys, in the order of the keys. */
	public static Set<String> getUniformPaths(Collection<String> keys) {
		Set<String> result = new LinkedHashSet<>();
		for (String key : keys) {
			result.add(splitKey(key)[1]);
		}
		return result;
	}

	/** Returns the uniform paths of the keys by partition. */
	public static ListMap<String, String> splitKeys(Collection<String> keys) {
		ListMap<String, String> result = new ListMap<>();
		for (String key : keys) {
			String[] parts = splitKey(key);
			result.add(parts[0], parts[1]);
		}
		return result;
	}

	/** Splits a key into partition and uniform path. */
	private static String[] splitKey(String key) {
		return KEY_SEPARATOR_PATTERN.split(key, 2);
	}
}
