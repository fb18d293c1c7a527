/*
 * Keeps the path-by-name index in step with each content delta: it gathers the file names of every
 * changed or deleted path, loads their stored entries in one read, applies additions and then
 * deletions to a map keyed by file name, and writes that map back in one call. Entries are changed
 * in place, and each gets the scheduling commit's timestamp.
 */
package com.melnevo.index.repository.history.match.name;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.resource.TokenElementIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Class to update the PathByNameIndex after a delta. */
public class PathByNameIndexUpdater extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private PathByNameIndex pathIndex;

	@Override
	public void execute() throws StorageException {
		// The set drops repeated names, so "a/Foo.java" and "b/Foo.java" cause only one lookup of
		// "Foo.java".
		Set<String> uniqueFileNames = new HashSet<>(PathByNameIndex.extractNamesFromPaths(contentDelta.getAllKeysAsStrings()));
		// Names with no stored entry come back as null values, which createFileToEntryMap leaves
		// out of the map.
		Map<String, PathEntry> pathEntriesByFileName = createFileToEntryMap(pathIndex.getPathsByNames(new ArrayList<>(uniqueFileNames)));

		updateKeys(pathEntriesByFileName, contentDelta.getAddedOrChangedKeysAsStrings(), false);
		// Both passes work on the same map, so deletions see entries that the additions pass just
		// created or updated.
		updateKeys(pathEntriesByFileName, contentDelta.getDeletedKeysAsStrings(), true);

		// Every loaded or created entry is written back, including ones the delta left unchanged.
		pathIndex.setPathByNameEntries(new PairList<>(pathEntriesByFileName));
	}

	/**
	 * Processes the delta by extracting the file name from the path.
	 */
	private void updateKeys(Map<String, PathEntry> pathEntriesByFileName, List<String> pathsFromContentDelta,
			boolean isDeletedKey) {
		for (String pathFromDelta : pathsFromContentDelta) {
			String fileName = PathByNameIndex.extractNameFromPath(pathFromDelta);
			// The lookup is against the shared map, so a second added path with the same name
			// finds the entry created for the first.
			PathEntry pathEntry = pathEntriesByFileName.get(fileName);
			if (isDeletedKey) {
				processDeletedKey(pathEntriesByFileName, pathFromDelta, fileName, pathEntry);
			} else {
				processAddedOrChangedKey(pathEntriesByFileName, pathFromDelta, fileName, pathEntry);
			}
		}
	}

	/**
	 * Creates a map that associates each filename with its corresponding
	 * {@link PathEntry} so it can be updated.
	 */
	private static Map<String, PathEntry> createFileToEntryMap(List<PathEntry> pathEntries) {
		Map<String, PathEntry> pathEntriesByFileName = new HashMap<>();
		for (PathEntry pathEntry : pathEntries) {
			if (pathEntry != null) {
				pathEntriesByFileName.put(pathEntry.getFileName(), pathEntry);
			}
		}
		return pathEntriesByFileName;
	}

	private void processAddedOrChangedKey(Map<String, PathEntry> result, String changedKey, String updatedName,
			@Nullable PathEntry pathEntry) {
		if (pathEntry == null) {
			PathEntry existingPathEntry = result.get(updatedName);
			if (existingPathEntry != null) {
				existingPathEntry.addPathWithTimestamp(changedKey, getSchedulingCommit().getTimestamp());
			} else {
				// The new entry takes its file name from the path, which matches the map key it is
				// stored under.
				result.put(updatedName, new PathEntry(changedKey, getSchedulingCommit().getTimestamp()));
			}
		} else {
			// A path that is still live keeps its first added timestamp, while a deleted path gets
			// a new open interval.
			pathEntry.addPathWithTimestamp(changedKey, getSchedulingCommit().getTimestamp());
			result.put(updatedName, pathEntry);
		}
	}

	private void processDeletedKey(Map<String, PathEntry> result, String deletedKey, String deletedName, PathEntry pathEntry) throws AssertionError {
		// A deletion for a name with no entry is only logged, and nothing is stored for it.
		if (pathEntry == null) {
			LOGGER.error("Error in updating path index for deletions. No previous path entry found for deleted file: '"
							+ deletedName + "'. Skipping entry.");
			return;
		}
		// markPathAsDeleted does nothing for a path that the entry does not hold.
		pathEntry.markPathAsDeleted(deletedKey, getSchedulingCommit().getTimestamp());
		result.put(deletedName, pathEntry);
	}
}
