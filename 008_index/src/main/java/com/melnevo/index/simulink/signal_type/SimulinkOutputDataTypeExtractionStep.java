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
import com.melnevo.index.simulink.SimulinkBlockPort;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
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
import org.jspecify.annotations.NonNull;

/**
 * Melnevo analysis step that analyzes each Simulink model and resolves the data types, dimensions and signal
 * labels of each block's interfaces by propagating them along the signal flow.
 */
public class SimulinkOutputDataTypeExtractionStep extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BinaryElementIndex binaryContentIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private SimulinkModelInfoIndex simulinkModelInfoIndex;

	@DeltaSource(BinaryElementIndex.class)
	private KeyDelta binaryContentDelta;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SimulinkOutputDataTypeIndex outputDataTypeIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SimulinkDimensionalityIndex dimensionsIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private SimulinkDataDictionaryIndex dataDictionaryIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SimulinkSignalLabelIndex signalLabelIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private SimulinkFileReferenceIndex fileReferenceIndex;

	@Override
	public void execute() throws Exception {
		// Retrieve all models
		List<String> uniformPaths = SimulinkFileSynchronizer.filterSimulinkModels(binaryContentIndex.getAllElements());

		// Initialize model and library loaders
		LazyModelLoader modelLoader = new LazyModelLoader(binaryContentIndex);
		SimulinkLibraryLoader libraryLoader = new SimulinkLibraryLoader(modelLoader, simulinkModelInfoIndex);
		// Preload all Simulink models
		modelLoader.preloadModels(uniformPaths);

		DataDictionaryLoader dataDictionaryLoader = new DataDictionaryLoader(binaryContentIndex, dataDictionaryIndex);

		// Topsort all models to determine the propagation order of data types, dimensions and signal labels
		Pair<List<SimulinkModel>, Set<SimulinkModel>> sortedModels = getTopSortedModels(uniformPaths, modelLoader,
				libraryLoader);
		// Models caught in reference cycles cannot be ordered topologically, so they are sorted by
		// uniform path and appended after the sorted ones; this keeps the processing order of the
		// cycle members stable from run to run.
		List<SimulinkModel> sortedCycle = sortedModels.getSecond().stream()
				.sorted(Comparator.comparing(SimulinkModel::getUniformPath)).toList();
		ArrayList<SimulinkModel> models = CollectionUtils.unionList(sortedModels.getFirst(), sortedCycle);

		// Add the Simulink data dictionaries to each model referencing them, in order to resolve the data types of signals that are stored in them
		DataDictionaryLoaderUtils.addReferencesToLoader(dataDictionaryLoader, models, getFileReferencesAccessor());

		// Remove the analysis results of models that have changed from the indices, including all files referencing a Simulink data dictionary that was modified
		List<String> invalidatedPaths = getInvalidatedModelPaths(binaryContentDelta.getAllKeysAsStrings(),
				dataDictionaryLoader);
		// Removal must happen before the previous results are loaded below, so that invalidated
		// models start from an empty state and are re-resolved instead of reusing stale entries.
		outputDataTypeIndex.removeResolvedDataTypes(invalidatedPaths);
		dimensionsIndex.removeSignalDimensions(invalidatedPaths);
		signalLabelIndex.removeSignalLabels(invalidatedPaths);

		// Load all the data from previous commits
		SimulinkSignalPropagationContext context = new SimulinkSignalPropagationContext();
		// The context keeps results of unchanged models so that models referencing them can use
		// their resolved interfaces without re-analysing them.
		context.loadDataFromPreviousCommits(outputDataTypeIndex, dimensionsIndex, signalLabelIndex, modelLoader);

		// Resolvers are shared across models by uniform path, so a resolver created for a library
		// can be looked up again when a later model references it.
		Map<String, SimulinkDataTypeResolver> resolversMap = new HashMap<>();

		// Resolve data types, dimensions and labels
		for (SimulinkModel model : models) {
			// Order matters: a model's libraries and referenced models come earlier in the list,
			// so their results are already in the context maps when this model reads them.
			resolveDataTypes(model, libraryLoader, dataDictionaryLoader, context.resolvedDataTypes, resolversMap);
			resolveDimensions(model, modelLoader, libraryLoader, context.resolvedDimensions);
			resolveSignalLabels(model, modelLoader, libraryLoader, context.resolvedLabels);
		}

		// Write results to indices
		outputDataTypeIndex.setResolvedDataTypes(context.getChangedResolvedDataTypes());
		// Only entries that are new or changed relative to the loaded state are written.
		dimensionsIndex.setSignalDimensions(context.getChangedResolvedDimensions());
		signalLabelIndex.setSignalLabels(context.getChangedResolvedLabels());
	}

	/**
	 * Determines the uniform paths of all models that are considered invalidated and have to be re-analyzed,
	 * due to being changed, removed or referencing a changed Simulink data dictionary.
	 */
	private List<String> getInvalidatedModelPaths(List<String> changedOrRemovedPaths,
			DataDictionaryLoader dataDictionaryLoader) throws StorageException {

		// Starts with every changed or removed path, including dictionaries and non-model files;
		// models referencing a changed dictionary are added below, so a path may appear twice.
		List<String> invalidatedPaths = new ArrayList<>(changedOrRemovedPaths);
		for (String changedOrRemovedPath : changedOrRemovedPaths) {
			if (SimulinkUtils.isSimulinkDataDictionary(changedOrRemovedPath)) {
				SimulinkDataDictionary dictionary = dataDictionaryLoader
						.getDictionaryByUniformPath(changedOrRemovedPath).orElse(null);
				// A dictionary that can no longer be loaded, for example because it was removed,
				// adds no referencing models.
				if (dictionary == null) {
					continue;
				}

				invalidatedPaths.addAll(dataDictionaryLoader.getModelsThatReferenceDataDictionary(dictionary).stream()
						.filter(Objects::nonNull).map(SimulinkModel::getUniformPath).toList());
			}
		}
		return invalidatedPaths;
	}

	/**
	 * Returns a function that maps an uniform path to the Simulink file references that are stored
	 * for the corresponding Simulink model in the Simulink file reference index.
	 */
	private Function<String, List<SimulinkFileReference>> getFileReferencesAccessor() {
		// Storage failures are logged and treated as "no references" so that one failing lookup
		// does not abort the whole step.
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
	 * Topologically sorts the models based on the libraries and models they reference. Returns the sorted models
	 * together with the models that could not be sorted due to cycles.
	 */
	static Pair<List<SimulinkModel>, Set<SimulinkModel>> getTopSortedModels(List<String> uniformPaths,
			LazyModelLoader modelLoader, SimulinkLibraryLoader libraryLoader) throws StorageException {
		Map<SimulinkModel, List<SimulinkModel>> modelReferences = new HashMap<>();

		for (String uniformPath : uniformPaths) {
			SimulinkModel model = modelLoader.getModelByUniformPath(uniformPath).orElse(null);
			// Paths whose model cannot be loaded are left out of the sort and are never resolved.
			if (model == null) {
				continue;
			}

			modelReferences.put(model, getReferencedModels(model, libraryLoader));
		}

		// Each model maps to the models it references, so referenced libraries and subsystem
		// models come before the models that use them.
		return CollectionUtils.topSort(modelReferences.keySet(), modelReferences::get);
	}

	/**
	 * Returns a list of all models that the given model references as custom libraries or subsystem reference blocks.
	 */
	private static List<SimulinkModel> getReferencedModels(SimulinkModel model, SimulinkLibraryLoader libraryLoader) throws StorageException {
		List<SimulinkModel> referencedModels = new ArrayList<>();

		// Only Reference and SubSystem blocks can pull in another model, namely a custom library
		// or a subsystem reference.
		for (SimulinkBlock block : SimulinkUtils.listBlocksOfTypesDepthFirst(model, Set.of("Reference", "SubSystem"), true, true)) {
			if (block.isOfType("Reference") && SimulinkUtils.referencesCustomLibrary(block)) {
				referencedModels.addAll(libraryLoader.loadLibraryFromReferenceBlock(block));
			} else if (block.isOfType("SubSystem") && SimulinkUtils.isSubsystemReferenceBlock(block)) {
				referencedModels.addAll(libraryLoader.loadReferencedModelFromSubsystemReferenceBlock(block));
			}
		}

		return referencedModels;
	}

	/**
	 * Resolves the data types for the given model.
	 */
	private void resolveDataTypes(SimulinkModel model, SimulinkLibraryLoader libraryLoader,
								  DataDictionaryLoader dictionaryLoader, Map<String, SimulinkResolvedDataTypes> resolvedDataTypes,
								  Map<String, SimulinkDataTypeResolver> dataTypeResolversMap) {
		try {
			// Starts from the data types kept from a previous commit, if any, so that unchanged
			// results are extended rather than rebuilt.
			SimulinkResolvedDataTypes resolved = Optional.ofNullable(resolvedDataTypes.get(model.getUniformPath()))
					.orElse(new SimulinkResolvedDataTypes());
			SimulinkDataTypeResolver dataTypeResolver = dataTypeResolversMap.get(model.getUniformPath());
			if (dataTypeResolver == null) {
				dataTypeResolver = new SimulinkDataTypeResolver(model, libraryLoader, dictionaryLoader,
						resolved, dataTypeResolversMap);
				dataTypeResolversMap.put(model.getUniformPath(), dataTypeResolver);
			}

			// Non-library models are resolved as a whole with no preset port types.
			if (!model.isLibraryModel()) {
				// Results may cover several models, hence putAll instead of a single put under
				// this model's path.
				resolvedDataTypes.putAll(
						dataTypeResolver.resolveOutputDataTypes(model, Collections.emptyMap(), new HashSet<>()));
				return;
			}

			List<SimulinkBlock> libraryBlocks = determineLibraryBlocksInLibraryModel(model);
			// A library without standalone library blocks is resolved as a whole, with its
			// unconnected top-level ports preset.
			if (libraryBlocks.isEmpty()) {
				resolvedDataTypes.putAll(
						resolveDataTypesInLibraryWithoutLibraryBlocks(model, resolved, dataTypeResolver));
			} else {
				for (SimulinkBlock libraryBlock : libraryBlocks) {
					resolvedDataTypes.putAll(resolveDataTypesInLibraryBlock(libraryBlock, resolved, dataTypeResolver));
				}
			}
		} catch (Exception e) {
			// Each failure is contained to this model and this aspect; dimensions and labels are
			// still attempted, and the other models continue.
			logExceptionDuringPropagation("Failed to resolve data types for Simulink model ", model, e);
		}
	}

	/**
	 * Resolves the data types for the given library block and its sub blocks. Unresolved inport blocks with an
	 * inherited data type are treated as not connected.
	 */
	private static Map<String, SimulinkResolvedDataTypes> resolveDataTypesInLibraryBlock(
			SimulinkBlock libraryBlock, SimulinkResolvedDataTypes resolvedTypesForLibraryModel,
			SimulinkDataTypeResolver dataTypeResolverForLibraryModel) throws StorageException {
		List<SimulinkBlock> unresolvedInportBlocks = resolvedTypesForLibraryModel.getUnresolvedInportBlocks(
				libraryBlock);
		// Only inport blocks whose declared type is inherited ("Inherit: ...") are preset as not
		// connected; blocks with an explicit type or none keep their normal resolution.
		unresolvedInportBlocks.removeIf(block -> {
			String dataType = SimulinkDataTypeUtils.getUnresolvedOutputDataType(block);
			return dataType == null || !dataType.startsWith("Inherit: ");
		});
		Map<SimulinkBlockPort, String> initialOutputDataTypes = createMapOfNotConnectedTypes(
				unresolvedInportBlocks);

		return dataTypeResolverForLibraryModel.resolveOutputDataTypes(libraryBlock,
				initialOutputDataTypes, new HashSet<>());
	}

	/**
	 * Resolves the data types for the sub blocks of a library model.
	 */
	private static Map<String, SimulinkResolvedDataTypes> resolveDataTypesInLibraryWithoutLibraryBlocks(
			SimulinkModel model, SimulinkResolvedDataTypes resolved, SimulinkDataTypeResolver dataTypeResolver)
			throws StorageException {
		Map<SimulinkBlockPort, String> initialOutputDataTypes = new HashMap<>();
		for (SimulinkBlock topLevelBlock : model.getSubBlocks()) {
			// Top-level blocks that already have resolved outport types are left as they are.
			if (!resolved.getResolvedDataTypesForAllOutports(topLevelBlock).isEmpty()) {
				continue;
			}

			for (SimulinkInPort inport : CollectionUtils.filter(topLevelBlock.getInPorts(),
					inPort -> !inPort.isConnected())) {
				// Unconnected ports get the marker "NOT_CONNECTED" as their initial type, so
				// propagation has a defined starting value instead of waiting for a source.
				initialOutputDataTypes.put(new SimulinkBlockPort(topLevelBlock, inport.getIndex()), "NOT_CONNECTED");
			}
			for (SimulinkOutPort outport : CollectionUtils.filter(topLevelBlock.getOutPorts(),
					outPort -> !outPort.isConnected())) {
				initialOutputDataTypes.put(new SimulinkBlockPort(topLevelBlock, outport.getIndex()), "NOT_CONNECTED");
			}
		}
		return dataTypeResolver.resolveOutputDataTypes(model, initialOutputDataTypes, new HashSet<>());
	}

	/**
	 * Creates a map of initial input data types for the given list of blocks, where all types are set to
	 * "NOT_CONNECTED".
	 */
	private static Map<SimulinkBlockPort, String> createMapOfNotConnectedTypes(
			List<SimulinkBlock> unresolvedInportBlocks) {
		Map<SimulinkBlockPort, String> inputDataTypes = new HashMap<>();
		for (SimulinkBlock unresolvedInportBlock : unresolvedInportBlocks) {
			// Inport blocks have a single output port, so port "1" is the one that carries their
			// type.
			inputDataTypes.put(new SimulinkBlockPort(unresolvedInportBlock, "1"), "NOT_CONNECTED");
		}
		return inputDataTypes;
	}

	/**
	 * Resolves the dimensions for the given model, and stores them in the provided map of resolved dimensions.
	 */
	private void resolveDimensions(SimulinkModel model, LazyModelLoader modelLoader,
								   SimulinkLibraryLoader libraryLoader,
								   Map<String, SimulinkResolvedDimensions> resolvedDimensions) {
		try {
			SimulinkResolvedDimensions resolved = Optional.ofNullable(resolvedDimensions.get(model.getUniformPath()))
					.orElse(new SimulinkResolvedDimensions());
			// The dimensionality resolver gets the already resolved dimensions of every other
			// model, so references into them can be looked up during propagation.
			SimulinkDimensionalityResolver dimensionalityResolver = new SimulinkDimensionalityResolver(model,
					libraryLoader, resolved, getAlreadyResolvedDimensions(model, modelLoader, libraryLoader,
					resolvedDimensions));
			Map<String, SimulinkResolvedDimensions> resolveDimensions = dimensionalityResolver.resolveDimensions(
					new HashSet<>());
			resolvedDimensions.putAll(resolveDimensions);
		} catch (Exception e) {
			logExceptionDuringPropagation("Failed to resolve dimensions for Simulink model ", model, e);
		}
	}

	/**
	 * Returns dimensionality resolvers for all models with already resolved dimensions, where the keys are the
	 * uniform paths of the models.
	 */
	private Map<String, SimulinkDimensionalityResolver> getAlreadyResolvedDimensions(SimulinkModel exclude,
																					 LazyModelLoader modelLoader, SimulinkLibraryLoader libraryLoader,
																					 Map<String, SimulinkResolvedDimensions> resolvedDimensions) throws StorageException {
		Map<String, SimulinkDimensionalityResolver> resolvedDataTypesForEmbeddedModels = new HashMap<>();
		for (Map.Entry<String, SimulinkResolvedDimensions> entry : resolvedDimensions.entrySet()) {
			// The current model is excluded; its own state is passed separately as the resolver's
			// starting data.
			if (entry.getKey().equals(exclude.getUniformPath())) {
				continue; // Skip the model that is currently being resolved
			}
			// Models that no longer load are skipped, so their stale results are not offered to
			// the resolver.
			modelLoader.getModelByUniformPath(entry.getKey())
					.ifPresent(m -> resolvedDataTypesForEmbeddedModels.put(entry.getKey(),
							new SimulinkDimensionalityResolver(m, libraryLoader, entry.getValue())));
		}
		return resolvedDataTypesForEmbeddedModels;
	}

	/**
	 * Resolves and stores signal labels for a Simulink model by propagating labels along the model's signal lines.
	 */
	private void resolveSignalLabels(SimulinkModel model, LazyModelLoader modelLoader,
									 SimulinkLibraryLoader libraryLoader,
									 Map<String, SimulinkPropagatedSignalLabels> resolvedLabels) {
		try {
			SimulinkPropagatedSignalLabels propagatedSignalLabels = Optional.ofNullable(
					resolvedLabels.get(model.getUniformPath())).orElse(new SimulinkPropagatedSignalLabels());
			// Works like the dimensions case: labels of other models are made available so labels
			// crossing model references can be propagated.
			Map<String, SimulinkSignalLabelResolver> resolvedSignalsForEmbeddedModel = getAlreadyResolvedSignalLabels(
					model, modelLoader, libraryLoader, resolvedLabels);

			SimulinkSignalLabelResolver signalLabelResolver = new SimulinkSignalLabelResolver(model,
					libraryLoader,
					propagatedSignalLabels, resolvedSignalsForEmbeddedModel);
			Map<String, SimulinkPropagatedSignalLabels> result = signalLabelResolver.resolveSignalLabels(
					new HashSet<>());
			resolvedLabels.putAll(result);
		} catch (Exception e) {
			logExceptionDuringPropagation("Failed to resolve signal labels for Simulink model ", model,
					e);
		}
	}

	/**
	 * Logs with the model path and the message, and keeps the stack trace attached.
	 */
	private static void logExceptionDuringPropagation(String x, SimulinkModel model, Exception e) {
		LOGGER.error(x + model.getUniformPath() + ": " + e.getMessage(), e);
	}

	/**
	 * Returns signal label resolvers for all models with already resolved signal labels, where the keys are the
	 * uniform paths of the models.
	 */
	private Map<String, SimulinkSignalLabelResolver> getAlreadyResolvedSignalLabels(SimulinkModel exclude,
																					LazyModelLoader modelLoader, SimulinkLibraryLoader libraryLoader,
																					Map<String, SimulinkPropagatedSignalLabels> resolvedLabels) throws StorageException {
		Map<String, SimulinkSignalLabelResolver> resolvedSignalLabelsForEmbeddedModels = new HashMap<>();
		for (Map.Entry<String, SimulinkPropagatedSignalLabels> entry : resolvedLabels.entrySet()) {
			if (entry.getKey().equals(exclude.getUniformPath())) {
				continue; // Skip the model that is currently being resolved
			}
			modelLoader.getModelByUniformPath(entry.getKey()).ifPresent(
					model -> resolvedSignalLabelsForEmbeddedModels.put(entry.getKey(),
							new SimulinkSignalLabelResolver(model, libraryLoader, entry.getValue())));
		}
		return resolvedSignalLabelsForEmbeddedModels;
	}

	/**
	 * Determines all blocks in the given library model that are considered library blocks (i.e. have ports but no
	 * connections and no masked subsystem as ancestor).
	 */
	private List<SimulinkBlock> determineLibraryBlocksInLibraryModel(SimulinkModel library) {
		List<SimulinkBlock> libraryBlocks = new ArrayList<>();
		// Walks every block in the library and keeps the blocks that act as standalone library
		// entries.
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(library, false, false)) {
			boolean hasPorts = !block.getInPorts().isEmpty() || !block.getOutPorts().isEmpty();
			boolean isConnected = !block.getInLines().isEmpty() || !block.getOutLines().isEmpty();
			boolean hasMaskedParent = false;

			SimulinkBlock current = block.getParent();
			// Walks up to the root; any masked subsystem ancestor excludes the block, since it is
			// part of a masked component rather than a standalone entry.
			while (current != null) {
				if (SimulinkUtils.isMaskedSubsystem(current)) {
					hasMaskedParent = true;
					break;
				}
				current = current.getParent();
			}

			// For example, an unconnected subsystem with two inports at the top level of a library
			// qualifies, while a connected Gain block inside it does not.
			if (hasPorts && !isConnected && !hasMaskedParent) {
				libraryBlocks.add(block);
			}
		}
		return libraryBlocks;
	}


	/**
	 * Class that keeps track of all signal information across committed versions. Offers methods to load data from previous
	 * commits and returns only entries for which the data has changed during the current propagation.
	 */
	private static class SimulinkSignalPropagationContext {

		private Map<String, SimulinkResolvedDataTypes> resolvedDataTypes;
		private Map<String, Integer> dataTypesInitialContentHashes;

		private Map<String, SimulinkResolvedDimensions> resolvedDimensions;
		private Map<String, Integer> dimensionsInitialContentHashes;

		private Map<String, SimulinkPropagatedSignalLabels> resolvedLabels;
		private Map<String, Integer> labelsInitialContentHashes;

		/**
		 * Loads resolved data types, dimensions, and signal labels from previous commits.
		 */
		private void loadDataFromPreviousCommits(SimulinkOutputDataTypeIndex outputDataTypeIndex,
												 SimulinkDimensionalityIndex dimensionsIndex,
												 SimulinkSignalLabelIndex signalLabelIndex, LazyModelLoader modelLoader) throws StorageException {
			resolvedDataTypes = loadIndexEntriesFromPreviousCommits(outputDataTypeIndex::getAllResolvedDataTypes,
					modelLoader);
			// The hash of each loaded entry is taken right after loading, before propagation
			// mutates the objects in place; the comparison at write time relies on this snapshot.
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
		 * Given a method that loads resolved Simulink information (data type, signal dimension, or signal label) from an index,
		 * collects all resolved data for models from previous commits that are still in the current commit.
		 */
		private <T extends SimulinkResolvedInformation> Map<String, T> loadIndexEntriesFromPreviousCommits(
				SupplierWithException<PairList<String, T>, StorageException> getAllEntriesFromIndexMethod, LazyModelLoader modelLoader)
				throws StorageException {
			Map<String, T> resolvedInfoFromPreviousCommits = new HashMap<>();
			// Entries of models that no longer load in the current commit are dropped, so results
			// of deleted models are neither reused nor written back.
			for (Pair<String, T> entry : getAllEntriesFromIndexMethod.get()) {
				if (modelLoader.getModelByUniformPath(entry.getFirst()).isPresent()) {
					resolvedInfoFromPreviousCommits.put(entry.getFirst(), entry.getSecond());
				}
			}
			return resolvedInfoFromPreviousCommits;
		}

		/**
		 * Retrieves all resolved data types that have changed compared to the initial data.
		 */
		private PairList<String, SimulinkResolvedDataTypes> getChangedResolvedDataTypes() {
			// Returns only new or changed data types, so unchanged entries are not rewritten to
			// the index.
			return retainChangedEntries(resolvedDataTypes, dataTypesInitialContentHashes);
		}

		/**
		 * Retrieves all resolved dimensions that have changed compared to the initial data.
		 */
		private PairList<String, SimulinkResolvedDimensions> getChangedResolvedDimensions() {
			return retainChangedEntries(resolvedDimensions, dimensionsInitialContentHashes);
		}

		/**
		 * Retrieves all resolved signal labels that have changed compared to the initial data.
		 */
		private PairList<String, SimulinkPropagatedSignalLabels> getChangedResolvedLabels() {
			return retainChangedEntries(resolvedLabels, labelsInitialContentHashes);
		}

		/**
		 * Compares current resolved information against its initial hashes and retains only entries that are either new
		 * or whose content changed, returning them as a list of key-value pairs.
		 */
		private static <V extends SimulinkResolvedInformation> PairList<String, V> retainChangedEntries(
				@NonNull Map<String, V> resolvedInformation, Map<String, Integer> initialContentHashes) {
			PairList<String, V> filteredMap = new PairList<>();
			for (Map.Entry<String, V> entry : resolvedInformation.entrySet()) {
				// A key with no initial hash was not loaded from a previous commit, so its entry
				// is new and is always written.
				if (!initialContentHashes.containsKey(entry.getKey())) {
					filteredMap.add(entry.getKey(), entry.getValue());
				} else {
					int initialHash = initialContentHashes.get(entry.getKey());
					// Only the hash is compared, so an entry whose content changed but whose hash
					// happens to collide with the old one is not written back.
					if (entry.getValue().hashCode() != initialHash) {
						filteredMap.add(entry.getKey(), entry.getValue());
					}
				}
			}
			return filteredMap;
		}
	}
}
