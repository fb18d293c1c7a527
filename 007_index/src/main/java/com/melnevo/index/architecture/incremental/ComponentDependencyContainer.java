package com.melnevo.index.architecture.incremental;

import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.index.architecture.assessment.shared.TypeDependency;
import com.melnevo.index.dependencies.DependencyListIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Caches the file and type dependencies of the matched files and types and determines the dependencies which existed
 * at the last commit but no longer exist.
 */
public class ComponentDependencyContainer {

	/** Type scope dependencies index of the last commit. */
	private final ArchitectureTypeDependenciesIndex typeDependenciesIndexLastCommit;
	/**
	 * Index of the current commit, read for the file scope deletion check.
	 */
	private final DependencyListIndex dependencyListIndex;
	/**
	 * Index of the last commit; its lists are compared element-wise with the current index.
	 */
	private final DependencyListIndex dependencyListIndexLastCommit;
	private final KeyDelta fileScopeDelta;
	private final KeyDelta typeScopeDelta;
	/**
	 * Lazily filled; null means not yet computed, an empty map means computed with no
	 * dependencies.
	 */
	private SetMap<String, String> changedTypeDependencies;
	/**
	 * Lazily filled cache; null until the first call, then returned unchanged on later calls.
	 */
	private PairList<String, String> deletedTypeDependencies;
	private PairList<String, String> deletedFileDependencies;

	/**
	 * Dependency between two components together with the underlying {@link TypeDependency}s.
	 */
	public record ComponentDependency(String sourceComponent, String targetComponent,
									  List<TypeDependency> typeDependencies) {
		/**
		 * Mutates the list passed at construction, so callers must supply a modifiable list.
		 */
		public void addTypeDependency(TypeDependency dependency) {
			this.typeDependencies.add(dependency);
		}
	}

	/*
	 * Map that stores the type dependencies of the matched types. Map keys are the FQNs of requesting types.
	 */
	private final SetMap<String, String> typeDependenciesCache = new SetMap<>();

	/*
	 * Map from uniform path to list of required uniform path.
	 */
	private final SetMap<String, String> fileDependenciesCache = new SetMap<>();

	public ComponentDependencyContainer(KeyDelta fileScopeDelta, KeyDelta typeScopeDelta,
										ArchitectureFileDependenciesIndex fileDependenciesIndex,
										ArchitectureTypeDependenciesIndex typeDependenciesIndex,
										ArchitectureTypeDependenciesIndex typeScopeIndexLastCommit,
										DependencyListIndex dependencyIndex,
										DependencyListIndex dependencyIndexLastCommit,
										Set<String> matchedFiles, Set<String> matchedTypes) throws StorageException {
		this.fileScopeDelta = fileScopeDelta;
		this.typeScopeDelta = typeScopeDelta;
		this.dependencyListIndex = dependencyIndex;
		this.dependencyListIndexLastCommit = dependencyIndexLastCommit;
		this.typeDependenciesIndexLastCommit = typeScopeIndexLastCommit;

		// Only matched files and types are cached, so later lookups for other keys find nothing.
		fileDependenciesCache.addAll(fileDependenciesIndex.getDependencies(new ArrayList<>(matchedFiles)));
		typeDependenciesCache.addAll(typeDependenciesIndex.getDependencies(new ArrayList<>(matchedTypes)));
	}

	/**
	 * Gets the dependencies from the cache. If the cache does not have an entry for a path, it is not included in the
	 * result map. File scoped dependencies can only be retrieved for matched paths and type scoped dependencies for
	 * matched types.
	 *
	 * @param fileBased denotes the dependency cache (file based or type based) from which to retrieve the
	 *                  dependencies
	 * @param paths     for which to retrieve and returns the dependencies for
	 * @return a map where the keys are all paths for which dependencies were found in the cache. Map values are the
	 * dependencies of the key.
	 */
	public SetMap<String, String> getDependencies(boolean fileBased, List<String> paths) throws StorageException {
		if (fileBased) {
			return getDependenciesFromCache(fileDependenciesCache, paths);
		}
		return getDependenciesFromCache(typeDependenciesCache, paths);
	}

	/**
	 * Gets the dependencies from the cache and puts them into a map, if they exist for the specific path
	 *
	 * @param dependencies map of all dependencies (either file or type)
	 * @param paths        to filter for
	 * @return the dependencies for the paths
	 */
	private static SetMap<String, String> getDependenciesFromCache(
			SetMap<String, String> dependencies, List<String> paths
	) {
		SetMap<String, String> result = new SetMap<>();
		for (String path : paths) {
			// Paths without a cache entry are left out instead of mapped to an empty set.
			Set<String> collection = dependencies.getCollection(path);
			if (collection != null) {
				result.addAll(path, collection);
			}
		}
		return result;
	}

	/**
	 * Gets the dependencies which existed at the last commit but no longer exist, based on the changed keys.
	 *
	 * @param fileBased denotes the dependency cache (file based or type based) from which to retrieve the
	 *                  dependencies
	 * @return a list of pairs where the first element is the source and the second is the no longer existing target
	 */
	public PairList<String, String> getDeletedComponentDependencies(boolean fileBased) throws StorageException {
		if (fileBased) {
			return getDeletedFileDependencies();
		} else {
			return getDeletedTypeDependencies();
		}

	}

	/**
	 * Results are cached for the lifetime of the container, so the deltas must not change after
	 * the first call.
	 */
	private synchronized PairList<String, String> getDeletedTypeDependencies() throws StorageException {
		if (deletedTypeDependencies != null) {
			return deletedTypeDependencies;
		}
		deletedTypeDependencies = new PairList<>();

		// All delta keys are read here, while only added or changed keys have current
		// dependencies; a removed key therefore reports every last commit dependency as deleted.
		List<String> addedOrChangedKeysAsStrings = typeScopeDelta.getAllKeysAsStrings();
		SetMap<String, String> scopeLastCommit = typeDependenciesIndexLastCommit.getDependencies(
				addedOrChangedKeysAsStrings);
		for (Map.Entry<String, Set<String>> entry : scopeLastCommit.entrySet()) {
			Set<String> dependencies = getChangedTypeDependencies().getCollectionOrEmpty(entry.getKey());
			// For example, last commit {A, B, C} and current {A, C} gives the deleted pair (key,
			// B).
			HashSet<String> deletedDependencies = CollectionUtils.differenceSet(entry.getValue(), dependencies);
			for (String dependency : deletedDependencies) {
				deletedTypeDependencies.add(entry.getKey(), dependency);
			}
		}

		return deletedTypeDependencies;
	}

	private synchronized PairList<String, String> getDeletedFileDependencies() throws StorageException {
		if (deletedFileDependencies == null) {
			deletedFileDependencies = new PairList<>();

			List<String> uniformPaths = fileScopeDelta.getAllKeysAsStrings();
			// Both lists are looked up with the same paths, so index i refers to the same path in
			// each.
			List<@Nullable ArrayList<String>> dependenciesLastCommit = dependencyListIndexLastCommit.getDependencies(
					uniformPaths);
			List<@Nullable ArrayList<String>> currentDependencies = dependencyListIndex.getDependencies(uniformPaths);

			for (int i = 0; i < currentDependencies.size(); i++) {
				List<String> lastCommitDependencies = dependenciesLastCommit.get(i);
				// A path absent at the last commit cannot have lost any dependency.
				if (lastCommitDependencies == null) {
					continue;
				}

				List<String> currentDependencyList = currentDependencies.get(i);
				// A path absent now has lost all of its last commit dependencies.
				if (currentDependencyList == null) {
					currentDependencyList = Collections.emptyList();
				}

				HashSet<String> deletedDependencies = CollectionUtils.differenceSet(lastCommitDependencies,
						currentDependencyList);
				String key = uniformPaths.get(i);
				for (String dependency : deletedDependencies) {
					deletedFileDependencies.add(key, dependency);
				}
			}
		}

		return deletedFileDependencies;
	}

	private synchronized SetMap<String, String> getChangedTypeDependencies() throws StorageException {
		if (changedTypeDependencies == null) {
			List<String> addedOrChangedKeysAsStrings = typeScopeDelta.getAddedOrChangedKeysAsStrings();
			// Reads the type cache, so only matched types yield current dependencies.
			changedTypeDependencies = getDependencies(false, addedOrChangedKeysAsStrings);
		}
		return changedTypeDependencies;
	}
}
