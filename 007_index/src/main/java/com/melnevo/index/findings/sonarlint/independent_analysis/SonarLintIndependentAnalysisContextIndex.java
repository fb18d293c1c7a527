/*
 * Stores one SonarLintIndependentAnalysisContext per session key in a compressed global index. It
 * delegates to a ValueIndex built for Serializable values. storeContext and getContext use the
 * same key, so a context can be read back only after it has been stored under that session key.
 */
package com.melnevo.index.findings.sonarlint.independent_analysis;

import java.util.Optional;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index that contains all {@link SonarLintIndependentAnalysisContext}. Index key is the session key.
 */
@Index(name = SonarLintIndependentAnalysisContextIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class SonarLintIndependentAnalysisContextIndex implements IGlobalIndex {

	public static final String INDEX_NAME = "sonar-lint-independent-analysis-contexts";

	private final ValueIndex<SonarLintIndependentAnalysisContext> delegateIndex;

	/** Constructor */
	public SonarLintIndependentAnalysisContextIndex(IStore store) {
		delegateIndex = ValueIndex.forSerializable(store);
	}

	/** Stores the given parameters. */
	public void storeContext(
			String triggerParameter,
			SonarLintIndependentAnalysisContext parameters
	) throws StorageException {
		delegateIndex.setValue(triggerParameter, parameters);
	}

	/** Returns the {@link SonarLintIndependentAnalysisContext}, or {@link Optional#empty()} if none is stored. */
	public Optional<SonarLintIndependentAnalysisContext> getContext(
			String triggerParameter
	) throws StorageException {
		// The delegate yields null for a session key that has no stored context, and this line
		// wraps that into an empty Optional so callers need no null check.
		return Optional.ofNullable(delegateIndex.getValue(triggerParameter));
	}
}
