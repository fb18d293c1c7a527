package com.melnevo.index.repository.history;

import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Stores how elements have changed (added, changed, deleted). */
@Index(name = ElementHistoryIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED, })
public class ElementHistoryIndex implements IProjectIndex {

	/** Delegate. */
	private final ValueIndex<ElementHistoryEntry> delegate;

	/** The name of the index. */
	public static final String INDEX_NAME = "elementhistory";

	/** Constructor. */
	public ElementHistoryIndex(IStore store) {
		// Values are stored by Java serialization, which is why ElementHistoryEntry declares a
		// serialVersionUID.
		delegate = ValueIndex.forSerializable(store);
	}

	/** Inserts a pair list of paths and element history entries into the index, merging with existing entries. */
	public void insertAndMergeHistoryEntries(PairList<String, ElementHistoryEntry> pathToHistoryEntry)
			throws StorageException {
		// The first lambda argument is the stored entry and the second is the new one; normally
		// the new entry replaces the stored one.
		delegate.setOrMergeValues(pathToHistoryEntry, (elementHistoryEntry, elementHistoryEntry2) -> {
			// Special case: if an external analysis upload is merged into an entry of the same
			// commit, the existing entry is kept.
			if (elementHistoryEntry2.getChangeType() == EElementHistoryChangeType.EXTERNAL_ANALYSIS_UPLOAD &&
					elementHistoryEntry.getCommit().equals(elementHistoryEntry2.getCommit())) {
				// Keeps the ADD, EDIT, MOVE or similar entry already written for this commit, so a
				// later upload in the same commit does not hide the real repository change. An
				// upload in a newer commit still replaces it.
				return elementHistoryEntry;
			}

			return elementHistoryEntry2;
		});
	}

	/**
	 * Retrieves a list of element history entries. The entries may be null. This returns a list of
	 * {@link ElementHistoryEntry} in the same order as the list of uniform paths given as a parameter.
	 */
	public List<@Nullable ElementHistoryEntry> getHistoryEntries(List<String> uniformPaths, boolean forceExistence)
			throws StorageException {
		// With forceExistence, missing keys are handled by the value index rather than returned as
		// null; the result list has the same positions as the input list.
		return delegate.getValues(uniformPaths, forceExistence);
	}

	/** Same as {@link #getHistoryEntries(List, boolean)} but without the existence flag. */
	public List<@Nullable ElementHistoryEntry> getHistoryEntries(List<String> uniformPaths) throws StorageException {
		return delegate.getValues(uniformPaths);
	}

	/** Same as {@link #getHistoryEntries(List, boolean)} but retrieves a map of paths to element history entries. */
	public Map<String, ElementHistoryEntry> getHistoryEntriesByPaths(List<String> uniformPaths)
			throws StorageException {
		// Missing paths have no key in the returned map, unlike the list variants, which keep a
		// null slot.
		return delegate.getValuesByKeys(uniformPaths);
	}

	/** Sets a list of element history entries into the index from the given pair list */
	public void setHistoryEntries(PairList<String, ElementHistoryEntry> elementHistoryEntries)
			throws StorageException {
		delegate.setValues(elementHistoryEntries);
	}

	/** Set one element history entry into the index */
	public void setHistoryEntry(String uniformPath, ElementHistoryEntry elementHistoryEntry) throws StorageException {
		delegate.setValue(uniformPath, elementHistoryEntry);
	}

	/** Set one element history entry into the index */
	public void setHistoryEntry(UniformPath uniformPath, ElementHistoryEntry elementHistoryEntry)
			throws StorageException {
		// The UniformPath is turned into the same string key that the updater uses when writing,
		// so both overloads address the same entry.
		delegate.setValue(uniformPath.toStringAsMigrationFrontier(), elementHistoryEntry);
	}

	/**
	 * Returns a pair list of all element history entries whose path starts with the given prefix.
	 */
	public PairList<String, ElementHistoryEntry> getEntriesByUniformPathPrefix(String uniformPathPrefix)
			throws StorageException {
		// Prefix matching is done on raw strings, so a prefix like "src/a" also matches "src/ab".
		return delegate.getEntriesStartingWith(uniformPathPrefix);
	}

	/**
	 * Returns the latest entry for the given path or null, if this file is not known.
	 */
	public @Nullable ElementHistoryEntry getHistoryEntry(String uniformPath) throws StorageException {
		return delegate.getValue(uniformPath);
	}

	/**
	 * Removes a history entry.
	 */
	public void removeHistoryEntry(String uniformPath) throws StorageException {
		delegate.removeValue(uniformPath);
	}

	/** Returns all entries as a pair list of paths and element history entries. */
	public PairList<String, ElementHistoryEntry> getAllHistoryEntries() throws StorageException {
		return delegate.getAllEntries();
	}
}
