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
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Analysis step that synchronizes the dependency indexes with the current file index.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class DependencySynchronizer extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Languages where we create a {@link FileIncludeLookup} for resolving includes. */
	private static final EnumSet<ELanguage> LANGUAGES_WITH_FILE_INCLUDE_LOOKUP = EnumSet.of(ELanguage.PHP, ELanguage.C,
			ELanguage.CPP);

	/** Used to iterate through all files for which dependencies have to be detected. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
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

	@DeltaSource(ExternalDependencyIndex.class)
	private KeyDelta externalDependencyDelta;

	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "dependencies")
	private DependencyListIndex dependencyIndex;

	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "inverse-dependencies")
	private DependencyListIndex inverseDependencyIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TypeDependencyIndex typeDependencyIndex;

	/** Stores types for which none of the potential files was found in the file index. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private UnresolvedDependenciesIndex unresolvedDependenciesIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ProjectModuleIndex projectModuleIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex metaIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private SystemIncludeFileCacheIndex systemIncludeFileCacheIndex;

	/** Whether files outside of the base directory of the project should be checked for dependencies. */
	public static final String INCLUDE_THIRD_PARTY_DEPENDENCIES_OPTION_NAME = "include-third-party-dependencies";
	@StepParameter(value = INCLUDE_THIRD_PARTY_DEPENDENCIES_OPTION_NAME, optional = true)
	private boolean includeThirdPartyDependencies = false;

	public static final String PERFORM_CASE_SENSITIVE_HEADER_RESOLUTION_OPTION_NAME = "perform-case-sensitive-header-resolution";
	@StepParameter(value = PERFORM_CASE_SENSITIVE_HEADER_RESOLUTION_OPTION_NAME, optional = true)
	private boolean performCaseSensitiveHeaderResolution = false;

	/**
	 * Whether to find C/C++ dependencies also in files that are excluded from analysis.
	 */
	public static final String FIND_DEPENDENCIES_IN_EXCLUDED_CODE_OPTION_NAME = "find-dependencies-in-excluded-code";
	@StepParameter(value = FIND_DEPENDENCIES_IN_EXCLUDED_CODE_OPTION_NAME, optional = true)
	private boolean findCppDependenciesInExcludedCode = false;

	/**
	 * Whether we should extract all types used in call chain statements.
	 */
	public static final String INCLUDE_INTERMEDIARY_TYPES_IN_CALL_CHAIN_OPTION_NAME = "include-intermediary-types-in-call-chain";
	@StepParameter(value = INCLUDE_INTERMEDIARY_TYPES_IN_CALL_CHAIN_OPTION_NAME, optional = true)
	private boolean includeIntermediaryTypesInCallChain = false;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TypeIndex typeIndex;

	@DeltaSource(TypeDeltaIndex.class)
	private KeyDelta typeDeltaIndexDelta;

	@DeltaSource(SimulinkDataDictionaryIndex.class)
	private KeyDelta simulinkDataDictionaryDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TsConfigPathsIndex tsconfigPathsIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private AbapThirdPartyPathsIndex abapThirdPartyPathsIndex;

	@DeltaSource(AbapThirdPartyPathsIndex.class)
	private KeyDelta abapThirdPartyPathsIndexDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CompileCommandIndex compileCommandIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private PreprocessorExpansionsIndex preprocessorExpansionsIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private DartPackagePathsIndex dartPackagePathsIndex;

	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private AbapThirdPartyPathsIndex abapThirdPartyPathsIndexPrevRevision;

	/** Index where we store the write dependencies of each token element of the current file partition. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private VariableWriteDependencyIndex variableWriteIndex;

	/** Lookup for resolving includes. */
	private FileIncludeLookup fileIncludeLookup = null;

	private TypeIndexCache typeIndexCache;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		// The cache wraps the type index for this run only; it is rebuilt on every execute so
		// lookups never carry over results from an earlier revision.
		typeIndexCache = new TypeIndexCache(typeIndex);

		// Both delta lists come from the type delta index, so a path counts as changed here only
		// if its type information changed, not merely its file content.
		List<String> deletedPaths = typeDeltaIndexDelta.getDeletedKeysAsStrings();
		List<String> modifiedPaths = typeDeltaIndexDelta.getAddedOrChangedKeysAsStrings();

		// Third-party changes are folded into the modified paths before the affected set is
		// computed, so files that use a changed ABAP object are treated as if they had changed
		// themselves.
		if (!abapThirdPartyPathsIndexDelta.isEmpty()) {
			List<String> outdatedThirdPartyTypes = determineChangedThirdPartyTypes();
			// We must cover both modifying a used type and deleting a file defining an used type, as both can lead to
			// outdated dependencies. By adding the modified objects to the modified paths, they also show up in the
			// computed affected paths.
			modifiedPaths.addAll(findFilesDependingOnThirdPartyTypes(new HashSet<>(outdatedThirdPartyTypes)));
		}

		// Everything after this point works only on the returned set; a path missing from it keeps
		// its stored dependencies unchanged.
		Set<String> pathsToUpdate = getPathsToUpdate(deletedPaths, modifiedPaths);

		// stores the uniform paths and the collected dependencies for all files to be modified
		PairList<String, ArrayList<String>> fileDependencies = new PairList<>();
		// stores the uniform paths and the type dependencies for all files to be modified
		PairList<String, ArrayList<TypeDependencies>> typeDependencies = new PairList<>();

		// Collection reads the inverse dependency index, so it has to run before that index is
		// rewritten below.
		collectDependencies(pathsToUpdate, fileDependencies, typeDependencies);

		Set<String> modifiedOrDeletedPaths = CollectionUtils.unionSet(modifiedPaths, deletedPaths);

		// Old inverse entries are removed for every modified or deleted path first; the fresh
		// forward dependencies are then re-inverted below, so stale back-links cannot survive a
		// change.
		DependencyIndexBase.removeInverseDependencies(dependencyIndex, inverseDependencyIndex,
				new ArrayList<>(modifiedOrDeletedPaths));

		// Remove dependencies for deleted files
		dependencyIndex.removeDependencies(deletedPaths);
		inverseDependencyIndex.removeDependencies(deletedPaths);
		typeDependencyIndex.removeTypeDependencies(deletedPaths);
		unresolvedDependenciesIndex.removePaths(deletedPaths);

		// Type dependencies and file dependencies are stored only for the collected paths; deleted
		// paths were cleared just above and are never among them.
		typeDependencyIndex.setTypeDependencies(typeDependencies);
		dependencyIndex.setDependencies(fileDependencies);

		// The inverse index is rebuilt from the new forward dependencies and limited to paths
		// still present in the content index.
		DependencyIndexBase.updateInverseDependencyIndex(inverseDependencyIndex, fileDependencies,
				contentIndex.getAllUniformPaths());
	}

	/** Returns all files that might use a third party type from the given set of outdated types. */
	private Set<String> findFilesDependingOnThirdPartyTypes(Set<String> outdatedThirdPartyTypes) throws StorageException {
		// Returning early skips a full scan of the dependency index when nothing relevant changed.
		if (outdatedThirdPartyTypes.isEmpty()) {
			return Collections.emptySet();
		}
		// This iterates over all entries of the dependency index.
		Set<String> result = new HashSet<>();
		// This is a scan over every stored dependency list, so its cost grows with the whole
		// project rather than with the size of the change.
		for (Pair<String, ArrayList<String>> entry : dependencyIndex.getAllDependencies()) {
			if (CollectionUtils.anyMatch(entry.getSecond(), outdatedThirdPartyTypes::contains)) {
				result.add(entry.getFirst());
			}
		}
		return result;
	}

	/** Returns all third party types that are either removed or changed in the current revision. */
	private List<String> determineChangedThirdPartyTypes() throws StorageException {
		// For deleted keys the object path from the previous revision is used, because the current
		// revision no longer has it.
		List<String> outdatedThirdPartyTypes = new ArrayList<>(
				abapThirdPartyPathsIndexPrevRevision.getObjectPathsForKeys(abapThirdPartyPathsIndexDelta.getDeletedKeysAsStrings()));

		List<String> addedOrChangedKeys = abapThirdPartyPathsIndexDelta.getAddedOrChangedKeysAsStrings();

		// The lookup returns one entry per key in the same order, so index i lines up with
		// addedOrChangedKeys; a null entry means the key did not exist before.
		List<String> previousThirdPartyPaths = abapThirdPartyPathsIndexPrevRevision.getObjectPathsForKeys(addedOrChangedKeys);
		for (int i = 0; i < addedOrChangedKeys.size(); i++) {
			if (previousThirdPartyPaths.get(i) == null) {
				// This is a third party object that was not present in the previous revision. We add the type qualifiers
				// that match this key to the list of affected third party objects. If the object shadows other
				// definitions, this may affect additional objects. Unfortunately, we can't accurately find out which
				// objects are shadowed by this change, so we request all files that might use other objects with this
				// name.
				String addedObjectName = AbapThirdPartyPathsIndex.getObjectName(addedOrChangedKeys.get(i));
				EAbapObjectType addedObjectType = AbapThirdPartyPathsIndex.getObjectType(addedOrChangedKeys.get(i));
				outdatedThirdPartyTypes.add(AbapDependencyCollection.getDependencyNameForUnknownObjectOfType(addedObjectName, addedObjectType));
				outdatedThirdPartyTypes.add(AbapDependencyCollection.getDependencyNameForUnknownObjectAndType(addedObjectName));
			} else {
				// As the file path remains the same for an updated object, we only need to add the previous changed
				// file to the list of affected third party objects.
				outdatedThirdPartyTypes.add(previousThirdPartyPaths.get(i));
			}
		}
		return outdatedThirdPartyTypes;
	}

	/**
	 * Computes the set of paths for which dependencies must be re-collected and saved in the index.
	 *
	 * @param deletedPaths  Removed files in the considered changeset.
	 * @param modifiedPaths Added or changed files in the considered changeset.
	 */
	private Set<String> getPathsToUpdate(List<String> deletedPaths, List<String> modifiedPaths) throws StorageException {
		// A nonempty data dictionary delta makes every known file an update target, which bypasses
		// all of the narrower rules below.
		if (!simulinkDataDictionaryDelta.isEmpty()) {
			// If a Data Dictionary is changed, all Simulink files need to be updated. However, this is rather
			// involved logic, so we just update all files.
			return new HashSet<>(typeIndexCache.getAllFiles());
		}

		// First compute all paths for which dependencies must be re-collected. Such a path is either
		//
		// - a path for which the content was modified,
		// - a path which depended on a deleted path,
		// - a path which depended on a modified path, or
		// - an external dependency has changed for this path.
		Set<String> pathsToUpdate = new HashSet<>(modifiedPaths);
		// Inverse dependencies are read from the previous state of the index, so this finds the
		// files that pointed at deleted or changed paths.
		pathsToUpdate.addAll(getInverseDependencies(deletedPaths));
		pathsToUpdate.addAll(getInverseDependencies(modifiedPaths));

		// Deleted paths are removed before the external-dependency paths are added, so a path that
		// appears only through an external delta is still kept.
		CollectionUtils.removeAll(pathsToUpdate, deletedPaths);
		pathsToUpdate.addAll(PartitionIndexBase.getUniformPaths(externalDependencyDelta.getAddedOrChangedKeysAsStrings()));
		pathsToUpdate.addAll(PartitionIndexBase.getUniformPaths(externalDependencyDelta.getDeletedKeysAsStrings()));

		// New types from modified files may resolve names that earlier failed, so files listed as
		// having unresolved references to those types are collected again.
		Set<String> types = typeIndex.getTypeNamesForFiles(modifiedPaths).stream().flatMap(Collection::stream)
				.collect(Collectors.toSet());
		if (!types.isEmpty()) {
			pathsToUpdate.addAll(unresolvedDependenciesIndex.getPathsForTypes(types));
		}

		return pathsToUpdate;
	}

	/**
	 * Collects all outgoing dependencies for all given paths, more specifically for each path in the given uniform paths
	 * the collected dependencies are stored in the given structure. <br>
	 * The calculation is performed in chunks of 500 paths to limit the number of elements loaded into memory at once.
	 */
	private void collectDependencies(Collection<String> paths, PairList<String, ArrayList<String>> fileDependencies,
			PairList<String, ArrayList<TypeDependencies>> pathToTypeDependencies)
			throws StorageException {
		// One factory is shared by all chunks, so per-path lookup environments are created through
		// a single instance.
		TypeLookupEnvironmentFactory lookupFactory = new TypeLookupEnvironmentFactory(typeIndexCache, projectModuleIndex);

		ArrayList<String> pathList = new ArrayList<>(paths);
		ListMap<String, ExternalDependencyInfo> dependencyInfos = externalDependencyIndex.getAllDependenciesForFiles(pathList);
		PairList<String, ArrayList<String>> unresolvedDependencyValues = new PairList<>();

		// Languages are recorded during chunk processing because later resolution gets only paths;
		// a path with no token element never gets an entry and is mapped with a null language.
		Map<String, ELanguage> languageCache = new HashMap<>(pathList.size());

		// For example, 1200 paths are handled as chunks of 500, 500 and 200.
		List<List<String>> pathChunks = Lists.partition(pathList, 500);
		for (List<String> pathChunk : pathChunks) {
			collectDependenciesForChunk(pathToTypeDependencies, lookupFactory, dependencyInfos,
					unresolvedDependencyValues, pathChunk, languageCache);
		}

		// Mapping types to files is done once after all chunks, so every type is looked up in a
		// single batch request.
		ListMap<String, String> typesToFiles = buildTypesToFilesMapping(pathToTypeDependencies);

		// resolve dependencies to known files
		for (int i = 0; i < pathToTypeDependencies.size(); i++) {
			String uniformPath = pathToTypeDependencies.getFirst(i);
			fileDependencies.add(uniformPath, getFileDependencies(uniformPath, pathToTypeDependencies.getSecond(i),
					typesToFiles, dependencyInfos.getCollectionOrEmpty(uniformPath), lookupFactory, languageCache));
		}

		unresolvedDependenciesIndex.setUnresolvedDependencies(unresolvedDependencyValues);
	}

	/** Collects the dependencies for a chunk of paths. */
	private void collectDependenciesForChunk(PairList<String, ArrayList<TypeDependencies>> pathToTypeDependencies,
											 TypeLookupEnvironmentFactory lookupFactory,
											 ListMap<String, ExternalDependencyInfo> dependencyInfos,
											 PairList<String, ArrayList<String>> unresolvedDependencyValues,
											 List<String> pathChunk,
											 Map<String, ELanguage> languageCache)
			throws StorageException {
		// Paths with no token element in the content index come back as null and are dropped here.
		List<TokenElementInfo> elements = CollectionUtils.filter(contentIndex.getTokenElements(pathChunk),
				Objects::nonNull);

		// Old variable writes are removed before new ones are registered, so values from earlier
		// revisions of these files never mix with current ones.
		unregisterVariableWrites(elements);

		// Every write in the chunk is registered before any extraction starts, so files in the
		// same chunk can see each other's writes.
		registerVariableWrites(elements);

		for (TokenElementInfo element : elements) {
			languageCache.put(element.getUniformPath(), element.getLanguage());
			// A failure in one file is logged and skipped; that file then adds nothing to the
			// results, and the rest of the chunk still goes ahead.
			try {
				collectDependencies(element, pathToTypeDependencies, lookupFactory,
						dependencyInfos, unresolvedDependencyValues, getFileIncludeLookup(element.getLanguage()));
			} catch (AssertionError | SolmeRioException e) {
				// AssertionErrors can be used internally by SolmeRio but should have no consequence on these files.
				// They just cannot be analyzed further but do not prevent other files from being analyzed.
				LOGGER.error("Error while collecting dependencies in " + element.getUniformPath() + ": " + e.getMessage(), e);
			}
		}

	}

	/** Returns and initializes a {@link FileIncludeLookup} for the given language. */
	private FileIncludeLookup getFileIncludeLookup(ELanguage language) throws StorageException {
		// Languages without include resolution get null, which the extractor receives as a
		// nullable argument.
		if (!LANGUAGES_WITH_FILE_INCLUDE_LOOKUP.contains(language)) {
			return null;
		}

		// The lookup is built lazily once per step instance and reused, because preloading the
		// path lookup is done as a whole.
		if (fileIncludeLookup == null) {
			IMatchingPathsLookup preloadedPathLookup = pathLookupIndex.createPreloadedLookup();
			SystemIncludeFileLookup systemIncludeFileLookup = SystemIncludeFileLookup.create(metaIndex,
					systemIncludeFileCacheIndex);
			fileIncludeLookup = new FileIncludeLookup(preloadedPathLookup, systemIncludeFileLookup);
		}
		return fileIncludeLookup;

	}

	/** Registers all variable writes for the given elements in the variable write index. */
	private void registerVariableWrites(List<TokenElementInfo> elements) throws StorageException {
		for (TokenElementInfo element : elements) {
			DependencyAnalysisFactory.createVariableWriteDependencyStrategy(element.getLanguage()).registerVariableWrite(
					element, variableWriteIndex);
		}
	}

	/** Unregisters all variable writes for the given elements in the variable write index. */
	private void unregisterVariableWrites(List<TokenElementInfo> elements) throws StorageException {
		for (TokenElementInfo element : elements) {
			DependencyAnalysisFactory.createVariableWriteDependencyStrategy(element.getLanguage()).unregisterVariableWrites(element, variableWriteIndex);
		}
	}

	/**
	 * Collects the dependencies for the given {@link TokenElementInfo}.
	 * <p>
	 * After the method is finished, the output variables contain all dependencies the file had.
	 */
	private void collectDependencies(final TokenElementInfo tokenElementInfo, PairList<String,
			ArrayList<TypeDependencies>> pathToTypeDependencies, TypeLookupEnvironmentFactory lookupFactory,
			ListMap<String, ExternalDependencyInfo> dependencyInfos, PairList<String, ArrayList<String>> unresolvedDependencyValues,
			@Nullable FileIncludeLookup fileIncludeLookup) throws SolmeRioException {
		String uniformPath = tokenElementInfo.getUniformPath();
		ELanguage language = tokenElementInfo.getLanguage();

		IDependencyExtractor extractor = DependencyAnalysisFactory.createDependencyExtractor(language);
		DependencyExtractionSettings dependencyExtractionSettings = new DependencyExtractionSettings(
				includeThirdPartyDependencies, includeIntermediaryTypesInCallChain, performCaseSensitiveHeaderResolution,
				findCppDependenciesInExcludedCode);

		ITypeLookupEnvironment lookupEnvironment = lookupFactory.getLookupEnvironment(uniformPath, language);
		// The environment can be shared between files, so unresolved types left from an earlier
		// file are cleared before this extraction.
		lookupEnvironment.clearUnresolvedTypes();

		DependencyExtractionIndexes dependencyExtractionIndexes = new DependencyExtractionIndexes(contentIndex,
				binaryElementIndex, simulinkModelInfoIndex, simulinkDataDictionaryIndex, variableWriteIndex,
				abapThirdPartyPathsIndex, tsconfigPathsIndex, fileIncludeLookup, compileCommandIndex,
				preprocessorExpansionsIndex, dartPackagePathsIndex);
		List<TypeDependencies> dependencies = new ArrayList<>(extractor.extractDependencies(tokenElementInfo,
				dependencyExtractionIndexes, lookupEnvironment, dependencyExtractionSettings));
		// Unresolved types are sorted so the stored value does not depend on set iteration order.
		unresolvedDependencyValues.add(uniformPath, new ArrayList<>(CollectionUtils.sort(lookupEnvironment.getUnresolvedTypes())));
		// External dependencies are appended after extraction and so count as type dependencies of
		// the file.
		collectExternallyUploadedDependencies(uniformPath, dependencies, dependencyInfos);
		pathToTypeDependencies.add(uniformPath, new ArrayList<>(dependencies));
	}

	/**
	 * Builds a {@link ListMap} of all types that typeDependencies depends on and all files that might declare any of those
	 * types. Retrieving the files of a type is achieved using batch retrieval to reduce the number of requests send to the
	 * index.
	 */
	private ListMap<String, String> buildTypesToFilesMapping(
			PairList<String, ArrayList<TypeDependencies>> typeDependencies)
			throws StorageException {
		Set<String> allDependencies = new HashSet<>();
		for (int j = 0; j < typeDependencies.size(); j++) {
			ArrayList<TypeDependencies> deps = typeDependencies.getSecond(j);
			for (TypeDependencies dependency : deps) {
				allDependencies.addAll(dependency.getDependencies());
			}
		}

		List<String> allDependenciesToLoad = new ArrayList<>(allDependencies);

		ListMap<String, String> typesToFiles = new ListMap<>();
		// The returned lists are in the same order as the requested types, which is what the
		// index-based pairing below relies on.
		List<List<String>> allFilesLists = typeIndexCache.getFilesForTypes(allDependenciesToLoad);
		for (int i = 0; i < allDependenciesToLoad.size(); i++) {
			typesToFiles.addAll(allDependenciesToLoad.get(i), allFilesLists.get(i));
		}
		return typesToFiles;
	}

	/**
	 * Adds external dependencies to type dependencies.
	 */
	private static void collectExternallyUploadedDependencies(String path, List<TypeDependencies> dependencies,
															  ListMap<String, ExternalDependencyInfo> dependencyInfos) {
		List<ExternalDependencyInfo> externalDependencyInfos = dependencyInfos.getCollection(path);
		// A path with no external info leaves the list untouched instead of adding an empty entry.
		if (externalDependencyInfos == null || externalDependencyInfos.isEmpty()) {
			return;
		}

		ListMap<String, ElementLocation> dependencyLocations = new ListMap<>();
		for (ExternalDependencyInfo externalDependencyInfo : externalDependencyInfos) {
			for (ExternalDependencyInfo.Dependency externalDependency : externalDependencyInfo.getDependencies()) {
				dependencyLocations.addAll(externalDependency.getTarget(), externalDependency.getLocations());
			}
		}
		dependencies.add(new TypeDependencies(path, dependencyLocations));
	}

	/**
	 * Resolves the {@link TypeDependencies} of a file to the files declaring these types based on the given list of
	 * external dependency infos for the same uniform path.
	 * <p>
	 * The strategy used for filtering out dependencies or resolving ambiguities is language-specific and is decided
	 * based on the cached language of the uniform path.
	 */
	private ArrayList<String> getFileDependencies(String uniformPath, List<TypeDependencies> dependencies,
												  ListMap<String, String> typesToFiles,
												  List<ExternalDependencyInfo> externalDependencies,
												  TypeLookupEnvironmentFactory typeLookupEnvironmentFactory,
												  Map<String, ELanguage> languageCache) {
		IFileDependencyFilteringStrategy typeDependencyMappingStrategy =
				DependencyAnalysisFactory.createTypeDependencyMappingStrategy(languageCache.get(uniformPath));

		Set<String> result = new HashSet<>();
		List<String> dependencyList = new ArrayList<>();

		for (TypeDependencies dependency : dependencies) {
			dependencyList.addAll(dependency.getDependencies());
		}

		for (String dependency : dependencyList) {
			List<String> uniformPaths = typesToFiles.getCollection(dependency);

			// A type that is found in files resolves only to those files; a file's own path is
			// removed, so a type declared in the same file adds no edge.
			if (uniformPaths != null && !uniformPaths.isEmpty()) {
				// All files dependencies are resolved and relative to the base directory, therefore we have to
				// ignore dependencies to self.
				Set<String> paths = new HashSet<>(uniformPaths);
				paths.remove(uniformPath);
				result.addAll(typeDependencyMappingStrategy.filterDependencies(uniformPath, paths, typeLookupEnvironmentFactory));
			} else if (includeThirdPartyDependencies || containsExternalDependencyTo(externalDependencies, dependency)) {
				// Unresolved dependencies are added if third party dependencies are enabled.
				// External dependencies are always added, even if third party dependencies are disabled.
				result.add(dependency);
			}
		}
		// The result is sorted and without duplicates, so the stored lists stay stable from run to
		// run.
		return new ArrayList<>(CollectionUtils.sort(result));
	}

	/**
	 * Checks if there is any externally uploaded dependency to the given dependency.
	 */
	private static boolean containsExternalDependencyTo(List<ExternalDependencyInfo> externalDependencies,
														String dependency) {
		// The target set is rebuilt on every call, once for each unresolved dependency.
		Set<String> targets = CollectionUtils.map(externalDependencies, ExternalDependencyInfo::getDependencies).stream().flatMap(Collection::stream).map(
				ExternalDependencyInfo.Dependency::getTarget)
				.collect(Collectors.toSet());
		return targets.contains(dependency);
	}

	/** Returns all files that have dependencies on files in uniformPaths. */
	private List<String> getInverseDependencies(List<String> uniformPaths) throws StorageException {
		ArrayList<String> result = new ArrayList<>();

		for (ArrayList<String> value : inverseDependencyIndex.getDependencies(uniformPaths)) {
			// Paths that have no inverse entry come back as null and are skipped.
			if (value != null) {
				result.addAll(value);
			}
		}
		return result;
	}
}
