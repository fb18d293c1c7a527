package com.melnevo.index.findings.clangtidy.outsourced_analysis.execution_server;

import com.melnevo.index.findings.clangtidy.outsourced_analysis.ClangTidyResultsTransport;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores the cached findings for outsourced Clang-Tidy analyses that run on the execution Server.
 */
@Index(name = ClangTidyOutsourcedAnalysisFindingsCacheIndex.INDEX_NAME, options = { EStorageOption.NO_ROLLBACK,
		EStorageOption.COMPRESSED })
public class ClangTidyOutsourcedAnalysisFindingsCacheIndex implements IGlobalIndex {

	// Also used as the lock name, so every access that goes through a lock shares one lock for the
	// whole cache.
	protected static final String INDEX_NAME = "clang-tidy-finding-cache-outsourced-analysis";

	private final ValueIndex<ClangTidyResultsTransport> delegateIndex;

	public ClangTidyOutsourcedAnalysisFindingsCacheIndex(IStore store) {
		this.delegateIndex = ValueIndex.forSerializable(store);
	}

	/**
	 * Write findings to the cache.
	 */
	public void writeCache(PairList<String, ClangTidyResultsTransport> entries) throws StorageException {
		// The batch is written while holding the cache lock, so a concurrent read or key lookup
		// sees either none or all of these entries.
		delegateIndex.runLocked(INDEX_NAME, () -> delegateIndex.setValues(entries));
	}

	/**
	 * Get the keys present in the cache.
	 */
	public Set<String> getContainedKeys(List<String> keys)
			throws StorageException {
		// Only keys in the given list that have a stored entry are returned.
		return delegateIndex.computeLocked(INDEX_NAME, () -> delegateIndex.getContainedKeys(keys));
	}

	/**
	 * Read findings from cache.
	 */
	public Map<String, ClangTidyResultsTransport> readCache(Collection<String> keys)
			throws StorageException {
		// Keys with no cached entry cannot be returned as values, so callers should expect fewer
		// entries than keys.
		return delegateIndex.computeLocked(INDEX_NAME, () -> delegateIndex.getValuesByKeys(keys));
	}

	/**
	 * Removes all contents of the index.
	 *
	 * @throws StorageException
	 * 		If the available index contents could not be removed.
	 */
	public void clear() throws StorageException {
		// Unlike the other methods, this runs without the cache lock.
		delegateIndex.removeAllEntries();
	}
}
