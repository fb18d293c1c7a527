/*
 * Stores the token lists of system include headers in a global value index and reads them back,
 * keyed by a normalized path. Both cacheTokens and getCachedTokens pass paths through createKey,
 * so a path written with other separators resolves to the same entry on write and read. A missing
 * entry comes back as an empty Optional instead of null.
 */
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
 * Caches the token sequences of C/C++ system include header files, keyed by their normalized paths.
 */
@Index(name = SystemIncludeFileCacheIndex.NAME, options = { EStorageOption.NO_ROLLBACK, EStorageOption.COMPRESSED })
public class SystemIncludeFileCacheIndex implements IGlobalIndex {

	public static final String NAME = "system-included-directories-header-cache";
	private final ValueIndex<SystemIncludeFileCacheEntry> delegate;

	public SystemIncludeFileCacheIndex(IStore store) {
		this.delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Stores the given tokens, mapped to the given system include header paths.
	 */
	public void cacheTokens(PairList<String, List<IToken>> filePathsAndTokens) throws StorageException {
		// Each path and token pair is turned into a normalized key and a serializable entry
		// record, and then all of them are written in one batch.
		PairList<String, SystemIncludeFileCacheEntry> keysAndValues = filePathsAndTokens.stream()
				.map(SystemIncludeFileCacheIndex::createEntry).collect(PairList.toPairList());
		delegate.setValues(keysAndValues);
	}

	/**
	 * Returns the cached tokens for the given system include header path.
	 */
	public Optional<List<IToken>> getCachedTokens(String filePath) throws StorageException {
		// The lookup uses the same createKey as the writes, so the key matches the stored entry
		// even if this path uses different separators.
		SystemIncludeFileCacheEntry storedEntry = delegate.getValue(createKey(filePath));
		if (storedEntry == null) {
			return Optional.empty();
		}
		return Optional.of(storedEntry.tokens());
	}

	private static Pair<String, SystemIncludeFileCacheEntry> createEntry(Pair<String, List<IToken>> filePathAndToken) {
		return createEntry(filePathAndToken.getFirst(), filePathAndToken.getSecond());
	}

	private static Pair<String, SystemIncludeFileCacheEntry> createEntry(String path, List<IToken> tokens) {
		String uniformPath = createKey(path);
		SystemIncludeFileCacheEntry value = new SystemIncludeFileCacheEntry(tokens);
		return Pair.createPair(uniformPath, value);
	}

	// Separators are normalized before the path is cleaned. Writes and reads both rely on this
	// giving the same key for the same file.
	private static String createKey(String path) {
		return UniformPathUtils.cleanPath(UniformPathUtils.normalizeAllSeparators(path));
	}
}
