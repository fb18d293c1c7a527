package com.melnevo.index.repository.filesystem;

import com.melnevo.index.repository.RepositoryChangeSet;

import java.io.Serializable;
import java.util.List;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** An index mapping key-value-pairs. */
@Index(name = "(dynamic)", options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED }, valueClasses = { Serializable.class, RepositoryChangeSet.class,
				FileSystemCacheEntry.class})
public class FileSystemCacheIndex extends ProjectIndexWithDynamicNameBase {

	/** The name of the index. */
	public static final String INDEX_NAME = "fs-cache";

	/**
	 * Delimiter of the key. Keys are constructed by concatenating a prefix, an
	 * optional {@link #KEY_DELIMITER}, and a suffix.
	 */
	private static final String KEY_DELIMITER = "#-#";

	/** Creates an index for the given store. */
	/* package */FileSystemCacheIndex(IStore store) {
		// The store passed in decides which branch and timestamp are read and written.
		super(store);
	}

	/** Serializes and stores the given element. */
	private void setValue(String key, Serializable obj) throws StorageException {
		// Overwrites any value already under this key.
		store.putWithString(key, StorageUtils.serialize(obj));
	}

	/** Reads and deserializes the given element. */
	@SuppressWarnings("unchecked")
	private <T extends Serializable> T getValue(String key) throws StorageException {
		// The cast is unchecked; a stored value of another type fails only where the caller uses
		// the result.
		return (T) StorageUtils.deserialize(store.getWithString(key));
	}

	/** Creates the prefix for the given base path. */
	private static String createBasePathKeyPrefix(String basePath) {
		// The type name comes first so cache entries and the change set key never collide. The
		// delimiter ends the base path, so a prefix search for base "/a" does not also match
		// "/ab". Example: "CACHE_ENTRY" + "/repo" + "#-#".
		return EEntryType.CACHE_ENTRY.toString() + basePath + KEY_DELIMITER;
	}

	/** Creates the key for the given path. */
	private static String createFileSystemCacheEntryKey(String basePath, String relativePathToFile) {
		return createBasePathKeyPrefix(basePath) + relativePathToFile;
	}

	/**
	 * Sets the {@link FileSystemCacheEntry} for the file identified by
	 * basePath, relativePathToFile.
	 */
	/* package */ void setFileSystemCacheEntry(String basePath, String relativePathToFile,
			FileSystemCacheEntry value) throws StorageException {
		setValue(createFileSystemCacheEntryKey(basePath, relativePathToFile), value);
	}

	/** Sets the {@link RepositoryChangeSet}. */
	/* package */ void setChangeSet(RepositoryChangeSet changeSet) throws StorageException {
		// There is one change set key per store, so each write replaces the earlier one at that
		// history point.
		setValue(EEntryType.CHANGESET.toString(), changeSet);
	}

	/** Retrieves the {@link RepositoryChangeSet}, if there is one. */
	/* package */ RepositoryChangeSet getChangeSet() throws StorageException {
		// The name of the method allows for a store that holds no change set.
		return getValue(EEntryType.CHANGESET.toString());
	}

	/**
	 * Retrieves the {@link FileSystemCacheEntry} for the file identified by
	 * basePath, relativePathToFile.
	 */
	/* package */FileSystemCacheEntry getFileSystemCacheEntry(String basePath, String relativePathToFile)
			throws StorageException {
		return getValue(createFileSystemCacheEntryKey(basePath, relativePathToFile));
	}

	/**
	 * Retrieves all {@link FileSystemCacheEntry}s with the base path prefix.
	 */
	/* package */ List<FileSystemCacheEntry> getFileSystemCacheEntries(String basePath) throws StorageException {
		// Only the stored values are used; keys are dropped and every value under the prefix must
		// be a FileSystemCacheEntry.
		return CollectionUtils.mapWithException(store.getEntriesStartingWith(createBasePathKeyPrefix(basePath))
				.extractSecondList(), entryBytes -> {
			return (FileSystemCacheEntry) StorageUtils.deserialize(entryBytes);
		});
	}

	/**
	 * Remove the {@link FileSystemCacheEntry} for the file identified by
	 * basePath, relativePathToFile.
	 */
	/* package */void removeFileSystemCacheEntry(String basePath, String relativePathToFile) throws StorageException {
		store.removeWithString(createFileSystemCacheEntryKey(basePath, relativePathToFile));
	}

	/** Types of entries that may be attached to a snapshot. */
	private enum EEntryType {

		/**
		 * A file content objects with metadata.
		 */
		CACHE_ENTRY,

		/**
		 * The {@link RepositoryChangeSet} for a given revision and base path.
		 */
		CHANGESET
	}

}
