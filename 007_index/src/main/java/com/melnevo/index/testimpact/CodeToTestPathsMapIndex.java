package com.melnevo.index.testimpact;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * An index that maps code paths to the set of test paths associated with them.
 */
@Index(name = "code-paths-to-tests", options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class CodeToTestPathsMapIndex implements IProjectIndex {

	// Stored values are HashSets because the value index serializes them.
	private final ValueIndex<HashSet<String>> delegate;

	public CodeToTestPathsMapIndex(IStore store) {
		this.delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Returns the flat list of test paths stored for the given {@code codeUniformPaths}.
	 */
	public List<String> getFlatListOfContainedTestPaths(List<String> codeUniformPaths) throws StorageException {
		List<String> results = new ArrayList<>();
		// Code paths without an entry come back as null and are skipped; duplicates across code
		// paths are kept, so a test may appear several times.
		delegate.getValues(codeUniformPaths).stream().filter(Objects::nonNull).forEach(results::addAll);
		return results;
	}

	/**
	 * Stores the given mappings from code to test paths in the index. Mappings with the same code path are merged.
	 */
	public void setCodeToTestPathMappings(PairList<String, HashSet<String>> codeToTestPathMappings)
			throws StorageException {
		// Duplicate code paths in the input are combined by union, e.g. a to {t1} and a to {t2}
		// becomes a to {t1, t2}.
		Map<String, HashSet<String>> mergedCodeToTestPathMappings = codeToTestPathMappings.toMap(
				(existingPaths, newPaths) -> CollectionUtils.unionSet(existingPaths, newPaths)
		);

		// Overwrites any stored set for these code paths rather than merging with it.
		delegate.setValues(new PairList<>(mergedCodeToTestPathMappings));
	}

	/** Removes the code paths from the index. */
	public void removeCodeToTestPathsMappings(List<String> codeUniformPaths) throws StorageException {
		delegate.removeValues(codeUniformPaths);
	}

	/** Returns all test paths stored for the given {@code uniformPath} code path. */
	public @Nullable Set<String> getTestPaths(String uniformPath) throws StorageException {
		// Returns null if the code path has no entry.
		return delegate.getValue(uniformPath);
	}

}
