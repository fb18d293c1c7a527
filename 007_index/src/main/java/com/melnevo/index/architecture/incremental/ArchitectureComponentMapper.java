/*
 * Maps every type or file named in the type dependency index to the components of one architecture
 * and attaches the third-party dependencies found along the way. The constructor reads all known
 * type names and all type dependencies once, and each call to createComponentMapping reuses that
 * snapshot. The mapping input comes either from getFiles or from getTypes, depending on whether
 * the architecture is file based.
 */
package com.melnevo.index.architecture.incremental;

import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.index.architecture.assessment.TypeToComponentMapper;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.dependencies.TypeDependencyIndex;
import com.melnevo.index.dependencies.TypeIndex;
import com.melnevo.index.resource.TokenElementInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Maps the types or files of the known type dependencies to the components of an architecture.
 */
public class ArchitectureComponentMapper {

	private static final Logger LOGGER = LogManager.getLogger();

	private final IParallelTaskExecutor parallelTaskExecutor;

	private final Set<String> knownTypes;

	private final PairList<String, ArrayList<TypeDependencies>> dependencies;

	private final TypeDependencyIndex typeDependencyIndex;

	/**
	 * Both reads happen here only, so later changes to either index are not seen by mappings
	 * created afterwards.
	 */
	ArchitectureComponentMapper(TypeDependencyIndex typeDependencyIndex, TypeIndex typeIndex,
								IParallelTaskExecutor parallelTaskExecutor) throws StorageException {
		this.parallelTaskExecutor = parallelTaskExecutor;

		knownTypes = typeIndex.getAllTypeNames();

		dependencies = typeDependencyIndex.getAllTypeDependencies();
		this.typeDependencyIndex = typeDependencyIndex;
	}

	/**
	 * Returns the architecture name paired with its mapping, or null after logging when a
	 * SolmeRioException occurs, so callers must skip null results.
	 */
	@Nullable Pair<String, TypeComponentMapping> createComponentMapping(List<TokenElementInfo> architecturesBatch) {
		try {
			CCSMAssert.isTrue(architecturesBatch.size() == 1, "Expected exactly 1 element");
			ArchitectureDefinition architectureDefinition = ArchitectureAnalysisUtils.getArchitectureDefinition(
					architecturesBatch);

			// The file list is built for both kinds of architecture because the third-party loop
			// below always walks it.
			List<String> files = getFiles(knownTypes);

			List<String> input;
			if (architectureDefinition.isFileBased()) {
				input = files;
			} else {
				input = getTypes();
			}
			TypeToComponentMapper typeToComponentMapper = new TypeToComponentMapper(architectureDefinition,
					parallelTaskExecutor);

			typeToComponentMapper.map(input);

			TypeComponentMapping metaInfo = new TypeComponentMapping(typeToComponentMapper);
			// Every file entry contributes its unknown dependency targets; a name that appears
			// twice in the list is looked up twice.
			for (String type : files) {
				List<String> thirdPartyTypes = getThirdPartyDependencies(type, typeDependencyIndex);
				metaInfo.addThirdPartyDependency(thirdPartyTypes);
			}

			return Pair.createPair(architectureDefinition.getName(), metaInfo);
		} catch (SolmeRioException e) {
			LOGGER.error(e.toString(), e);
			return null;
		}
	}

	private List<String> getThirdPartyDependencies(String type, TypeDependencyIndex typeDependencyIndex)
			throws StorageException {
		// A type without stored dependencies yields an empty list rather than failing.
		List<TypeDependencies> typeDependencies = typeDependencyIndex.getTypeDependencies(type);
		if (typeDependencies == null) {
			return Collections.emptyList();
		}

		return typeDependencies.stream()
				.map(TypeDependencies::getDependencies)
				.flatMap(Collection::stream)
				.filter(t -> !knownTypes.contains(t))
				.toList();
	}

	/**
	 * With dependencies {a.java: [A -> {B, x.lib}]} and known types {A, B}, the result is [a.java,
	 * x.lib]. Keys come first, then unknown targets, which may repeat once per dependency that
	 * names them.
	 */
	private List<String> getFiles(Set<String> knownTypes) throws StorageException {
		List<String> types = new ArrayList<>(dependencies.extractFirstList());

		// Dependency targets that are not known types are added as files
		dependencies.extractSecondList().stream().flatMap(Collection::stream)
				.flatMap(t -> t.getDependencies().stream())
				.filter(type -> !knownTypes.contains(type))
				.forEach(types::add);

		return types;
	}

	/**
	 * For the same example this gives [A, B, x.lib]: each declared type followed by all of its
	 * targets, including ones that are not known types.
	 */
	private List<String> getTypes() throws StorageException {
		List<String> types = new ArrayList<>();
		for (ArrayList<TypeDependencies> typeDependenciesPerType : dependencies.extractSecondList()) {
			types.addAll(typeDependenciesPerType.stream().map(TypeDependencies::getType).toList());
			addTypesFromDependencyLocations(typeDependenciesPerType, types);
		}

		return types;
	}

	private static void addTypesFromDependencyLocations(List<TypeDependencies> typeDependenciesPerType,
																 List<String> types) {
		for (TypeDependencies typeDependencies : typeDependenciesPerType) {
			Set<String> dependencyLocations = typeDependencies.getDependencies();
			types.addAll(dependencyLocations);
		}
	}
}
