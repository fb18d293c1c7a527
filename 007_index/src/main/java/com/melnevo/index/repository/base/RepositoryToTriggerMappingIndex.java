package com.melnevo.index.repository.base;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.KeysOnlyIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Stores mappings from a repository location (i.e. URL without the protocol) to the names of the triggers for which
 * this repository is analyzed incrementally.
 * <p>
 * Each mapping is stored as a key consisting of the canonicalized URL without the protocol, e.g.
 * host.example/path/to/repo instead of https://host.example/path/to/repo, and the trigger name, joined by the
 * separator.
 */
@Index(name = RepositoryToTriggerMappingIndex.INDEX_NAME, options = EStorageOption.NO_ROLLBACK)
public class RepositoryToTriggerMappingIndex implements IProjectIndex {

	public static final String INDEX_NAME = "repository-to-trigger-mapping";

	/** Separator used to join keys of this index. */
	private static final String SEPARATOR = "#-#";

	private final KeysOnlyIndex<String> delegate;

	public RepositoryToTriggerMappingIndex(IStore store) {
		delegate = new KeysOnlyIndex(store);
	}

	/** Inserts a mapping for repository to trigger. */
	public void insertMapping(String url, String triggerName) throws StorageException {
		// A null trigger name would still build a key, so it is rejected here; removeMapping does
		// not check this.
		CCSMAssert.isNotNull(triggerName, "The trigger name we map for a repository must never be null.");

		delegate.storeKey(constructKey(url, triggerName));
	}

	/** Removes a mapping for repository to trigger. */
	public void removeMapping(String url, String triggerName) throws StorageException {
		delegate.removeKey(constructKey(url, triggerName));
	}

	/** Returns a list of trigger names associated with the given url. */
	public List<String> getTriggerNamesForURL(String url) throws StorageException {
		// The trailing separator stops a prefix such as "host/repo" from also matching
		// "host/repo2".
		String query = canonicalizeUrlOrRepositoryName(url) + SEPARATOR;
		// The split is limited to two parts, so a trigger name that contains the separator is
		// returned whole.
		return delegate.streamKeysStartingWith(query)
				.map((key) -> key.split(SEPARATOR, 2)[1])
				.collect(Collectors.toList());
	}

	/** Returns all the mappings. */
	public PairList<String, String> getAllMappings() throws StorageException {
		// An empty prefix streams every key in the index.
		return delegate.streamKeysStartingWith("")
				.map((key) -> key.split(SEPARATOR, 2))
				.collect(PairList.toPairList((parts) -> parts[0], (parts) -> parts[1]));
	}

	private static String constructKey(String url, String triggerName) {
		// Key layout is canonical URL, separator, trigger name, e.g.
		// "host.example/repo#-#nightly".
		return StringUtils.surroundWith(SEPARATOR, canonicalizeUrlOrRepositoryName(url), triggerName);
	}

	/**
	 * Removes the protocol from a repository name, replaces backslashes with slashes and strips a trailing slash.
	 */
	private static String canonicalizeUrlOrRepositoryName(String url) {
		String protocolIndicator = "://";
		// Only the first "://" is removed, together with everything before it; input without it is
		// kept as is.
		int protocolIndex = url.indexOf(protocolIndicator);
		if (protocolIndex >= 0) {
			url = url.substring(protocolIndex + protocolIndicator.length());
		}
		
		return StringUtils.stripSuffix(url.replace("\\", "/"), "/");
	}

}
