package com.melnevo.core.index;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.cache.StorageCacheConfiguration;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.ImmutablePair;

/**
 * A conservative tweaked version of a {@link ProjectStorageSystem} that uses a {@link CommitResolver} to resolve commit
 * information in queries.
 */
public class CommitResolvingStorageSystem extends ProjectStorageSystem {

	/**
	 * Receives every branched read option before the base class opens an index; write and
	 * unbranched access bypass it.
	 */
	private final CommitResolver commitResolver;

	/**
	 * We cache the resolved history access options to avoid resolving them multiple times for the same
	 * {@link HistoryAccessOption} and the index class.
	 * <p>
	 * The key is a pair of an index class and a history access option. The value is the resolved history access option
	 * for this index class.
	 */
	private final ConcurrentHashMap<ImmutablePair<Class<? extends IStorageIndex>, HistoryAccessOption>, HistoryAccessOption> cachedResolvedHistoryAccessOptions = new ConcurrentHashMap<>();

	/** Marker stored in the cache for a resolved {@code null} value. */
	private static final HistoryAccessOption HISTORY_ACCESS_OPTION_NULL = HistoryAccessOption.readHeadUnbranched();

	/** Constructor. */
	public CommitResolvingStorageSystem(IStorageSystem storageSystem,
			StorageCacheProvider.StorageSystemCacheProvider storageSystemCacheProvider, CommitResolver commitResolver,
			StorageCacheConfiguration cacheConfiguration) throws StorageException {
		super(storageSystem, storageSystemCacheProvider, cacheConfiguration);
		this.commitResolver = commitResolver;
	}

	@Override
	public <T extends IProjectIndex> T openProjectIndex(Class<T> indexClass, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// No index name is passed, so the resolver works from the index class alone.
		HistoryAccessOption resolvedHistoryAccessOption = resolveHistoryAccessOptionCached(historyAccessOption,
				indexClass, Optional.empty());

		return super.openProjectIndex(indexClass, resolvedHistoryAccessOption);
	}

	@Override
	public <T extends IProjectIndexWithDynamicName> T openProjectIndex(Class<T> indexClass, String indexName,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// The dynamic name is passed on because resolution may depend on it as well as on the
		// class.
		HistoryAccessOption resolvedHistoryAccessOption = resolveHistoryAccessOptionCached(historyAccessOption,
				indexClass, Optional.of(indexName));

		return super.openProjectIndex(indexClass, indexName, resolvedHistoryAccessOption);
	}

	/** Similar to {@link #resolveHistoryAccessOption}, but caching the resolved result.  */
	public HistoryAccessOption resolveHistoryAccessOptionCached(HistoryAccessOption historyAccessOption,
			Class<? extends IStorageIndex> indexClass, Optional<String> indexName) throws StorageException {

		// Caching is disabled, use the fallback implementation that does not cache the resolved history access option
		if (!cacheConfiguration.cacheHistoryAccessOptions()) {
			return resolveHistoryAccessOption(historyAccessOption, indexClass, indexName);
		}

		// The index name is not part of the key, so two dynamically named indices of one class
		// share a cached result for the same option.
		ImmutablePair<Class<? extends IStorageIndex>, HistoryAccessOption> cacheKey = new ImmutablePair<>(indexClass,
				historyAccessOption);

		HistoryAccessOption cachedResult = cachedResolvedHistoryAccessOptions.get(cacheKey);
		// Identity comparison against the marker, so a cached null resolution is reported as null
		// rather than as the marker option.
		if (cachedResult == HISTORY_ACCESS_OPTION_NULL) {
			// If we cached a null value, we return null
			return null;
		}

		if (cachedResult != null) {
			// If we have a cached result, we return it directly
			return cachedResult;
		}

		// Resolve the history access option and cache it
		cachedResult = resolveHistoryAccessOption(historyAccessOption, indexClass, indexName);

		// concurrent resolutions may have occurred, we only keep the first cached result
		cachedResolvedHistoryAccessOptions.putIfAbsent(cacheKey,
				Objects.requireNonNullElse(cachedResult, HISTORY_ACCESS_OPTION_NULL));

		return cachedResult;
	}

	/** Resolves the history access option to a specific commit descriptor or null if none is given. */
	/* package */ HistoryAccessOption resolveHistoryAccessOption(HistoryAccessOption historyAccessOption,
			Class<? extends IStorageIndex> indexClass, Optional<String> indexName) throws StorageException {
		// A null option passes through unchanged and is cached as the null marker by the caller.
		if (historyAccessOption == null) {
			return null;
		}
		if (historyAccessOption.isUnbranched()) {
			// no conversion required for unbranched access
			return historyAccessOption;
		}
		if (historyAccessOption.isWriteMode()) {
			// writing index anyway, no need to resolve
			return historyAccessOption;
		}

		// only resolve for branched read access
		CommitDescriptor resolvedCommit;
		if (indexName.isPresent()) {
			resolvedCommit = commitResolver.resolveCommit(historyAccessOption, indexClass, indexName.get(), this);
		} else {
			resolvedCommit = commitResolver.resolveCommit(historyAccessOption, indexClass, this);
		}
		// The option is rewritten to read the concrete resolved commit, so the base class opens
		// the index at that commit.
		return HistoryAccessOption.readCommit(resolvedCommit);
	}
}
