package com.melnevo.index.architecture.incremental;

import com.melnevo.index.architecture.assessment.shared.Dependency;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.architecture.scope.ArchitectureDefinitionReader;
import com.melnevo.index.architecture.scope.ComponentNode;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.dependencies.TypeIndex;
import com.melnevo.index.resource.TokenElementInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;

/** Collection of utility methods for incremental analysis. */
public class ArchitectureAnalysisUtils {

	/** Filters the given list to only contain paths of architectures. */
	static List<String> filterArchitectureFiles(List<String> keys) {
		// Keeps the input order; an empty input yields an empty list.
		return keys.stream().filter(UniformPathUtils::isArchitectureFile).toList();
	}

	/**
	 * Parses the given architecture element info and returns the contents represented as an
	 * {@link ArchitectureDefinition}.
	 */
	public static ArchitectureDefinition getArchitectureDefinition(List<TokenElementInfo> architecturesBatch)
			throws SolmeRioException {
		// Callers must use batches of size 1; any other size fails this assertion rather than
		// parsing only part of the batch.
		CCSMAssert.isTrue(architecturesBatch.size() == 1, "Expected exactly 1 element");
		TokenElementInfo architectureElement = CollectionUtils.getAny(architecturesBatch);
		// Fails fast with a NullPointerException if the batch holds a null element.
		String uniformPath = Objects.requireNonNull(architectureElement).getUniformPath();
		// Guards against parsing a non-architecture file as an architecture definition.
		CCSMAssert.isTrue(UniformPathUtils.isArchitectureFile(uniformPath),
				"Expecting architecture file, but was: " + uniformPath);
		return ArchitectureDefinitionReader.read(uniformPath, architectureElement.getText());
	}

	/**
	 * Takes a list of dependency DTOs and the corresponding architecture definition, and converts them into a
	 * comprehensive list of {@link Dependency} objects, which are fully linked with both the source and target
	 * components of the architecture.
	 *
	 * @param valueClasses The list of {@link DependencyValueClass} objects
	 * @return A list of {@link Dependency} objects representing the relationships between components, including
	 *         associated policies and dependencies.
	 */
	public static List<Dependency> convertDependencyObjects(ArchitectureDefinition architecture,
			List<DependencyValueClass> valueClasses) {
		List<Dependency> dependencies = new ArrayList<>();
		for (DependencyValueClass dependencyDTO : valueClasses) {
			// Components are looked up by the names stored in the DTO; if a name is not in the
			// definition, the lookup result is passed to Dependency unchecked.
			ComponentNode source = architecture.getComponentByName(dependencyDTO.getSourceComponentName());
			ComponentNode target = architecture.getComponentByName(dependencyDTO.getTargetComponentName());
			Dependency dependency = new Dependency(source, target, dependencyDTO.getPolicyType(),
					dependencyDTO.getAssessmentType(), dependencyDTO.getDependencies(),
					dependencyDTO.getToleratedDependencies());
			dependencies.add(dependency);
		}
		return dependencies;
	}

	/** Adds all third-party dependencies from the type dependencies as empty maps. */
	public static void addThirdPartyDependencies(TypeIndex typeIndex, Map<String, ListMap<String, ElementLocation>> result,
			TypeDependencies typeDependencies) throws StorageException {
		// Types already present in the result are skipped, so existing entries are never
		// overwritten by an empty map.
		List<String> types = typeDependencies.getDependencies().stream().filter(t -> !result.containsKey(t)).toList();
		// Only types the type index reports as missing are treated as third-party; for each, an
		// empty location map is added.
		List<String> missingTypes = typeIndex.getMissingTypes(types);
		for (String type : missingTypes) {
			result.put(type, new ListMap<>());
		}
	}

}
