package com.melnevo.index.dependencies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class of the indexes that store file dependencies, with the upkeep of the inverse dependency index (each file
 * mapped to the files that depend on it) from the forward dependency index.
 */
public abstract class DependencyIndexBase extends ProjectIndexWithDynamicNameBase {

	/** Constructor. */
	protected DependencyIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Removes the given files as depending files from the inverse index, following their dependencies as currently
	 * stored in the forward index. Must be called before the forward index is updated.
	 */
	public static void removeInverseDependencies(DependencyListIndex dependencyIndex,
			DependencyListIndex inverseDependencyIndex, List<String> uniformPaths) throws StorageException {
		Map<String, Set<String>> removedSourcesByTarget = new LinkedHashMap<>();
		List<ArrayList<String>> dependencies = dependencyIndex.getDependencies(uniformPaths);
		for (int i = 0; i < uniformPaths.size(); i++) {
			if (dependencies.get(i) == null) {
				continue;
			}
			for (String target : dependencies.get(i)) {
				removedSourcesByTarget.computeIfAbsent(target, key -> new HashSet<>()).add(uniformPaths.get(i));
			}
		}

		List<String> targets = new ArrayList<>(removedSourcesByTarget.keySet());
		List<ArrayList<String>> inverseDependencies = inverseDependencyIndex.getDependencies(targets);
		PairList<String, ArrayList<String>> changed = new PairList<>();
		List<String> emptied = new ArrayList<>();
		for (int i = 0; i < targets.size(); i++) {
			ArrayList<String> sources = inverseDependencies.get(i);
			if (sources == null || !sources.removeAll(removedSourcesByTarget.get(targets.get(i)))) {
				continue;
			}
			if (sources.isEmpty()) {
				emptied.add(targets.get(i));
			} else {
				changed.add(targets.get(i), sources);
			}
		}
		inverseDependencyIndex.removeDependencies(emptied);
		inverseDependencyIndex.setDependencies(changed);
	}

	/**
	 * Adds the files of the given forward dependencies as depending files to the inverse index. Only targets among the
	 * given existing files are recorded.
	 */
	public static void updateInverseDependencyIndex(DependencyListIndex inverseDependencyIndex,
			PairList<String, ArrayList<String>> fileDependencies, Collection<String> existingUniformPaths)
			throws StorageException {
		Set<String> existing = new HashSet<>(existingUniformPaths);
		Map<String, Set<String>> addedSourcesByTarget = new LinkedHashMap<>();
		for (int i = 0; i < fileDependencies.size(); i++) {
			for (String target : fileDependencies.getSecond(i)) {
				if (existing.contains(target)) {
					addedSourcesByTarget.computeIfAbsent(target, key -> new HashSet<>()).add(fileDependencies.getFirst(i));
				}
			}
		}

		List<String> targets = new ArrayList<>(addedSourcesByTarget.keySet());
		List<ArrayList<String>> inverseDependencies = inverseDependencyIndex.getDependencies(targets);
		PairList<String, ArrayList<String>> changed = new PairList<>();
		for (int i = 0; i < targets.size(); i++) {
			ArrayList<String> sources = inverseDependencies.get(i);
			if (sources == null) {
				sources = new ArrayList<>();
			}
			Set<String> present = new HashSet<>(sources);
			for (String source : addedSourcesByTarget.get(targets.get(i))) {
				if (present.add(source)) {
					sources.add(source);
				}
			}
			changed.add(targets.get(i), sources);
		}
		inverseDependencyIndex.setDependencies(changed);
	}
}
