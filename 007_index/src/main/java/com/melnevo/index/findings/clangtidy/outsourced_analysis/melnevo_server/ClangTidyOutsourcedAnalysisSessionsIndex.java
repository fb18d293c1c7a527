package com.melnevo.index.findings.clangtidy.outsourced_analysis.melnevo_server;

import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;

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
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index for sessions to a cats (clang-tidy as a service) analysis.
 */
@Index(name = ClangTidyOutsourcedAnalysisSessionsIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED })
public class ClangTidyOutsourcedAnalysisSessionsIndex implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "clang-tidy-outsourced-analysis-sessions";

	// Maps session key to code scope name; the session key is the storage key.
	private final ValueIndex<CodeScopeName> delegateIndex;

	/**
	 * Creates the index.
	 */
	public ClangTidyOutsourcedAnalysisSessionsIndex(IStore store) {
		// Values are stored with Java serialization, so CodeScopeName must stay serializable and
		// compatible with data already stored.
		delegateIndex = ValueIndex.<CodeScopeName>forSerializable(store);
	}

	/**
	 * Store the keys of the used scheduled cats analysis requests in a way that is
	 * easily retrievable for the analysis pull step.
	 * 
	 * This session index stores a map of session keys to code scope names.
	 * 
	 */
	public void storeSessions(CodeScopeAware<String> sessionKeysPerCodeScope) throws StorageException {
		// Each scope contributes exactly one key. If two scopes returned the same key, the later
		// one would overwrite the earlier in storage.
		PairList<String, CodeScopeName> values = new PairList<>();
		for (CodeScopeName codeScopeName : sessionKeysPerCodeScope.getCodeScopeNames()) {
			String sessionKey = sessionKeysPerCodeScope.getValue(codeScopeName);
			values.add(sessionKey, codeScopeName);
		}
		// Adds to or overwrites existing entries; sessions from earlier runs stay until removed
		// elsewhere.
		delegateIndex.setValues(values);
	}

	/**
	 * For the keys of sessions of scheduled analysis requests, the code scope name
	 * stored for each session key is returned.
	 *
	 * @param sessionKeys The keys of the analysis sessions
	 */
	public Map<String, CodeScopeName> getCodeScopesBySession(List<String> sessionKeys) throws StorageException {
		// Keys with no stored session are presumably absent from the returned map, so callers
		// should not expect one entry per requested key.
		return delegateIndex.getValuesByKeys(sessionKeys);
	}

	/**
	 * Read all session keys.
	 */
	public Set<String> readAllSessions() throws StorageException {
		// Copied into a set, which also drops duplicate keys.
		return new HashSet<>(delegateIndex.getAllKeys());
	}
}
