package com.melnevo.index.architecture.incremental;

import com.melnevo.index.dependencies.DependencyAnalysisFactory;
import com.melnevo.index.dependencies.IFileDependencyFilteringStrategy;
import com.melnevo.index.dependencies.ProjectModuleIndex;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.dependencies.TypeDependencyIndex;
import com.melnevo.index.dependencies.TypeIndex;
import com.melnevo.index.dependencies.TypeLookupEnvironmentFactory;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Helper class for calculating file dependencies for architecture policies.
 */
public class FileDependencyCalculator {

	/** Type index used to retrieve dependencies of all types. */
	private final TypeDependencyIndex typeDependencyIndex;

	/** Type index to retrieve type locations. */
	private final TypeIndex typeIndex;

	/** Lookup map to get the uniform path(s) for a type. */
	private final ListMap<String, String> typeToFilesLookup;

	/** A factory class for type lookup environments */
	private final TypeLookupEnvironmentFactory typeLookupEnvironmentFactory;

	/**
	 * Constructor for {@link FileDependencyCalculator}.
	 */
	public FileDependencyCalculator(TypeDependencyIndex typeDependencyIndex, TypeIndex typeIndex,
									ProjectModuleIndex projectModuleIndex) throws StorageException {
		this.typeDependencyIndex = typeDependencyIndex;
		this.typeIndex = typeIndex;
		// The lookup is read once here, so later type index changes are not seen by this
		// calculator.
		this.typeToFilesLookup = typeIndex.getTypeFileLookupMap();
		this.typeLookupEnvironmentFactory = new TypeLookupEnvironmentFactory(typeIndex, projectModuleIndex);
	}

	/**
	 * Maps type-based dependencies to file-based dependencies using the {@link FileDependencyCalculator#typeToFilesLookup}.
	 *
	 * @param typeDependenciesByPath type dependencies for each uniform path
	 * @return dependencies for each uniform path. The inner map maps from the FQN of a required file (as uniform path)
	 * to the locations in the file specified by the given key.
	 */
	public Map<String, ListMap<String, ElementLocation>> createDependencies(
			PairList<String, ArrayList<TypeDependencies>> typeDependenciesByPath
	) throws StorageException {
		Map<String, ListMap<String, ElementLocation>> result = new HashMap<>();
		for (Pair<String, ArrayList<TypeDependencies>> pathAndTypeDependencies : typeDependenciesByPath) {
			String path = pathAndTypeDependencies.getFirst();
			List<TypeDependencies> typeDependencies = pathAndTypeDependencies.getSecond();

			// Paths without type dependencies still get an empty entry, so they appear in the
			// result.
			if (typeDependencies.isEmpty()) {
				result.put(path, new ListMap<>());
			}

			for (TypeDependencies typeDependency : typeDependencies) {
				// Third party dependencies go directly into the result map shared with the file
				// entries.
				ArchitectureAnalysisUtils.addThirdPartyDependencies(typeIndex, result, typeDependency);
				ListMap<String, ElementLocation> dependencyLocations = getFileDependenciesWithLocations(path,
						typeDependency, typeToFilesLookup, typeLookupEnvironmentFactory);
				// Merges with entries from earlier type dependencies of the same path.
				ListMap<String, ElementLocation> entries = result.getOrDefault(path, new ListMap<>());
				entries.addAll(dependencyLocations);
				result.put(path, entries);
			}
		}

		return result;
	}

	private static ListMap<String, ElementLocation> getFileDependenciesWithLocations(
			String path, TypeDependencies typeDependencies,
			ListMap<String, String> typeToFilesLookup,
			TypeLookupEnvironmentFactory typeLookupEnvironmentFactory
	) {
		ListMap<String, ElementLocation> dependencyLocations = new ListMap<>();

		Map<String, List<ElementLocation>> typeDependencyLocations = typeDependencies.getDependencyLocations();
		addAsFileDependencyLocations(path, typeToFilesLookup, dependencyLocations, typeDependencyLocations,
				typeLookupEnvironmentFactory);

		return dependencyLocations;
	}

	/**
	 * Maps the dependency locations of the types required by the given file to the files of these types. Types
	 * without a matching file are kept as they are.
	 */
	private static void addAsFileDependencyLocations(
			String path, ListMap<String, String> typeToFilesLookup,
			ListMap<String, ElementLocation> fileDependencyLocations,
			Map<String, List<ElementLocation>> typeDependencyLocations,
			TypeLookupEnvironmentFactory typeLookupEnvironmentFactory) {
		IFileDependencyFilteringStrategy typeDependencyMappingStrategy = DependencyAnalysisFactory
				.createTypeDependencyMappingStrategy(ELanguage.fromPath(path));
		for (Map.Entry<String, List<ElementLocation>> entry : typeDependencyLocations.entrySet()) {
			String type = entry.getKey();
			List<ElementLocation> locations = entry.getValue();

			Collection<String> files = typeDependencyMappingStrategy
					.filterDependencies(path, typeToFilesLookup.getCollectionOrEmpty(type),
							typeLookupEnvironmentFactory);

			// Types not resolving to any file are kept under their type name, e.g. library types.
			if (files.isEmpty()) {
				files = Collections.singletonList(type);
			}
			for (String file : files) {
				addLocations(path, fileDependencyLocations, file, locations);
			}
		}
	}

	private static void addLocations(String path, ListMap<String, ElementLocation> fileDependencyLocations,
									 String file, List<ElementLocation> locations) {
		for (ElementLocation location : locations) {
			// Only locations inside the requesting file are kept; others are dropped.
			if (path.equals(location.getUniformPath())) {
				fileDependencyLocations.add(file, location);
			}
		}
	}

	/**
	 * Get third-party dependencies for the given paths.
	 */
	public List<String> getThirdPartyDependencies(List<String> uniformPaths) throws StorageException {
		// Avoids an index lookup for an empty request.
		if (uniformPaths.isEmpty()) {
			return Collections.emptyList();
		}

		List<TypeDependencies> allTypeDependencies = typeDependencyIndex.getTypeDependencies(uniformPaths);
		return allTypeDependencies.stream().map(TypeDependencies::getDependencies).flatMap(Collection::stream)
				.toList();
	}
}
