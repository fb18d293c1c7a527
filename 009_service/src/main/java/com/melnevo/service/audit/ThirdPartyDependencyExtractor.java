package com.melnevo.service.audit;

import com.melnevo.index.dependencies.DependencyListIndex;
import com.melnevo.index.resource.TokenElementIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Derives the third party packages from all dependencies of the project to
 * the third party packages.
 */
public class ThirdPartyDependencyExtractor {

	private String dependencySearchString;
	private DependencyListIndex dependencyIndex;
	private int maxPackageDepth;

	/**
	 * Uniform paths of all files contained in the version under consideration.
	 */
	private Set<String> contentIndexKeys;

	public ThirdPartyDependencyExtractor(ProjectStorageSystem storageSystem,
			HistoryAccessOption historyAccessOption,
			String dependencySearchString,
			int maxPackageDepth)
			throws StorageException {
		dependencyIndex = storageSystem
				.openProjectIndex(DependencyListIndex.class, "dependencies",
						historyAccessOption);

		TokenElementIndex contentIndex = storageSystem.openProjectIndex(
				TokenElementIndex.class, "content",
				historyAccessOption);
		// Copied into a HashSet so that the set difference per file uses hash lookups.
		contentIndexKeys = new HashSet<>(contentIndex.getAllUniformPaths());

		this.dependencySearchString = dependencySearchString;
		this.maxPackageDepth = maxPackageDepth;
	}

	/**
	 * Retrieves all dependencies to 3rd party packages for the whole system
	 */
	public Set<String> retrieveAllDependencies() throws StorageException {
		Set<String> allDependencies = new HashSet<>();

		for (ArrayList<String> dependencyList : dependencyIndex
				.getAllDependencies().extractSecondList()) {
			allDependencies.addAll(dependencyList);
		}

		// Order matters: in-project paths are removed first, then the prefix filter runs on full
		// names, and the cropping comes last.
		return new HashSet<>(cropPackageDepth(filter(get3rdPartyDependencies(allDependencies))));
	}

	/**
	 * Retrieves all dependencies to 3rd party packages for the given file
	 */
	public Set<String> retrieveDependencies(String uniformPath) throws StorageException {
		List<String> fileDependencies = dependencyIndex.getDependencies(uniformPath);
		// A file with no index entry gives an empty, modifiable set instead of null, so callers
		// can check isEmpty directly.
		if (fileDependencies == null) {
			return new HashSet<>();
		}
		return cropPackageDepth(filter(get3rdPartyDependencies(fileDependencies)));
	}

	/**
	 * A depth of -1 keeps full names and 0 drops them all; otherwise names are cut to that many
	 * segments, and names that merge after cutting are counted once, since the result is a set.
	 */
	private Set<String> cropPackageDepth(Set<String> dependencies) {
		if (maxPackageDepth == -1) {
			return dependencies;
		}
		Set<String> result = new HashSet<>();
		if (maxPackageDepth == 0) {
			return result;
		}
		return new HashSet<>(CollectionUtils.map(dependencies, dependency -> cropPackageDepth(dependency)));
	}

	/**
	 * ordinalIndexOf finds the n-th dot; with depth 2, "org.apache.commons.io" becomes
	 * "org.apache". Names with fewer dots stay unchanged.
	 */
	private String cropPackageDepth(String dependency) {
		int position = StringUtils
				.ordinalIndexOf(dependency,
						".",
						maxPackageDepth);
		if (position == -1) {
			return dependency;
		}
		return dependency.substring(0, position);
	}

	/**
	 * A null search string turns filtering off; otherwise only names starting with it are kept,
	 * compared with case.
	 */
	private Set<String> filter(Set<String> dependencies) {
		if (dependencySearchString == null) {
			return dependencies;
		}
		return CollectionUtils.filterToSet(dependencies,
				d -> d.startsWith(dependencySearchString));
	}

	/**
	 * Dependencies from a file which lead to some other file in the project
	 * are still part of the dependency index. We thus remove all dependencies
	 * which refer to a file within the project, as these do not help in finding
	 * the third party packages we depend upon.
	 */
	private Set<String> get3rdPartyDependencies(Collection<String> dependencies) {
		// Any dependency that is the exact path of a project file is dropped; other names remain,
		// as they are read as third-party.
		return CollectionUtils.differenceSet(dependencies,
				new Collection[] { contentIndexKeys });
	}
}
