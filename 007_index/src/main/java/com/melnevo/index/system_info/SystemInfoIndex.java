package com.melnevo.index.system_info;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * {@link SystemInfoFragmentBase}s for a server's runtime environment and
 * performance.
 */
@Index(name = SystemInfoIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED }, valueClasses = {
		SystemInfoFragmentBase.class })
public class SystemInfoIndex extends IndexBase implements IGlobalIndex {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Name of this index */
	public static final String INDEX_NAME = "system-info";

	private static final String SEPARATOR = "###";

	/** Constructor. */
	public SystemInfoIndex(IStore store) {
		super(store);
	}

	/** Inserts a new {@link SystemInfoFragmentBase} into the index. */
	public void insertFragment(SystemInfoFragmentBase fragment) throws StorageException {
		// One key per process and fragment class, so each insert replaces the previous fragment of
		// that type for this process.
		store.putWithString(makeKey(fragment), StorageUtils.serialize(fragment));
	}

	/** Returns all valid {@link SystemInfoFragmentBase}s from the index. */
	public List<SystemInfoFragmentBase> getAllValidFragments() throws StorageException {
		Instant now = DateTimeUtils.now();

		PairList<String, byte[]> keysValues = StorageUtils.listStringKeysAndValues(store);
		List<String> keysToDelete = new ArrayList<>();
		List<SystemInfoFragmentBase> fragments = new ArrayList<>();
		for (int i = 0; i < keysValues.size(); i++) {

			try {
				// Entries that fail to deserialize, e.g. after a class change, are collected for
				// removal instead of failing the whole read.
				fragments.add(StorageUtils.deserialize(keysValues.getSecond(i)));
			} catch (StorageException e) {
				String key = keysValues.getFirst(i);
				LOGGER.warn("Deleting broken system info fragment stored at key '" + key + "'", e);
				keysToDelete.add(key);
			}
		}

		if (!keysToDelete.isEmpty()) {
			// Removal happens before filtering, so broken entries are cleaned up even when no
			// fragment is returned.
			store.removeWithStrings(keysToDelete);
		}

		// we only want to report fragments of processes that updated at least
		// one fragment recently
		Set<String> processesWithUpdatedFragment = fragments.stream()
				.filter(SystemInfoFragmentBase::isUpdatedAtLeastDaily).filter(info -> info.isUpToDate(now))
				.map(SystemInfoFragmentBase::getProcessId).collect(Collectors.toSet());

		// One-time fragments pass the recency check but are returned only when their process still
		// has a fresh periodic fragment.
		return CollectionUtils.filter(fragments,
				fragment -> processesWithUpdatedFragment.contains(fragment.getProcessId()) && fragment.isUpToDate(now));
	}

	private static String makeKey(SystemInfoFragmentBase fragment) {
		// Keys start with the process ID and separator, which removeEntries relies on for prefix
		// deletion.
		return fragment.getProcessId() + SEPARATOR + fragment.getClass().getSimpleName();
	}

	/**
	 * Remove all SystemInfoFragments that were recorded during a system's
	 * runtime, which is identified by its processId.
	 */
	public void removeEntries(String processId) throws StorageException {
		// The separator in the prefix keeps an ID from also matching longer IDs that start with
		// it.
		store.removeByPrefix(processId + SEPARATOR);
	}

}
