package com.melnevo.index.tests;

import java.util.List;

import org.solmerio.engine.persistence.index.keyed.IKeyedObjectIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Extends the test history index to introduce a way to get all test objects from it.
 */
public interface IQueryableTestHistoryIndex extends IKeyedObjectIndex<TestHistoryEntry> {

	/**
	 * Returns a list of all of the test history entries in the index.
	 */
	List<TestHistoryEntry> getAllObjects() throws StorageException;

	/**
	 * Returns a list of all test history entries for a given list of IDs.
	 */
	List<TestHistoryEntry> getByIds(List<String> ids) throws StorageException;

}
