package com.melnevo.index.resource.reparsing_dependency;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.BidirectionalListIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.StoreWithAbbreviationSupport;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.jetbrains.annotations.VisibleForTesting;

/** Index stating which files included which other files during preprocessing. */
@Index(name = "reparsing-dependency", options = {
		EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED,
		EStorageOption.ABBREVIATE_STRINGS
})
public class PreprocessorIncludeReparsingDependencyIndex extends IndexBase implements IProjectIndex {

	/**
	 * Stores the dependencies from abbreviated uniform paths to the abbreviated names of the files they include, so
	 * that they can be queried in both directions. E.g. when a file changed we want to query which other files include
	 * the file name.
	 */
	private final BidirectionalListIndex<Integer, Integer> delegate;

	public static final String INDEX_NAME = "reparsing-dependency";

	/** Constructor */
	public PreprocessorIncludeReparsingDependencyIndex(IStore store) {
		// Both the strings and the integer keys go through the store's abbreviator, so this index
		// holds integer ids in place of path strings.
		super(store, true);

		// All data lives in the "d" partition. The same prefix must be given to the all-entries
		// configuration below.
		delegate = new BidirectionalListIndex<>(new DelegatingPartitionStore(store, "d"));
		BidirectionalListIndex.configureStoreForAllEntriesQueries((StoreWithAbbreviationSupport) store, "d");
	}

	/**
	 * Builds the key for the lookup in the index for the given include name, i.e. the last path segment after
	 * normalizing the path separators.
	 */
	public static String buildDependencyTargetStorageKeyForIncludeName(String sanitizedIncludeName) {
		// make sure that always / are used
		String includeNameWithUnixSeparators = FileSystemUtils
				.normalizeSeparatorsPlatformIndependently(sanitizedIncludeName);
		// E.g. "sub\\dir\\foo.h" becomes "sub/dir/foo.h" and then "foo.h", so includes written
		// with backslashes match uniform paths too.
		return FileSystemUtils.getLastPathSegment(includeNameWithUnixSeparators);
	}

	/** Builds the key for the lookup in the index for the given uniform path, i.e. its last path segment. */
	public static String buildDependencyTargetStorageKeyForUniformPath(String uniformPath) {
		return FileSystemUtils.getLastPathSegment(uniformPath);
	}

	/**
	 * Replaces the currently stored included file names of the given changed or new paths with the given values and
	 * removes the entries of the removed paths.
	 *
	 * @param updatedValuesForChangedPaths maps the uniform paths of the changed or new files to the names of the files
	 *                                     they include.
	 * @param removedPaths                 the paths of the files that were removed and whose entries in this index
	 *                                     should be removed as well.
	 */
	public void putUpdatedValuesForChangedPaths(
			Map<String, ? extends List<String>> updatedValuesForChangedPaths,
			List<String> removedPaths) throws StorageException {
		// The keys, values and removed paths are abbreviated together in one batch, so every
		// lookup below finds its id.
		Set<String> allUnabbreviatedKeyAndValues = new HashSet<>();
		updatedValuesForChangedPaths.keySet().forEach(allUnabbreviatedKeyAndValues::add);
		updatedValuesForChangedPaths.values().forEach(allUnabbreviatedKeyAndValues::addAll);
		removedPaths.forEach(allUnabbreviatedKeyAndValues::add);
		Map<String, Integer> abbreviationMap = store.getAbbreviator()
				.buildAbbreviationMap(allUnabbreviatedKeyAndValues);

		Map<Integer, ArrayList<Integer>> updatedAbbreviatedValues = new HashMap<>();
		for (Map.Entry<String, ? extends List<String>> entry : updatedValuesForChangedPaths.entrySet()) {
			Integer abbreviatedUniformPath = abbreviationMap.get(entry.getKey());
			ArrayList<Integer> abbreviatedFileNames = entry.getValue().stream()
					.map(abbreviationMap::get)
					.collect(Collectors.toCollection(ArrayList::new));
			updatedAbbreviatedValues.put(abbreviatedUniformPath, abbreviatedFileNames);
		}
		List<Integer> removedAbbreviatedPaths = removedPaths.stream()
				.map(abbreviationMap::get)
				.collect(Collectors.toList());

		// Updating the delegate keeps the forward map (path to names) and the backward map (name
		// to paths) consistent.
		delegate.updateValues(updatedAbbreviatedValues, removedAbbreviatedPaths);
	}

	/**
	 * Returns all {@code uniformPaths} of all files that include any file with any name stored in
	 * {@code potentiallyIncludedFileNames}.
	 *
	 * @param potentiallyIncludedFileNames the file names for which an dependency to other files should be returned
	 * @return a list with one entry per {@code fileName} in {@code potentiallyIncludedFileNames} in the same order,
	 * where the entry might be {@code null} if no dependency for the given file name is stored, or, if there are
	 * dependencies, a list of {@code uniformPaths} of all previously stored files that included the given file name.
	 */
	public List<@Nullable List<String>> getPathsIncludingFileNames(List<String> potentiallyIncludedFileNames) throws StorageException {
		// The result is positional: entry i belongs to potentiallyIncludedFileNames[i].
		List<Integer> abbreviatedFileNames = store.getAbbreviator().abbreviate(potentiallyIncludedFileNames);
		List<@Nullable ArrayList<Integer>> abbreviatedResultLists = delegate.getKeysForValues(abbreviatedFileNames);
		// All paths are unabbreviated in one batch rather than one list at a time.
		Set<Integer> allAbbreviatedPaths = new HashSet<>();
		abbreviatedResultLists.stream()
				.filter(Objects::nonNull)
				.forEach(allAbbreviatedPaths::addAll);
		Map<Integer, String> unabbreviationMap = store.getAbbreviator()
				.buildUnabbreviationMap(allAbbreviatedPaths);

		List<@Nullable List<String>> result = new ArrayList<>();
		for (ArrayList<Integer> abbreviatedResultList : abbreviatedResultLists) {
			if (abbreviatedResultList == null) {
				// A null placeholder keeps the positions aligned, and callers must skip it.
				result.add(null);
				continue;
			}
			result.add(abbreviatedResultList.stream().map(unabbreviationMap::get).collect(Collectors.toList()));
		}
		return result;
	}

	/** To extract all data */
	@VisibleForTesting
	public Map<String, List<String>> getAllEntriesByUniformPath() throws StorageException {
		Map<Integer, ArrayList<Integer>> allForwardEntries = delegate.getAllForwardEntries();
		Map<String, List<String>> result = unabbreviateMap(allForwardEntries);
		return result;
	}

	/** To extract all data */
	@VisibleForTesting
	public Map<String, List<String>> getAllEntriesByIncludedFilename() throws StorageException {
		Map<Integer, ArrayList<Integer>> allForwardEntries = delegate.getAllBackwardEntries();
		Map<String, List<String>> result = unabbreviateMap(allForwardEntries);
		return result;
	}

	// Despite the parameter name, this method is used for both forward and backward entries.
	private @NonNull Map<String, List<String>> unabbreviateMap(Map<Integer, ArrayList<Integer>> allForwardEntries) throws StorageException {
		Set<Integer> allAbbreviatedKeyAndValues = new HashSet<>();
		allForwardEntries.keySet().forEach(allAbbreviatedKeyAndValues::add);
		allForwardEntries.values().forEach(allAbbreviatedKeyAndValues::addAll);
		Map<Integer, String> unabbreviationMap = store.getAbbreviator()
				.buildUnabbreviationMap(allAbbreviatedKeyAndValues);
		Map<String, List<String>> result = new HashMap<>();
		for (Map.Entry<Integer, ArrayList<Integer>> entry : allForwardEntries.entrySet()) {
			String key = unabbreviationMap.get(entry.getKey());
			List<String> value = entry.getValue().stream().map(unabbreviationMap::get).collect(Collectors.toList());
			result.put(key, value);
		}
		return result;
	}


}
