/*
 * Recomputes the file, type, inverse and unresolved dependency indexes for the files touched by
 * the current change set. execute() takes deleted and changed paths from the type delta and adds
 * files whose stored dependencies name changed ABAP third-party objects. getPathsToUpdate() then
 * widens that set with the files that depend on those paths. collectDependencies() extracts type
 * dependencies per file in chunks, then maps type names to their defining files to get file-level
 * dependencies. Finally execute() removes stale entries and writes the new lists; a TypeIndexCache
 * built at the start of each run is shared by all these stages.
 */
package com.melnevo.index.dependencies;

import com.google.common.collect.Lists;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.dependencies.abap.AbapDependencyCollection;
import com.melnevo.index.dependencies.abap.AbapThirdPartyPathsIndex;
import com.melnevo.index.dependencies.dart.DartPackagePathsIndex;
import com.melnevo.index.dependencies.javascript.PackageJsonIndex;
import com.melnevo.index.dependencies.javascript.TsConfigPathsIndex;
import com.melnevo.index.resource.BinaryElementIndex;
import com.melnevo.index.resource.CompileCommandIndex;
import com.melnevo.index.resource.FileIncludeLookup;
import com.melnevo.index.resource.PreprocessorExpansionsIndex;
import com.melnevo.index.resource.SimulinkDataDictionaryIndex;
import com.melnevo.index.resource.SimulinkModelInfoIndex;
import com.melnevo.index.resource.SystemIncludeFileCacheIndex;
import com.melnevo.index.resource.SystemIncludeFileLookup;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.path_lookup.IMatchingPathsLookup;
import com.melnevo.index.resource.path_lookup.PathLookupIndex;

import org.solmerio.engine.abap.EAbapObjectType;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.Nullable;

/** Identifies the dependent types/files/etc of each compilation unit. */
@AnalysisStep(hints = { EAnalysisStepParameter.MERGE_INPUT_DELTAS })
public class DependencySynchronizer extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	// Number of paths whose token elements are loaded and processed together, which bounds how
	// many elements are held in memory at once.
	private static final int PATH_CHUNK_SIZE = 500;

	/** The languages that will be compiled and analyzed for {@code #include} statements */
	private static final EnumSet<ELanguage> LANGUAGES_WITH_FILE_INCLUDE_LOOKUP =
			EnumSet.of(ELanguage.PHP, ELanguage.C, ELanguage.CPP, ELanguage.CPP_MS_CLI);

	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "content")
	private TokenElementIndex contentIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private PathLookupIndex pathLookupIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BinaryElementIndex binaryElementIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private SimulinkModelInfoIndex simulinkModelInfoIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private SimulinkDataDictionaryIndex simulinkDataDictionaryIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalDependencyIndex externalDependencyIndex;

	// Changed keys of the uploaded external dependencies; the files behind them are re-analysed
	// even when their code did not change.
	@DeltaSource(ExternalDependencyIndex.class)
	private KeyDelta externalDependencyDelta;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = "dependencies")
	private DependencyListIndex dependencyIndex;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = "inverse-dependencies")
	private DependencyListIndex inverseDependencyIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TypeDependencyIndex typeDependencyIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private UnresolvedDependenciesIndex unresolvedDependenciesIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ProjectModuleIndex projectModuleIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex metaIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private SystemIncludeFileCacheIndex systemIncludeFileCacheIndex;

	/** Whether third-party packages should be included in dependency determination. */
	public static final String INCLUDE_THIRD_PARTY_DEPENDENCIES_OPTION_NAME = "include-third-party-dependencies";
	// When set, a dependency that no indexed file defines is still kept in the file dependency
	// list under its raw name.
	@StepParameter(value = INCLUDE_THIRD_PARTY_DEPENDENCIES_OPTION_NAME, optional = true)
	private boolean includeThirdPartyDependencies = false;

	/** If enabled, perform case-sensitive header resolution for C/C++ code. */
	public static final String PERFORM_CASE_SENSITIVE_HEADER_RESOLUTION_OPTION_NAME =
			"perform-case-sensitive-header-resolution";
	@StepParameter(value = PERFORM_CASE_SENSITIVE_HEADER_RESOLUTION_OPTION_NAME, optional = true)
	private boolean performCaseSensitiveHeaderResolution = false;

	/** If enabled, dependencies within code excluded by the build configuration will be analyzed. */
	public static final String FIND_DEPENDENCIES_IN_EXCLUDED_CODE_OPTION_NAME =
			"find-dependencies-in-excluded-code";
	@StepParameter(value = FIND_DEPENDENCIES_IN_EXCLUDED_CODE_OPTION_NAME, optional = true)
	private boolean findCppDependenciesInExcludedCode = false;

	/** Whether intermediary types in method call chains should be included in call expressions. */
	public static final String INCLUDE_INTERMEDIARY_TYPES_IN_CALL_CHAIN_OPTION_NAME =
			"include-intermediary-types-in-call-chain";

	@StepParameter(value = INCLUDE_INTERMEDIARY_TYPES_IN_CALL_CHAIN_OPTION_NAME, optional = true)
	private boolean includeIntermediaryTypesInCallChain = false;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TypeIndex typeIndex;

	// Main change signal: its deleted and added-or-changed keys are the deleted and modified file
	// paths of this run.
	@DeltaSource(TypeDeltaIndex.class)
	private KeyDelta typeDeltaIndexDelta;

	// Any change here makes every file in the type index be re-analysed, because dependents of a
	// data dictionary cannot be narrowed down.
	@DeltaSource(SimulinkDataDictionaryIndex.class)
	private KeyDelta simulinkDataDictionaryDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TsConfigPathsIndex tsconfigPathsIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private AbapThirdPartyPathsIndex abapThirdPartyPathsIndex;

	// Changed ABAP third-party path keys; they are resolved through the previous-revision index to
	// the dependency names that files may hold.
	@DeltaSource(AbapThirdPartyPathsIndex.class)
	private KeyDelta abapThirdPartyPathsIndexDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CompileCommandIndex compileCommandIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private PreprocessorExpansionsIndex preprocessorExpansionsIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private DartPackagePathsIndex dartPackagePathsIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private PackageJsonIndex packageJsonIndex;

	// Same index as of the previous revision, needed to know which object paths the changed or
	// deleted keys pointed to before.
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private AbapThirdPartyPathsIndex abapThirdPartyPathsIndexPrevRevision;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private VariableWriteDependencyIndex variableWriteIndex;

	// Created on the first request from a language that needs it and then reused for later calls
	// on this instance.
	private FileIncludeLookup fileIncludeLookup = null;

	// Rebuilt at the start of each execute() so that all stages of one run share the same cached
	// type lookups.
	private TypeIndexCache typeIndexCache;

	@Override
	public void execute() throws StorageException {
		typeIndexCache = new TypeIndexCache(typeIndex);

		List<String> deletedPaths = typeDeltaIndexDelta.getDeletedKeysAsStrings();
		List<String> modifiedPaths = typeDeltaIndexDelta.getAddedOrChangedKeysAsStrings();

		if (!abapThirdPartyPathsIndexDelta.isEmpty()) {
			// Files depending on changed ABAP third-party objects are found via the previous revision's paths.
			List<String> outdatedThirdPartyTypes = determineChangedThirdPartyTypes();
			// File dependency lists keep raw names for dependencies no file defines, which is what
			// lets changed third-party names be matched against them here.
			modifiedPaths.addAll(findFilesDependingOnThirdPartyTypes(new HashSet<>(outdatedThirdPartyTypes)));
		}

		// Decides which files are re-extracted; the removals below still use only the modified and
		// deleted paths.
		Set<String> pathsToUpdate = getPathsToUpdate(deletedPaths, modifiedPaths);

		PairList<String, ArrayList<String>> fileDependencies = new PairList<>();
		PairList<String, ArrayList<TypeDependencies>> typeDependencies = new PairList<>();
		collectDependencies(pathsToUpdate, fileDependencies, typeDependencies);

		// Inverse entries are removed for both modified and deleted files before the new lists are
		// written, so no file stays listed as a dependent through a dependency it no longer has.
		Set<String> modifiedOrDeletedPaths = CollectionUtils.unionSet(modifiedPaths, deletedPaths);
		DependencyIndexBase.removeInverseDependencies(dependencyIndex, inverseDependencyIndex,
				new ArrayList<>(modifiedOrDeletedPaths));
		// Deleted files lose their own entries in every index, while modified files have theirs
		// overwritten by the set calls below.
		dependencyIndex.removeDependencies(deletedPaths);
		inverseDependencyIndex.removeDependencies(deletedPaths);

		typeDependencyIndex.removeTypeDependencies(deletedPaths);
		unresolvedDependenciesIndex.removePaths(deletedPaths);

		typeDependencyIndex.setTypeDependencies(typeDependencies);
		dependencyIndex.setDependencies(fileDependencies);
		// The full set of uniform paths is handed in together with the new forward lists when the
		// inverse index is rebuilt.
		DependencyIndexBase.updateInverseDependencyIndex(inverseDependencyIndex, fileDependencies,
				contentIndex.getAllUniformPaths());
	}

	private Set<String> findFilesDependingOnThirdPartyTypes(Set<String> outdatedThirdPartyTypes) throws StorageException {
		// Without changed third-party names there is nothing to match, so the full scan of the
		// dependency index is skipped.
		if (outdatedThirdPartyTypes.isEmpty()) {
			return Collections.emptySet();
		}
		Set<String> result = new HashSet<>();
		// Scans every stored file dependency list, so the cost grows with the whole index and not
		// with the size of the delta.
		for (Pair<String, ArrayList<String>> entry : dependencyIndex.getAllDependencies()) {
			if (CollectionUtils.anyMatch(entry.getSecond(), outdatedThirdPartyTypes::contains)) {
				result.add(entry.getFirst());
			}
		}
		return result;
	}

	private List<String> determineChangedThirdPartyTypes() throws StorageException {
		// Deleted keys contribute the object paths they had in the previous revision.
		List<String> outdatedThirdPartyTypes =
				new ArrayList<>(abapThirdPartyPathsIndexPrevRevision.getObjectPathsForKeys(
						abapThirdPartyPathsIndexDelta.getDeletedKeysAsStrings()));
		List<String> addedOrChangedKeys = abapThirdPartyPathsIndexDelta.getAddedOrChangedKeysAsStrings();
		List<String> previousThirdPartyPaths = abapThirdPartyPathsIndexPrevRevision.getObjectPathsForKeys(
				addedOrChangedKeys);
		for (int i = 0; i < addedOrChangedKeys.size(); i++) {
			// Relies on the returned list being positionally aligned with the keys, with null
			// where the previous revision had no entry, which marks a newly added object.
			if (previousThirdPartyPaths.get(i) == null) {
				// A new object may have been referenced while still unknown, so both placeholder
				// names are added, the one with the object type and the one without, to reach
				// files that recorded either form.
				String addedObjectName = AbapThirdPartyPathsIndex.getObjectName(addedOrChangedKeys.get(i));
				EAbapObjectType addedObjectType = AbapThirdPartyPathsIndex.getObjectType(addedOrChangedKeys.get(i));
				outdatedThirdPartyTypes.add(
						AbapDependencyCollection.getDependencyNameForUnknownObjectOfType(addedObjectName,
								addedObjectType));
				outdatedThirdPartyTypes.add(
						AbapDependencyCollection.getDependencyNameForUnknownObjectAndType(addedObjectName));
			} else {
				// A key that already existed yields its previous path, which is the name files
				// depending on it have stored.
				outdatedThirdPartyTypes.add(previousThirdPartyPaths.get(i));
			}
		}
		return outdatedThirdPartyTypes;
	}

	/**
	 * Gets all modified entities and additionally all entities that have a dependency to any of these modified
	 * entities. If a simulink data dictionary changes, we cannot know what entities are depending on it, so we take a
	 * shortcut here.
	 */
	private Set<String> getPathsToUpdate(List<String> deletedPaths, List<String> modifiedPaths) throws StorageException {
		// Returning early means inverse dependencies, external changes and unresolved types are
		// not consulted in this case.
		if (!simulinkDataDictionaryDelta.isEmpty()) {
			return new HashSet<>(typeIndexCache.getAllFiles());
		}

		Set<String> pathsToUpdate = new HashSet<>(modifiedPaths);
		// Dependents of both deleted and modified files need re-extraction, since what they
		// resolve to may have changed.
		pathsToUpdate.addAll(getInverseDependencies(deletedPaths));
		pathsToUpdate.addAll(getInverseDependencies(modifiedPaths));

		// Deleted files are dropped after the inverse lookup, because a modified file's dependents
		// may include files deleted in the same change.
		CollectionUtils.removeAll(pathsToUpdate, deletedPaths);

		// These additions come after the removal, so a changed external key can bring a path back;
		// paths without content are dropped later when null token elements are filtered.
		pathsToUpdate.addAll(PartitionIndexBase.getUniformPaths(externalDependencyDelta.getAddedOrChangedKeysAsStrings()));
		pathsToUpdate.addAll(PartitionIndexBase.getUniformPaths(externalDependencyDelta.getDeletedKeysAsStrings()));

		// Type names defined by the modified files are collected so that files which earlier
		// failed to resolve any of them get another attempt.
		Set<String> types = typeIndex.getTypeNamesForFiles(modifiedPaths).stream().flatMap(Collection::stream)
				.collect(Collectors.toSet());
		if (!types.isEmpty()) {
			pathsToUpdate.addAll(unresolvedDependenciesIndex.getPathsForTypes(types));
		}

		return pathsToUpdate;
	}

	private void collectDependencies(Collection<String> paths, PairList<String, ArrayList<String>> fileDependencies,
			PairList<String, ArrayList<TypeDependencies>> pathToTypeDependencies) throws StorageException {
		TypeLookupEnvironmentFactory lookupFactory = new TypeLookupEnvironmentFactory(typeIndexCache, projectModuleIndex);

		ArrayList<String> pathList = new ArrayList<>(paths);
		ListMap<String, ExternalDependencyInfo> dependencyInfos =
				externalDependencyIndex.getAllDependenciesForFiles(pathList);

		PairList<String, ArrayList<String>> unresolvedDependencyValues = new PairList<>();

		// Filled while the chunks are processed and read later by getFileDependencies to choose
		// the filtering strategy for each path.
		Map<String, ELanguage> languageCache = HashMap.newHashMap(pathList.size());
		List<List<String>> pathChunks = Lists.partition(pathList, PATH_CHUNK_SIZE);
		for (List<String> pathChunk : pathChunks) {
			collectDependenciesForChunk(pathToTypeDependencies, lookupFactory, dependencyInfos,
					unresolvedDependencyValues, pathChunk, languageCache);
		}

		// Built only after all chunks finish, so one batched type lookup covers the dependencies
		// of every collected file.
		ListMap<String, String> typesToFiles = buildTypesToFilesMapping(pathToTypeDependencies);
		for (int i = 0; i < pathToTypeDependencies.size(); i++) {
			String uniformPath = pathToTypeDependencies.getFirst(i);
			// YAML files keep their type dependencies but never get a file dependency entry.
			if (uniformPath.endsWith(".yaml")) {
				continue;
			}
			fileDependencies.add(uniformPath, getFileDependencies(uniformPath, pathToTypeDependencies.getSecond(i),
					typesToFiles, dependencyInfos.getCollectionOrEmpty(uniformPath), lookupFactory, languageCache));
		}

		// Unresolved types are written for each file that was extracted successfully, including
		// files whose list is empty.
		unresolvedDependenciesIndex.setUnresolvedDependencies(unresolvedDependencyValues);
	}

	private void collectDependenciesForChunk(
			PairList<String, ArrayList<TypeDependencies>> pathToTypeDependencies,
			TypeLookupEnvironmentFactory lookupFactory, ListMap<String, ExternalDependencyInfo> dependencyInfos,
			PairList<String, ArrayList<String>> unresolvedDependencyValues, List<String> pathChunk,
			Map<String, ELanguage> languageCache) throws StorageException {
		// Paths without a token element, for example because they have no content, are silently
		// skipped.
		List<TokenElementInfo> elements = CollectionUtils.filter(contentIndex.getTokenElements(pathChunk), Objects::nonNull);
		// Old writes are removed before new ones are registered, and both happen before any
		// extraction in the chunk, so extraction sees current writes of the whole chunk rather
		// than stale ones.
		unregisterVariableWrites(elements);
		registerVariableWrites(elements);

		for (TokenElementInfo element : elements) {
			languageCache.put(element.getUniformPath(), element.getLanguage());

			// A failure affects only the current file: nothing is added for it to the result
			// lists, and the loop continues with the next element.
			try {
				collectDependencies(element,
						pathToTypeDependencies, lookupFactory, dependencyInfos, unresolvedDependencyValues,
						getFileIncludeLookup(element.getLanguage()));
			} catch (AssertionError | SolmeRioException e) {
				LOGGER.error("Error while collecting dependencies in " + element.getUniformPath() + ": " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Returns a {@link FileIncludeLookup} if the result should be determined for a file's
	 * {@link TokenElementInfo} of the given {@link ELanguage}. Returns null for all other languages.
	 */
	private FileIncludeLookup getFileIncludeLookup(ELanguage language) throws StorageException {
		// Only PHP, C, C++ and C++/CLI elements get a lookup; other languages receive null, which
		// the extractor parameter allows.
		if(!LANGUAGES_WITH_FILE_INCLUDE_LOOKUP.contains(language)) {
			return null;
		}

		if(this.fileIncludeLookup == null) {
			// Building the preloaded path lookup and system include lookup once avoids repeating
			// that work for every C-family file.
			IMatchingPathsLookup preloadedPathLookup = this.pathLookupIndex.createPreloadedLookup();
			SystemIncludeFileLookup systemIncludeFileLookup = SystemIncludeFileLookup.create(metaIndex,
					systemIncludeFileCacheIndex);
			this.fileIncludeLookup = new FileIncludeLookup(preloadedPathLookup, systemIncludeFileLookup);
		}

		return fileIncludeLookup;
	}

	private void registerVariableWrites(List<TokenElementInfo> elements) throws StorageException {
		for (TokenElementInfo element : elements) {
			// A strategy is created per element from its language, so mixed-language chunks are
			// handled element by element.
			DependencyAnalysisFactory.createVariableWriteDependencyStrategy(element.getLanguage())
					.registerVariableWrite(element, variableWriteIndex);
		}
	}

	private void unregisterVariableWrites(List<TokenElementInfo> elements) throws StorageException {
		for (TokenElementInfo element : elements) {
			DependencyAnalysisFactory.createVariableWriteDependencyStrategy(element.getLanguage())
					.unregisterVariableWrites(element, variableWriteIndex);
		}
	}

	private void collectDependencies(TokenElementInfo element,
			PairList<String, ArrayList<TypeDependencies>> pathToTypeDependencies,
			TypeLookupEnvironmentFactory lookupFactory,
			ListMap<String, ExternalDependencyInfo> dependencyInfos,
			PairList<String, ArrayList<String>> unresolvedDependencyValues, @Nullable FileIncludeLookup fileIncludeLookup) throws SolmeRioException {

		String uniformPath = element.getUniformPath();
		ELanguage language = element.getLanguage();
		// The extractor is chosen by the file's language, while the settings and index bundle
		// below are the same for every file.
		IDependencyExtractor extractor = DependencyAnalysisFactory.createDependencyExtractor(language);

		DependencyExtractionSettings dependencyExtractionSettings = new DependencyExtractionSettings(
				includeThirdPartyDependencies,
				includeIntermediaryTypesInCallChain,
				performCaseSensitiveHeaderResolution,
				findCppDependenciesInExcludedCode);

		ITypeLookupEnvironment lookupEnvironment = lookupFactory.getLookupEnvironment(uniformPath, language);
		// Reset unresolved types before extracting dependencies with this lookup environment.
		lookupEnvironment.clearUnresolvedTypes();

		DependencyExtractionIndexes dependencyExtractionIndexes = new DependencyExtractionIndexes(
				contentIndex,
				binaryElementIndex,
				simulinkModelInfoIndex,
				simulinkDataDictionaryIndex,
				variableWriteIndex,
				abapThirdPartyPathsIndex,
				tsconfigPathsIndex,
				fileIncludeLookup,
				compileCommandIndex,
				preprocessorExpansionsIndex,
				dartPackagePathsIndex,
				packageJsonIndex
		);

		List<TypeDependencies> dependencies = new ArrayList<>(extractor.extractDependencies(
				element,
				dependencyExtractionIndexes,
				lookupEnvironment,
				dependencyExtractionSettings
		));

		// Read after extraction, because the lookup environment records types it failed to resolve
		// while the extractor runs.
		unresolvedDependencyValues.add(uniformPath, CollectionUtils.sort(lookupEnvironment.getUnresolvedTypes()));

		// Uploaded external dependencies are appended as one more TypeDependencies entry, so they
		// are mapped to files like extracted ones.
		collectExternallyUploadedDependencies(uniformPath, dependencies, dependencyInfos);

		pathToTypeDependencies.add(uniformPath, new ArrayList<>(dependencies));
	}

	private ListMap<String, String> buildTypesToFilesMapping(
			PairList<String, ArrayList<TypeDependencies>> typeDependencies)
			throws StorageException {
		// A set removes names that several files share, so each type is looked up only once.
		Set<String> allDependencies = new HashSet<>();
		for (int i = 0; i < typeDependencies.size(); i++) {
			for (TypeDependencies dependency : typeDependencies.getSecond(i)) {
				allDependencies.addAll(dependency.getDependencies());
			}
		}
		List<String> allDependenciesToLoad = new ArrayList<>(allDependencies);

		ListMap<String, String> typesToFiles = new ListMap<>();
		// Relies on the result being aligned with the input list, one list of defining files per
		// type name.
		List<List<String>> allFilesLists = typeIndexCache.getFilesForTypes(allDependenciesToLoad);
		for (int i = 0; i <allDependenciesToLoad.size(); i++) {
			typesToFiles.addAll(allDependenciesToLoad.get(i), allFilesLists.get(i));
		}
		return typesToFiles;
	}

	private static void collectExternallyUploadedDependencies(String path,
			List<TypeDependencies> dependencies,
			ListMap<String, ExternalDependencyInfo> dependencyInfos) {
		List<ExternalDependencyInfo> externalDependencyInfos = dependencyInfos.getCollection(path);
		// A file without uploaded dependency data adds no entry at all, instead of an empty one.
		if (externalDependencyInfos == null || externalDependencyInfos.isEmpty()) {
			return;
		}

		// Targets from all uploaded infos for this file are merged, so a target named twice
		// collects the locations of both.
		ListMap<String, ElementLocation> dependencyLocations = new ListMap<>();
		for (ExternalDependencyInfo externalDependencyInfo : externalDependencyInfos) {
			for (ExternalDependencyInfo.Dependency externalDependency : externalDependencyInfo.getDependencies()) {
				dependencyLocations.addAll(externalDependency.getTarget(), externalDependency.getLocations());
			}
		}
		// The entry is keyed by the file's own path; its dependency names are the uploaded
		// targets.
		dependencies.add(new TypeDependencies(path, dependencyLocations));
	}

	private ArrayList<String> getFileDependencies(String uniformPath, List<TypeDependencies> dependencies,
			ListMap<String, String> typesToFiles, List<ExternalDependencyInfo> externalDependencies, TypeLookupEnvironmentFactory typeLookupEnvironmentFactory,
			Map<String, ELanguage> languageCache) {
		// The language comes from the cache filled during chunk processing; the strategy can drop
		// candidate files found for a type.
		IFileDependencyFilteringStrategy typeDependencyMappingStrategy = DependencyAnalysisFactory.createTypeDependencyMappingStrategy(languageCache.get(uniformPath));

		Set<String> result = new HashSet<>();
		List<String> dependencyList = new ArrayList<>();
		for (TypeDependencies dependency : dependencies) {
			dependencyList.addAll(dependency.getDependencies());
		}
		for (String dependency : dependencyList) {
			// Example: a dependency X defined in this file and in B gives {this file, B}; the self
			// entry is removed and only B is passed to the strategy.
			List<String> uniformPaths = typesToFiles.getCollection(dependency);
			if (uniformPaths != null && !uniformPaths.isEmpty()) {
				Set<String> paths = new HashSet<>(uniformPaths);
				paths.remove(uniformPath);
				result.addAll(typeDependencyMappingStrategy.filterDependencies(uniformPath, paths, typeLookupEnvironmentFactory));
			} else if (includeThirdPartyDependencies || containsExternalDependencyTo(externalDependencies, dependency)) {
				result.add(dependency);
			}
		}
		// Sorting makes the stored list independent of hash set order, so identical inputs produce
		// identical lists.
		return new ArrayList<>(CollectionUtils.sort(result));
	}

	private static boolean containsExternalDependencyTo(List<ExternalDependencyInfo> externalDependencies,
			String dependency) {
		// Builds the set of all uploaded targets for the file on each call and checks membership
		// of the single name.
		return CollectionUtils.map(externalDependencies, ExternalDependencyInfo::getDependencies).stream()
				.flatMap(Collection::stream).map(ExternalDependencyInfo.Dependency::getTarget)
				.collect(Collectors.toSet()).contains(dependency);
	}

	private List<String> getInverseDependencies(List<String> uniformPaths) throws StorageException {
		ArrayList<String> result = new ArrayList<>();
		// Paths without an inverse entry yield null and are skipped; duplicates across paths are
		// left for the caller's set to remove.
		for (ArrayList<String> list : inverseDependencyIndex.getDependencies(uniformPaths)) {
			if (list != null) {
				result.addAll(list);
			}
		}
		return result;
	}
}
