package com.melnevo.index.resource;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Store acting as an explicit cache for parsed system include files. It stores all parsed tokens of system headers without a size or count limit and without
 * any eviction strategy. Paths known not to exist are stored as well.
 */
@Index(name = SystemIncludeFileCacheIndex.NAME, options = { EStorageOption.NO_ROLLBACK, EStorageOption.COMPRESSED })
public class SystemIncludeFileCacheIndex implements IGlobalIndex {

	public static final String NAME = "system-included-directories-header-cache";

	private final ValueIndex<SystemIncludeFileCacheEntry> delegate;

	public SystemIncludeFileCacheIndex(IStore store) {
		// Entries are stored as serialized values, so the cached tokens must stay serializable.
		this.delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Stores all given tokens for the provided file paths.
	 */
	public void cacheTokens(PairList<String, List<IToken>> filePathsAndTokens) throws StorageException {
		// Each path is normalized into its key before storing, so the lookup by exact path in
		// getCacheEntry finds entries written here.
		PairList<String, SystemIncludeFileCacheEntry> keysAndValues = filePathsAndTokens.stream()
				.map(SystemIncludeFileCacheIndex::createEntry)
				.collect(PairList.toPairList());
		delegate.setValues(keysAndValues);
	}

	/**
	 * Returns the cached tokens for the given exact file path.
	 */
	public Optional<List<IToken>> getCachedTokens(String filePath) throws StorageException {
		// A null entry means the path was never cached, which differs from a cached non-existent
		// path; that case has an entry whose tokens are returned here as they are.
		SystemIncludeFileCacheEntry storedEntry = delegate.getValue(createKey(filePath));
		if (storedEntry == null) {
			return Optional.empty();
		}
		return Optional.of(storedEntry.tokens());
	}

	/**
	 * Returns the cache entry for the exact file path.
	 */
	public SystemIncludeFileCacheEntry getCacheEntry(String filePath) throws StorageException {
		return delegate.getValue(createKey(filePath));
	}

	/**
	 * Stores information that this exact file path does not exist.
	 */
	public void cacheNonExistentPath(String filePath) throws StorageException {
		// Storing the absence lets later runs skip the disk check for this path; the entry
		// persists because the index never evicts.
		delegate.setValue(createKey(filePath), SystemIncludeFileCacheEntry.nonExistent());
	}

	private static Pair<String, SystemIncludeFileCacheEntry> createEntry(Pair<String, List<IToken>> filePathAndToken) {
		return createEntry(filePathAndToken.getFirst(), filePathAndToken.getSecond());
	}

	private static Pair<String, SystemIncludeFileCacheEntry> createEntry(String path, List<IToken> tokens) {
		String uniformPath = createKey(path);
		SystemIncludeFileCacheEntry value = new SystemIncludeFileCacheEntry(tokens);
		return Pair.createPair(uniformPath, value);
	}

	/**
	 * Transforms the exact path to its uniform form.
	 */
	private static String createKey(String path) {
		// Every public method maps its path through this key, so backslash and forward-slash
		// spellings of the same header, or paths with redundant segments, share one entry.
		return UniformPathUtils.cleanPath(UniformPathUtils.normalizeAllSeparators(path));
	}

}
