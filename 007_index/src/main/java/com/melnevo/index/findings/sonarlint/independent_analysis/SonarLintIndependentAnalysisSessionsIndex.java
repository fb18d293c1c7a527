/*
 * Maps independent-analysis session keys to a CodeScopeName in a project index stored with
 * compression and branching, delegating serialization and lookup to a ValueIndex.
 */
package com.melnevo.index.findings.sonarlint.independent_analysis;

import org.solmerio.engine.index.shared.CodeScopeName;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Stores a {@link CodeScopeName} with a session key.
 */
@Index(name = SonarLintIndependentAnalysisSessionsIndex.INDEX_NAME, options = {
		EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class SonarLintIndependentAnalysisSessionsIndex implements IProjectIndex {

	public static final String INDEX_NAME = "sonar-lint-independent-analysis-sessions";

	private final ValueIndex<CodeScopeName> delegateIndex;

	public SonarLintIndependentAnalysisSessionsIndex(IStore store) {
		delegateIndex = ValueIndex.forSerializable(store);
	}

	// Storing under an existing session key overwrites the scope saved earlier.
	public void storeSession(String sessionKey, CodeScopeName codeScopeName) throws StorageException {
		delegateIndex.setValue(sessionKey, codeScopeName);
	}

	// Looks up every given session key in one call to the delegate.
	public Map<String, CodeScopeName> getCodeScopesBySession(List<String> sessionKeys) throws StorageException {
		return delegateIndex.getValuesByKeys(sessionKeys);
	}

	public Set<String> readAllSessions() throws StorageException {
		// The empty prefix matches every key, so this lists all stored sessions; the copy into a
		// HashSet drops any ordering.
		return new HashSet<>(delegateIndex.getKeysStartingWith(""));
	}
}
