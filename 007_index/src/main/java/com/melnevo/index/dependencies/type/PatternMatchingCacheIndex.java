package com.melnevo.index.dependencies.type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.string.StringUtils;

/** Index managing a cache of pattern match results. */
@Index(name = "pattern-matching-cache", options = { EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK }, valueClasses = { String.class })
public class PatternMatchingCacheIndex implements IProjectIndex {

	/** Key separator used to separate the string key from the pattern key */
	private static final String KEY_SEPARATOR = "#!#";

	/** false value */
	private static final byte[] FALSE = { 0 };

	/** true value */
	private static final byte[] TRUE = { 1 };

	/** The actual store */
	private final ConvenientStore store;

	/** Constructor */
	public PatternMatchingCacheIndex(IStore store) {
		// The wrapper adds string-keyed puts and removes on top of the byte store.
		this.store = new ConvenientStore(store);
	}

	/** Returns all entries in the cache */
	public TwoDimHashMap<String, String, Boolean> getAllEntries() throws StorageException {
		TwoDimHashMap<String, String, Boolean> entries = new TwoDimHashMap<>();
		// The empty prefix matches every key, so this reads the whole cache.
		PairList<byte[], byte[]> storeEntries = store.getEntriesStartingWith("");
		for (int i = 0; i < storeEntries.size(); i++) {
			String key = StringUtils.bytesToString(storeEntries.getFirst(i));
			Boolean matchResult = convertValue(storeEntries.getSecond(i));

			// Splits at the first separator only, so a pattern containing "#!#" stays whole while
			// a string containing it is cut wrongly.
			Pair<String, String> keySplit = StringUtils.splitAtFirst(key, KEY_SEPARATOR);
			entries.putValue(keySplit.getFirst(), keySplit.getSecond(), matchResult);
		}
		return entries;
	}

	/** Converts stored values into {@link Boolean} values. */
	private static Boolean convertValue(byte[] value) {
		// Every value is a single byte written by addEntries.
		CCSMAssert.isTrue(value.length == 1, "Unexpected value format " + Arrays.toString(value));
		return value[0] == TRUE[0];
	}

	/** Adds the given entries to the cache index */
	public void addEntries(TwoDimHashMap<String, String, Boolean> entries) throws StorageException {
		PairList<String, byte[]> keysValues = new PairList<>();
		for (String string : entries.getFirstKeys()) {
			for (String pattern : entries.getSecondKeys(string)) {
				// Empty patterns are never stored, so a lookup for them always misses.
				if (pattern.isEmpty()) {
					continue;
				}
				String key = makeKey(string, pattern);
				Boolean match = entries.getValue(string, pattern);
				// A null match value throws while unboxing here.
				keysValues.add(key, match ? TRUE : FALSE);
			}
		}
		store.putWithStrings(keysValues);
	}

	/** Create a key by combining a part and a pattern to a key. */
	private static String makeKey(String string, String pattern) {
		// E.g. "abc" and "a.*" give the key "abc#!#a.*".
		return string + KEY_SEPARATOR + pattern;
	}

	/** Remove unused entries */
	public void removeEntries(PairList<String, String> unusedEntries) throws StorageException {
		List<String> keysToRemove = new ArrayList<>();
		for (int i = 0; i < unusedEntries.size(); i++) {
			keysToRemove.add(makeKey(unusedEntries.getFirst(i), unusedEntries.getSecond(i)));
		}
		// Keys are built the same way as in addEntries, so removing a pair that was never stored
		// does nothing.
		store.removeWithStrings(keysToRemove);
	}
}
