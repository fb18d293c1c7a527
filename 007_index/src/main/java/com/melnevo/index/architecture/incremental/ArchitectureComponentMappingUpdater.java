/*
 * Brings the stored type-to-component mapping of one architecture up to date from the type and
 * dependency deltas instead of rebuilding it. The constructor splits the type delta into file keys
 * and type keys by their "file:" and "type:" prefixes. It also collects the affected files and
 * types and loads all known type names once. Each updateComponentMapping call then reuses these
 * lists. It skips architectures whose scope is untouched, removes deleted keys, reconciles the
 * third-party dependencies of changed files against the previous dependency index, and finally
 * maps the added keys. All of these steps go through one TypeToComponentMapper whose results are
 * written into the loaded mapping.
 */
package com.melnevo.index.architecture.incremental;

import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.index.architecture.assessment.TypeToComponentMapper;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.architecture.scope.ComponentNode;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.dependencies.TypeDependencyIndex;
import com.melnevo.index.dependencies.TypeIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class updates the architecture to component mappings incrementally, meaning that only added or
 * changed files are investigated and only affected mappings created.
 */
public class ArchitectureComponentMappingUpdater {

	/**
	 * Source of the stored mapping that each call loads and then changes in place.
	 */
	private final ArchitectureMappingIndex mappingIndex;

	/**
	 * Keys with their "file:" or "type:" prefix stripped. Which pair of lists is used depends on
	 * whether the architecture is file based.
	 */
	private final List<String> deletedTypes = new ArrayList<>();
	private final List<String> deletedFiles = new ArrayList<>();
	private final List<String> addedTypes = new ArrayList<>();
	private final List<String> addedFiles = new ArrayList<>();
	private final IParallelTaskExecutor parallelTaskExecutor;
	private final TokenElementIndex contentIndex;
	/**
	 * Used only to decide whether an architecture is touched at all. For example, a change to a
	 * file's dependencies marks every type named in that file as affected, even if the type itself
	 * is unchanged.
	 */
	private final Set<String> affectedTypes = new HashSet<>();
	private final Set<String> affectedFiles = new HashSet<>();

	private final TypeDependencyIndex typeDependencyIndex;
	private final TypeDependencyIndex previousTypeDependencyIndex;
	/**
	 * All type names of the current type index. Any dependency name not in this set is treated as
	 * a third-party dependency.
	 */
	private final Set<String> knownTypes = new HashSet<>();

	public ArchitectureComponentMappingUpdater(TokenElementIndex contentIndex, ArchitectureMappingIndex mappingIndex,
											   KeyDelta typeDelta, KeyDelta typeDependencyDelta, TypeIndex typeIndex,
											   TypeDependencyIndex previousTypeIndex, TypeDependencyIndex typeDependencyIndex,
											   IParallelTaskExecutor parallelTaskExecutor) throws StorageException {
		this.contentIndex = contentIndex;
		this.mappingIndex = mappingIndex;
		this.typeDependencyIndex = typeDependencyIndex;
		List<String> addedOrChangedTypes = typeDelta.getAddedOrChangedKeysAsStrings();
		Set<String> tmpAffectedTypes = new HashSet<>(filterKeys(addedOrChangedTypes, "file:"));
		tmpAffectedTypes.addAll(typeDependencyDelta.getAddedOrChangedKeysAsStrings());
		// addedFiles also holds the keys of the dependency delta, so a file whose dependencies
		// changed is re-mapped like an added file.
		addedFiles.addAll(tmpAffectedTypes);
		deletedFiles.addAll(filterKeys(typeDelta.getDeletedKeysAsStrings(), "file:"));
		addedTypes.addAll(filterKeys(addedOrChangedTypes, "type:"));
		deletedTypes.addAll(filterKeys(typeDelta.getDeletedKeysAsStrings(), "type:"));
		this.parallelTaskExecutor = parallelTaskExecutor;
		affectedFiles.addAll(addedFiles);
		affectedFiles.addAll(typeDependencyDelta.getAddedOrChangedKeysAsStrings());
		affectedFiles.addAll(deletedFiles);
		affectedTypes.addAll(addedTypes);
		affectedTypes.addAll(deletedTypes);
		// Dependency changes are keyed by file, so the types in those files are looked up to make
		// type-based architectures see them.
		affectedTypes.addAll(typeIndex.getTypeNamesForFiles(typeDependencyDelta.getAddedOrChangedKeysAsStrings())
				.stream().flatMap(Collection::stream).toList());
		knownTypes.addAll(typeIndex.getAllTypeNames());
		this.previousTypeDependencyIndex = previousTypeIndex;
	}

	/**
	 * Updates the component mapping for the given architecture and returns the updated mapping, or null if the
	 * architecture is unaffected or has no existing mapping.
	 */
	/* package */ @Nullable TypeComponentMapping updateComponentMapping(String architecturePath) throws SolmeRioException {
		// The architecture path must not be null. Its content is read to build the definition used
		// for the scope check and for mapping.
		TokenElementInfo tokenElement = contentIndex.getTokenElement(Objects.requireNonNull(architecturePath));
		ArchitectureDefinition architectureDefinition =
				ArchitectureAnalysisUtils.getArchitectureDefinition(List.of(tokenElement));
		if (isUnaffected(architectureDefinition, affectedFiles, affectedTypes)) {
			// the architecture is neither affected by changed types nor changed types dependencies
			return null;
		}

		// nothing to do if there is no existing mapping
		TypeComponentMapping metaInfo = mappingIndex.getMapping(architecturePath);
		if (metaInfo == null) {
			return null;
		}

		// A file-based architecture works on file paths taken from the "file:" keys, while a
		// type-based one works on type names taken from the "type:" keys.
		List<String> deletedKeys = architectureDefinition.isFileBased() ? deletedFiles : deletedTypes;
		List<String> addedKeys = architectureDefinition.isFileBased() ? addedFiles : addedTypes;
		// One mapper and one mapping are shared by the three steps below, which run in this order:
		// removals first, then third-party changes, then added keys.
		TypeToComponentMapper typeToComponentMapper = new TypeToComponentMapper(architectureDefinition,
				parallelTaskExecutor);
		//remove all deleted types and update 3rd party dependencies
		removeDeletedKeys(metaInfo, typeToComponentMapper, deletedKeys);
		// update 3rd party dependencies of the added or changed files
		updateThirdPartyDependencies(architecturePath, metaInfo, typeToComponentMapper);
		//add all new types from the files changed since the last execution
		mapAddedKeys(architecturePath, typeToComponentMapper, addedKeys, metaInfo);
		// The same mapping object that was loaded, now changed; this method does not write it back
		// to the index.
		return metaInfo;
	}

	private void updateThirdPartyDependencies(String architecturePath, TypeComponentMapping metaInfo,
			TypeToComponentMapper typeToComponentMapper) throws StorageException {
		// Both lookups use addedFiles whether the architecture is file based or type based, since
		// third-party dependencies are read per path.
		PairList<String, List<String>> currentDependencies = currentThirdPartyDependencies(addedFiles);
		PairList<String, List<String>> previousDependencies = previousThirdPartyDependencies(addedFiles);

		Set<String> addedThirdPartyDependencies = new HashSet<>();
		// Entries are paired by position, so the i-th current and previous entries must belong to
		// the same path. Example: current [A, B, C] and previous [B, D] give new {A, C} and
		// deleted {D}.
		for (int i = 0; i < currentDependencies.size(); i++) {
			List<String> current3rdPartyDependencies = currentDependencies.getSecond(i);
			List<String> previous3rdPartyDependencies = previousDependencies.getSecond(i);

			Set<String> newThirdPartyDependencies =
					CollectionUtils.differenceSet(current3rdPartyDependencies, previous3rdPartyDependencies);
			Set<String> deletedThirdPartyDependencies =
					CollectionUtils.differenceSet(previous3rdPartyDependencies, current3rdPartyDependencies);

			// Stale third-party dependencies are dropped first, together with the types the
			// mapping reports as removable, before the new ones are recorded.
			removeThirdPartyDependencies(metaInfo, deletedThirdPartyDependencies, typeToComponentMapper);
			metaInfo.addThirdPartyDependency(newThirdPartyDependencies);
			addedThirdPartyDependencies.addAll(newThirdPartyDependencies);
		}
		// The new third-party types from all files are mapped in a single call after the loop,
		// then added with their components, unmatched types and match counts.
		typeToComponentMapper.map(addedThirdPartyDependencies);
		SetMap<String, ComponentNode> typesToComponents = typeToComponentMapper.getTypesToComponents();
		metaInfo.addTypes(typesToComponents, typeToComponentMapper.getUnmatchedTypes(),
				typeToComponentMapper.getNumberOfMatches(), architecturePath);
	}

	private static void mapAddedKeys(String architecturePath, TypeToComponentMapper typeToComponentMapper,
			List<String> addedKeys, TypeComponentMapping metaInfo) {
		// Maps the added or changed keys and records the resulting component assignments,
		// unmatched types and match counts under this architecture.
		typeToComponentMapper.map(addedKeys);
		SetMap<String, ComponentNode> typesToComponents = typeToComponentMapper.getTypesToComponents();
		metaInfo.addTypes(typesToComponents, typeToComponentMapper.getUnmatchedTypes(),
				typeToComponentMapper.getNumberOfMatches(), architecturePath);
	}

	private void removeDeletedKeys(TypeComponentMapping metaInfo, TypeToComponentMapper typeToComponentMapper,
			List<String> deletedKeys) throws StorageException {
		// Third-party dependencies of deleted files come from the previous index, which still
		// describes them. deletedFiles is used here even for type-based architectures.
		PairList<String, List<String>> deletedThirdPartyDependencies =
				previousThirdPartyDependencies(this.deletedFiles);
		List<String> list = deletedThirdPartyDependencies.getSecondList().stream().flatMap(Collection::stream).toList();
		removeThirdPartyDependencies(metaInfo, list, typeToComponentMapper);
		// The deleted keys are mapped again so that their match counts are known when they are
		// removed.
		typeToComponentMapper.map(deletedKeys);
		ListMap<String, Integer> numberOfMatches = typeToComponentMapper.getNumberOfMatches();
		metaInfo.removeType(deletedKeys, numberOfMatches);
	}

	private static void removeThirdPartyDependencies(TypeComponentMapping metaInfo,
													 Collection<String> thirdPartyTypes,
													 TypeToComponentMapper typeToComponentMapper) {
		// The mapping decides which types can go once these third-party dependencies are removed.
		// Only those types are mapped and removed.
		List<String> removableTypes = metaInfo.removeThirdPartyDependency(thirdPartyTypes);
		typeToComponentMapper.map(removableTypes);
		ListMap<String, Integer> numberOfMatches = typeToComponentMapper.getNumberOfMatches();
		metaInfo.removeType(removableTypes, numberOfMatches);
	}

	private static boolean isUnaffected(ArchitectureDefinition architectureDefinition, Set<String> affectedFiles,
			Set<String> affectedTypes) {
		if (architectureDefinition.isFileBased()) {
			// noneMatch on an empty set returns true, so an architecture with no affected keys
			// counts as unaffected.
			return affectedFiles.stream().noneMatch(architectureDefinition::isIncludedInScope);
		} else {
			return affectedTypes.stream().noneMatch(architectureDefinition::isIncludedInScope);
		}
	}

	/**
	 * Example: keys ["file:a/B.java", "type:a.B"] with prefix "file:" give ["a/B.java"]. The
	 * result is wrapped in a new modifiable list.
	 */
	private static List<String> filterKeys(List<String> keys, String prefix) {
		return new ArrayList<>(
				keys.stream().filter(t -> t.startsWith(prefix)).map(key -> StringUtils.stripPrefix(key, prefix))
						.toList());
	}

	private PairList<String, List<String>> currentThirdPartyDependencies(List<String> types)
			throws StorageException {
		return getThirdPartyDependencies(typeDependencyIndex, types);
	}

	private PairList<String, List<String>> previousThirdPartyDependencies(List<String> types)
			throws StorageException {
		return getThirdPartyDependencies(previousTypeDependencyIndex, types);
	}


	/**
	 * For each path, it flattens the dependencies of all types at that path and keeps only the
	 * names absent from knownTypes; duplicates are kept. Example: dependencies [a.B, ext.C, ext.C]
	 * with a.B known give [ext.C, ext.C].
	 */
	private PairList<String, List<String>> getThirdPartyDependencies(TypeDependencyIndex typeDependencyIndex,
			List<String> types) throws StorageException {
		PairList<String, ArrayList<TypeDependencies>> typeDependencies =
				typeDependencyIndex.getTypeDependenciesPerUniformPath(types);
		PairList<String, List<String>> current3rdPartyDependencies = new PairList<>();
		for (Pair<String, ArrayList<TypeDependencies>> dependencies : typeDependencies) {
			List<String> list = dependencies.getSecond().stream().map(TypeDependencies::getDependencies)
					.flatMap(Collection::stream).filter(t -> !knownTypes.contains(t)).toList();
			current3rdPartyDependencies.add(dependencies.getFirst(), list);
		}
		return current3rdPartyDependencies;
	}

}
