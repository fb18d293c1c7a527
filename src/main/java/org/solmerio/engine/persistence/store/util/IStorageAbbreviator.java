package org.solmerio.engine.persistence.store.util;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Maps strings to short {@link StorageAbbreviation}s that are persisted, so the same string always has the same
 * abbreviation in a storage system.
 */
public interface IStorageAbbreviator {

	/** Returns the abbreviation of the string, assigning a new one if it has none yet. */
	StorageAbbreviation abbreviate(String string) throws StorageException;

	/** Returns the abbreviations of the strings, in the order of the strings. */
	List<StorageAbbreviation> abbreviateAll(Collection<String> strings) throws StorageException;

	/** Returns the abbreviations of the strings by string. */
	Map<String, StorageAbbreviation> abbreviateAsMap(Collection<String> strings) throws StorageException;

	/** Returns the strings of the abbreviations, in the order of the abbreviations. */
	List<String> unabbreviateAll(Collection<StorageAbbreviation> abbreviations) throws StorageException;

	/** Returns the strings of the abbreviations by abbreviation. */
	Map<StorageAbbreviation, String> unabbreviateAsMap(Collection<StorageAbbreviation> abbreviations)
			throws StorageException;
}
