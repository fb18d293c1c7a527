package com.melnevo.index.repository.history.match;

import com.melnevo.index.repository.RepositoryChangeEntry;
import com.melnevo.index.repository.history.ElementHistoryEntry;

import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Interface for all classes which try to find an origin for added paths.
 */
public interface IElementHistoryMatcher {

	/**
	 * Looks for moves, renames and copies between an added set of paths and a set of deleted paths. The result
	 * contains an entry with the origin for each added path whose origin was detected.
	 */
	Map<UniformPath, ElementHistoryEntry> match(Set<RepositoryChangeEntry> addedPaths) throws StorageException;

}
