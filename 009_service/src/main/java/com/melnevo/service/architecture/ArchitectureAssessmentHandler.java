/*
 * Runs an architecture assessment against a type dependency index and writes the result into the
 * given definition, returning that same object. The steps run in a fixed order: collect type
 * names, map them to components using the parallel executor, wrap that mapping, and compute all
 * dependencies within the given scope. Those dependencies then feed the annotator, which assesses
 * and annotates. Which type names are collected depends on whether the architecture is file based.
 */
package com.melnevo.service.architecture;

import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.index.architecture.assessment.ArchitectureAnnotator;
import com.melnevo.index.architecture.assessment.ArchitectureAssessor;
import com.melnevo.index.architecture.assessment.TypeToComponentMapper;
import com.melnevo.index.architecture.assessment.shared.Dependency;
import com.melnevo.index.architecture.incremental.TypeComponentMapping;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.dependencies.TypeDependencyIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Handler for assessing the architecture model.
 */
public class ArchitectureAssessmentHandler {

	/**
	 * Runs the architecture assessment, annotates the given {@link ArchitectureDefinition} with the result and
	 * returns it.
	 */
	public static ArchitectureDefinition getArchitectureDefinition(ArchitectureDefinition architecture,
																   ListMap<String, String> typeToFilesLookup,
																   TypeDependencyIndex typeDependencyIndex,
																   SetMap<String, String> scope,
																   IParallelTaskExecutor parallelTaskExecutor) throws SolmeRioException {
		// The mapper receives the complete type list before the TypeComponentMapping is built from
		// it, and both the assessor and the annotator read that mapping.
		TypeToComponentMapper mapper = new TypeToComponentMapper(architecture, parallelTaskExecutor);
		mapper.map(getTypes(architecture, typeDependencyIndex, typeToFilesLookup));
		TypeComponentMapping typeComponentMapping = new TypeComponentMapping(mapper);
		UnmodifiableList<Dependency> allDependencies = new ArchitectureAssessor(architecture, scope,
				typeComponentMapping).getAllDependencies();
		ArchitectureAnnotator annotator = new ArchitectureAnnotator(architecture, typeComponentMapping,
				allDependencies);
		// Assessment runs before annotation; both operate on the architecture instance that is
		// returned below.
		annotator.assess();
		annotator.annotateArchitectureWithResult();
		// The caller's definition object itself is returned, not a new one.
		return architecture;
	}

	/**
	 * Returns the types from the type dependency index that are mapped to the components.
	 */
	private static List<String> getTypes(ArchitectureDefinition architectureDefinition,
										 TypeDependencyIndex typeDependencyIndex,
										 ListMap<String, String> typeFileLookupMap) throws StorageException {
		// Types are appended without deduplication, so a type present as an index key and as
		// another type's dependency appears more than once.
		List<String> types = new ArrayList<>();
		// In file-based mode, the index keys are taken directly. Dependency targets are added only
		// when the lookup has no file entry for them.
		if (architectureDefinition.isFileBased()) {
			PairList<String, ArrayList<TypeDependencies>> typeDependencies = typeDependencyIndex
					.getAllTypeDependencies();
			types.addAll(typeDependencies.getFirstList());
			typeDependencies.getSecondList().stream()
					.flatMap(Collection::stream)
					.flatMap(t -> t.getDependencies().stream())
					.filter(type -> !typeFileLookupMap.containsCollection(type))
					.forEach(types::add);
		} else {
			// Otherwise the index keys are ignored. Types come from each entry's own type plus all
			// its dependency targets, and the file lookup is not consulted.
			List<ArrayList<TypeDependencies>> dependencies = typeDependencyIndex.getAllTypeDependencies()
					.getSecondList();
			for (ArrayList<TypeDependencies> deps : dependencies) {
				types.addAll(deps.stream().map(TypeDependencies::getType).toList());
				for (TypeDependencies dep : deps) {
					Set<String> dependencyLocations = dep.getDependencies();
					types.addAll(dependencyLocations);
				}
			}
		}
		return types;
	}
}
