package com.melnevo.index.repository.base;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Cache index for repository content. Maps from "{revision identifier}#-#{uniform path}" -> byte array of file
 * contents.
 */
@Index(name = RepositoryContentCacheIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK }, valueClasses = byte[].class)
public class RepositoryContentCacheIndex extends IndexBase implements IGlobalIndex {

	// The key is revision, separator and path concatenated, e.g. "r1#-#src/A.java"; a revision
	// containing the separator could produce keys that collide with other revision and path
	// combinations.
	private static final String SEPERATOR = "#-#";

	public static final String INDEX_NAME = "repository-content-cache";

	public RepositoryContentCacheIndex(IStore store) {
		super(store);
	}

	/**
	 * @return the contents of the given files in the revision in the same order that the given paths are provided in.
	 *         The result for a path may be <code>null</code> if no data was cached under its path.
	 */
	public List<byte @Nullable []> getContent(String revisionIdentifier, List<String> uniformPaths)
			throws StorageException {
		// Keys are built in input order so that the store result lines up index by index with the
		// requested paths.
		List<byte[]> keys = new ArrayList<>();
		for (String uniformPath : uniformPaths) {
			keys.add(makeKey(revisionIdentifier, uniformPath));
		}
		return store.get(keys);
	}

	/** Creates the store key from a revision identifier and uniform path. */
	private static byte[] makeKey(String revisionIdentifier, String uniformPath) {
		return StringUtils.stringToBytes(revisionIdentifier + SEPERATOR + uniformPath);
	}

	/** Caches the given content for the files of the given uniform paths in the given revision. */
	public void cacheContent(PairList<UniformPath, byte[]> contentToCache, String revisionIdentifier)
			throws StorageException {
		PairList<byte[], byte[]> valuesToStore = new PairList<>(contentToCache.size());
		for (Pair<UniformPath, byte[]> pair : contentToCache) {
			byte[] value = pair.getSecond();
			// Null contents are skipped rather than stored, so those paths stay absent and read
			// back as null.
			if (value == null) {
				continue;
			}
			// The key must use the same path form that callers pass to getContent, otherwise
			// lookups miss the cached entries.
			valuesToStore.add(makeKey(revisionIdentifier, pair.getFirst().toStringAsMigrationFrontier()), value);
		}
		store.put(valuesToStore);
	}
}
