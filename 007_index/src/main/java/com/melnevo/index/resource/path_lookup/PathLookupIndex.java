package com.melnevo.index.resource.path_lookup;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index that stores uniform paths and provides lookup functionality based on the "common suffix" between two paths.
 * <p>
 * This index stores the paths reversed and normalized, so that a prefix match on this index corresponds to a suffix
 * match (on the original paths). The stored values (i.e., the original uniform paths) are stored in a separate,
 * non-normalized form without a leading slash, so they can be used directly.
 * </p>
 * As index, you may use {@link PreloadedMatchingPathsLookup} as this will improve overall performance.
 */
@Index(name = "path-lookup", options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class PathLookupIndex implements IPathLookupIndex, IMatchingPathsLookup {

	/** The name of this index. */
	public static final String INDEX_NAME = "path-lookup";

	private final ValueIndex<String> delegate;

	/**
	 * An optional parameter value which can be set in the corresponding constructor to overwrite the default value
	 * which is read from system properties.
	 */
	private final Double pathSuffixSizeRatioThresholdOverwrite;

	/** Constructor. Marks this index for storage in {@code store}. */
	public PathLookupIndex(IStore store) {
		this(store, null);
	}

	/** Constructor. Marks this index for storage in {@code store}. */
	public PathLookupIndex(IStore store, Double pathSuffixSizeRatioThreshold) {
		// A null value means the system property default is used.
		this.pathSuffixSizeRatioThresholdOverwrite = pathSuffixSizeRatioThreshold;
		delegate = ValueIndex.forString(store);
	}

	/**
	 * Stores the given {@code uniformPaths} with their reversed normalized form as key and their original form without
	 * leading slash as value.
	 *
	 * @param uniformPaths uniform paths.
	 */
	public void addPaths(Collection<String> uniformPaths) throws StorageException {
		PairList<String, String> pairs = new PairList<>();
		for (String uniformPath : uniformPaths) {
			// The trailing separator marks the end of the file name, so a prefix "oof/" cannot
			// match a key for "xfoo".
			String reversedPath = PathLookupUtils.normalizeAndReversePathEnsureEnding(uniformPath);
			pairs.add(reversedPath, PathLookupUtils.stripLeadingSlash(uniformPath));
		}
		delegate.setValues(pairs);
	}

	/**
	 * Removes the given uniform paths by their reversed normalized keys.
	 */
	public void removePaths(Collection<String> uniformPaths) throws StorageException {
		// Keys are derived in the same way as in addPaths; otherwise the stored entries would not
		// be found.
		delegate.removeValues(CollectionUtils.map(uniformPaths, PathLookupUtils::normalizeAndReversePathEnsureEnding));
	}

	/**
	 * Searches for keys starting with the reversed normalized given suffix and returns all matching values.
	 */
	@Override
	public ImmutableList<String> lookupSuffix(String fileName) {
		try {
			// No ending separator is added here, so a partial file name also matches. For example
			// "ava" matches "Foo.java".
			PairList<String, String> entries = delegate.getEntriesStartingWith(
					PathLookupUtils.normalizeAndReversePath(fileName)
			);
			return ImmutableList.copyOf(entries.extractSecondList());
		} catch (StorageException e) {
			LOGGER.error("StorageException while looking up UniformPaths for path suffix " + fileName, e);
			return ImmutableList.of();
		}
	}

	@Override
	public Optional<Pair<String, ImmutableList<String>>> lookupPath(String nonNormalizedPath) {
		if (nonNormalizedPath == null) {
			return Optional.empty();
		}

		// Always ensure ending separator to avoid otherwise necessary edge cases.
		String normalizedPathReversed = PathLookupUtils.normalizeAndReversePathEnsureEnding(nonNormalizedPath);

		PairList<String, String> reversedPathsAndCandidatePaths;
		// Must be at the very end by definition
		int firstSeparatorIndex = normalizedPathReversed.indexOf('/');
		Preconditions.checkState(
				firstSeparatorIndex >= 0,
				"Normalization must yield reversed path with a separator at the end."
		);

		// Search by the reversed file name only; the best match is then determined among all entries found.
		String reversedFileNameWithSlash = normalizedPathReversed.substring(0, firstSeparatorIndex + 1);
		try {
			// Only entries with exactly the same file name are fetched; the collector then ranks
			// them by how far the directories also match.
			reversedPathsAndCandidatePaths = delegate.getEntriesStartingWith(reversedFileNameWithSlash);
		} catch (StorageException e) {
			LOGGER.error("StorageException while looking up UniformPaths for path " + nonNormalizedPath, e);
			return Optional.empty();
		}

		LongestMatchingSuffixPathsCollector longestMatchingSuffixPathsCollector = new LongestMatchingSuffixPathsCollector(
				normalizedPathReversed
		);
		// Relies on the entries being in key order, as the collector expects.
		reversedPathsAndCandidatePaths.forEach(
				(keyPath, originalPath) -> longestMatchingSuffixPathsCollector
						.collectPath(keyPath, Collections.singletonList(originalPath))
		);

		return longestMatchingSuffixPathsCollector.getLookupResult(nonNormalizedPath);
	}

	@Override
	public Optional<String> lookupBestPath(String nonNormalizedPath) {
		// Passing null leaves the handling of a missing plausibility check to PathLookupUtils.
		return lookupBestPath(nonNormalizedPath, null);
	}

	@Override
	public ImmutableList<String> lookupAllPaths(String filePath) {
		Optional<Pair<String, ImmutableList<String>>> lookupResultOptional = lookupPath(filePath);

		// Return an empty list if no lookup result could be found
		if (lookupResultOptional.isEmpty()) {
			return ImmutableList.of();
		}

		Pair<String, ImmutableList<String>> lookupResult = lookupResultOptional.get();

		return lookupResult.getSecond();
	}

	@Override
	public Optional<String> lookupBestPath(String nonNormalizedPath,
										   IPathMatchingPlausibilityCheck plausibilityCheck) {
		Optional<Pair<String, ImmutableList<String>>> lookupResultOptional = lookupPath(nonNormalizedPath);

		if (lookupResultOptional.isEmpty()) {
			return Optional.empty();
		}

		return PathLookupUtils.determinePlausibleAndHighestScoringMatch(
				nonNormalizedPath,
				lookupResultOptional.get(),
				plausibilityCheck,
				getPathSuffixSizeRatioThreshold()
		);
	}

	@Override
	public PairList<String, String> getEntries() throws StorageException {
		// The empty prefix matches every key, so this reads the whole index.
		return delegate.getEntriesStartingWith("");
	}

	/** Removes all entries in the index. */
	public void removeAllEntries() throws StorageException {
		delegate.removeAllEntries();
	}

	@Override
	public double getPathSuffixSizeRatioThreshold() {
		return Objects.requireNonNullElseGet(
				pathSuffixSizeRatioThresholdOverwrite,
				IPathLookupIndex.super::getPathSuffixSizeRatioThreshold
		);
	}

	/**
	 * For the given {@code fileNamePart} return the uniform paths whose file name contains it, ignoring case.
	 *
	 * @return a list of matching uniform paths.
	 */
	public List<String> lookupByFileNamePart(String fileNamePart) {
		try {
			// This reads the whole index on every call, and a storage error yields an empty list
			// rather than an exception.
			return delegate.getAllEntries()
					.extractSecondList()
					.stream()
					.filter(
							path -> StringUtils.containsIgnoreCase(UniformPathUtils.getElementName(path), fileNamePart)
					)
					.toList();
		} catch (StorageException e) {
			LOGGER.error("StorageException while looking up UniformPaths for path " + fileNamePart, e);
			return new ArrayList<>();
		}
	}
}
