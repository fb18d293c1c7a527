package com.melnevo.index.simulink.signal_type;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.dependencies.simulink.DataDictionaryLoader;
import com.melnevo.index.dependencies.simulink.LazyModelLoader;
import com.melnevo.index.resource.BinaryElementIndex;
import com.melnevo.index.resource.SimulinkDataDictionaryIndex;
import com.melnevo.index.resource.SimulinkModelInfoIndex;
import com.melnevo.index.resource.SimulinkSignalLabelIndex;
import com.melnevo.index.simulink.content.SimulinkFileSynchronizer;
import com.melnevo.index.simulink.signal_type.dimensions.SimulinkDimensionalityIndex;
import com.melnevo.index.simulink.signal_type.dimensions.SimulinkDimensionalityResolver;
import com.melnevo.index.simulink.signal_type.signal_labels.SimulinkSignalLabelResolver;
import com.melnevo.index.simulink.subsystems.SimulinkFileReferenceIndex;

import eu.galriro.check.simulink.simulink.phases.SimulinkFileReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.SimulinkPropagatedSignalLabels;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.model.SimulinkResolvedDimensions;
import org.solmerio.lib.simulink.model.SimulinkResolvedInformation;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * A {@link ChangeProcessorAnalysisStep} that extracts the resolved signal types for all Simulink models.
 */
public class SimulinkOutputDataTypeExtractionStep extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "binary-content")
	private BinaryElementIndex binaryContentIndex;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "simulink-model-info")
	private SimulinkModelInfoIndex simulinkModelInfoIndex;

	@DeltaSource(value = BinaryElementIndex.class, indexName = "binary-content")
	private KeyDelta binaryContentDelta;

	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "simulink-output-data-type")
	private SimulinkOutputDataTypeIndex outputDataTypeIndex;

	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "simulink-dimensionality")
	private SimulinkDimensionalityIndex dimensionsIndex;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "simulink-data-dict")
	private SimulinkDataDictionaryIndex dataDictionaryIndex;

	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "simulink-signal-labels")
	private SimulinkSignalLabelIndex signalLabelIndex;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "simulink-file-reference")
	private SimulinkFileReferenceIndex fileReferenceIndex;

	@Override
	public void execute() throws Exception {
		List<String> uniformPaths = SimulinkFileSynchronizer.filterSimulinkModels(binaryContentIndex.getAllElements());
		LazyModelLoader modelLoader = new LazyModelLoader(binaryContentIndex);
		SimulinkLibraryLoader libraryLoader = new SimulinkLibraryLoader(modelLoader, simulinkModelInfoIndex);
		modelLoader.preloadModels(uniformPaths);
		DataDictionaryLoader dataDictionaryLoader = new DataDictionaryLoader(binaryContentIndex, dataDictionaryIndex);

		Pair<List<SimulinkModel>, Set<SimulinkModel>> sortedModels = getTopSortedModels(uniformPaths, modelLoader,
				libraryLoader);
		// topSort places cycles in the second element of the pair, so we need to merge those back into the flat
		// sorted list. The models in a cycle are sorted by their path to get a fixed order.
		List<SimulinkModel> sortedCycle = sortedModels.getSecond().stream()
				.sorted(Comparator.comparing(SimulinkModel::getUniformPath)).toList();
		// Models that sit on a reference cycle are appended after the acyclic order, sorted by
		// uniform path so repeated runs process them in the same order. Within a cycle, a model
		// may therefore be resolved before a model it references.
		List<SimulinkModel> models = CollectionUtils.unionList(sortedModels.getFirst(), sortedCycle);

		DataDictionaryLoaderUtils.addReferencesToLoader(dataDictionaryLoader, models, getFileReferencesAccessor());
		List<String> invalidatedPaths = getInvalidatedModelPaths(binaryContentDelta.getAllKeysAsStrings(),
				dataDictionaryLoader);
		// Stale results for invalidated paths must be removed before the context is loaded below,
		// otherwise those models would start propagation from outdated resolved information
		// instead of an empty one.
		outputDataTypeIndex.removeResolvedDataTypes(invalidatedPaths);
		dimensionsIndex.removeSignalDimensions(invalidatedPaths);
		signalLabelIndex.removeSignalLabels(invalidatedPaths);

		SimulinkSignalPropagationContext context = new SimulinkSignalPropagationContext();
		// Loading after the removals means invalidated models have no initial hash, so whatever is
		// resolved for them now always counts as added and is written.
		context.loadDataFromPreviousCommits(outputDataTypeIndex, dimensionsIndex, signalLabelIndex, modelLoader);

		// Shared across all models so a resolver created for a referenced model can be reused by
		// later models that embed it; the map is also handed to each new resolver.
		Map<String, SimulinkDataTypeResolver> resolversMap = new HashMap<>();
		// The order matters: referenced models come first in the sorted list, so their results are
		// already in the context maps when an embedding model is resolved.
		for (SimulinkModel model : models) {
			resolveDataTypes(model, libraryLoader, dataDictionaryLoader, context.resolvedDataTypes, resolversMap);
			resolveDimensions(model, modelLoader, libraryLoader, context.resolvedDimensions);
			resolveSignalLabels(model, modelLoader, libraryLoader, context.resolvedLabels);
		}
		// Only entries that were added or whose hash differs from the value loaded before
		// propagation are written back, so unchanged models cause no index writes.
		outputDataTypeIndex.setResolvedDataTypes(context.getChangedResolvedDataTypes());
		dimensionsIndex.setSignalDimensions(context.getChangedResolvedDimensions());
		signalLabelIndex.setSignalLabels(context.getChangedResolvedLabels());
	}

	/**
	 * Retrieves all paths that are invalidated by the changed or removed paths.
	 *
	 * <p>Invalidated are:
	 * <ul>
	 *   <li>the changed or removed paths themselves</li>
	 *   <li>the models that reference a changed data dictionary</li>
	 * </ul>
	 */
	private List<String> getInvalidatedModelPaths(List<String> changedOrRemovedPaths,
			DataDictionaryLoader dataDictionaryLoader) throws StorageException {
		// Starts from all changed or removed paths, including non-Simulink files; dictionaries
		// additionally invalidate every model that references them.
		List<String> invalidatedPaths = new ArrayList<>(changedOrRemovedPaths);
		for (String changedOrRemovedPath : changedOrRemovedPaths) {
			if (!SimulinkUtils.isSimulinkDataDictionary(changedOrRemovedPath)) {
				continue;
			}
			SimulinkDataDictionary dictionary = dataDictionaryLoader.getDictionaryByUniformPath(changedOrRemovedPath)
					.orElse(null);
			// A dictionary that can no longer be loaded, for example because it was removed, adds
			// no referencing models here.
			if (dictionary == null) {
				continue;
			}
			invalidatedPaths.addAll(dataDictionaryLoader.getModelsThatReferenceDataDictionary(dictionary).stream()
					.filter(Objects::nonNull).map(SimulinkModel::getUniformPath).toList());
		}
		return invalidatedPaths;
	}

	/**
	 * Top sorts all given models with respect to the references given by {@link #getReferencedModels}. If a cycle
	 * is detected in the graph, it is returned as the second part of the {@link Pair}.
	 */
	static Pair<List<SimulinkModel>, Set<SimulinkModel>> getTopSortedModels(List<String> uniformPaths,
			LazyModelLoader modelLoader, SimulinkLibraryLoader libraryLoader) throws StorageException {
		// Models that cannot be loaded are left out of the graph entirely, so they are never
		// propagated.
		Map<SimulinkModel, List<SimulinkModel>> modelReferences = new HashMap<>();
		for (String uniformPath : uniformPaths) {
			SimulinkModel model = modelLoader.getModelByUniformPath(uniformPath).orElse(null);
			if (model == null) {
				continue;
			}
			modelReferences.put(model, getReferencedModels(model, libraryLoader));
		}
		// The second element of the result holds the models that could not be ordered because they
		// lie on a cycle.
		return CollectionUtils.topSort(modelReferences.keySet(), modelReferences::get);
	}

	/**
	 * Returns all models authored in an external Simulink model file, that are referenced by the given
	 * {@code model}. Models from the standard simulink libraries are excluded.
	 */
	private static List<SimulinkModel> getReferencedModels(SimulinkModel model, SimulinkLibraryLoader libraryLoader)
			throws StorageException {
		List<SimulinkModel> referencedModels = new ArrayList<>();
		// Both reference blocks and subsystem blocks are collected, since each can pull in another
		// model file.
		for (SimulinkBlock block : SimulinkUtils.listBlocksOfTypesDepthFirst(model, Set.of("Reference", "SubSystem"),
				true, true)) {
			// References into standard libraries are skipped, so only custom libraries become
			// edges in the sort graph.
			if (block.isOfType("Reference") && SimulinkUtils.referencesCustomLibrary(block)) {
				referencedModels.addAll(libraryLoader.loadLibraryFromReferenceBlock(block));
			} else if (block.isOfType("SubSystem") && SimulinkUtils.isSubsystemReferenceBlock(block)) {
				referencedModels
						.addAll(libraryLoader.loadReferencedModelFromSubsystemReferenceBlock(block));
			}
		}
		return referencedModels;
	}

	/**
	 * Executes the data type propagation of the given Simulink model.
	 */
	private void resolveDataTypes(SimulinkModel model, SimulinkLibraryLoader libraryLoader,
			DataDictionaryLoader dictionaryLoader, Map<String, SimulinkResolvedDataTypes> resolvedDataTypes,
			Map<String, SimulinkDataTypeResolver> dataTypeResolversMap) {
		try {
			// Reuses results loaded from previous commits or produced earlier in this run; a fresh
			// object is used when none exist yet.
			SimulinkResolvedDataTypes resolved = Optional.ofNullable(
							resolvedDataTypes.get(model.getUniformPath()))
					.orElse(new SimulinkResolvedDataTypes());
			SimulinkDataTypeResolver dataTypeResolver = dataTypeResolversMap.get(model.getUniformPath());
			// A resolver may already exist if another model created it while resolving an embedded
			// reference.
			if (dataTypeResolver == null) {
				dataTypeResolver = new SimulinkDataTypeResolver(model, libraryLoader, dictionaryLoader,
						resolved, dataTypeResolversMap);
				dataTypeResolversMap.put(model.getUniformPath(), dataTypeResolver);
			}

			// if the model is not a library model, simply run the resolver without any restrictions.
			if (!model.isLibraryModel()) {
				resolvedDataTypes.putAll(dataTypeResolver.resolveOutputDataTypes(model, Collections.emptyMap()));
				return;
			}

			// if the simulink library model does not contain library blocks, we simply evaluate it normally by changing
			// all open ports of top level blocks to not connected ports and resolve only blocks not yet resolved.
			List<SimulinkBlock> libraryBlocks = determineLibraryBlocksInLibraryModel(model);
			// A library without free-standing library blocks is resolved as a whole, with its open
			// top-level ports forced to not connected.
			if (libraryBlocks.isEmpty()) {
				resolvedDataTypes.putAll(
						resolveDataTypesInLibraryWithoutLibraryBlocks(model, resolved, dataTypeResolver));
			} else {
				// Each library block is resolved separately into the same shared result object.
				for (SimulinkBlock libraryBlock : libraryBlocks) {
					resolvedDataTypes.putAll(resolveDataTypesInLibraryBlock(libraryBlock, resolved,
							dataTypeResolver));
				}
			}
		} catch (Exception e) {
			logExceptionDuringPropagation("Failed to resolve data types for Simulink model ", model, e);
		}
	}

	/**
	 * Resolves the data types for the given library block. Unresolved inport blocks whose data type is inherited are
	 * set as not connected.
	 */
	private static Map<String, SimulinkResolvedDataTypes> resolveDataTypesInLibraryBlock(SimulinkBlock libraryBlock,
			SimulinkResolvedDataTypes resolvedTypesForLibraryModel,
			SimulinkDataTypeResolver dataTypeResolverForLibraryModel) throws StorageException {
		List<SimulinkBlock> unresolvedInportBlocks = resolvedTypesForLibraryModel
				.getUnresolvedInportBlocks(libraryBlock);
		// Only inports whose unresolved type has the prefix "Inherit: " are forced to not
		// connected; inports with an explicit type keep it.
		unresolvedInportBlocks.removeIf(block -> {
			String dataType = SimulinkDataTypeUtils.getUnresolvedOutputDataType(block);
			return dataType == null || !dataType.startsWith("Inherit: ");
		});
		Map<Pair<SimulinkBlock, String>, String> initialOutputDataTypes = createMapOfNotConnectedTypes(
				unresolvedInportBlocks);
		return dataTypeResolverForLibraryModel.resolveOutputDataTypes(libraryBlock, initialOutputDataTypes);
	}

	/**
	 * Resolves the data types of a Simulink library without library blocks. All unconnected ports of top level
	 * blocks that have no resolved outports yet are set as not connected.
	 */
	private static Map<String, SimulinkResolvedDataTypes> resolveDataTypesInLibraryWithoutLibraryBlocks(SimulinkModel model,
			SimulinkResolvedDataTypes resolved, SimulinkDataTypeResolver dataTypeResolver) throws StorageException {
		Map<Pair<SimulinkBlock, String>, String> initialOutputDataTypes = new HashMap<>();
		for (SimulinkBlock topLevelBlock : model.getSubBlocks()) {
			// Top-level blocks that already have resolved outports, for example from a previous
			// commit, are left as they are.
			if (!resolved.getResolvedDataTypesForAllOutports(topLevelBlock).isEmpty()) {
				continue;
			}
			for (SimulinkInPort inport : CollectionUtils.filter(topLevelBlock.getInPorts(),
					port -> !port.isConnected())) {
				initialOutputDataTypes.put(Pair.createPair(topLevelBlock, inport.getIndex()), "NOT_CONNECTED");
			}
			for (SimulinkOutPort outport : CollectionUtils.filter(topLevelBlock.getOutPorts(),
					port -> !port.isConnected())) {
				initialOutputDataTypes.put(Pair.createPair(topLevelBlock, outport.getIndex()), "NOT_CONNECTED");
			}
		}
		return dataTypeResolver.resolveOutputDataTypes(model, initialOutputDataTypes);
	}

	private static Map<Pair<SimulinkBlock, String>, String> createMapOfNotConnectedTypes(
			List<SimulinkBlock> unresolvedInportBlocks) {
		Map<Pair<SimulinkBlock, String>, String> inputDataTypes = new HashMap<>();
		for (SimulinkBlock unresolvedInportBlock : unresolvedInportBlocks) {
			// Inport blocks have a single port, so the key always uses port index "1".
			inputDataTypes.put(Pair.createPair(unresolvedInportBlock, "1"), "NOT_CONNECTED");
		}
		return inputDataTypes;
	}

	/**
	 * Executes the dimension propagation of the given Simulink model.
	 */
	private void resolveDimensions(SimulinkModel model, LazyModelLoader modelLoader,
			SimulinkLibraryLoader libraryLoader, Map<String, SimulinkResolvedDimensions> resolvedDimensions) {
		try {
			SimulinkResolvedDimensions resolved = Optional
					.ofNullable(resolvedDimensions.get(model.getUniformPath()))
					.orElse(new SimulinkResolvedDimensions());
			SimulinkDimensionalityResolver dimensionalityResolver = new SimulinkDimensionalityResolver(model,
					libraryLoader, resolved, getAlreadyResolvedDimensions(model, modelLoader,
					libraryLoader, resolvedDimensions));
			Map<String, SimulinkResolvedDimensions> resolveDimensions = dimensionalityResolver.resolveDimensions();
			resolvedDimensions.putAll(resolveDimensions);
		} catch (Exception e) {
			logExceptionDuringPropagation("Failed to resolve dimensions for Simulink model ", model, e);
		}
	}

	/**
	 * Builds a dimension resolver for every other model resolved so far; the current model is
	 * excluded because it gets its own resolver in the caller.
	 */
	private Map<String, SimulinkDimensionalityResolver> getAlreadyResolvedDimensions(SimulinkModel exclude,
			LazyModelLoader modelLoader, SimulinkLibraryLoader libraryLoader,
			Map<String, SimulinkResolvedDimensions> resolvedDimensions) throws StorageException {
		Map<String, SimulinkDimensionalityResolver> resolvedDataTypesForEmbeddedModels = new HashMap<>();
		for (Map.Entry<String, SimulinkResolvedDimensions> entry : resolvedDimensions.entrySet()) {
			if (entry.getKey().equals(exclude.getUniformPath())) {
				continue;
			}
			// Paths whose model can no longer be loaded get no resolver.
			modelLoader.getModelByUniformPath(entry.getKey())
					.ifPresent(m -> resolvedDataTypesForEmbeddedModels.put(entry.getKey(),
							new SimulinkDimensionalityResolver(m, libraryLoader, entry.getValue())));
		}
		return resolvedDataTypesForEmbeddedModels;
	}

	/**
	 * Executes the signal label propagation of the given Simulink model.
	 */
	private void resolveSignalLabels(SimulinkModel model, LazyModelLoader modelLoader,
			SimulinkLibraryLoader libraryLoader, Map<String, SimulinkPropagatedSignalLabels> resolvedLabels) {
		try {
			SimulinkPropagatedSignalLabels propagatedSignalLabels = Optional
					.ofNullable(resolvedLabels.get(model.getUniformPath()))
					.orElse(new SimulinkPropagatedSignalLabels());
			Map<String, SimulinkSignalLabelResolver> resolvedSignalsForEmbeddedModel = getAlreadyResolvedSignalLabels(
					model, modelLoader, libraryLoader, resolvedLabels);
			SimulinkSignalLabelResolver signalLabelResolver = new SimulinkSignalLabelResolver(model,
					libraryLoader, propagatedSignalLabels, resolvedSignalsForEmbeddedModel);
			Map<String, SimulinkPropagatedSignalLabels> result = signalLabelResolver.resolveSignalLabels();
			resolvedLabels.putAll(result);
		} catch (Exception e) {
			logExceptionDuringPropagation("Failed to resolve signal labels for Simulink model ", model, e);
		}
	}

	private static void logExceptionDuringPropagation(String x, SimulinkModel model, Exception e) {
		LOGGER.error(x + model.getUniformPath() + ": " + e.getMessage(), e);
	}

	/**
	 * Same as getAlreadyResolvedDimensions, but for signal labels: the current model is excluded
	 * and unloadable paths are skipped.
	 */
	private Map<String, SimulinkSignalLabelResolver> getAlreadyResolvedSignalLabels(SimulinkModel exclude,
			LazyModelLoader modelLoader, SimulinkLibraryLoader libraryLoader,
			Map<String, SimulinkPropagatedSignalLabels> resolvedLabels) throws StorageException {
		Map<String, SimulinkSignalLabelResolver> resolvedSignalLabelsForEmbeddedModels = new HashMap<>();
		for (Map.Entry<String, SimulinkPropagatedSignalLabels> entry : resolvedLabels.entrySet()) {
			if (entry.getKey().equals(exclude.getUniformPath())) {
				continue;
			}
			modelLoader.getModelByUniformPath(entry.getKey())
					.ifPresent(model -> resolvedSignalLabelsForEmbeddedModels.put(entry.getKey(),
							new SimulinkSignalLabelResolver(model, libraryLoader, entry.getValue())));
		}
		return resolvedSignalLabelsForEmbeddedModels;
	}

	/**
	 * A library block is a block with ports but no connected lines that is not nested inside a
	 * masked subsystem. The search stops at the first masked ancestor found.
	 */
	private List<SimulinkBlock> determineLibraryBlocksInLibraryModel(SimulinkModel library) {
		List<SimulinkBlock> libraryBlocks = new ArrayList<>();
		// The two flags select which blocks the depth-first listing includes; the port, line and
		// mask checks below filter that listing.
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(library, false, false)) {
			boolean hasPorts = !block.getInPorts().isEmpty() || !block.getOutPorts().isEmpty();
			boolean isConnected = !block.getInLines().isEmpty() || !block.getOutLines().isEmpty();
			boolean hasMaskedParent = false;
			SimulinkBlock current = block.getParent();
			while (current != null) {
				if (SimulinkUtils.isMaskedSubsystem(current)) {
					hasMaskedParent = true;
					break;
				}
				current = current.getParent();
			}
			if (hasPorts && !isConnected && !hasMaskedParent) {
				libraryBlocks.add(block);
			}
		}
		return libraryBlocks;
	}

	/**
	 * Storage failures are logged and treated as if the path had no file references, so dictionary
	 * loading can continue.
	 */
	private Function<String, List<SimulinkFileReference>> getFileReferencesAccessor() {
		return uniformPath -> {
			try {
				return fileReferenceIndex.getFileReferences(uniformPath);
			} catch (StorageException e) {
				LOGGER.error("Storage failure while to retrieving file references for " + uniformPath, e);
				return Collections.emptyList();
			}
		};
	}

	/**
	 * Holds the per-commit state of all three propagations, together with content hashes taken
	 * right after loading, so that only modified entries are written back.
	 */
	private static class SimulinkSignalPropagationContext {
		/** Resolved signal types for all Simulink models. */
		private Map<String, SimulinkResolvedDataTypes> resolvedDataTypes;

		/** Initial content hashes for all Simulink models. */
		private Map<String, Integer> dataTypesInitialContentHashes;

		/** Resolved dimensionality for all Simulink models. */
		private Map<String, SimulinkResolvedDimensions> resolvedDimensions;

		/** Initial content hashes for all Simulink models. */
		private Map<String, Integer> dimensionsInitialContentHashes;

		/** Resolved signal labels for all Simulink models. */
		private Map<String, SimulinkPropagatedSignalLabels> resolvedLabels;

		/** Initial content hashes for all Simulink models. */
		private Map<String, Integer> labelsInitialContentHashes;

		/**
		 * Initializes resolved data types, resolved dimensions, and resolved signal labels in this context with the data
		 * available from previous commits. The initial content hashes are set using those same maps.
		 */
		private void loadDataFromPreviousCommits(SimulinkOutputDataTypeIndex outputDataTypeIndex,
				SimulinkDimensionalityIndex dimensionsIndex, SimulinkSignalLabelIndex signalLabelIndex,
				LazyModelLoader modelLoader) throws StorageException {
			// Each map is hashed immediately after loading, before any propagation changes it.
			resolvedDataTypes = loadIndexEntriesFromPreviousCommits(outputDataTypeIndex::getAllResolvedDataTypes,
					modelLoader);
			dataTypesInitialContentHashes = CollectionUtils.map(resolvedDataTypes, Function.identity(),
					SimulinkResolvedInformation::hashCode);
			resolvedDimensions = loadIndexEntriesFromPreviousCommits(dimensionsIndex::getAllSignalDimensions,
					modelLoader);
			dimensionsInitialContentHashes = CollectionUtils.map(resolvedDimensions, Function.identity(),
					SimulinkResolvedInformation::hashCode);
			resolvedLabels = loadIndexEntriesFromPreviousCommits(signalLabelIndex::getAllSignalLabels, modelLoader);
			labelsInitialContentHashes = CollectionUtils.map(resolvedLabels, Function.identity(),
					SimulinkResolvedInformation::hashCode);
		}

		/**
		 * Retrieves all available data about Simulink models from the given index method. Entries for which no
		 * {@link SimulinkModel} can be loaded are discarded.
		 */
		private <T extends SimulinkResolvedInformation> Map<String, T> loadIndexEntriesFromPreviousCommits(
				SupplierWithException<PairList<String, T>, StorageException> getAllEntriesFromIndexMethod,
				LazyModelLoader modelLoader) throws StorageException {
			Map<String, T> resolvedInfoFromPreviousCommits = new HashMap<>();
			for (Pair<String, T> entry : getAllEntriesFromIndexMethod.get()) {
				// Entries for models that can no longer be loaded are dropped. They get no initial
				// hash, are never written back and are never offered to embedding models as
				// references.
				if (modelLoader.getModelByUniformPath(entry.getFirst()).isPresent()) {
					resolvedInfoFromPreviousCommits.put(entry.getFirst(), entry.getSecond());
				}
			}
			return resolvedInfoFromPreviousCommits;
		}

		private PairList<String, SimulinkResolvedDataTypes> getChangedResolvedDataTypes() {
			return retainChangedEntries(this.resolvedDataTypes, this.dataTypesInitialContentHashes);
		}

		private PairList<String, SimulinkResolvedDimensions> getChangedResolvedDimensions() {
			return retainChangedEntries(this.resolvedDimensions, this.dimensionsInitialContentHashes);
		}

		private PairList<String, SimulinkPropagatedSignalLabels> getChangedResolvedLabels() {
			return retainChangedEntries(this.resolvedLabels, this.labelsInitialContentHashes);
		}

		/**
		 * Retains only entries that were added or whose content hash changed compared to the initial content hash.
		 * Can be called when the initial content and initial content hashes have been loaded with
		 * {@link #loadIndexEntriesFromPreviousCommits}.
		 */
		private static <V extends SimulinkResolvedInformation> PairList<String, V> retainChangedEntries(@NonNull Map<String, V> resolvedInformation,
				Map<String, Integer> initialContentHashes) {
			PairList<String, V> filteredMap = new PairList<>();
			for (Map.Entry<String, V> entry : resolvedInformation.entrySet()) {
				// Also covers models resolved in this run for the first time and models whose
				// previous entry was removed as invalidated.
				if (!initialContentHashes.containsKey(entry.getKey())) {
					// The entry was added, there is no initial content to compare to
					filteredMap.add(entry.getKey(), entry.getValue());
					continue;
				}

				int initialHash = initialContentHashes.get(entry.getKey());
				// Changes are detected by hash only, so a changed entry whose hash collides with
				// the initial one is not written back.
				if (entry.getValue().hashCode() != initialHash) {
					// The existing entry was changed
					filteredMap.add(entry.getKey(), entry.getValue());
				}
			}
			return filteredMap;
		}
	}
}
