/*
 * Infers output data types of Simulink blocks from what is already known about their inputs. Each
 * result is written into a shared resolved-types map through an updater that also records whether
 * anything changed. The entry method lists the blocks below a root depth first and repeats passes
 * until nothing changes. Each pass does three things in order: forward resolution of each block
 * based on its declared output data type string, back propagation from single-typed blocks to
 * untyped sources, and typing of Inports from their successors. Library and subsystem reference
 * blocks are resolved by nested resolvers that are seeded with this block's input types, copied
 * back onto its outputs and cached by model path. Untyped predecessors or successors are resolved
 * recursively on demand, and a visited set stops repeated work within one pass.
 */
package com.melnevo.index.simulink.signal_type;

import com.google.common.collect.Multimap;
import com.melnevo.index.dependencies.simulink.DataDictionaryLoader;

import eu.galriro.check.simulink.stateflow_data_typing.StateflowVariableTypeExtractor;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.EnumUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.builder.SimulinkBus;
import org.solmerio.lib.simulink.builder.SimulinkBusElement;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.SimulinkPortBase;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.types.ENumericDataType;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;
import org.solmerio.lib.simulink.util.SimulinkBusUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Takes an already existing map of resolved data types and determines new information.
 */
class SimulinkDataTypeResolverFromInput {

	/**
	 * Fallback type for references that load no model, unconnected inputs, Inports without
	 * successors and inherit-auto blocks left untyped.
	 */
	private static final String DEFAULT_DATA_TYPE = "double";
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Block types allowed to output a bus: when an internal-rule block sees a bus input, a type in
	 * this set gets "Bus" and any other type gets "double".
	 */
	private static final Set<String> BUS_OUTPUT_SUPPORTED_BLOCKS = Set.of("Assignment", "BusAssignment", "BusCreator",
			"BusSelector", "Constant", "DataStoreRead", "Delay", "Ground", "From", "FromFile", "SignalSpecification",
			"FromWorkspace", "FunctionCaller", "InitialCondition", "Inport", "Switch", "MATLABFcn", "MATLABSystem",
			"Memory", "Merge", "PermuteDimensions", "PreLookup", "RateTransition", "Reshape", "Selector",
			"SignalConversion", "SignalEditor", "SubSystem", "ManualSwitch", "UnitDelay", "Concatenate",
			"ZeroOrderHold");

	/** Loads library from reference blocks */
	private final SimulinkLibraryLoader libraryLoader;
	/**
	 * Handed on to every nested resolver built for a library or subsystem reference model.
	 */
	private final DataDictionaryLoader dataDictionaryLoader;

	/** Updates information in already existing map of resolved data types */
	private final SimulinkDataTypeUpdater updater;

	/**
	 * Shared with the updater; updateTypeLinks walks its keys to type Inports that still lack a
	 * type on output 1.
	 */
	private final Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks;
	/**
	 * Dictionaries searched for bus definitions by name, e.g. "Bus: X" looks up entry X as a
	 * SimulinkBus.
	 */
	private final List<SimulinkDataDictionary> dictionaries;

	/** Already existing map of resolved data types */
	private final SimulinkResolvedDataTypes resolvedDataTypes;

	/** All blocks that have been analyzed by this instance */
	private final Set<SimulinkBlock> visitedBlocks = new HashSet<>();

	/** Keeps data types resolved for Simulink models embedded via library blocks */
	private final Map<String, SimulinkDataTypeResolver> resolvedDataTypesForEmbeddedModels;

	/**
	 * Maps a BusCreator input signal name to the type seen on that input. It is filled by
	 * determineSignalDataTypeFromBusCreator and read when a BusSelector's input has no dictionary
	 * bus elements. It lives for the whole instance, so a later signal with the same name
	 * overwrites an earlier entry.
	 */
	private final Map<String, String> signalNameToDataType = new HashMap<>();

	/**
	 * Stores the collaborators; the updater is built on the same resolved-types map, type links
	 * and dictionaries, so its writes are visible through resolvedDataTypes here.
	 */
	public SimulinkDataTypeResolverFromInput(SimulinkLibraryLoader libraryLoader,
			DataDictionaryLoader dataDictionaryLoader, SimulinkResolvedDataTypes resolvedDataTypes,
			Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks,
			Map<String, SimulinkDataTypeResolver> resolvedDataTypesForEmbeddedModels,
			List<SimulinkDataDictionary> dictionaries) {
		this.libraryLoader = libraryLoader;
		this.dataDictionaryLoader = dataDictionaryLoader;
		this.resolvedDataTypes = resolvedDataTypes;
		this.typeLinks = typeLinks;
		this.resolvedDataTypesForEmbeddedModels = resolvedDataTypesForEmbeddedModels;
		this.dictionaries = dictionaries;
		updater = new SimulinkDataTypeUpdater(resolvedDataTypes, typeLinks, dictionaries);
	}

	/**
	 * Resolves the output data types given an already existing map of resolved data types. This means that it only
	 * resolves data types that have not been resolved yet.
	 * 
	 * @return the map of resolved data types of all subsystems (library blocks, subsystems ...) detected inside the
	 *         rootBlock.
	 */
	public Map<String, SimulinkDataTypeResolver> resolveOutputDataTypesBelowBlock(SimulinkModel model,
			SimulinkBlock rootBlock)
			throws StorageException {
		// The depth-first order of this list is the order in which each pass tries blocks; a block
		// met too early pulls in its predecessors through checkPredecessorPrecondition.
		List<SimulinkBlock> blocks = SimulinkUtils.listBlocksDepthFirst(rootBlock, true, true);

		// Marks the model itself as visited so the first pass skips it in needsUpdate; the set is
		// cleared after each pass.
		visitedBlocks.add(model);

		resolveOutputDataTypes(blocks);
		// Runs between two full fixed-point loops so that the double defaults given here can flow
		// on to dependent blocks in the second loop.
		setDefaultForUnresolvedInheritAuto(blocks);
		resolveOutputDataTypes(blocks);

		// Returns the shared cache, which now also holds the resolvers created for the reference
		// models resolved during these passes.
		return resolvedDataTypesForEmbeddedModels;
	}

	private void resolveOutputDataTypes(List<SimulinkBlock> blocks) throws StorageException {
		// Passes repeat until one makes no change; e.g. if pass 1 types an Inport from its
		// successor, pass 2 can then type the blocks fed by that Inport.
		do {
			LOGGER.debug("Start new loop");
			// Reset before each pass so hasBeenUpdated reflects only the writes of this pass.
			updater.setBlocksUpdated(false);

			resolveDataTypesFromInput(blocks);
			backpropagateOutputDataTypes(blocks);
			updateTypeLinks();
			// Clearing lets every block be revisited next pass; within a pass the set keeps
			// recursive predecessor and successor checks from handling a block twice.
			visitedBlocks.clear();

		} while (updater.hasBeenUpdated());
	}

	private void updateTypeLinks() {
		// Only Inport keys with no type on output port 1 are filled, and their types come from
		// their successors.
		for (SimulinkBlock block : typeLinks.keySet()) {
			if (SimulinkUtils.isInport(block)
					&& resolvedDataTypes.getResolvedOutputDataTypesForBlock(block, "1") == null) {
				determineDataTypeFromSuccessors(block);
			}
		}
	}

	/**
	 * Resolves output data type for blocks which only use one output data type to all their output ports by
	 * backpropagating said information.
	 */
	private void backpropagateOutputDataTypes(List<SimulinkBlock> blocks) {
		for (SimulinkBlock block : blocks) {
			backpropagateOutputDataTypes(block);
		}
	}

	/**
	 * Only a block whose outports all share exactly one resolved type pushes it backwards; with
	 * zero or several types nothing is inferred.
	 */
	private void backpropagateOutputDataTypes(SimulinkBlock block) {
		Set<String> dataTypes = resolvedDataTypes.getResolvedDataTypesForAllOutports(block);
		if (dataTypes.size() != 1) {
			return;
		}
		// Cannot be null here because the set has exactly one element.
		String dataType = dataTypes.stream().findFirst().orElse(null);

		for (SimulinkLine line : block.getInLines()) {
			SimulinkOutPort srcPort = line.getSrcPort();
			// Only inputs whose destination port takes back propagation are used, and only sources
			// still untyped at that port are written, so typed sources are never overwritten here.
			if (srcPort != null && SimulinkDataTypeUtils.isPortWithBackPropagation(line.getDstPort())) {
				String type = resolvedDataTypes.getResolvedOutputDataTypesForBlock(srcPort.getBlock(),
						srcPort.getIndex());
				if (type != null) {
					continue;
				}
				// Subsystem and Reference blocks never pass their output type back to their
				// feeders.
				if (block.isOfType("SubSystem") || block.isOfType("Reference")) {
					continue;
				}
				updater.updateInformation(srcPort.getBlock(), srcPort.getIndex(), dataType);
			}
		}
	}

	private void resolveDataTypesFromInput(List<SimulinkBlock> blocks) throws StorageException {
		for (SimulinkBlock block : blocks) {
			resolveDataTypesFromInput(block);
		}
	}

	/**
	 * Dispatches on the block's declared output data type string to one strategy, and the first
	 * matching branch wins.
	 */
	private void resolveDataTypesFromInput(SimulinkBlock block) throws StorageException {
		if (!needsUpdate(block)) {
			return;
		}
		// Plain subsystems are skipped because they get types from their contents; subsystem
		// reference blocks go on to be resolved against their referenced model.
		if (block.isOfType("SubSystem") && !SimulinkUtils.isSubsystemReferenceBlock(block)) {
			return;
		}

		// Marked before resolving, so recursive precondition checks that come back to this block
		// stop at needsUpdate.
		visitedBlocks.add(block);

		// May be null, and null is handled like "Inherit: Same as first input".
		String dataType = SimulinkDataTypeUtils.getUnresolvedOutputDataType(block);

		if (SimulinkUtils.referencesCustomLibrary(block)) {
			LOGGER.debug("Resolve Input for {}", block);
			resolveDataTypesForLibrary(block);
		} else if (SimulinkUtils.isSubsystemReferenceBlock(block)) {
			resolveDataTypesForSubsystemReferenceBlock(block);
		} else if ("BusCreator".equals(block.getType())) {
			resolveDataTypeForBusCreator(block, dataType);
		} else if (block.isOfType("BusSelector") && dataType == null) {
			determineDataTypeFromDataDictionaryBus(block);
		} else if (block.isOfType("S-Function")) {
			determineDataTypeFromStateflow(block);
		}
		else if (block.isOfType("Interpolation_n-D")) {
			// Uses the last input port, e.g. a block with 3 inputs takes its type from port "3".
			int tableDataIndex = block.getInPorts().size();
			determineDataTypeFromInput(block, Integer.toString(tableDataIndex));
		} else if (dataType == null || "Inherit: Same as first input".equals(dataType)
				|| "Inherit: Same as input".equals(dataType) || "Inherit: All ports same datatype".equals(dataType)) {
			determineDataTypeFromInput(block, "1");
		} else if ("Inherit: Same as second input".equals(dataType)) {
			determineDataTypeFromInput(block, "2");
		} else if ("Inherit: Inherit via internal rule".equals(dataType)) {
			determineDataTypeFromInternalRule(block);
		} else if ("Inherit: Inherit via back propagation".equals(dataType)) {
			determineDataTypeFromBackPropagation(block);
		} else if ("Inherit: Keep MSB".equals(dataType)) {
			determineDataTypeFromMSB(block);
		} else if ("Inherit: Keep LSB".equals(dataType)) {
			determineDataTypeFromLSB(block);
		} else if ("Inherit: Match scaling".equals(dataType)) {
			determineDataTypeMatchScaling(block);
		} else if (dataType.startsWith("Bus")) {
			updater.updateInformation(block, dataType);
		} else if (block.isOfType("Outport") && "Inherit: auto".equals(dataType)) {
			determineDataTypeFromInheritAutoOutPort(block);
		}
	}

	private void resolveDataTypeForBusCreator(SimulinkBlock block, String type) throws StorageException {
		// An explicit "Bus: name" type also types the feeding outputs from the named dictionary
		// bus. Otherwise the input signal names and types are recorded for later BusSelectors, and
		// the output gets the generic "Bus".
		if (type != null && type.startsWith("Bus: ")) {
			determineInputSignalsDataTypeFromDataDictionary(block, type);
			updater.updateInformation(block, type);
		} else {
			determineSignalDataTypeFromBusCreator(block);
			updater.updateInformation(block, "Bus");
		}
	}

	private void determineInputSignalsDataTypeFromDataDictionary(SimulinkBlock busCreatorBlock,
			String busType) {
		if (!busType.startsWith("Bus: ")) {
			return;
		}
		// E.g. "Bus: Foo" gives Foo; if no SimulinkBus with that name exists in the dictionaries,
		// nothing is typed.
		String busName = StringUtils.stripPrefix(busType, "Bus: ");
		Optional<SimulinkBus> potentialInputBus = SimulinkUtils
				.findDataDictionaryEntry(dictionaries, busName, SimulinkBus.class);

		if (potentialInputBus.isEmpty()) {
			return;
		}

		for (SimulinkInPort inPort : busCreatorBlock.getInPorts()) {
			Optional<String> optionalSignalName = inPort.getSignalName();
			// Unnamed signals can't be matched to a bus element, so they are skipped, as are
			// unconnected inputs.
			if (optionalSignalName.isEmpty()) {
				continue;
			}

			SimulinkOutPort outPort = SimulinkUtils.getConnectedOutPort(inPort);
			SimulinkBlock outBlock = SimulinkUtils.getConnectedBlock(inPort);
			if (outPort == null || outBlock == null) {
				continue;
			}

			Optional<SimulinkBusElement> busElement = SimulinkBusUtils.determineBusElement(optionalSignalName.get(),
					potentialInputBus.get(), dictionaries);
			// Writes the element type onto the source block's output port, so this types the
			// feeder rather than the BusCreator.
			busElement.ifPresent(simulinkBusElement -> updater.updateInformation(outBlock, outPort.getIndex(),
					simulinkBusElement.getDataType()));
		}
	}

	/**
	 * Determines the signal name and data type of input to a BusCreator block.
	 */
	private void determineSignalDataTypeFromBusCreator(SimulinkBlock block) throws StorageException {
		// Resolves untyped predecessors first so that getInputDataType below can see their types.
		checkPredecessorPrecondition(block);

		for (SimulinkInPort inPort : block.getInPorts()) {
			Optional<String> optionalSignalName = inPort.getSignalName();
			// Name used when neither the signal nor its source gives one.
			String signalName = "signal";
			// Null if the source is still untyped; the HashMap stores null as is, and
			// updateDatatypeFromSignalMap later reads it as "Unknown".
			String dataType = resolvedDataTypes.getInputDataType(block, inPort.getIndex());

			if (optionalSignalName.isEmpty()) {
				signalName = retrieveSignalNameFromOutBlockOrPort(inPort, signalName);
			} else {
				signalName = optionalSignalName.get();
			}

			// A later input with the same name replaces the earlier entry.
			signalNameToDataType.put(signalName, dataType);
		}
	}

	/**
	 * Names a signal after its source: the matching Outport block for a subsystem source,
	 * otherwise the source block's own name.
	 */
	private String retrieveSignalNameFromOutBlockOrPort(SimulinkInPort inPort, String defaultSignalName) {
		SimulinkOutPort outPort = SimulinkUtils.getConnectedOutPort(inPort);
		SimulinkBlock outBlock = SimulinkUtils.getConnectedBlock(inPort);

		if (outPort == null || outBlock == null) {
			return defaultSignalName;
		}
		if (outBlock.isOfType("SubSystem")) {
			List<SimulinkBlock> outPortBlocks = outBlock.getSubBlocks().stream()
					.filter(blk -> blk.getType().equals("Outport"))
					.toList();
			// With several Outports, the one whose Port parameter equals the connected port index
			// is kept, e.g. source port "2" selects the Outport with Port "2".
			if (outPortBlocks.size() > 1) {
				outPortBlocks = outPortBlocks.stream()
						.filter(blk -> Objects.equals(blk.getParameter("Port"), outPort.getIndex()))
						.toList();
			}
			// Zero or several matches fall back to the default name.
			if (outPortBlocks.size() == 1) {
				return outPortBlocks.get(0).getName();
			}
			return defaultSignalName;
		}
		return outBlock.getName();
	}

	/**
	 * Types each BusSelector output from the input bus, using dictionary bus elements when any are
	 * found, else using the signal names recorded from BusCreators.
	 */
	private void determineDataTypeFromDataDictionaryBus(SimulinkBlock block) throws StorageException {
		checkPredecessorPrecondition(block);
		String inputDataType = resolvedDataTypes.getInputDataType(block, "1");
		// Without an input type the block stays untyped and is retried in the next pass.
		if (inputDataType == null) {
			return;
		}

		List<Optional<SimulinkBusElement>> busElements = SimulinkBusUtils
				.determineAllBusElementsInOutputSignals(block, inputDataType, dictionaries);

		List<String> outputSignalNames = SimulinkBusUtils.getOutputSignalNames(block);

		// An empty element list falls back to the names gathered from BusCreators in this
		// instance.
		if (busElements.isEmpty()) {
			updateDatatypeFromSignalMap(block, outputSignalNames);
		} else {
			String busName = StringUtils.stripPrefix(inputDataType, "Bus: ");
			// Output ports are 1-based, so list position i maps to port i+1, and busElements is
			// read at the same position as the names.
			for (int i = 0; i < outputSignalNames.size(); i++) {
				Optional<SimulinkBusElement> busElement = busElements.get(i);
				String portIndex = String.valueOf(i + 1);
				if (busElement.isPresent()) {
					updater.updateInformation(block, portIndex, busElement.get().getDataType());
				} else {
					// A missing element still writes "Unknown", so the port gets an entry and a
					// warning names the element.
					updater.updateInformation(block, portIndex, "Unknown");
					String message = String.format(
							"Found unknown bus element %s of bus %s in block %s in model %s. Signal data type information may be incomplete.",
							outputSignalNames.get(i), busName, block.buildQualifiedName(),
							block.getModel().getUniformPath());
					LOGGER.warn(message);
				}
			}
		}
	}

	/**
	 * E.g. output names [a, b] map port "1" to the type recorded for a and port "2" to the type
	 * recorded for b; a name never recorded, or recorded as null, gives "Unknown".
	 */
	private void updateDatatypeFromSignalMap(SimulinkBlock block, List<String> busElementNames) {
		for (int i = 0; i < busElementNames.size(); i++) {
			String portIndex = String.valueOf(i + 1);
			String busElementName = busElementNames.get(i);
			String dataType = signalNameToDataType.get(busElementName);
			updater.updateInformation(block, portIndex, Objects.requireNonNullElse(dataType, "Unknown"));
		}
	}

	/**
	 * A block needs work only if it was not visited in this pass and some output still lacks a
	 * type or a referenced model still has untyped inputs.
	 */
	private boolean needsUpdate(SimulinkBlock block) throws StorageException {
		if (visitedBlocks.contains(block)) {
			return false;
		}

		// A block without outputs counts as done once it has any entry at all.
		if (block.getOutPorts().isEmpty()) {
			return !resolvedDataTypes.contains(block);
		}

		// For library references, the result is true if a cached resolver of a loaded library
		// still has untyped Inports for the referenced block. Libraries without a cached resolver
		// are skipped here and left to the outport check below.
		if (SimulinkUtils.referencesCustomLibrary(block)) {
			List<SimulinkModel> libraryModels = libraryLoader.loadLibraryFromReferenceBlock(block);
			for (SimulinkModel libraryModel : libraryModels) {
				SimulinkDataTypeResolver typeResolver = resolvedDataTypesForEmbeddedModels
						.get(libraryModel.getUniformPath());

				if (typeResolver == null) {
					continue;
				}

				SimulinkBlock referencedLibraryBlock = SimulinkPropagationUtils.extractReferencedBlock(libraryModel,
						block.getSourceBlock());

				if (typeResolver.hasUnresolvedInPortDataTypes(referencedLibraryBlock)) {
					return true;
				}
			}
		} else if (SimulinkUtils.isSubsystemReferenceBlock(block)) {
			List<SimulinkModel> targetModels = libraryLoader.loadReferencedModelFromSubsystemReferenceBlock(block);

			for (SimulinkModel targetModel : targetModels) {
				SimulinkDataTypeResolver typeResolver = resolvedDataTypesForEmbeddedModels
						.get(targetModel.getUniformPath());

				// For subsystem references, a model not yet in the cache forces an update so that
				// its nested resolver gets created.
				if (typeResolver == null) {
					return true;
				}

				if (typeResolver.hasUnresolvedInPortDataTypes(targetModel)) {
					return true;
				}
			}
		}

		// Otherwise the block needs work only if some outport index has no entry; e.g. outports 1
		// and 2 with only 1 typed gives true.
		return !block.getOutPorts().stream().map(SimulinkPortBase::getIndex)
				.allMatch(index -> resolvedDataTypes.contains(block, index));
	}

	/**
	 * @param referenceBlock
	 *            The library reference block
	 */
	private void resolveDataTypesForLibrary(SimulinkBlock referenceBlock)
			throws StorageException {
		// The reference block's inputs must be typed first, because they are copied into the
		// library resolver.
		checkPredecessorPrecondition(referenceBlock);

		List<SimulinkModel> libraryModels = libraryLoader.loadLibraryFromReferenceBlock(referenceBlock);

		// A reference that loads no library gets double on all outputs.
		if (libraryModels.isEmpty()) {
			LOGGER.debug("Empty model {}", referenceBlock);
			updater.updateInformation(referenceBlock, DEFAULT_DATA_TYPE);
			return;
		}

		for (SimulinkModel libraryModel : libraryModels) {
			// Reuses the types already resolved for this library path, so a later reference to the
			// same library starts from the earlier results.
			SimulinkResolvedDataTypes alreadyResolvedDataTypes = getAlreadyResolvedDataTypes(libraryModel);
			SimulinkDataTypeResolver libraryDataTypeAnalyser = new SimulinkDataTypeResolver(libraryModel,
					libraryLoader, dataDictionaryLoader, alreadyResolvedDataTypes, resolvedDataTypesForEmbeddedModels);
			SimulinkBlock referencedLibraryBlock = SimulinkPropagationUtils.extractReferencedBlock(libraryModel,
					referenceBlock.getSourceBlock());

			// Seeds the library's Inport blocks with the types seen at the matching inputs of the
			// reference block.
			Map<Pair<SimulinkBlock, String>, String> inputDataTypes = createInputTypesMap(referenceBlock,
					referencedLibraryBlock);

			libraryDataTypeAnalyser.resolveOutputDataTypes(referencedLibraryBlock, inputDataTypes);
			// Copies the library's outport types onto the reference block's output ports.
			fetchInformationFromOutPortsOfLibrary(referenceBlock, libraryDataTypeAnalyser);

			// Replaces any earlier resolver for this path; later calls find it through
			// getAlreadyResolvedDataTypes and needsUpdate.
			resolvedDataTypesForEmbeddedModels.put(libraryModel.getUniformPath(), libraryDataTypeAnalyser);
		}
	}

	/**
	 * @param subsystemReferenceBlock
	 *            The subsystem reference block
	 */
	private void resolveDataTypesForSubsystemReferenceBlock(SimulinkBlock subsystemReferenceBlock)
			throws StorageException {
		checkPredecessorPrecondition(subsystemReferenceBlock);

		List<SimulinkModel> targetModels = libraryLoader
				.loadReferencedModelFromSubsystemReferenceBlock(subsystemReferenceBlock);

		// A reference whose model can't be loaded gets double on all outputs.
		if (targetModels.isEmpty()) {
			LOGGER.debug("Unresolved subsystem reference {}", subsystemReferenceBlock);
			updater.updateInformation(subsystemReferenceBlock, DEFAULT_DATA_TYPE);
			return;
		}

		for (SimulinkModel targetModel : targetModels) {
			SimulinkResolvedDataTypes alreadyResolvedDataTypes = getAlreadyResolvedDataTypes(targetModel);
			SimulinkDataTypeResolver libraryDataTypeAnalyser = new SimulinkDataTypeResolver(targetModel,
					libraryLoader, dataDictionaryLoader, alreadyResolvedDataTypes, resolvedDataTypesForEmbeddedModels);

			// Here the whole target model is the subsystem whose Inports are seeded.
			Map<Pair<SimulinkBlock, String>, String> inputDataTypes = createInputTypesMap(subsystemReferenceBlock,
					targetModel);
			libraryDataTypeAnalyser.resolveOutputDataTypes(targetModel, inputDataTypes);
			fetchInformationFromOutPortsOfLibrary(subsystemReferenceBlock, libraryDataTypeAnalyser);

			resolvedDataTypesForEmbeddedModels.put(targetModel.getUniformPath(), libraryDataTypeAnalyser);
		}
	}

	/**
	 * Keys each Inport block of the referenced subsystem with port "1", its only output, and maps
	 * it to the reference block's input type at that Inport's Port number; untyped inputs become
	 * "Unknown".
	 */
	private Map<Pair<SimulinkBlock, String>, String> createInputTypesMap(SimulinkBlock referenceBlock,
			SimulinkBlock referencedLibrarySubsystem) {
		Map<Pair<SimulinkBlock, String>, String> inputDataTypes = new HashMap<>();

		for (SimulinkBlock inportBlock : SimulinkUtils.getAllInportPortBlocks(referencedLibrarySubsystem)) {
			// An Inport block without a Port parameter counts as port 1.
			String index = Objects.requireNonNullElse(inportBlock.getParameter("Port"), "1");
			String resolvedDataType = resolvedDataTypes.getInputDataType(referenceBlock, index);
			if (resolvedDataType == null) {
				inputDataTypes.put(Pair.createPair(inportBlock, "1"), "Unknown");
				continue;
			}

			inputDataTypes.put(Pair.createPair(inportBlock, "1"), resolvedDataType);
		}

		return inputDataTypes;
	}

	/**
	 * Returns a fresh empty map for a library not seen before, otherwise the map of the cached
	 * resolver for its path.
	 */
	private SimulinkResolvedDataTypes getAlreadyResolvedDataTypes(SimulinkModel libraryModel) {
		SimulinkDataTypeResolver simulinkDataTypeResolver = resolvedDataTypesForEmbeddedModels
				.get(libraryModel.getUniformPath());

		if (simulinkDataTypeResolver == null) {
			return new SimulinkResolvedDataTypes();
		}

		return simulinkDataTypeResolver.getResolvedDataTypes();
	}

	private void fetchInformationFromOutPortsOfLibrary(SimulinkBlock libraryBlock,
			SimulinkDataTypeResolver libraryDataTypeAnalyser) {
		// Entries are keyed by outport index, e.g. "1" -> "int8" sets output 1 of the library
		// block to int8.
		Map<String, String> outputDataTypesOfLibrary = libraryDataTypeAnalyser.getResolvedOutPortDataTypes();

		for (Map.Entry<String, String> entry : outputDataTypesOfLibrary.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			updater.updateInformation(libraryBlock, key, value);
		}
		LOGGER.debug("Updated for {} ({})", libraryBlock, updater.hasBeenUpdated());
	}

	/** Resolves data type from the given signal input port */
	private void determineDataTypeFromInput(SimulinkBlock block, String portIndex) throws StorageException {
		// Types upstream blocks first so that the chosen input port has a type to read.
		checkPredecessorPrecondition(block);

		Optional<SimulinkBlock> predecessor = SimulinkNavigationUtils.getPredecessorBlockFromInputPort(block, portIndex);
		// An unconnected port yields double; a connected but still untyped port yields null,
		// nothing is written, and the block waits for a later pass.
		String dataType = DEFAULT_DATA_TYPE;
		if (predecessor.isPresent()) {
			dataType = resolvedDataTypes.getInputDataType(block, portIndex);
		}

		if (dataType != null) {
			// A block without outputs still gets a block-level entry, so needsUpdate treats it as
			// done.
			if (block.getOutPorts().isEmpty()) {
				updater.updateInformation(block, dataType);
				propagateTypeToPredecessor(block, dataType);
			}
			// Every output port gets the chosen input's type, and inherit-auto feeders are widened
			// to include it.
			for (SimulinkOutPort port : block.getOutPorts()) {
				updater.updateInformation(block, port.getIndex(), dataType);
				propagateTypeToPredecessor(block, dataType);
			}
		}
	}

	/**
	 * Resolves data type using MathWorks internal rules
	 */
	private void determineDataTypeFromInternalRule(SimulinkBlock block) throws StorageException {
		checkPredecessorPrecondition(block);

		// Switch blocks, Find and PreLookup have their own rules and don't need the combined input
		// set.
		if (block.isOfType("Switch") || block.isOfType("MultiPortSwitch")) {
			processSwitchBlock(block);
			return;
		}

		if (block.isOfType("Find")) {
			updater.updateInformation(block, "Bus");
			return;
		}

		if (block.isOfType("PreLookup")) {
			processPrelookupBlock(block);
			return;
		}

		Set<String> inputDataTypes = resolvedDataTypes.getInputDataTypes(block);
		// With no input types yet, nothing is written and the block is retried in the next pass.
		if (inputDataTypes.isEmpty()) {
			return;
		}

		// Discrete-integrator-like blocks: single wins over double, double is next, and inputs
		// with neither give fixdt; e.g. {int8, double} gives double.
		if (isBlockWithDiscreteBlockInternalRuleTypeResolution(block)) {
			if (inputDataTypes.contains("single")) {
				updater.updateInformation(block, "single");
			} else if (inputDataTypes.contains("double")) {
				updater.updateInformation(block, "double");
			} else {
				updater.updateInformation(block, "fixdt");
			}
			return;
		}

		// MinMax takes one of its input types as returned by CollectionUtils.getAny.
		if (block.isOfType("MinMax")) {
			if (!inputDataTypes.isEmpty()) {
				updater.updateInformation(block, CollectionUtils.getAny(inputDataTypes));
			}
			return;
		}

		// A Reference block with source type Difference maps boolean inputs to uint8; otherwise it
		// takes one of its input types.
		if (block.isOfType("Reference") && block.isOfSourceType("Difference")) {
			if (inputDataTypes.contains("boolean")) {
				updater.updateInformation(block, "uint8");
			} else if (!inputDataTypes.isEmpty()) {
				updater.updateInformation(block, CollectionUtils.getAny(inputDataTypes));
			}
			return;
		}

		// Unknown, bus, floating-point and fixed-point inputs decide the type before any
		// block-specific integer rule is tried.
		if (setNonNumericDatatypeIfPresent(block, inputDataTypes)) {
			return;
		}

		if (determineDataTypeFromBlockSpecificRules(block, inputDataTypes)) {
			return;
		}

		// Only block types with no rule above reach this warning, and they stay untyped.
		LOGGER.warn("Simulink output data type "
				+ MarkupUtils.formatAsSourceCode("Inherit: Inherit via internal rule")
				+ " is not supported for block type " + MarkupUtils.formatAsSourceCode(block.getType())
				+ " in Simulink Model " + block.getModel().getUniformPath());
	}

	/**
	 * Returns true whenever the block type has a rule here, even if that rule writes nothing, e.g.
	 * a Gain whose inputs are all Unknown or NOT_CONNECTED.
	 */
	private boolean determineDataTypeFromBlockSpecificRules(SimulinkBlock block, Set<String> inputDataTypes) {
		if (block.isOfType("Sqrt")) {
			// Sqrt keeps the widest input type.
			String outputDataType = SimulinkDataTypeUtils.selectDataTypeWithLargestRange(inputDataTypes);
			updater.updateInformation(block, outputDataType);
			return true;
		}

		if (block.isOfType("Gain")) {
			Set<ENumericDataType> integerDataTypes = createEIntegerDataTypeSet(inputDataTypes);
			if (integerDataTypes.isEmpty()) {
				return true;
			}

			// The gain parameter type joins the input types; if it isn't the name of a numeric
			// enum constant after normalisation, the output is fixdt.
			String gainType = SimulinkDataTypeUtils.normalizeDataType(block.getParameter("ParamDataTypeStr"));
			if (!EnumUtils.isValidEnumIgnoreCase(ENumericDataType.class, gainType)) {
				updater.updateInformation(block, "fixdt");
				return true;
			}
			integerDataTypes.add(ENumericDataType.valueOf(gainType.toUpperCase(Locale.ROOT)));
			// This adds to the set passed in by the caller, so the gain type takes part in the
			// range comparison below.
			inputDataTypes.add(gainType);

			String largestDataType = SimulinkDataTypeUtils.selectDataTypeWithLargestRange(inputDataTypes);
			// E.g. an int8 input with an int16 gain: the widest type is int16, so the output
			// becomes int32.
			Optional<String> nextLargerIntType = selectNextLargerIntTypeForGainBlock(largestDataType);

			if (nextLargerIntType.isPresent()) {
				updater.updateInformation(block, nextLargerIntType.get());
				return true;
			}

			// Reached only when the widest type has no entry in the widening table; then the type
			// getContainingDataType returns for the integer set is used.
			ENumericDataType containingDataType = SimulinkDataTypeUtils.getContainingDataType(integerDataTypes);
			updater.updateInformation(block, containingDataType.name().toLowerCase());
			return true;
		}

		if (block.isOfType("Product")) {
			processProductBlock(block, inputDataTypes);
			return true;
		}

		if (block.isOfType("Abs")) {
			processAbsBlock(block, inputDataTypes);
			return true;
		}

		if (block.isOfType("Sum")) {
			processSumBlock(block, inputDataTypes);
			return true;
		}
		return false;
	}

	/**
	 * Widening table for Gain: each integer type maps to a wider one, except int32, int64 and
	 * uint64, which map to themselves; non-integer names give empty.
	 */
	private static Optional<String> selectNextLargerIntTypeForGainBlock(String largestDataType) {
		if ("int8".equals(largestDataType)) {
            return Optional.of("int16");
		}
		if ("uint8".equals(largestDataType)) {
            return Optional.of("uint16");
		}
		if ("int16".equals(largestDataType)) {
            return Optional.of("int32");
		}
		if ("uint16".equals(largestDataType)) {
            return Optional.of("uint32");
		}
		if ("int32".equals(largestDataType)) {
            return Optional.of("int32");
		}
		if ("uint32".equals(largestDataType)) {
            return Optional.of("uint64");
		}
		if ("int64".equals(largestDataType) || "uint64".equals(largestDataType)) {
            return Optional.of(largestDataType);
		}

		return Optional.empty();
	}

	/**
	 * Widening table for Product: 8- and 16-bit types double in width, 32- and 64-bit types map to
	 * the 64-bit type of the same signedness, and any other value gives empty.
	 */
	private static Optional<ENumericDataType> selectNextLargerIntTypeForProductBlock(ENumericDataType containingDataType) {
        return switch (containingDataType) {
			case INT8 -> Optional.of(ENumericDataType.INT16);
			case UINT8 -> Optional.of(ENumericDataType.UINT16);
			case INT16 -> Optional.of(ENumericDataType.INT32);
			case UINT16 -> Optional.of(ENumericDataType.UINT32);
			case INT32, INT64 -> Optional.of(ENumericDataType.INT64);
			case UINT32, UINT64 -> Optional.of(ENumericDataType.UINT64);
            default -> Optional.empty();
		};
	}

	/**
	 * Sum: if the integer input ranges are compatible, the widest input type is used, with boolean
	 * turned into uint8; otherwise the output is fixdt.
	 */
	private void processSumBlock(SimulinkBlock block, Set<String> inputDataTypes) {
		Set<ENumericDataType> integerDataTypes = createEIntegerDataTypeSet(inputDataTypes);

		if (SimulinkDataTypeUtils.rangesAreCompatible(integerDataTypes)) {
			String outputDataType = SimulinkDataTypeUtils.selectDataTypeWithLargestRange(inputDataTypes);
			if ("boolean".equals(outputDataType)) {
				updater.updateInformation(block, "uint8");
			} else {
				updater.updateInformation(block, outputDataType);
			}
		} else {
			updater.updateInformation(block, "fixdt");
		}
	}

	/**
	 * Product: widens the containing type of the integer inputs by one step, with fixdt used for
	 * certain mixes of 32-bit inputs.
	 */
	private void processProductBlock(SimulinkBlock block, Set<String> inputDataTypes) {
		Set<ENumericDataType> integerDataTypes = createEIntegerDataTypeSet(inputDataTypes);
		ENumericDataType smallestDataType = SimulinkDataTypeUtils.getSmallestDataType(integerDataTypes);
		ENumericDataType containingDataType = SimulinkDataTypeUtils.getContainingDataType(integerDataTypes);

		// Several integer inputs of at most 32 bits whose containing type is one of them and is
		// int32 or uint32, e.g. {int8, int32}, give fixdt.
		if (integerDataTypes.size() > 1 && integerDataTypes.contains(containingDataType)
                && EnumSet.of(ENumericDataType.INT32, ENumericDataType.UINT32).contains(containingDataType)
                && EnumSet.of(ENumericDataType.INT8, ENumericDataType.UINT8, ENumericDataType.INT16,
                        ENumericDataType.UINT16, ENumericDataType.INT32, ENumericDataType.UINT32)
                        .containsAll(integerDataTypes)) {
			updater.updateInformation(block, "fixdt");
			return;
		}

		// Widening applies only when the containing type is itself an input type, e.g. {int8,
		// int16} with containing type int16 becomes int32.
		if (integerDataTypes.contains(containingDataType)) {
			Optional<ENumericDataType> nextLargerType = selectNextLargerIntTypeForProductBlock(containingDataType);
			if (nextLargerType.isPresent()) {
				containingDataType = nextLargerType.get();
			}
		}

		// A result whose maximum exceeds that of uint32 is kept only when the smallest input type
		// is uint8 or int32; otherwise the output is fixdt.
		if (containingDataType.max().compareTo(ENumericDataType.UINT32.max()) > 0) {
			if (smallestDataType != ENumericDataType.UINT8 && smallestDataType != ENumericDataType.INT32) {
				updater.updateInformation(block, "fixdt");
			} else {
				updater.updateInformation(block, containingDataType.name().toLowerCase());
			}
		} else {
			updater.updateInformation(block, containingDataType.name().toLowerCase());
		}
	}

	/**
	 * Merges the types of the data input ports; for a Switch whose merged type is uint8 and whose
	 * third input is boolean, the output becomes boolean.
	 */
	private void processSwitchBlock(SimulinkBlock block) {
		String outputDataType = determineSwitchOutputTypeFromInputTypes(
				resolvedDataTypes.getInputDataTypes(block, SimulinkDataTypeUtils.getInputDataPortNumbers(block)));

		if (block.isOfType("Switch")) {
			String port3Type = resolvedDataTypes.getInputDataType(block, "3");
			if ("uint8".equals(outputDataType) && "boolean".equals(port3Type)) {
				outputDataType = port3Type;
			}
		}
		updater.updateInformation(block, outputDataType);
	}

	/**
	 * Merges data input types by priority: fixdt, then enum, then bus, then double, then Unknown,
	 * otherwise the widest numeric type ignoring NOT_CONNECTED. A bus result is the single bus
	 * name if there is only one, else "Bus". An empty or all-NOT_CONNECTED set gives
	 * "NOT_CONNECTED". E.g. {int8, int16} gives int16 and {Bus: A, Bus: B} gives Bus.
	 */
	public static @NonNull String determineSwitchOutputTypeFromInputTypes(Set<String> types) {
		if (types.isEmpty()) {
			return "NOT_CONNECTED";
		}

		if (types.contains("fixdt")) {
			return "fixdt";
		}

		if (types.contains("enum")) {
			return "enum";
		}

		Set<String> busTypes = CollectionUtils.filterToSet(types, type -> type.startsWith("Bus"));
		if (!busTypes.isEmpty()) {
			if (busTypes.size() == 1) {
				return busTypes.stream().findAny().get();
			}
			return "Bus";
		}

		if (types.contains("double")) {
			return "double";
		}

		if (types.contains("Unknown")) {
			return "Unknown";
		}

		if (types.stream().allMatch(type -> type.equals("NOT_CONNECTED"))) {
			return "NOT_CONNECTED";
		}

		return types.stream()
				.filter(type -> !type.equals("NOT_CONNECTED"))
				.reduce((prevType, nextType) -> {
					// On ties the earlier element is kept, so among types of equal range the
					// result follows the set's iteration order.
					if (SimulinkDataTypeUtils.compareRangeOfNumericDataTypes(prevType, nextType) >= 0) {
						return prevType;
					}
					return nextType;
				})
				.orElse("double");
	}

	/**
	 * PreLookup: the type of input 2 is written to output 2 only, and output 1 gets nothing here.
	 */
	private void processPrelookupBlock(SimulinkBlock block) {
		String dataType = resolvedDataTypes.getInputDataType(block, "2");
		if (!StringUtils.isEmpty(dataType)) {
			updater.updateInformation(block, "2", dataType);
		}
	}

	private void processAbsBlock(SimulinkBlock block, Set<String> inputDataTypes) {
		// Abs: signed and unsigned integers of one width both give the unsigned type of that
		// width, checked from 8 bits up, and inherit-auto feeders are widened to it; e.g. {int16,
		// int32} gives uint16 because the 16-bit check comes first.
		if (inputDataTypes.contains("int8") || inputDataTypes.contains("uint8")) {
			updater.updateInformation(block, "uint8");
			propagateTypeToPredecessor(block, "uint8");
		} else if (inputDataTypes.contains("int16") || inputDataTypes.contains("uint16")) {
			updater.updateInformation(block, "uint16");
			propagateTypeToPredecessor(block, "uint16");
		} else if (inputDataTypes.contains("int32") || inputDataTypes.contains("uint32")) {
			updater.updateInformation(block, "uint32");
			propagateTypeToPredecessor(block, "uint32");
		} else if (inputDataTypes.contains("int64") || inputDataTypes.contains("uint64")) {
			updater.updateInformation(block, "uint64");
			propagateTypeToPredecessor(block, "uint64");
		} else {
			// Inputs with no integer type keep the widest input type.
			String outputDataType = SimulinkDataTypeUtils.selectDataTypeWithLargestRange(inputDataTypes);
			updater.updateInformation(block, outputDataType);
			propagateTypeToPredecessor(block, outputDataType);
		}
		LOGGER.warn("Simulink output data type "
				+ MarkupUtils.formatAsSourceCode("Inherit: Inherit via internal rule")
				+ " is not supported for block type " + MarkupUtils.formatAsSourceCode(block.getType())
				+ " in Simulink Model " + block.getModel().getUniformPath());
	}

	/**
	 * Returns true once it has written a type for a non-integer input set; false leaves
	 * integer-only inputs to the block-specific rules.
	 */
	private boolean setNonNumericDatatypeIfPresent(SimulinkBlock block, Set<String> inputDataTypes) {
		if (inputDataTypes.contains("Unknown")) {
			updater.updateInformation(block, "Unknown");
			return true;
		}

		// Any bus input decides the output.
		if (inputDataTypes.stream().anyMatch(type -> type.startsWith("Bus"))) {
			if (BUS_OUTPUT_SUPPORTED_BLOCKS.contains(block.getType())) {
				updater.updateInformation(block, "Bus");
			} else {
				updater.updateInformation(block, "double");
			}
			return true;
		}

		// An empty string from the helper means there is no floating-point input; e.g. {int8,
		// single} gives single.
		Optional<String> possibleOutputDataType = Optional.of(SimulinkDataTypeUtils
				.selectFloatingPointDataTypeWithLargestRange(inputDataTypes)).filter(type -> !type.isEmpty());
		if (possibleOutputDataType.isPresent()) {
			updater.updateInformation(block, possibleOutputDataType.get());
			return true;
		}

		if (SimulinkDataTypeUtils.containsFixedPointDataTypes(inputDataTypes)) {
			updater.updateInformation(block, "fixdt");
			return true;
		}
		return false;
	}

	/**
	 * True for DiscreteIntegrator, DiscreteTransferFcn and DiscreteFilter blocks, and for
	 * Reference blocks whose source type is Discrete Derivative.
	 */
	public static boolean isBlockWithDiscreteBlockInternalRuleTypeResolution(SimulinkBlock block) {
		if (Set.of("DiscreteIntegrator", "DiscreteTransferFcn", "DiscreteFilter")
				.contains(block.getType())) {
			return true;
		}

		if ("Reference".equals(block.getType())) {
			String sourceType = block.getSourceType();
			return "Discrete Derivative".equals(sourceType);
		}
		return false;
	}

	/**
	 * Resolves data type based on the next non-sensitive successor block which uses back propagation.
	 */
	private void determineDataTypeFromBackPropagation(SimulinkBlock block) throws StorageException {
		// Resolves untyped successors first so that their input and output types can be collected.
		checkSuccessorPrecondition(block);

		Set<SimulinkBlock> successorsWithBackPropagation = SimulinkNavigationUtils
				.getSuccessorsWithBackPropagation(block);
		if (successorsWithBackPropagation.isEmpty()) {
			determineDataTypeFromInternalRule(block);
		}

		// Collects the output types of back-propagating successors and the data input types of all
		// non-subsystem successors, then the widest of them is used.
		Set<String> possibleDataTypes = new HashSet<>();
		successorsWithBackPropagation.forEach(
				successor -> possibleDataTypes.addAll(resolvedDataTypes.getResolvedDataTypesForAllOutports(successor)));

		SimulinkNavigationUtils.getNonSubsystemSuccessorBlocks(block).forEach(successor -> {
			Set<String> inputDataPortNumbers = SimulinkDataTypeUtils.getInputDataPortNumbers(successor);
			possibleDataTypes.addAll(resolvedDataTypes.getInputDataTypes(successor, inputDataPortNumbers));
		});

		String resolvedDataType = SimulinkDataTypeUtils.selectDataTypeWithLargestRange(possibleDataTypes);
		updater.updateInformation(block, resolvedDataType);
	}

	/**
	 * Keep MSB: floating-point inputs keep the widest type, one distinct integer type is widened
	 * one step by getDataTypeWithLargerRange, int8 and boolean only give int16, and other mixes
	 * give fixdt.
	 */
	private void determineDataTypeFromMSB(SimulinkBlock block) throws StorageException {
		checkPredecessorPrecondition(block);
		String resolvedDataType;
		Set<String> inputDataTypes = resolvedDataTypes.getInputDataTypes(block);
		if (setNonNumericDatatypeIfPresent(block, inputDataTypes)) {
			return;
		}

		String largestInputDataType = SimulinkDataTypeUtils.selectDataTypeWithLargestRange(inputDataTypes);
		if (SimulinkDataTypeUtils.isFloatingPointDataType(largestInputDataType)) {
			resolvedDataType = largestInputDataType;
		} else if (inputDataTypes.size() == 1) {
			resolvedDataType = SimulinkDataTypeUtils.getDataTypeWithLargerRange(largestInputDataType);
		} else {
			boolean isBooleanOrInt8 = inputDataTypes.stream()
					.allMatch(e -> e.equals("int8") || e.equals("boolean"));
			if (isBooleanOrInt8) {
				resolvedDataType = "int16";
			} else {
				resolvedDataType = "fixdt";
			}
		}
		updater.updateInformation(block, resolvedDataType);
	}

	/**
	 * Keep LSB: like Keep MSB, but mixed signedness of one width maps to the signed type of that
	 * width, e.g. {uint16, int16} gives int16.
	 */
	private void determineDataTypeFromLSB(SimulinkBlock block) throws StorageException {
		checkPredecessorPrecondition(block);
		String resolvedDataType;
		Set<String> inputDataTypes = resolvedDataTypes.getInputDataTypes(block);
		if (setNonNumericDatatypeIfPresent(block, inputDataTypes)) {
			return;
		}

		String largestInputDataType = SimulinkDataTypeUtils.selectDataTypeWithLargestRange(inputDataTypes);
		if (SimulinkDataTypeUtils.isFloatingPointDataType(largestInputDataType)) {
			resolvedDataType = largestInputDataType;
		} else if (inputDataTypes.size() == 1) {
			resolvedDataType = SimulinkDataTypeUtils.getDataTypeWithLargerRange(largestInputDataType);
		} else if (inputDataTypes.stream().allMatch(s -> "uint8".equals(s) || "int8".equals(s))) {
			resolvedDataType = "int8";
		} else if (inputDataTypes.stream().allMatch(s -> "uint16".equals(s) || "int16".equals(s))) {
			resolvedDataType = "int16";
		} else if (inputDataTypes.stream().allMatch(s -> "uint32".equals(s) || "int32".equals(s))) {
			resolvedDataType = "int32";
		} else if (inputDataTypes.stream().allMatch(s -> "uint64".equals(s) || "int64".equals(s))) {
			resolvedDataType = "int64";
		} else {
			// Only mixes of different widths get here; e.g. {int8, boolean} gives int16.
			boolean isBooleanOrInt8 = inputDataTypes.stream()
					.allMatch(e -> e.equals("int8") || e.equals("boolean"));
			if (isBooleanOrInt8) {
				resolvedDataType = "int16";
			} else {
				resolvedDataType = "fixdt";
			}
		}
		updater.updateInformation(block, resolvedDataType);
	}

	/**
	 * Match scaling: floating-point inputs keep the widest type, and anything else gives fixdt.
	 */
	private void determineDataTypeMatchScaling(SimulinkBlock block) throws StorageException {
		checkPredecessorPrecondition(block);
		String resolvedDataType;
		Set<String> inputDataTypes = resolvedDataTypes.getInputDataTypes(block);
		if (setNonNumericDatatypeIfPresent(block, inputDataTypes)) {
			return;
		}

		String largestInputDataType = SimulinkDataTypeUtils.selectDataTypeWithLargestRange(inputDataTypes);
		if (SimulinkDataTypeUtils.isFloatingPointDataType(largestInputDataType)) {
			resolvedDataType = largestInputDataType;
		} else {
			resolvedDataType = "fixdt";
		}
		updater.updateInformation(block, resolvedDataType);
	}

	/**
	 * Sets the output data type of an Outport block if exactly one input data type is known.
	 */
	private void determineDataTypeFromInheritAutoOutPort(SimulinkBlock block) {
		// E.g. a single input type int8 sets int8; no input type, or several different ones,
		// leaves the block for setDefaultForUnresolvedInheritAuto.
		Set<String> inputDataTypes = resolvedDataTypes.getInputDataTypes(block);
		if (inputDataTypes.size() != 1) {
			return;
		}
		updater.updateInformation(block, inputDataTypes.stream().findFirst().get());
	}

	/**
	 * Inherit-auto blocks with no output type at all get double, which the second fixed-point loop
	 * can then propagate onward.
	 */
	private void setDefaultForUnresolvedInheritAuto(List<SimulinkBlock> blocks) {
		for (SimulinkBlock block : blocks) {
			if (!SimulinkDataTypeUtils.usesInheritAuto(block)) {
				continue;
			}
			Set<String> types = resolvedDataTypes.getResolvedDataTypesForAllOutports(block);
			if (types.isEmpty()) {
				updater.updateInformation(block, DEFAULT_DATA_TYPE);
			}
		}
	}

	/**
	 * Resolves data type based on the next non-sensitive successor blocks which use back propagation.
	 */
	private void determineDataTypeFromSuccessors(SimulinkBlock block) {
		// An Inport that feeds no non-subsystem block gets double.
		if (SimulinkNavigationUtils.getNonSubsystemSuccessorBlocks(block).isEmpty()) {
			updater.updateInformation(block, DEFAULT_DATA_TYPE);
			return;
		}

		Set<String> possibleDataTypes = new HashSet<>();
		for (SimulinkBlock successor : SimulinkNavigationUtils.getSuccessorsWithBackPropagation(block)) {
			Set<String> types = resolvedDataTypes.getResolvedDataTypesForAllOutports(successor);
			// If any back-propagating successor is still untyped, the Inport is left for a later
			// pass instead of being typed from partial information.
			if (types.isEmpty()) {
				return;
			}
			possibleDataTypes.addAll(types);
		}

		// With no back-propagating successors, nothing is written.
		if (!possibleDataTypes.isEmpty()) {
			String resolvedDataType = SimulinkDataTypeUtils.selectDataTypeWithLargestRange(possibleDataTypes);
			updater.updateInformation(block, resolvedDataType);
			// Also widens inherit-auto feeders of the matching input of the parent block.
			propagateTypeToPredecessor(block, resolvedDataType);
		}
	}

	/**
	 * Recursively resolves each predecessor or sibling that still has no output type;
	 * visitedBlocks keeps this recursion from handling a block twice in one pass.
	 */
	private void checkPredecessorPrecondition(SimulinkBlock block) throws StorageException {
		List<SimulinkBlock> predecessors = SimulinkNavigationUtils.getPredecessorAndSiblingsBlocks(block);
		for (SimulinkBlock predecessor : predecessors) {
			LOGGER.debug("Predecessor {} of block {} gets analyzed", predecessor, block);
			if (predecessor != null && resolvedDataTypes.getResolvedDataTypesForAllOutports(predecessor).isEmpty()) {
				resolveDataTypesFromInput(predecessor);
			}
		}
	}

	/**
	 * Counterpart of checkPredecessorPrecondition for non-subsystem successors, used before back
	 * propagation.
	 */
	private void checkSuccessorPrecondition(SimulinkBlock block) throws StorageException {
		List<SimulinkBlock> successors = SimulinkNavigationUtils.getNonSubsystemSuccessorBlocks(block);

		for (SimulinkBlock successor : successors) {
			LOGGER.debug("Successor {} of block {} gets analyzed", successor, block);
			if (successor != null && resolvedDataTypes.getResolvedDataTypesForAllOutports(successor).isEmpty()) {
				resolveDataTypesFromInput(successor);
			}
		}
	}

	/**
	 * Upper-cases type names into enum values, e.g. "int16" to INT16, dropping null, Unknown and
	 * NOT_CONNECTED; any other name must match a constant, since valueOf throws
	 * IllegalArgumentException otherwise.
	 */
	private static Set<ENumericDataType> createEIntegerDataTypeSet(Set<String> dataTypes) {
		return dataTypes.stream().filter(
				type -> type != null && !type.equals("Unknown") && !type.equals("NOT_CONNECTED"))
				.map(s -> ENumericDataType.valueOf(s.toUpperCase(Locale.ROOT))).collect(Collectors.toSet());
	}

	/**
	 * Widens inherit-auto feeders to include the given type. For an Inport, the feeder is the
	 * block driving the matching input of its parent; otherwise it is each resolvable predecessor.
	 * E.g. a feeder typed int8 that receives int16 becomes int16.
	 */
	private void propagateTypeToPredecessor(SimulinkBlock block, String dataType) {
		List<SimulinkBlock> blocksToUpdate = new ArrayList<>();
		if (SimulinkUtils.isInport(block)) {
			String port = block.getParameter("Port");
			Optional<SimulinkBlock> parentPredecessor = SimulinkNavigationUtils
					.getPredecessorBlockFromInputPort(block.getParent(), port);
			parentPredecessor.ifPresent(blocksToUpdate::add);
		} else {
			blocksToUpdate.addAll(SimulinkNavigationUtils.getResolvablePredecessors(block));
		}

		for (SimulinkBlock predecessor : blocksToUpdate) {
			if (SimulinkDataTypeUtils.usesInheritAuto(predecessor)) {
				Set<String> currentDataTypes = resolvedDataTypes.getResolvedDataTypesForAllOutports(predecessor);
				currentDataTypes.add(dataType);
				String newDatatype = SimulinkDataTypeUtils.selectDataTypeWithLargestRange(currentDataTypes);
				updater.updateInformation(predecessor, newDatatype);
			}
		}
	}

	/**
	 * Types the outputs of an S-Function inside a Stateflow block from the chart variable named
	 * like each output port.
	 */
	private void determineDataTypeFromStateflow(SimulinkBlock block) {
		// An S-Function outside a Stateflow block is only reported with a warning and stays
		// untyped.
		if (!(block.getParent() instanceof StateflowBlock)) {
			String message = String.format(
					"Found S-Function block %s with SID %s in model %s which is not inside a Stateflow Block.",
					block.getName(), block.getParameter("SID"), block.getModel().getUniformPath());
			LOGGER.warn(message);
			return;
		}

		StateflowChart stateflowBlock = ((StateflowBlock) block.getParent()).getChart();
		StateflowVariableTypeExtractor extractor = new StateflowVariableTypeExtractor(resolvedDataTypes);

		for (SimulinkOutPort outPort : block.getOutPorts()) {
			String portName = outPort.getParameter("Name");
			// Ports without a name, or whose variable type can't be determined, stay untyped.
			if (portName == null || portName.isEmpty()) {
				continue;
			}

			String stateflowType = extractor.determineType(portName, stateflowBlock);
			if (stateflowType == null) {
				continue;
			}

			String realStateflowType = SimulinkDataTypeUtils.getRealDataTypeOfFixedDataType(stateflowType, false);

			// Types starting with fixdt or enum collapse to "fixdt" or "enum"; numeric, bus,
			// Unknown and NOT_CONNECTED names are kept as is, and any other type leaves the port
			// untyped.
			if (realStateflowType.startsWith("fixdt")) {
				updater.updateInformation(block, outPort.getIndex(), "fixdt");
			} else if (realStateflowType.startsWith("enum")) {
				updater.updateInformation(block, outPort.getIndex(), "enum");
			} else if (EnumUtils.isValidEnum(ENumericDataType.class, realStateflowType.toUpperCase(Locale.ROOT))
					|| realStateflowType.startsWith("Bus") || realStateflowType.equals("Unknown")
					|| realStateflowType.equals("NOT_CONNECTED")) {
				updater.updateInformation(block, outPort.getIndex(), realStateflowType);
			}
		}
	}
}
