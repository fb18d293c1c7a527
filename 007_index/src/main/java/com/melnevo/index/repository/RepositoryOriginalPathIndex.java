package com.melnevo.index.repository;

import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index of all original paths (i.e. paths in the repository) for all uniform paths of a given repository.
 */
@Index(name = RepositoryOriginalPathIndex.INDEX_NAME,
	options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED }, valueClasses = { String.class })
public class RepositoryOriginalPathIndex extends IndexBase implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "original-repo-paths";

	/**
	 * Constructor.
	 */
	public RepositoryOriginalPathIndex(IStore store) {
		super(store);
	}

	/**
	 * The index works with a "repositoryIdentifier/uniformPath" concatenation. Since the repository identifier must never
	 * contain a "/" (see {@link #checkRepositoryIdentifier(String)}), keys of different repositories do not collide.
	 */
	private static String getKey(String repositoryIdentifier, String uniformPath) {
		return repositoryIdentifier + UniformPathUtils.SEPARATOR + uniformPath;
	}

	/** Prevent handling errors later on by failing early. */
	private static void checkRepositoryIdentifier(String repositoryIdentifier) {
		// A separator in the identifier would let "a/b" plus "c" and "a" plus "b/c" map to the
		// same key, so writes and removals refuse it.
		Preconditions.checkArgument(!repositoryIdentifier.contains(UniformPathUtils.SEPARATOR));
	}

	private static List<String> getKeys(String repositoryIdentifier, List<String> uniformPaths) {
		return uniformPaths.stream().map(uniformPath -> getKey(repositoryIdentifier, uniformPath))
				.collect(Collectors.toList());
	}

	/**
	 * Looks up the original repository paths for the given uniform paths.
	 *
	 * @return a map from uniform paths to original repository paths.
	 */
	public Map<String, String> getRepositoryPaths(String repositoryIdentifier, String... uniformPaths)
			throws StorageException {
		return getRepositoryPaths(repositoryIdentifier, Arrays.asList(uniformPaths));
	}

	/**
	 * @see #getRepositoryPaths(String, String...)
	 */
	public Map<String, String> getRepositoryPaths(String repositoryIdentifier, List<String> uniformPaths)
			throws StorageException {
		// The values come back in key order, which is what lets the zip below pair each uniform
		// path with its own original path.
		List<String> repositoryPaths =
				store.getWithStrings(getKeys(repositoryIdentifier, uniformPaths)).stream().map(StringUtils::bytesToString)
				.collect(Collectors.toList());
		// Duplicate uniform paths in the input collapse to a single map entry.
		return CollectionUtils.zipAsMap(uniformPaths, repositoryPaths);
	}

	/**
	 * Returns a view on the repository path index that is bound to the given repository identifier.
	 */
	public RepositoryOriginalPathView createView(String repositoryIdentifier) {
		return new RepositoryOriginalPathView(repositoryIdentifier);
	}

	/**
	 * Adds multiple repository path entries to the index.
	 *
	 * @param repositoryIdentifier identifies the repository in the combined state
	 */
	public void addAll(String repositoryIdentifier, Map<String, String> uniformToRepositoryPaths)
			throws StorageException {
		// Checked before building keys so that no write with an ambiguous prefix reaches the
		// store.
		checkRepositoryIdentifier(repositoryIdentifier);

		// Keys are "identifier/uniformPath" and values are the original repository paths, both
		// stored as bytes; an existing key is overwritten.
		store.put(
				new PairList<>(CollectionUtils
						.map(uniformToRepositoryPaths,
								uniformPath -> StringUtils.stringToBytes(getKey(repositoryIdentifier, uniformPath)),
								StringUtils::stringToBytes)));
	}

	/**
	 * Removes the mapping for deleted paths.
	 */
	public void removeAll(String repositoryIdentifier, String... uniformPaths) throws StorageException {
		removeAll(repositoryIdentifier, Arrays.asList(uniformPaths));
	}

	/**
	 * @see #removeAll(String, String...)
	 */
	public void removeAll(String repositoryIdentifier, List<String> uniformPaths) throws StorageException {
		checkRepositoryIdentifier(repositoryIdentifier);
		// Reads do not run this check, but removals do, which keeps deletes from matching a
		// colliding key.
		store.removeWithStrings(getKeys(repositoryIdentifier, uniformPaths));
	}

	/**
	 * A view on the repository path index that is bound to a single repository identifier.
	 */
	public class RepositoryOriginalPathView {
		/** The repository identifier used for all lookups of this view. */
		private final String repositoryIdentifier;

		/** Constructor */
		private RepositoryOriginalPathView(String repositoryIdentifier) {
			this.repositoryIdentifier = repositoryIdentifier;
		}

		/**
		 * Delegates to {@link RepositoryOriginalPathIndex#getRepositoryPaths(String, List)}.
		 */
		public Map<String, String> getRepositoryPaths(List<String> uniformPaths)
				throws StorageException {
			// Uses the identifier fixed at creation, so every lookup through this view stays
			// within one repository.
			return RepositoryOriginalPathIndex.this.getRepositoryPaths(repositoryIdentifier, uniformPaths);
		}
	}
}
