package com.melnevo.index.repository.tfs;

import com.melnevo.index.repository.ERepositoryChangeType;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ResultStringListCallback;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * We rely on the case of file paths for identification. However, TFS allows files to have different case,
 * even different casing for single files in a single change-set. This normalizes paths by saving them
 * in a key-Value-Store with lowercase keys and storing their correct-case paths as value.
 */
@Index(name = UniformPathCasingIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED,
	EStorageOption.NO_ROLLBACK}, valueClasses = {String.class})
public class UniformPathCasingIndex extends IndexBase implements IProjectIndex {

	/** Cache used for parent paths that have already been seen */
	private final Map<String, String> uniformParentPathCasingCache = new HashMap<>();

	/** The index name. */
	public static final String INDEX_NAME = "path-casing";

	/**
	 *
	 * @param store Key-Value-Store used to store paths
	 */
	public UniformPathCasingIndex(IStore store) {
		super(store);
	}

	/**
	 * Stores the given paths as uniform paths
	 *
	 * @param uniformPaths items of type {@link String}.
	 * @throws StorageException
	 */
	public void addPaths(Collection<String> uniformPaths) throws StorageException {
		PairList<String, byte[]> values = new PairList<>();
		for (String uniformPath : uniformPaths) {
			values.add(makeKey(uniformPath), makeValue(uniformPath));
		}
		store.putWithStrings(values);
	}

	/**
	 * Stores the given path as uniform path
	 *
	 * @param uniformPath : the path to add.
	 * @throws StorageException
	 */
	public void addPath(String uniformPath) throws StorageException {
		store.putWithString(makeKey(uniformPath), makeValue(uniformPath));
	}

	/**
	 * Returns the currently stored path matching the given path lower case
	 *
	 * @param uniformPath The requested path uniform
	 *
	 * @return The path stored in the key-Value-Store
	 *
	 * @throws StorageException
	 */
	private String getPath(String uniformPath) throws StorageException {
		// Returns null when nothing is stored under the lower-cased key, which getCasedPath treats
		// as a miss.
		return StringUtils.bytesToString(store.getWithString(makeKey(uniformPath)));
	}

	/**
	 * @param prefix                  ; the prefix for which to find paths
	 * @return the paths stored in the index that have the given prefix (lower case).
	 */
	private List<String> getPathsStartingWith(@NonNull String prefix)
			throws StorageException {
		ResultStringListCallback callback = new ResultStringListCallback();
		// The scan is by key prefix, so the callback receives the stored cased values of every
		// path whose lower-cased form starts with the prefix.
		store.scan(StringUtils.stringToBytes(makeKey(prefix)), callback);
		return callback.getResultOrThrowException();
	}

	private static byte[] makeValue(String uniformPath) {
		return StringUtils.stringToBytes(uniformPath);
	}

	// Keys are the lower-cased path, so paths that differ only in case share one entry. The value
	// always holds the casing from the most recent add.
	private static String makeKey(String uniformPath) {
		return uniformPath.toLowerCase();
	}

	/**
	 * Returns the correct casing for a given path. If it has been stored in the index, as a uniform path,
	 * it will return this stored path.
	 * If it is not stored in the index, depending on the {@link ERepositoryChangeType}, we check if the parent paths have
	 * been stored in the index.
	 *
	 * @see #determineCasedParentPath(String)
	 */
	public String getCasedPath(String path, ERepositoryChangeType changeType) throws RepositoryException {
		try {
			String casedPath = getPath(path);

			if (casedPath != null) {
				return casedPath;
			}

			// Only added files borrow the casing of a stored ancestor. Other change types fall
			// back to the path exactly as given.
			if (changeType == ERepositoryChangeType.ADD) {
				String parent = UniformPathUtils.getParentPath(path);

				// Walks upward from the nearest parent, so the deepest stored ancestor wins.
				while (!StringUtils.isEmpty(parent)) {
					String prefixCased = determineCasedParentPath(parent);
					if (prefixCased != null) {
						// Keeps the cased prefix and appends the rest of the incoming path
						// unchanged. For example, with "src/Foo" stored and "SRC/foo/new.cs"
						// added, the result is "src/Foo/new.cs". This relies on lower-casing
						// keeping the length the same.
						return prefixCased + path.substring(prefixCased.length());
					}

					parent = UniformPathUtils.getParentPath(parent);
				}
			}

			return path;
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Determines the first path stored in the index that matches the parent path lower case.
	 * This cased path it cached to avoid costly database requests (the full cased parent is often a parent for many
	 * other paths, so we save a lot of database requests when storing a parent path).
	 *
	 * @return the cased parent path for a given lower case parent path.
	 */
	private String determineCasedParentPath(String parent) throws StorageException {
		parent = makeKey(parent);
		// The cache is never cleared or updated by addPath, so a parent keeps the casing first
		// seen for the lifetime of this instance.
		if (uniformParentPathCasingCache.containsKey(parent)) {
			return uniformParentPathCasingCache.get(parent);
		}

		List<String> children = getPathsStartingWith(parent);
		if (children.isEmpty()) {
			return null;
		}

		// Takes the casing of the first scanned child, cut to the length of the parent. The parent
		// length is measured on the lower-cased key, so this assumes lower-casing does not change
		// the length.
		String casedPath = children.get(0).substring(0, parent.length());
		uniformParentPathCasingCache.put(parent, casedPath);
		return casedPath;
	}
}
