package com.melnevo.index.architecture.incremental;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.architecture.assessment.ArchitectureAssessor;
import com.melnevo.index.architecture.assessment.shared.Dependency;
import com.melnevo.index.architecture.assessment.shared.TypeDependency;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.architecture.scope.ComponentNode;
import com.melnevo.index.dependencies.DependencyListIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * This analysis is responsible for updating the {@link ArchitectureComponentDependencyIndex}.
 * The architecture metadata information is persisted in the index in form of a serialized {@link TypeComponentMapping}
 * object. From this mapping the internal file/type dependencies from the specific commit can be accessed and used to
 * assess a specific architecture.
 * <p>
 * The actual linking between the architecture build from the specific architecture file and the type/file dependencies
 * is done by checking as which component the types and files are used within the file.
 * For all the types that are used as this component and the fact to which component they are connecting the
 * component dependencies are stored or updated.
 * </p>
 *
 * <p>
 * This analysis needs to be run as a {@link ChangeProcessorAnalysisStep} using the parameter {@code MERGE_INPUT_DELTAS}
 * to capture all the changed or deleted files within this analysis, so that it can differentiate between architecture
 * files and normal files and update them accordingly.
 * </p>
 */
@AnalysisStep(hints = {EAnalysisStepParameter.MERGE_INPUT_DELTAS})
public class ArchitectureComponentDependencySynchronizer extends ChangeProcessorAnalysisStep {

	@IndexAccess(indexName = "content", value = EIndexAccessMode.READ_ONLY)
	private TokenElementIndex contentIndex;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY)
	private ArchitectureFileDependenciesIndex fileScopeIndex;

	@IndexAccess(value = EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private ArchitectureTypeDependenciesIndex typeScopeIndexLastCommit;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY)
	private ArchitectureTypeDependenciesIndex typeScopeIndex;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY)
	private ArchitectureMappingIndex architectureMetaInfoIndex;

	@IndexAccess(value = EIndexAccessMode.READ_WRITE)
	private ArchitectureComponentDependencyIndex architectureComponentDependencyIndex;

	/**
	 * Contains the delta of the file based dependencies.
	 */
	@DeltaSource(ArchitectureFileDependenciesIndex.class)
	private KeyDelta fileScopeDelta;

	/**
	 * Contains the delta of the type based dependencies.
	 */
	@DeltaSource(ArchitectureTypeDependenciesIndex.class)
	private KeyDelta typeScopeDelta;

	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	/** The dependency index. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "dependencies")
	private DependencyListIndex dependencyIndex;

	/** The dependency index of the previous revision. */
	@IndexAccess(value = EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY, indexName = "dependencies")
	private DependencyListIndex dependencyIndexLastCommit;

	@Override
	public void execute() throws SolmeRioException, ExecutionException {
		List<String> changedArchitectures = updateCompleteArchitectures();
		updateIncrementalArchitectures(changedArchitectures);
	}

	/**
	 * Updates all architectures that have been added or changed. This method completely rebuilds dependencies for affected 
	 * architectures.
	 * Other architectures that only have type changes are handled incrementally by
	 * {@link #updateIncrementalArchitectures(List)}.
	 *
	 * @return List of available architectures that were modified (either added or changed).
	 */
	private List<String> updateCompleteArchitectures() throws StorageException, ExecutionException {
		List<String> changedArchitectures = ArchitectureAnalysisUtils.filterArchitectureFiles(
				contentDelta.getAddedOrChangedKeysAsStrings());

		// With no added or changed architecture file, nothing is rebuilt here and every stored
		// architecture goes through the incremental path.
		if (changedArchitectures.isEmpty()) {
			return changedArchitectures;
		}
		// Deleted architecture files are only handled when at least one architecture was added or
		// changed, because of the early return above.
		removeMappingsForDeletedArchitectures();
		// Changed architectures are cleared before they are rebuilt, so no stale component
		// dependencies survive from their previous definition.
		architectureComponentDependencyIndex.removeDependencies(changedArchitectures);

		// These collections are synchronized because the parallel load tasks add to them
		// concurrently.
		Set<String> matchedFiles = Collections.synchronizedSet(new HashSet<>());
		Set<String> matchedTypes = Collections.synchronizedSet(new HashSet<>());
		List<LoadedArchitecture> loadedArchitectures = Collections.synchronizedList(new ArrayList<>());
		// The batch size of 1 gives each task exactly one architecture path, which
		// loadArchitectures reads with getAny.
		executeInParallelBatches(changedArchitectures,
				architecturesBatch -> loadArchitectures(architecturesBatch, matchedTypes, matchedFiles,
						loadedArchitectures), 1);

		// The container is built only after all loads finish, so it sees the union of matched
		// files and types across every loaded architecture.
		ComponentDependencyContainer dependencyContainer = new ComponentDependencyContainer(fileScopeDelta,
				typeScopeDelta, fileScopeIndex, typeScopeIndex, typeScopeIndexLastCommit, dependencyIndex,
				dependencyIndexLastCommit, matchedFiles, matchedTypes);
		// Each task gets one loaded architecture, and the results are written per architecture
		// name.
		executeInParallelBatches(loadedArchitectures,
				architecturesBatch -> updateArchitecture(architecturesBatch, dependencyContainer), 1);
		return changedArchitectures;
	}

	private void loadArchitectures(List<String> architecturesBatch, Set<String> matchedTypes, Set<String> matchedFiles,
								   List<LoadedArchitecture> loadedArchitectures) throws SolmeRioException {
		// The batch is expected to hold a single path, so getAny picks that one.
		String architecturePath = CollectionUtils.getAny(architecturesBatch);
		TypeComponentMapping typeComponentMapping = architectureMetaInfoIndex.getMapping(architecturePath);
		// An architecture without a stored mapping is skipped and never reaches the update phase.
		if (typeComponentMapping == null) {
			return;
		}
		ArchitectureDefinition architectureDefinition = getArchitectureDefinition(architecturePath);
		loadedArchitectures.add(new LoadedArchitecture(architectureDefinition, typeComponentMapping));
		// For file-based architectures the mapping's matched entries are file paths rather than
		// type names, so they go into a separate set.
		if (architectureDefinition.isFileBased()) {
			matchedFiles.addAll(typeComponentMapping.getMatchedTypes());
		} else {
			matchedTypes.addAll(typeComponentMapping.getMatchedTypes());
		}
	}

	private void updateArchitecture(List<LoadedArchitecture> architecturesBatch,
									ComponentDependencyContainer dependencyContainer) throws SolmeRioException {
		LoadedArchitecture loadedArchitecture = CollectionUtils.getAny(architecturesBatch);
		CCSMAssert.isNotNull(loadedArchitecture);

		TypeComponentMapping typeComponentMapping = loadedArchitecture.typeComponentMapping;
		ArchitectureDefinition architectureDefinition = loadedArchitecture.architectureDefinition;

		List<String> matchedTypes = new ArrayList<>(typeComponentMapping.getMatchedTypes());
		// For a changed architecture, the whole dependency set for its matched entries is
		// assessed, not just the delta.
		SetMap<String, String> dependencies = dependencyContainer.getDependencies(
				architectureDefinition.isFileBased(), matchedTypes);

		ArchitectureAssessor assessor = new ArchitectureAssessor(architectureDefinition, dependencies,
				typeComponentMapping);

		UnmodifiableList<Dependency> allDependencies = assessor.getAllDependencies();

		architectureComponentDependencyIndex.setArchitecturesAndChanges(architectureDefinition.getName(),
				allDependencies);
	}

	private void removeMappingsForDeletedArchitectures() throws StorageException {
		List<String> deletedArchitectures = ArchitectureAnalysisUtils.filterArchitectureFiles(
				contentDelta.getDeletedKeysAsStrings());

		architectureComponentDependencyIndex.removeDependencies(deletedArchitectures);
	}

	/**
	 * Updates architectures that only have type changes but no architecture file changes.
	 * This method incrementally updates the component dependencies based on type dependency changes.
	 *
	 * @param changedArchitectures List of architectures that were already processed in {@link #updateCompleteArchitectures()}.
	 *                            These will be skipped as they've already been fully updated.
	 */
	private void updateIncrementalArchitectures(List<String> changedArchitectures) throws SolmeRioException,
			ExecutionException {
		List<String> architectures = architectureMetaInfoIndex.getAllArchitectures();
		// Architectures already rebuilt completely in this run are excluded, so they are not
		// updated twice.
		architectures.removeAll(changedArchitectures);
		if (architectures.isEmpty()) {
			return;
		}
		Set<String> matchedFiles = Collections.synchronizedSet(new HashSet<>());
		Set<String> matchedTypes = Collections.synchronizedSet(new HashSet<>());
		List<LoadedArchitecture> loadedArchitectures = Collections.synchronizedList(new ArrayList<>());
		executeInParallelBatches(architectures,
				architecturesBatch -> loadArchitectures(architecturesBatch, matchedTypes, matchedFiles,
						loadedArchitectures), 1);

		ComponentDependencyContainer dependencyContainer = new ComponentDependencyContainer(fileScopeDelta,
				typeScopeDelta, fileScopeIndex, typeScopeIndex, typeScopeIndexLastCommit, dependencyIndex,
				dependencyIndexLastCommit, matchedFiles, matchedTypes);
		executeInParallelBatches(loadedArchitectures,
				architecturesBatch -> updateComponentDependencies(architecturesBatch, dependencyContainer), 1);
	}

	private void updateComponentDependencies(List<LoadedArchitecture> architecturesBatch,
											 ComponentDependencyContainer dependencyContainer)
			throws SolmeRioException {
		LoadedArchitecture loadedArchitecture = CollectionUtils.getAny(architecturesBatch);
		CCSMAssert.isNotNull(loadedArchitecture);

		TypeComponentMapping typeComponentMapping = loadedArchitecture.typeComponentMapping;
		ArchitectureDefinition architectureDefinition = loadedArchitecture.architectureDefinition;

		// Deletions are written to the index before the new state is computed, so that
		// getExistingDependencies inside calculateAllDependencies reads the reduced state.
		handleDeletedDependencies(dependencyContainer, typeComponentMapping, architectureDefinition);

		boolean isFileBased = architectureDefinition.isFileBased();
		// The changed dependencies are copied into a fresh SetMap, so the assessor works on its
		// own instance.
		SetMap<String, String> finalDependencies = new SetMap<>();

		List<String> matchedTypes = new ArrayList<>(typeComponentMapping.getMatchedTypes());
		SetMap<String, String> changedDependencies = dependencyContainer.getDependencies(isFileBased, matchedTypes);
		finalDependencies.addAll(changedDependencies);

		ArchitectureAssessor assessor = new ArchitectureAssessor(architectureDefinition, finalDependencies,
				typeComponentMapping);
		UnmodifiableList<Dependency> allDependencies = assessor.getAllDependencies();

		// The result merges the surviving stored dependencies with the newly assessed ones and
		// replaces the architecture's entry.
		List<Dependency> newDependencies = calculateAllDependencies(architectureDefinition,
				allDependencies, dependencyContainer, isFileBased);
		architectureComponentDependencyIndex.setArchitecturesAndChanges(architectureDefinition.getName(),
				newDependencies);
	}

	/**
	 * Updates the {@link ArchitectureComponentDependencyIndex} by deleting the given component dependencies from
	 * the already existing dependencies
	 * @param dependencyContainer whose deleted dependencies are processed and put into the index
	 * @param typeComponentMapping the mapping for the given architecture
	 * @param architectureDefinition the current definition
	 */
	private void handleDeletedDependencies(ComponentDependencyContainer dependencyContainer,
										   TypeComponentMapping typeComponentMapping,
										   ArchitectureDefinition architectureDefinition)
			throws StorageException {
		// The pairs are source and target type (or file) names whose dependency disappeared in
		// this commit.
		PairList<String, String> deletedDependencies =
				dependencyContainer.getDeletedComponentDependencies(
						architectureDefinition.isFileBased());

		Map<String, ComponentDependencyContainer.ComponentDependency> deletedComponents = new HashMap<>();
		for (Pair<String, String> dependency : deletedDependencies) {
			String mappedComponentForSource = typeComponentMapping.getMappedComponentForType(dependency.getFirst());
			String mappedComponentForTarget = typeComponentMapping.getMappedComponentForType(dependency.getSecond());

			// Endpoints that map to no component cannot form a component dependency.
			if (mappedComponentForSource == null || mappedComponentForTarget == null) {
				continue;
			}

			if (mappedComponentForSource.equals(mappedComponentForTarget)) {
				// Ignore self-referencing dependencies.
				continue;
			}

			ComponentNode sourceComponent = architectureDefinition.getComponentByName(mappedComponentForSource);
			ComponentNode targetComponent = architectureDefinition.getComponentByName(mappedComponentForTarget);

			// Dependencies between a component and one of its ancestors or descendants are not
			// stored, so they are skipped here too.
			if (targetComponent.isDescendant(sourceComponent) ||
					sourceComponent.isDescendant(targetComponent)) {
				// Ignore parent-child dependencies.
				continue;
			}

			// The "##" separator combines source and target component names into one key. For
			// example, "ui" and "core" become "ui##core".
			String key = mappedComponentForSource + "##" + mappedComponentForTarget;
			TypeDependency typeDependency =
					new TypeDependency(dependency.getFirst(), dependency.getSecond());

			// computeIfPresent followed by computeIfAbsent appends to an existing group, or
			// otherwise starts a new group holding this one type dependency.
			deletedComponents.computeIfPresent(key, (id, objectState) -> {
				objectState.addTypeDependency(typeDependency);
				return objectState;
			});
			deletedComponents.computeIfAbsent(key, ignored ->
					new ComponentDependencyContainer.ComponentDependency(
							mappedComponentForSource,
							mappedComponentForTarget,
							new ArrayList<>(Collections.singletonList(typeDependency))));
		}

		architectureComponentDependencyIndex.removeDependencies(
				architectureDefinition.getName(), deletedComponents);
	}

	private List<Dependency> calculateAllDependencies(ArchitectureDefinition architectureDefinition,
													  UnmodifiableList<Dependency> allDependencies,
													  ComponentDependencyContainer dependencyContainer,
													  boolean isFileBased) throws StorageException {
		// This reads the index after handleDeletedDependencies has already removed the deleted
		// component dependencies.
		List<Dependency> existingDependencies = getExistingDependencies(architectureDefinition);
		PairList<String, String> deletedDependencies = dependencyContainer.getDeletedComponentDependencies(isFileBased);

		List<Dependency> dependenciesToUpdate =
				updateDependencies(existingDependencies, deletedDependencies, architectureDefinition.getName());

		List<Dependency> newDependencies = new ArrayList<>();
		newDependencies.addAll(dependenciesToUpdate);
		newDependencies.addAll(allDependencies);

		return newDependencies;
	}

	private List<Dependency> updateDependencies(List<Dependency> existingDependencies,
												PairList<String, String> deletedDependencies,
												String architectureName)
			throws StorageException {
		List<Dependency> updatedDependencies = new ArrayList<>();
		List<Dependency> deletedDependenciesList = new ArrayList<>();
		for (Dependency dependency : existingDependencies) {
			Set<TypeDependency> typeDependenciesToRemove = new HashSet<>();
			for (TypeDependency typeDependency : dependency.getTypeDependencies()) {
				typeDependenciesToRemove.addAll(
						getTypeDependenciesToRemove(deletedDependencies, typeDependency));
			}
			// Removal mutates the stored Dependency's own type dependency collection.
			dependency.getTypeDependencies().removeAll(typeDependenciesToRemove);

			// A component dependency with no type dependencies left is removed from the index
			// instead of being kept empty.
			if (dependency.getTypeDependencies().isEmpty()) {
				deletedDependenciesList.add(dependency);
				continue;
			}
			updatedDependencies.add(dependency);
		}
		architectureComponentDependencyIndex.removeDependencies(architectureName, deletedDependenciesList);
		return updatedDependencies;
	}

	/**
	 * Gets type dependencies that need to be removed between two specific types.
	 *
	 * @param deletedDependencies The list of deleted dependency pairs to check against.
	 * @param typeDependency The type dependency whose source and target need to be checked.
	 * @return A set of type dependencies that match the source-target pair in the deleted dependencies list.
	 */
	private static Set<TypeDependency> getTypeDependenciesToRemove(PairList<String, String> deletedDependencies,
																   TypeDependency typeDependency) {
		String source = typeDependency.getSource();
		String target = typeDependency.getTarget();
		Set<TypeDependency> typeDependenciesToRemove = new HashSet<>();
		for (Pair<String, String> pair : deletedDependencies) {
			// Only an exact source and target match removes a type dependency. The reverse
			// direction is left alone.
			if (pair.getFirst().equals(source) && pair.getSecond().equals(target)) {
				typeDependenciesToRemove.add(typeDependency);
			}
		}
		return typeDependenciesToRemove;
	}

	/**
	 * Gets list of existing dependencies for an architecture. Filters out any stored entries that are null and
	 * converts the rest to a list.
	 *
	 * @param architectureDefinition Architecture definition for which the existing dependencies are to be retrieved.
	 * @return List of architecture dependencies.
	 */
	private List<Dependency> getExistingDependencies(ArchitectureDefinition architectureDefinition)
			throws StorageException {
		 // Null entries from the index are dropped before conversion.
		 List<DependencyValueClass> storedDependencies = architectureComponentDependencyIndex.getDependencies(
						architectureDefinition.getName()).stream()
				.filter(Objects::nonNull).toList();
		return ArchitectureAnalysisUtils.convertDependencyObjects(architectureDefinition, storedDependencies);
	}

	private ArchitectureDefinition getArchitectureDefinition(String architecturePath) throws SolmeRioException {
		TokenElementInfo architectureElementInfo = contentIndex.getTokenElement(architecturePath);
		return ArchitectureAnalysisUtils.getArchitectureDefinition(List.of(architectureElementInfo));
	}

	private record LoadedArchitecture(ArchitectureDefinition architectureDefinition,
									  TypeComponentMapping typeComponentMapping) {
	}

}
