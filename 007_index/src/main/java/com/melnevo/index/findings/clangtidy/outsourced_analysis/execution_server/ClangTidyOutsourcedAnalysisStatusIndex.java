package com.melnevo.index.findings.clangtidy.outsourced_analysis.execution_server;

import com.melnevo.index.findings.clangtidy.outsourced_analysis.EClangTidyOutsourcedAnalysisStatus;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Global index of the current {@link EClangTidyOutsourcedAnalysisStatus} of submitted analyses (uniquely identified
 * by their session key).
 */
@Index(name = ClangTidyOutsourcedAnalysisStatusIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class ClangTidyOutsourcedAnalysisStatusIndex implements IGlobalIndex {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Name of the index used as sub-directory in the index layer. */
	public static final String INDEX_NAME = "clang-tidy-outsourced-analysis-status";

	/** Internally delegates all calls to this {@link ValueIndex}. */
	private final ValueIndex<EClangTidyOutsourcedAnalysisStatus> delegateIndex;

	/** Constructor required for opening an index (usually called by {@link IndexLayer#openGlobalIndex(Class)}. */
	@SuppressWarnings("unused")
	public ClangTidyOutsourcedAnalysisStatusIndex(IStore store) {
		// Status values are stored through Java serialization in one value index under the session
		// key.
		delegateIndex = ValueIndex.forSerializable(store);
	}

	/** Returns the status for the given session key. */
	public Optional<EClangTidyOutsourcedAnalysisStatus> getStatus(String sessionKey) throws StorageException {
		// Reading under the same lock as setStatus means a read never overlaps a write for this
		// index.
		EClangTidyOutsourcedAnalysisStatus value = delegateIndex.computeLocked(
				INDEX_NAME,
				() -> delegateIndex.getValue(sessionKey)
		);

		if (value == null) {
			return Optional.empty();
		}
		return Optional.of(value);
	}

	/** Updates the status for the given session key. */
	public void setStatus(String sessionKey, EClangTidyOutsourcedAnalysisStatus status)
			throws StorageException {

		// The lock name is the index name, so every status read and write across all sessions is
		// serialized through one lock.
		delegateIndex.runLocked(INDEX_NAME, () -> delegateIndex.setValue(sessionKey, status));
		LOGGER.trace("Analysis session '{}' is now in status {}.", () -> sessionKey, status::name);
	}


	/**
	 * Removes all entries from this index.
	 */
	public void clear() throws StorageException {
		// Unlike the get and set calls, this does not take the index lock.
		delegateIndex.removeAllEntries();
	}

	/**
	 * @return a list of all sessions (and their status) that are stored in the index
	 */
	public PairList<String, EClangTidyOutsourcedAnalysisStatus> getAllStoredSessions() throws StorageException {
        // Returns every session ever recorded, in any status, until clear is called.
        return delegateIndex.getAllEntries();
    }
}
