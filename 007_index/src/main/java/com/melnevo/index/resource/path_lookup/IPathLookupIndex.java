package com.melnevo.index.resource.path_lookup;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.logging.RateLimiting;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A lookup index.
 */
public interface IPathLookupIndex extends IProjectIndex {

	/**
	 * Returns the entries of the index.
	 * <p>
	 * These contain the normalized and reversed uniform paths as keys, and their corresponding paths as values.
	 */
	PairList<String, String> getEntries() throws StorageException;

	/**
	 * Creates a new {@link PreloadedMatchingPathsLookup} with this index.
	 */
	default PreloadedMatchingPathsLookup createPreloadedLookup() throws StorageException {
		// The threshold is read through the overridable getter, so an implementation's override
		// also reaches the preloaded lookup.
		return PreloadedMatchingPathsLookup.createFrom(this, getPathSuffixSizeRatioThreshold());
	}

	/**
	 * Creates a new {@link IMatchingPathsLookup} that logs uniform paths which yield to no path lookup result.
	 */
	default IMatchingPathsLookup createLoggingPreloadedLookup() throws StorageException {
		// At most 100 messages are rate limited per window, after which lookups log at debug
		// level.
		return createLoggingPreloadedLookup(new RateLimiting(100));
	}

	/**
	 * Creates a new {@link IMatchingPathsLookup} that logs uniform paths which yield to no path lookup result.
	 */
	default IMatchingPathsLookup createLoggingPreloadedLookup(@NonNull RateLimiting rateLimiting) throws StorageException {
		// The preloaded lookup is built first and then wrapped, so the storage read happens once
		// per call here.
		return LoggingMatchingPathsLookup.wrap(createPreloadedLookup(), rateLimiting);
	}

	/** Returns the value of the path suffix ratio property. By default this value should not be overwritten. */
	default double getPathSuffixSizeRatioThreshold() {
		return PathLookupUtils.readPathLookupThresholdProperty();
	}
}
