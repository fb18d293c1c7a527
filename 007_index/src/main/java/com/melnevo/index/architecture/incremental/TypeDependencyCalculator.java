package com.melnevo.index.architecture.incremental;

import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.dependencies.TypeDependencyIndex;
import com.melnevo.index.dependencies.TypeIndex;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Helper class for calculating type dependencies for architecture policies.
 */
public class TypeDependencyCalculator {

	/** Type index used to retrieve dependencies of all types. */
	private final TypeDependencyIndex typeDependencyIndex;

	/** Type index to retrieve type locations. */
	private final TypeIndex typeIndex;

	/**
	 * Constructor for {@link TypeDependencyCalculator}.
	 */
	public TypeDependencyCalculator(TypeDependencyIndex typeDependencyIndex, TypeIndex typeIndex) {
		this.typeDependencyIndex = typeDependencyIndex;
		this.typeIndex = typeIndex;
	}

	/**
	 * Collects the dependency locations of each type and adds the third party dependencies using the
	 * {@link TypeDependencyCalculator#typeIndex}.
	 *
	 * @param allTypeDependencies Type dependencies as calculated by the {@link TypeDependencyIndex}
	 * @return dependencies for each requested type. The inner map maps from the FQN of a required type to the
	 * locations in the type specified by the key.
	 */
	public Map<String, ListMap<String, ElementLocation>> createDependencies(List<TypeDependencies> allTypeDependencies)
			throws StorageException {
		Map<String, ListMap<String, ElementLocation>> result = new HashMap<>();
		for (TypeDependencies typeDependencies : allTypeDependencies) {
			String type = typeDependencies.getType();
			// Several entries of the same type are merged into one map.
			ListMap<String, ElementLocation> dependencyLocations = result.computeIfAbsent(type, k -> new ListMap<>());
			typeDependencies.getDependencyLocations().forEach(dependencyLocations::addAll);
			// Third party dependencies go directly into the result map next to the type entries.
			ArchitectureAnalysisUtils.addThirdPartyDependencies(typeIndex, result, typeDependencies);
		}

		return result;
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
