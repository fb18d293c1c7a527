/*
 * Keeps one status value per session key in a global index. Every read and write runs under a lock
 * named after the index, so a poller and a running job never interleave on a value. Sessions with
 * no stored value read as UNKNOWN.
 */
package com.melnevo.index.findings.sonarlint.independent_analysis;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Stores the current status for ongoing independent SonarLint analyses.
 */
@Index(name = SonarLintIndependentAnalysisStatusIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class SonarLintIndependentAnalysisStatusIndex implements IGlobalIndex {

	private static final Logger LOGGER = LogManager.getLogger();

	public static final String INDEX_NAME = "sonarlint-independent-analysis-status";

	private final ValueIndex<ESonarLintIndependentAnalysisStatus> delegateIndex;

	public SonarLintIndependentAnalysisStatusIndex(IStore store) {
		this.delegateIndex = ValueIndex.forSerializable(store);
	}

	public ESonarLintIndependentAnalysisStatus getStatus(String sessionKey) throws StorageException {
		// All sessions share the single lock named INDEX_NAME, so status access is serialized
		// across every session.
		ESonarLintIndependentAnalysisStatus value = delegateIndex.computeLocked(INDEX_NAME,
				() -> delegateIndex.getValue(sessionKey));
		// A session that has no status yet, or was never created, yields UNKNOWN instead of null.
		if (value == null) {
			return ESonarLintIndependentAnalysisStatus.UNKNOWN;
		}
		return value;
	}

	public void setStatus(String sessionKey, ESonarLintIndependentAnalysisStatus status) throws StorageException {
		delegateIndex.runLocked(INDEX_NAME, () -> delegateIndex.setValue(sessionKey, status));
		// The suppliers are only evaluated when trace logging is enabled.
		LOGGER.trace("Analysis session '{}' is now in status {}.", () -> sessionKey, status::name);
	}
}
