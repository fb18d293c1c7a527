package com.melnevo.core.metrics.directory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class of the indexes that store a {@link MetricDirectoryEntry} per uniform path (a file or a directory). The
 * key of an entry is its uniform path; the value holds the entry's metric values and those of its children, with the
 * uniform paths abbreviated by the store's string abbreviator (see {@link MetricsSerializationUtils}).
 */
public abstract class MetricDirectoryIndexBase extends IndexBase {

	/** Constructor. Prefix queries are allowed, as entries are looked up by uniform path prefixes. */
	protected MetricDirectoryIndexBase(IStore store) {
		super(store, true);
	}

	/** Returns the entry for the given uniform path, or {@code null} if there is none. */
	public @Nullable MetricDirectoryEntry getMetricDirectoryEntry(String uniformPath) throws StorageException {
		byte[] value = store.getWithString(uniformPath);
		if (value == null) {
			return null;
		}
		return bytesToEntry(value, store.getAbbreviator());
	}

	/**
	 * Returns the entries for the given uniform paths, in the order of the paths, with {@code null} for each path
	 * without entry.
	 */
	public List<@Nullable MetricDirectoryEntry> getMetricDirectoryEntries(List<String> uniformPaths)
			throws StorageException {
		StorageStringAbbreviator abbreviator = store.getAbbreviator();
		List<@Nullable MetricDirectoryEntry> entries = new ArrayList<>(uniformPaths.size());
		for (byte[] value : store.getWithStrings(uniformPaths)) {
			if (value == null) {
				entries.add(null);
			} else {
				entries.add(bytesToEntry(value, abbreviator));
			}
		}
		return entries;
	}

	/**
	 * Returns all entries whose uniform path starts with one of the given prefixes, prefix by prefix and in the order
	 * of the keys within a prefix. An entry matched by several prefixes is returned once.
	 */
	public List<MetricDirectoryEntry> getMetricDirectoryEntriesForUniformPathPrefixes(List<String> uniformPathPrefixes)
			throws StorageException {
		StorageStringAbbreviator abbreviator = store.getAbbreviator();
		Set<String> seenPaths = new HashSet<>();
		List<MetricDirectoryEntry> entries = new ArrayList<>();
		for (String prefix : uniformPathPrefixes) {
			PairList<byte[], byte[]> keysAndValues = store.getEntriesStartingWith(prefix);
			for (int i = 0; i < keysAndValues.size(); i++) {
				if (seenPaths.add(StringUtils.bytesToString(keysAndValues.getFirst(i)))) {
					entries.add(bytesToEntry(keysAndValues.getSecond(i), abbreviator));
				}
			}
		}
		return entries;
	}

	/** Stores the entry for the given uniform path, replacing an existing one. */
	public void setMetricDirectoryEntry(String uniformPath, MetricDirectoryEntry entry) throws StorageException {
		PairList<String, MetricDirectoryEntry> entries = new PairList<>();
		entries.add(uniformPath, entry);
		setMetricDirectoryEntries(entries);
	}

	/** Stores the entries for their uniform paths, replacing existing ones. */
	public void setMetricDirectoryEntries(PairList<String, MetricDirectoryEntry> uniformPathsAndEntries)
			throws StorageException {
		if (uniformPathsAndEntries.isEmpty()) {
			return;
		}
		Set<String> paths = new HashSet<>();
		for (MetricDirectoryEntry entry : uniformPathsAndEntries.getSecondList()) {
			paths.add(entry.getUniformPath());
			paths.addAll(entry.getChildMetricsMap().keySet());
		}
		Map<String, Integer> abbreviationMap = store.getAbbreviator().buildAbbreviationMap(paths);

		PairList<String, byte[]> keysAndValues = new PairList<>(uniformPathsAndEntries.size());
		for (int i = 0; i < uniformPathsAndEntries.size(); i++) {
			keysAndValues.add(uniformPathsAndEntries.getFirst(i),
					entryToBytes(uniformPathsAndEntries.getSecond(i), abbreviationMap));
		}
		store.putWithStrings(keysAndValues);
	}

	/** Removes the entries of the given uniform paths. */
	public void removeMetricDirectoryEntries(Collection<String> uniformPaths) throws StorageException {
		if (!uniformPaths.isEmpty()) {
			store.removeWithStrings(uniformPaths);
		}
	}

	/** Serializes the entry, whose uniform paths (own and children's) must all be in the abbreviation map. */
	private static byte[] entryToBytes(MetricDirectoryEntry entry, Map<String, Integer> abbreviationMap)
			throws StorageException {
		try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes)) {
			MetricsSerializationUtils.serializeMetricDirectoryEntry(entry, out, abbreviationMap);
			out.flush();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/** Deserializes an entry written by {@link #entryToBytes(MetricDirectoryEntry, Map)}. */
	private static MetricDirectoryEntry bytesToEntry(byte[] value, StorageStringAbbreviator abbreviator)
			throws StorageException {
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(value))) {
			return MetricsSerializationUtils.deserializeMetricDirectoryEntry(in, abbreviator);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}
}
