package com.melnevo.index.simulink.signal_type;

import com.google.common.collect.Multimap;
import com.melnevo.index.dependencies.simulink.DataDictionaryLoader;
import com.melnevo.index.simulink.LibraryBlockIdentifier;
import com.melnevo.index.simulink.SimulinkBlockPort;

import eu.galriro.check.simulink.stateflow_data_typing.StateflowVariableTypeExtractor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.EnumUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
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
import org.solmerio.lib.simulink.model.SimulinkResolvedInformation;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.types.ENumericDataType;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;
import org.solmerio.lib.simulink.util.SimulinkBusUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.jspecify.annotations.NonNull;

/**
 * Resolves possible output data types for a {@link SimulinkBlock} from a set of known input types.
 *
 * @see SimulinkDataTypeResolver
 */
class SimulinkDataTypeResolverFromInput {

    /**
     * List of blocks that accept bus as their output.
     */
    private static final Set<String> BUS_OUTPUT_SUPPORTED_BLOCKS = Set.of("Assignment", "BusAssignment", "BusCreator", "BusSelector",
    		"Constant", "DataStoreRead", "Delay", "Ground", "From", "FromFile", "SignalSpecification", "FromWorkspace", 
    		"FunctionCaller", "InitialCondition", "Inport", "Switch", "MATLABFcn", "MATLABSystem", "Memory", "Merge", 
    		"PermuteDimensions", "PreLookup", "RateTransition", "Reshape", "Selector", "SignalConversion", "SignalEditor", 
    		"SubSystem", "ManualSwitch", "UnitDelay", "Concatenate", "ZeroOrderHold"); 

    private static final String DEFAULT_DATA_TYPE = "double";
    private static final Logger LOGGER = LogManager.getLogger();
    private final SimulinkLibraryLoader libraryLoader;
    private final DataDictionaryLoader dataDictionaryLoader;

    private final SimulinkDataTypeUpdater updater;

    private final Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks;
    private final List<SimulinkDataDictionary> dictionaries;
    /**
     * Shared type resolution state for the root model and nested models. It will be enriched iteratively by this
     * resolver to keep an overview of the current state.
     */
    private final SimulinkResolvedDataTypes resolvedDataTypes;
    /**
     * Set of blocks which have already been analyzed in the current iteration.
     */
    private final Set<SimulinkBlock> visitedBlocks = new HashSet<>();
    /**
     * Set of {@link LibraryBlockIdentifier}s that have been visited during analysis. This is used to prevent
     * infinite loops and to prevent any one library block from being analyzed multiple times.
     */
    private final Set<LibraryBlockIdentifier> visitedLibraryBlocks;
    /**
     * Datatype resolvers for all (nested) models, indexed by their uniform path. A nested model may be used a second
     * time in a different context. The resolver is therefore retained so that types can be recalculated for newly
     * resolved input types.
     */
    private final Map<String, SimulinkDataTypeResolver> resolvedDataTypesForEmbeddedModels;
    /**
     * This maps the signal name to its data type. This is filled from Bus Creator blocks and used to determine the
     * output types of Bus Selector blocks.
     */
    private final Map<String, String> signalNameToDataType = new HashMap<>();
    /**
     * Cache of resolved output types for library blocks. Maps the {@link LibraryBlockIdentifier} to the map of output
     * types by index, so that they can be applied to new instances of the referenced subsystem directly.
     */
    private final Map<LibraryBlockIdentifier, Map<String, String>> resolvedOutputCache = new HashMap<>();
    /**
     * Tracks the last group of resolved input types for referencing blocks. This is used to only re-resolve them if
     * their input types changed.
     */
    private final Map<SimulinkBlock, Map<SimulinkBlockPort, String>> lastResolvedInputs = new HashMap<>();

    public SimulinkDataTypeResolverFromInput(
    		SimulinkLibraryLoader libraryLoader,
    		DataDictionaryLoader dataDictionaryLoader,
    		SimulinkResolvedDataTypes resolvedDataTypes, Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks,
    		Map<String, SimulinkDataTypeResolver> resolvedDataTypesForEmbeddedModels,
    		List<SimulinkDataDictionary> dictionaries, Set<LibraryBlockIdentifier> visitedLibraryBlocks) {
        this.libraryLoader = libraryLoader;
        this.dataDictionaryLoader = dataDictionaryLoader;
        this.resolvedDataTypes = resolvedDataTypes;
        this.typeLinks = typeLinks;
        this.resolvedDataTypesForEmbeddedModels = resolvedDataTypesForEmbeddedModels;
        this.dictionaries = dictionaries;
        this.visitedLibraryBlocks = visitedLibraryBlocks;
        this.updater = new SimulinkDataTypeUpdater(resolvedDataTypes, typeLinks, dictionaries);
    }

    /**
     * Resolve output data types for all blocks below root block. The start of this method should be the {@link SimulinkModel}
     * or a {@link SimulinkBlock} with embedded blocks. Stops when there is nothing more to resolve.
     */
    public Map<String, SimulinkDataTypeResolver> resolveOutputDataTypesBelowBlock(SimulinkModel model,
                                                                                  SimulinkBlock rootBlock) throws StorageException {
        // The model itself is marked as visited so that needsUpdate never schedules it as an
        // ordinary block during the first pass; the mark is dropped with the rest when the first
        // loop pass ends.
        visitedBlocks.add(model);
        List<SimulinkBlock> blocks = SimulinkUtils.listBlocksDepthFirst(rootBlock, true, true);
        // Try to resolve types as far as possible.
        this.resolveOutputDataTypes(blocks);
        // Use the default double datatype for all Inherit: auto blocks we could not resolve
        this.setDefaultForUnresolvedInheritAuto(blocks);
        // Finally, we iteratively resolve again starting from the defaults to get the final state.
        this.resolveOutputDataTypes(blocks);

        return resolvedDataTypesForEmbeddedModels;
    }

    /**
     * Resolve output data types for the given blocks. Iterates until nothing has been updated anymore.
     */
    private void resolveOutputDataTypes(List<SimulinkBlock> blocks) throws StorageException {
        do {
            LOGGER.debug("Start new loop");
            // The flag is reset before each pass. The loop ends only after a whole pass in which
            // the updater recorded no change, so every update must go through the updater for the
            // fixpoint to be detected.
            updater.setBlocksUpdated(false);
            // Calculate data types for previously unknown elements and collect bus creator signal names
            this.resolveDataTypesFromInput(blocks);
            // Back propagate single data types
            this.backpropagateOutputDataTypes(blocks);
            // Propagate data types through links in subsystems
            this.updateTypeLinks();
            // Visited marks apply to one pass only. Clearing them lets every block be reconsidered
            // once the back propagation and type links of this pass have added new information.
            visitedBlocks.clear();
        } while (updater.hasBeenUpdated());
    }

    /**
     * Updates all subsystem inport signal types without a resolved datatype. The type is determined from successors.
     */
    private void updateTypeLinks() {
        for (SimulinkBlock block : typeLinks.keySet()) {
            // Inport blocks have a single output, so port "1" is the only one checked; once it has
            // a type, the inport is left alone.
            if (SimulinkUtils.isInport(block) && resolvedDataTypes.getResolvedOutputDataTypesForBlock(block, "1") == null) {
                determineDataTypeFromSuccessors(block);
            }
        }
    }

    /**
     * Propagates single output datatypes back to previous blocks.
     */
    private void backpropagateOutputDataTypes(List<SimulinkBlock> blocks) {
        for (SimulinkBlock block : blocks) {
            this.backpropagateOutputDataTypes(block);
        }
    }

    /**
     * Backpropagates this block's output datatype, if previous blocks support it.
     */
    private void backpropagateOutputDataTypes(SimulinkBlock block) {
        Set<String> dataTypes = resolvedDataTypes.getResolvedDataTypesForAllOutports(block);
        // Back propagation happens only when the block's outports agree on exactly one type. With
        // zero or several candidates, nothing is pushed to predecessors.
        if (dataTypes.size() != 1) {
            return;
        }
        String dataType = dataTypes.stream().findFirst().orElse(null);
        for (SimulinkLine line : block.getInLines()) {
            SimulinkOutPort srcPort = line.getSrcPort();
            if (srcPort != null && SimulinkDataTypeUtils.isPortWithBackPropagation(line.getDstPort())) {
                String type = resolvedDataTypes.getResolvedOutputDataTypesForBlock(srcPort.getBlock(), srcPort.getIndex());

                // Do not overwrite already known signal types and do not propagate back from subsystem or
                // reference blocks
                if (type != null || block.isOfType("SubSystem") || block.isOfType("Reference")) {
                    continue;
                }
                updater.updateInformation(srcPort.getBlock(), srcPort.getIndex(), dataType);
            }
        }
    }


    /**
     * Resolve input data types for any blocks in the list.
     */
    private void resolveDataTypesFromInput(List<SimulinkBlock> blocks) throws StorageException {
        for (SimulinkBlock block : blocks) {
            this.resolveDataTypesFromInput(block);
        }
    }

    /**
     * Try to resolve data types from input for a given block, if it needs an update. This calculates the possible
     * data type for the given block based on its type.
     */
    private void resolveDataTypesFromInput(SimulinkBlock block) throws StorageException {
        if (!this.needsUpdate(block)) {
            return;
        }
        // Internal references are tested before the SubSystem rule below so that they get resolved
        // rather than skipped if they also carry that block type.
        if (SimulinkUtils.isInternalSubsystemReference(block)) {
            visitedBlocks.add(block);
            this.resolveDataTypesForInternalReference(block);
            return;
        }
        if (block.isOfType("SubSystem") && !SimulinkUtils.isSubsystemReferenceBlock(block)) {
            // SubSystem datatypes are resolved from their content.
            return;
        }
        // The block is marked before resolving it. Predecessor and successor checks recurse into
        // resolveDataTypesFromInput, and this mark stops that recursion from cycling on feedback
        // loops.
        visitedBlocks.add(block);
        this.resolveDatatypeByBlockTypeOrInheritanceRule(block);

    }

    /**
     * Figures out datatype by looking at the block type or its corresponding inheritance rule.
     *
     * @param block the {@link SimulinkBlock} of which the datatype is unknown.
     */
    private void resolveDatatypeByBlockTypeOrInheritanceRule(SimulinkBlock block) throws StorageException {
        String dataType = SimulinkDataTypeUtils.getUnresolvedOutputDataType(block);
        if (SimulinkUtils.referencesCustomLibrary(block)) {
            LOGGER.debug("Resolve Input for {}", block);
            this.resolveDataTypesForLibrary(block);
        } else if (SimulinkUtils.isSubsystemReferenceBlock(block)) {
            this.resolveDataTypesForSubsystemReferenceBlock(block);
        } else if ("BusCreator".equals(block.getType())) {
            this.resolveDataTypeForBusCreator(block, dataType);
        } else if (block.isOfType("BusSelector") && dataType == null) {
            this.determineDataTypeFromDataDictionaryBus(block);
        } else if (block.isOfType("S-Function")) {
            this.determineDataTypeFromStateflow(block);
        } else if (block.isOfType("Interpolation_n-D")) {
            // Example: a block with three input ports reads its type from port "3".
            int tableDataIndex = block.getInPorts().size(); // The table data is read from the last input port.
            this.determineDataTypeFromInput(block, Integer.toString(tableDataIndex));
        } else if (dataType == null ||
            "Inherit: Same as first input".equals(dataType) ||
            "Inherit: Same as input".equals(dataType) ||
            "Inherit: All ports same datatype".equals(dataType)) {
            this.determineDataTypeFromInput(block, "1");
        } else if ("Inherit: Same as second input".equals(dataType)) {
            this.determineDataTypeFromInput(block, "2");
        } else if ("Inherit: Inherit via internal rule".equals(dataType)) {
            this.determineDataTypeFromInternalRule(block);
        } else if ("Inherit: Inherit via back propagation".equals(dataType)) {
            this.determineDataTypeFromBackPropagation(block);
        } else if ("Inherit: Keep MSB".equals(dataType)) {
            this.determineDataTypeFromMSB(block);
        } else if ("Inherit: Keep LSB".equals(dataType)) {
            this.determineDataTypeFromLSB(block);
        } else if ("Inherit: Match scaling".equals(dataType)) {
            determineDataTypeMatchScaling(block);
        } else if (dataType.startsWith("Bus")) {
            updater.updateInformation(block, dataType);
        } else if (block.isOfType("Outport") && "Inherit: auto".equals(dataType)) {
            this.determineDataTypeFromInheritAutoOutPort(block);
        }
    }

    /**
     * Resolve datatypes of signals in Bus Creator blocks. If the output type is a data dictionary bus, the input
     * signal types are taken from the bus elements. Otherwise, the input signal types are collected and the block is
     * assigned the generic bus type.
     *
     * @param busCreatorBlock the bus creator block
     * @param type            optional output data type of the bus creator
     */
    private void resolveDataTypeForBusCreator(SimulinkBlock busCreatorBlock, String type) throws StorageException {
        // Only types with the exact prefix "Bus: " name a dictionary bus. A plain "Bus", or null,
        // leads to collecting signal types instead.
        if (type == null || !type.startsWith("Bus: ")) {
            // The bus type is not known, so we collect the input signals' data types
            this.determineSignalDataTypeFromBusCreator(busCreatorBlock);
            // The generic "Bus" type is written after the signal map is filled, so a following Bus
            // Selector can look up element types by signal name.
            updater.updateInformation(busCreatorBlock, "Bus");
        } else {
            // The data type is fixed from a known data dictionary bus
            this.determineInputSignalsDataTypeFromDataDictionary(busCreatorBlock, type);
            // The dictionary bus type is kept as the output, for example "Bus: X", so Bus
            // Selectors downstream can resolve their elements from the dictionary.
            updater.updateInformation(busCreatorBlock, type);
        }
    }

    /**
     * If the corresponding dictionary bus is known, writes the data types of its elements to the incoming signals of
     * the Bus Creator block.
     */
    private void determineInputSignalsDataTypeFromDataDictionary(SimulinkBlock busCreatorBlock, String busType) {
        // The caller already checks this prefix; the check here keeps the method usable on its
        // own.
        if (!busType.startsWith("Bus: ")) {
            return;
        }
        String busName = StringUtils.stripPrefix(busType, "Bus: ");
        Optional<SimulinkBus> potentialInputBus = SimulinkUtils.findDataDictionaryEntry(dictionaries,
            busName,
            SimulinkBus.class);
        if (potentialInputBus.isEmpty()) {
            return;
        }

        for (SimulinkInPort inPort : busCreatorBlock.getInPorts()) {
            // The bus element is determined from the signal name of the port.
            Optional<String> optionalSignalName = inPort.getSignalName();
            // Ports without a signal name cannot be matched to a bus element and are left
            // untouched.
            if (optionalSignalName.isEmpty()) {
                continue;
            }
            SimulinkOutPort outPort = SimulinkUtils.getConnectedOutPort(inPort);
            SimulinkBlock outBlock = SimulinkUtils.getConnectedBlock(inPort);
            if (outPort == null || outBlock == null) {
                continue;
            }

            Optional<SimulinkBusElement> busElement = SimulinkBusUtils.determineBusElement(
                optionalSignalName.get(),
                potentialInputBus.get(),
                dictionaries);
            // The element type is written to the output port of the driving block, not to the Bus
            // Creator, so the type flows backwards into the predecessor.
            busElement.ifPresent(simulinkBusElement -> updater.updateInformation(outBlock, outPort.getIndex(),
                simulinkBusElement.getDataType()));
        }
    }

    /**
     * When the bus of a Bus Creator block is not defined by a dictionary bus type, the type of every input signal is
     * collected. This allows a subsequent Bus Selector to know the types of the signals.
     */
    private void determineSignalDataTypeFromBusCreator(SimulinkBlock block) throws StorageException {
        // Predecessors are resolved first so that the input types read below are as complete as
        // possible. An input that is still unknown is stored as null.
        this.checkPredecessorPrecondition(block);
        for (SimulinkInPort inPort : block.getInPorts()) {
            Optional<String> optionalSignalName = inPort.getSignalName();

            // "signal" is used only when no name can be found. Unnamed signals from unresolvable
            // sources therefore share one map entry.
            String signalName = "signal";
            String dataType = resolvedDataTypes.getInputDataType(block, inPort.getIndex());
            if (optionalSignalName.isEmpty()) {
                signalName = retrieveSignalNameFromOutBlockOrPort(inPort, signalName);
            } else {
                signalName = optionalSignalName.get();
            }
            // Keys are global across all Bus Creators seen by this resolver. A later creator with
            // the same signal name overwrites the earlier type.
            signalNameToDataType.put(signalName, dataType);
        }
    }

    /**
     * Tries to resolve the signal name of an unnamed incoming signal. For subsystems, the name of the matching
     * Outport block inside the subsystem is used, otherwise the name of the connected block.
     *
     * @param inPort            A port of a Simulink Bus Creator block
     * @param defaultSignalName The String set as the default signal name
     * @return A connected port's signal name
     */
    private static String retrieveSignalNameFromOutBlockOrPort(SimulinkInPort inPort, String defaultSignalName) {
        String signalName;
        SimulinkOutPort outPort = SimulinkUtils.getConnectedOutPort(inPort);
        SimulinkBlock outBlock = SimulinkUtils.getConnectedBlock(inPort);
        if (outPort == null || outBlock == null) {
            return defaultSignalName;
        }
        if (outBlock.isOfType("SubSystem")) {
            // For a subsystem source, the name of its inner Outport block is used as the signal
            // name.
            List<SimulinkBlock> outPortBlocks = outBlock.getSubBlocks().stream()
                .filter(blk -> blk.getType().equals("Outport")).toList();
            // With several Outports, the one whose "Port" parameter equals the connected out port
            // index is chosen. Example: out port "2" selects the Outport with Port "2".
            if (outPortBlocks.size() > 1) {
                outPortBlocks = outPortBlocks.stream().filter(blk -> Objects
                    .equals(blk.getParameter("Port"), outPort.getIndex())).toList();
            }
            // If there is no Outport, or no unique match, the default name is returned.
            if (outPortBlocks.size() == 1) {
                signalName = outPortBlocks.get(0).getName();
            } else {
                signalName = defaultSignalName;
            }
        } else {
            signalName = outBlock.getName();
        }
        return signalName;
    }

    /**
     * For Bus Selector blocks with input data types that are bus entries in the data dictionary
     * we look at all output types of this block and assign the correct data types in dependency
     * of the bus element type in the data dictionary.
     */
    private void determineDataTypeFromDataDictionaryBus(SimulinkBlock block) throws StorageException {
        this.checkPredecessorPrecondition(block);
        String inputDataType = resolvedDataTypes.getInputDataType(block, "1");
        // Without a known input type on port "1", the selector cannot be resolved in this pass.
        // Nothing is written, so it will be retried.
        if (inputDataType == null) {
            return;
        }
        List<Optional<SimulinkBusElement>> busElements = SimulinkBusUtils.determineAllBusElementsInOutputSignals(block,
            inputDataType,
            dictionaries);
        List<String> outputSignalNames = SimulinkBusUtils.getOutputSignalNames(block);
        // No dictionary elements were found, so the types collected from Bus Creators by signal
        // name are used instead.
        if (busElements.isEmpty()) {
            this.updateDatatypeFromSignalMap(block, outputSignalNames);
        } else {
            this.updateDataTypesFromBusElements(block, inputDataType, busElements, outputSignalNames);
        }
    }

    /**
     * Updates the bus selector's output datatypes according to a given input bus type with a list of outputs.
     */
    private void updateDataTypesFromBusElements(SimulinkBlock block,
                                                String inputDataType,
                                                List<Optional<SimulinkBusElement>> busElements,
                                                List<String> outputSignalNames) {
        String busName = StringUtils.stripPrefix(inputDataType, "Bus: ");
        // Indexing busElements by the output position expects one entry for each output signal
        // name. Output ports are 1-based, so position 0 maps to port "1".
        for (int i = 0; i < outputSignalNames.size(); i++) {
            Optional<SimulinkBusElement> busElement = busElements.get(i);
            String portIndex = String.valueOf(i + 1);
            if (busElement.isPresent()) {
                String busElementDataType = busElement.get().getDataType();
                // Alias types from the dictionary are replaced by their base type when the alias
                // can be resolved; otherwise the element's type is kept.
                Optional<String> resolvedDataType = SimulinkDataTypeUtils.resolveAliasDataType(busElementDataType,
                    dictionaries);
                if (resolvedDataType.isPresent()) {
                    busElementDataType = resolvedDataType.get();
                }
                updater.updateInformation(block, portIndex, busElementDataType);
            } else {
                // "Unknown" is written so the port counts as resolved and is not retried in every
                // pass.
                updater.updateInformation(block, portIndex, "Unknown");
                LOGGER.warn(
                    "Found unknown bus element {} of bus {} in block {} in model {}. Signal data type information may be incomplete.",
                    outputSignalNames.get(i), busName, block.buildQualifiedName(), block.getModel().getUniformPath());
            }
        }
    }

    /**
     * Uses the signal type from the preceding BusCreator to determine output types for all busSelector outputs
     */
    private void updateDatatypeFromSignalMap(SimulinkBlock block, List<String> busElementNames) {
        for (int i = 0; i < busElementNames.size(); i++) {
            String portIndex = String.valueOf(i + 1);
            String busElementName = busElementNames.get(i);
            String dataType = signalNameToDataType.get(busElementName);
            // A signal name that is missing from the map, or that maps to null, becomes "Unknown".
            updater.updateInformation(block, portIndex, Objects.requireNonNullElse(dataType, "Unknown"));
        }
    }

    /**
     * Whether a block needs analysing. Checks if the block has been visited in this iteration and if all of its
     * outputs have been resolved yet.
     */
    private boolean needsUpdate(SimulinkBlock block) throws StorageException {
        // A block is analysed at most once per pass.
        if (visitedBlocks.contains(block)) {
            return false;
        }
        // Blocks without outports store a single block-level entry. They count as done once any
        // information about them exists.
        if (block.getOutPorts().isEmpty()) {
            return !resolvedDataTypes.contains(block);
        }
        // Referencing blocks need an update if their input types changed or their referenced content still has
        // unresolved inport types.
        if (SimulinkUtils.referencesCustomLibrary(block)) {
            Map<SimulinkBlockPort, String> previousInputs = lastResolvedInputs.get(block);
            List<SimulinkModel> libraryModels = libraryLoader.loadLibraryFromReferenceBlock(block);

            // An input comparison is possible only after a first resolution has recorded the
            // inputs.
            if (previousInputs != null) {
                for (SimulinkModel libraryModel : libraryModels) {
                    SimulinkBlock referencedLibraryBlock = SimulinkPropagationUtils.extractReferencedBlock(libraryModel,
                        block.getSourceBlockName());
                    // Check if the input types have changed
                    Map<SimulinkBlockPort, String> currentInputTypes = this.createInputTypesMap(block,
                        referencedLibraryBlock);
                    // Input types differ from those used in the last resolution, so the referenced
                    // content must be resolved again with the new types.
                    if (!currentInputTypes.equals(previousInputs)) {
                        return true;
                    }
                }
            }
            for (SimulinkModel libraryModel : libraryModels) {
                SimulinkDataTypeResolver typeResolver = resolvedDataTypesForEmbeddedModels.get(
                    libraryModel.getUniformPath());
                if (typeResolver == null) {
                    // A library whose resolver is not registered is skipped here. Subsystem
                    // references and internal references, by contrast, retry in that case.
                    continue;
                }
                SimulinkBlock referencedLibraryBlock = SimulinkPropagationUtils.extractReferencedBlock(libraryModel,
                    block.getSourceBlockName());
                if (typeResolver.hasUnresolvedInPortDataTypes(referencedLibraryBlock)) {
                    return true;
                }
            }
        } else if (SimulinkUtils.isSubsystemReferenceBlock(block)) {
            Map<SimulinkBlockPort, String> previousInputs = lastResolvedInputs.get(block);
            List<SimulinkModel> targetModels = this.libraryLoader.loadReferencedModelFromSubsystemReferenceBlock(block);

            if (previousInputs != null) {
                for (SimulinkModel targetModel : targetModels) {
                    // Check if the input types have changed
                    Map<SimulinkBlockPort, String> currentInputTypes = this.createInputTypesMap(block, targetModel);
                    if (!currentInputTypes.equals(previousInputs)) {
                        return true;
                    }
                }
            }

            for (SimulinkModel targetModel : targetModels) {
                SimulinkDataTypeResolver typeResolver = resolvedDataTypesForEmbeddedModels.get(
                    targetModel.getUniformPath());
                if (typeResolver == null) {
                    return true; // We have to retry this to fully resolve it.
                }
                if (typeResolver.hasUnresolvedInPortDataTypes(targetModel)) {
                    return true;
                }
            }
        } else if (SimulinkUtils.isInternalSubsystemReference(block)) {
            Map<SimulinkBlockPort, String> previousInputs = lastResolvedInputs.get(block);
            SimulinkBlock referencedBlock = SimulinkPropagationUtils.extractReferencedBlock(
                block.getModel(),
                block.getSourceBlockName());

            if (previousInputs != null) {
                // Check if the input types have changed
                Map<SimulinkBlockPort, String> currentInputTypes = this.createInputTypesMap(block, referencedBlock);
                if (!currentInputTypes.equals(previousInputs)) {
                    return true;
                }
            }
            SimulinkDataTypeResolver typeResolver = resolvedDataTypesForEmbeddedModels.get(block
                .getModel()
                .getUniformPath());
            if (typeResolver == null) {
                // We have to retry this to fully resolve it.
                return true;
            }
            if (typeResolver.hasUnresolvedInPortDataTypes(referencedBlock)) {
                return true;
            }
        }
        // A block counts as done only when every outport index has an entry. Partially resolved
        // blocks are analysed again.
        return !block.getOutPorts().stream().map(SimulinkPortBase::getIndex)
            .allMatch(index -> resolvedDataTypes.contains(block, index));
    }

    /**
     * Resolve datatypes for library blocks only. Assigns datatypes to the outports of the reference block
     * based on the input types and the result of inner resolving. Library blocks with the same
     * input types are only resolved once.
     */
    private void resolveDataTypesForLibrary(SimulinkBlock referenceBlock) throws StorageException {
        // Inputs are resolved first, because they form part of the cache key and are passed into
        // the library resolution.
        this.checkPredecessorPrecondition(referenceBlock);
        List<SimulinkModel> libraryModels = libraryLoader.loadLibraryFromReferenceBlock(referenceBlock);
        // If the library cannot be loaded, every output falls back to double, so the block counts
        // as resolved and is not retried forever.
        if (libraryModels.isEmpty()) {
            // The library could not be loaded. We use the fallback datatype double.
            LOGGER.debug("Empty model {}", referenceBlock);
            updater.updateInformation(referenceBlock, DEFAULT_DATA_TYPE);
            return;
        }
        for (SimulinkModel libraryModel : libraryModels) {
            SimulinkBlock referencedLibraryBlock =
                SimulinkPropagationUtils.extractReferencedBlock(libraryModel, referenceBlock.getSourceBlockName());
            // Load input datatypes of library block
            Map<SimulinkBlockPort, String> inputDataTypes =
                createInputTypesMap(referenceBlock, referencedLibraryBlock);

            // In some cases (e.g. recursive library usage) we encounter the library block multiple times
            LibraryBlockIdentifier libraryBlockIdentifier =
                LibraryBlockIdentifier.of(libraryModel, referencedLibraryBlock, inputDataTypes);

            // The identifier includes the input types. The same library block used with different
            // input types is resolved separately, while the same inputs reuse cached outputs.
            if (visitedLibraryBlocks.contains(libraryBlockIdentifier)) {
                // We apply the known types of this identifier to the current reference block.
                Map<String, String> cachedOutputTypes = resolvedOutputCache.get(libraryBlockIdentifier);
                // During recursive use, the identifier is already marked but its outputs are not
                // cached yet. In that case nothing is applied, and a later pass picks the types
                // up.
                if (cachedOutputTypes != null) {
                    for (Map.Entry<String, String> entry : cachedOutputTypes.entrySet()) {
                        updater.updateInformation(referenceBlock, entry.getKey(), entry.getValue());
                    }
                }
                continue;
            }
            // The mark is set before the nested resolution starts, so that a recursive use of the
            // same block with the same inputs stops at the check above.
            visitedLibraryBlocks.add(libraryBlockIdentifier);

            // Use a fresh results data structure for a new parent block
            SimulinkResolvedDataTypes freshResolvedDataTypes = new SimulinkResolvedDataTypes();
            SimulinkDataTypeResolver libraryDataTypeAnalyser =
                new SimulinkDataTypeResolver(libraryModel, libraryLoader,
                    dataDictionaryLoader, freshResolvedDataTypes,
                    resolvedDataTypesForEmbeddedModels);
            libraryDataTypeAnalyser.resolveOutputDataTypes(referencedLibraryBlock, inputDataTypes, visitedLibraryBlocks);
            this.fetchInformationFromOutPortsOfLibrary(referenceBlock, libraryDataTypeAnalyser);

            // Cache the resolved output types for reuse (e.g. if we encounter the same block multiple times)
            resolvedOutputCache.put(libraryBlockIdentifier,
                new HashMap<>(libraryDataTypeAnalyser.getResolvedOutPortDataTypes()));
            // These inputs are stored so that needsUpdate can detect later changes to the input
            // types and trigger a new resolution.
            lastResolvedInputs.put(referenceBlock, Map.copyOf(inputDataTypes));

            SimulinkDataTypeResolver existingResolver = this.resolvedDataTypesForEmbeddedModels.get(
                libraryModel.getUniformPath());
            // If a resolver for this library path already exists, the new results are merged into
            // it. The existing resolver stays registered, and the new analyser is dropped.
            if (existingResolver != null) {
                // We update the results in the existing resolver
                existingResolver.getResolvedDataTypes().getResolvedInformation().putAll(freshResolvedDataTypes
                    .getResolvedInformation());
                continue;
            }
            // We maintain the analyser to be able to update partially resolved subsystems for changed input types.
            this.resolvedDataTypesForEmbeddedModels.put(libraryModel.getUniformPath(), libraryDataTypeAnalyser);
        }
    }

    /**
     * Resolve datatypes for subsystem reference blocks. Assigns datatypes to the outports of the reference block
     * based on the input types and the result of inner resolving. Referenced models with the same
     * input types are only resolved once.
     */
    private void resolveDataTypesForSubsystemReferenceBlock(SimulinkBlock subsystemReferenceBlock) throws StorageException {
        this.checkPredecessorPrecondition(subsystemReferenceBlock);
        // The target models come from the loader; an empty list means the reference could not be
        // resolved.
        List<SimulinkModel> targetModels = libraryLoader.loadReferencedModelFromSubsystemReferenceBlock(subsystemReferenceBlock);
        if (targetModels.isEmpty()) {
            LOGGER.debug("Unresolved subsystem reference {}", subsystemReferenceBlock);
            // As with libraries, an unresolvable reference falls back to double so that it stops
            // being retried.
            updater.updateInformation(subsystemReferenceBlock, DEFAULT_DATA_TYPE);
            return;
        }
        for (SimulinkModel targetModel : targetModels) {
            Map<SimulinkBlockPort, String> inputDataTypes =
                createInputTypesMap(subsystemReferenceBlock, targetModel);

            // In some cases (e.g. recursive usage) we encounter the referenced model multiple times
            LibraryBlockIdentifier libraryBlockIdentifier =
                LibraryBlockIdentifier.of(targetModel, inputDataTypes);

            if (visitedLibraryBlocks.contains(libraryBlockIdentifier)) {
                // We apply the known types of this identifier to the current reference block.
                Map<String, String> cachedOutputTypes = resolvedOutputCache.get(libraryBlockIdentifier);
                if (cachedOutputTypes != null) {
                    for (Map.Entry<String, String> entry : cachedOutputTypes.entrySet()) {
                        updater.updateInformation(subsystemReferenceBlock, entry.getKey(), entry.getValue());
                    }
                }
                continue;
            }
            // The mark is set before resolving so that recursive references to the same model with
            // the same inputs end at the cache check.
            visitedLibraryBlocks.add(libraryBlockIdentifier);

            // Use a fresh results data structure for a new parent block
            SimulinkResolvedDataTypes freshResolvedDataTypes = new SimulinkResolvedDataTypes();
            SimulinkDataTypeResolver libraryDataTypeAnalyser =
                new SimulinkDataTypeResolver(targetModel, libraryLoader,
                    dataDictionaryLoader, freshResolvedDataTypes,
                    resolvedDataTypesForEmbeddedModels);
            libraryDataTypeAnalyser.resolveOutputDataTypes(targetModel, inputDataTypes, visitedLibraryBlocks);
            this.fetchInformationFromOutPortsOfLibrary(subsystemReferenceBlock, libraryDataTypeAnalyser);

            // Cache the resolved output types for reuse (e.g. if we encounter the same block multiple times)
            resolvedOutputCache.put(libraryBlockIdentifier,
                new HashMap<>(libraryDataTypeAnalyser.getResolvedOutPortDataTypes()));
            // The inputs are stored for the change check in needsUpdate.
            lastResolvedInputs.put(subsystemReferenceBlock, Map.copyOf(inputDataTypes));

            SimulinkDataTypeResolver existingResolver = this.resolvedDataTypesForEmbeddedModels.get(
                targetModel.getUniformPath());
            if (existingResolver != null) {
                // We update the results in the existing resolver
                existingResolver.getResolvedDataTypes().getResolvedInformation().putAll(freshResolvedDataTypes
                    .getResolvedInformation());
                continue;
            }
            // We maintain the analyser to be able to update partially resolved subsystems for changed input types.
            this.resolvedDataTypesForEmbeddedModels.put(targetModel.getUniformPath(), libraryDataTypeAnalyser);
        }
    }

    /**
     * Resolves datatypes for internal reference blocks.
     * If the reference resolution fails, the default data type is used.
     */
    private void resolveDataTypesForInternalReference(SimulinkBlock referenceBlock) throws StorageException {
        this.checkPredecessorPrecondition(referenceBlock);

        SimulinkModel model = referenceBlock.getModel();
        String sourceBlockName = referenceBlock.getSourceBlockName();
        SimulinkBlock referencedBlock = SimulinkPropagationUtils.extractReferencedBlock(model, sourceBlockName);

        // Fallback if reference resolution failed (the model itself is returned)
        if (referencedBlock == model) {
            LOGGER.warn("Could not resolve internal reference {} in model {}", sourceBlockName, model.getUniformPath());
            updater.updateInformation(referenceBlock, DEFAULT_DATA_TYPE);
            return;
        }
        // Prepare input port info for resolving inner subsystem
        Map<SimulinkBlockPort, String> inputDataTypes = this.createInputTypesMap(referenceBlock, referencedBlock);

        // Use identifier to detect reuse / recursion or repeated resolution
        LibraryBlockIdentifier libraryBlockIdentifier =
            LibraryBlockIdentifier.of(model, referencedBlock, inputDataTypes);

        if (visitedLibraryBlocks.contains(libraryBlockIdentifier)) {
            Map<String, String> cachedOutputTypes = resolvedOutputCache.get(libraryBlockIdentifier);
            if (cachedOutputTypes != null) {
                for (Map.Entry<String, String> entry : cachedOutputTypes.entrySet()) {
                    updater.updateInformation(referenceBlock, entry.getKey(), entry.getValue());
                }
            }
            // A repeated or recursive visit only applies any cached outputs and never starts a
            // second nested resolution.
            return;
        }

        // Mark block as being visited
        visitedLibraryBlocks.add(libraryBlockIdentifier);

        // Resolve nested structure using fresh data types resolver
        SimulinkResolvedDataTypes freshResolvedDataTypes = new SimulinkResolvedDataTypes();
        SimulinkDataTypeResolver resolver =
            new SimulinkDataTypeResolver(
                model,
                libraryLoader,
                dataDictionaryLoader,
                freshResolvedDataTypes,
                resolvedDataTypesForEmbeddedModels);

        // The nested resolver shares the set of visited identifiers, so recursion detection spans
        // all nesting levels.
        resolver.resolveOutputDataTypes(referencedBlock, inputDataTypes, visitedLibraryBlocks);
        this.fetchInformationFromOutPortsOfLibrary(referenceBlock, resolver);

        // Cache results
        resolvedOutputCache.put(
            libraryBlockIdentifier,
            new HashMap<>(resolver.getResolvedOutPortDataTypes()));
        lastResolvedInputs.put(referenceBlock, Map.copyOf(inputDataTypes));

        // The referenced block lives in the same model, so its inner results are copied into this
        // resolver's state as well.
        this.mergeResolvedInternalReferenceTypes(referencedBlock, freshResolvedDataTypes);
    }

    /**
     * Merges resolved datatypes from a nested internal reference resolution into the main result.
     * Updates all outports and block level information of the referenced block and its nested subsystems.
     */
    private void mergeResolvedInternalReferenceTypes(
            SimulinkBlock referencedBlock,
            SimulinkResolvedDataTypes freshResolvedDataTypes) {

        for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(referencedBlock, true, true)) {
            // Blocks without outports store their type under the block-level key and not under
            // port keys.
            if (block.getOutPorts().isEmpty()) { // For blocks without outport we use the block level information.
                String value = freshResolvedDataTypes.getResolvedInformation().get(
                																	SimulinkResolvedInformation.getKey(block));
                if (value != null) {
                    updater.updateInformation(block, value);
                }
                continue;
            }

            for (SimulinkOutPort port : block.getOutPorts()) {
                String value =
                    freshResolvedDataTypes.getResolvedOutputInformationForBlock(block, port.getIndex());
                if (value != null) {
                    updater.updateInformation(block, port.getIndex(), value);
                }
            }
        }
    }

    /**
     * For library blocks and internal references. Creates a map of known input types. Connects the Inports of the
     * referenced subsystem with the inputs of the usage block.
     *
     * @param referenceBlock             the block that is referencing the subsystem
     * @param referencedLibrarySubsystem the referenced subsystem or library
     */
    private Map<SimulinkBlockPort, String> createInputTypesMap(SimulinkBlock referenceBlock, SimulinkBlock referencedLibrarySubsystem) {
        Map<SimulinkBlockPort, String> inputDataTypes = new HashMap<>();
        for (SimulinkBlock inportBlock : SimulinkUtils.getAllInportPortBlocks(referencedLibrarySubsystem)) {
            // If the "Port" parameter is missing, the inport counts as port "1".
            String index = Objects.requireNonNullElse(inportBlock.getParameter("Port"), "1");
            String resolvedDataType = this.resolvedDataTypes.getInputDataType(referenceBlock, index);
            if (resolvedDataType == null) {
                // A missing input type is stored as "Unknown" instead of being left out. This
                // gives the map the same keys every time, so comparisons in needsUpdate only
                // reflect type changes.
                inputDataTypes.put(new SimulinkBlockPort(inportBlock, "1"), "Unknown");
            } else {
                // The key uses port "1" because an Inport block has a single output. The reference
                // block's input index is used only for the lookup.
                inputDataTypes.put(new SimulinkBlockPort(inportBlock, "1"), resolvedDataType);
            }
        }
        return inputDataTypes;
    }

    /**
     * For library blocks. Assigns the datatypes resolved by the {@link SimulinkDataTypeResolver} to the output ports
     * of the block that uses the referenced subsystem.
     *
     * @param libraryBlock            the usage block of the referenced subsystem
     * @param libraryDataTypeAnalyser the {@link SimulinkDataTypeResolver} for the corresponding {@link SimulinkModel}
     */
    private void fetchInformationFromOutPortsOfLibrary(SimulinkBlock libraryBlock,
                                                       SimulinkDataTypeResolver libraryDataTypeAnalyser) {
        Map<String, String> outputDataTypesOfLibrary = libraryDataTypeAnalyser.getResolvedOutPortDataTypes();

        for (Map.Entry<String, String> entry : outputDataTypesOfLibrary.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            // Every output resolved inside the referenced content goes through the updater, so new
            // values mark this pass as changed.
            updater.updateInformation(libraryBlock, key, value);
        }
        LOGGER.debug("Updated for {} ({})", libraryBlock, updater.hasBeenUpdated());
    }

    /**
     * Assign the datatype of the given input port to the block. This takes the datatype of
     * the block that is connected to the given input port, or double if there is none.
     */
    private void determineDataTypeFromInput(SimulinkBlock block, String portIndex) throws StorageException {
        this.checkPredecessorPrecondition(block);
        Optional<SimulinkBlock> predecessor =
            SimulinkNavigationUtils.getPredecessorBlockFromInputPort(block, portIndex);

        // double is used only when no block is connected to the port. If a predecessor exists but
        // its type is still null, nothing is written, and the block is retried in a later pass.
        String dataType = DEFAULT_DATA_TYPE;
        if (predecessor.isPresent()) {
            dataType = resolvedDataTypes.getInputDataType(block, portIndex);
        }

        if (dataType != null) {
            // Sinks without outports take the type at block level.
            if (block.getOutPorts().isEmpty()) {
                updater.updateInformation(block, dataType);
                // Try to propagate the type to predecessors with the type auto
                this.propagateTypeToPredecessor(block, dataType);
            }
            for (SimulinkOutPort port : block.getOutPorts()) {
                updater.updateInformation(block, port.getIndex(), dataType);
                // Try to propagate the type to predecessors with the type auto
                this.propagateTypeToPredecessor(block, dataType);
            }
        }
    }

    /**
     * Use an internal rule to assign a datatype for a given block. The internal rules depend on the block type,
     * see e.g. {@link #determineSwitchOutputTypeFromInputTypes(Set)}.
     */
    private void determineDataTypeFromInternalRule(SimulinkBlock block) throws StorageException {
        this.checkPredecessorPrecondition(block);

        // Switch, Find and PreLookup have dedicated rules, which run before the generic rules that
        // need input types.
        if (block.isOfType("Switch") || block.isOfType("MultiPortSwitch")) {
            this.processSwitchBlock(block);
        } else if (block.isOfType("Find")) {
            updater.updateInformation(block, "Bus");
        } else if (block.isOfType("PreLookup")) {
            this.processPrelookupBlock(block);
        } else {
           Set<String> inputDataTypes = resolvedDataTypes.getInputDataTypes(block);
            // Without any known input type, no rule can apply yet; the block is retried in a later
            // pass.
            if (inputDataTypes.isEmpty()) {
                return;
            }

            if (isBlockWithDiscreteBlockInternalRuleTypeResolution(block)) {
                // Single precision input computes in single precision
                if (inputDataTypes.contains("single")) {
                    updater.updateInformation(block, "single");
                }
                // Double precision input computes in double precision, all other inputs use fixed point
                else if (inputDataTypes.contains("double")) {
                    updater.updateInformation(block, "double");
                } else {
                    // Any input set with neither single nor double, including integer inputs,
                    // results in fixdt.
                    updater.updateInformation(block, "fixdt");
                }

            } else if (block.isOfType("MinMax")) {
                if (inputDataTypes.isEmpty()) {
                    return;
                }
                updater.updateInformation(block, CollectionUtils.getAny(inputDataTypes));
            } else if (block.isOfType("Reference") && block.isOfSourceType("Difference")) {
                // Boolean inputs to a Difference block give uint8. Any other input set takes one
                // of its input types.
                if (inputDataTypes.contains("boolean")) {
                    updater.updateInformation(block, "uint8");
                } else {
                    if (inputDataTypes.isEmpty()) {
                        return;
                    }
                    updater.updateInformation(block, CollectionUtils.getAny(inputDataTypes));
                }
            } else if (setNonNumericDatatypeIfPresent(block, inputDataTypes)) {
                return;
            } else if (determineDataTypeFromBlockSpecificRules(block, inputDataTypes)) {
                return;
            } else {

            // No internal rule is supported for this block type
            LOGGER.warn(
                "Simulink output data type " +
                MarkupUtils.formatAsSourceCode("Inherit: Inherit via internal rule") +
                " is not supported for block type " +
                MarkupUtils.formatAsSourceCode(block.getType()) +
                " in Simulink Model " +
                block.getModel().getUniformPath()
            );
            }
        }
    }

    /**
     * Handles rule based output data-type determination for blocks. Handles Sqrt, Gain, Product, Abs and Sum.
     *
     * @param block          Block for which output data type is determined
     * @param inputDataTypes Input datatypes for the block
     * @return Whether the block type was handled by one of the rules
     */
    private boolean determineDataTypeFromBlockSpecificRules(SimulinkBlock block, Set<String> inputDataTypes) {
        if (block.isOfType("Sqrt")) {
            // Sqrt keeps the input type with the widest range.
            String outputDataType = SimulinkDataTypeUtils.selectDataTypeWithLargestRange(inputDataTypes);
            updater.updateInformation(block, outputDataType);
            return true;
        }

        if (block.isOfType("Gain")) {
            Set<ENumericDataType> integerDataTypes = SimulinkDataTypeUtils.createEIntegerDataTypeSet(inputDataTypes);
            // Gain is handled here only for integer inputs. The return value is true even though
            // nothing is written, so no warning is logged.
            if (integerDataTypes.isEmpty()) {
                // We do not support floating point related internal rule datatype resolution
                return true;
            }
            // Get datatype of the parameter of the gain block
            String gainType = SimulinkDataTypeUtils.normalizeDataType(block.getParameter("ParamDataTypeStr"));

            // The gain type joins the inputs only when it names an ENumericDataType constant.
            // Otherwise the output becomes fixdt.
            if (EnumUtils.isValidEnumIgnoreCase(ENumericDataType.class, gainType)) {
                integerDataTypes.add(ENumericDataType.valueOf(gainType.toUpperCase(Locale.ROOT)));
                // This adds to the caller's input set, so the gain type stays in that set after
                // this call.
                inputDataTypes.add(gainType);
                String largestDataType = SimulinkDataTypeUtils.selectDataTypeWithLargestRange(inputDataTypes);
                Optional<String> nextLargerIntType = selectNextLargerIntTypeForGainBlock(largestDataType);
                if (nextLargerIntType.isPresent()) {
                    updater.updateInformation(block, nextLargerIntType.get());
                    return true;
                } else {
                    // When the largest type has no mapping for widening, the smallest type that
                    // contains all integer types is used.
                    ENumericDataType containingDataType = SimulinkDataTypeUtils.getContainingDataType(integerDataTypes);
                    updater.updateInformation(block, containingDataType.name().toLowerCase());
                    return true;
                }
            } else {
                updater.updateInformation(block, "fixdt");
                return true;
            }
        }
        if (block.isOfType("Product")) {
            updater.updateInformation(block, SimulinkDataTypeUtils.determineProductBlockOutputType(inputDataTypes));
            return true;
        }
        if (block.isOfType("Abs")) {
            this.processAbsBlock(block, inputDataTypes);
            return true;
        }
        if (block.isOfType("Sum")) {
            updater.updateInformation(block, SimulinkDataTypeUtils.determineSumBlockOutputType(inputDataTypes));
            return true;
        }

        return false;
    }

    /**
     * For Gain blocks output type is determined using the next larger integer type possible for a given input data
     * type. If no matching integer type is found, an empty optional is returned.
     *
     * @param largestDataType input type of the gain block
     * @return Possible output type
     */
    private static Optional<String> selectNextLargerIntTypeForGainBlock(String largestDataType) {
        // Each integer type is widened to the next larger type. Example: uint8 becomes uint16, and
        // int16 becomes int32. Types of 64 bits are returned unchanged.
        if ("int8".equals(largestDataType)) {
            return Optional.of("int16");
        } else if ("uint8".equals(largestDataType)) {
            return Optional.of("uint16");
        } else if ("int16".equals(largestDataType)) {
            return Optional.of("int32");
        } else if ("uint16".equals(largestDataType)) {
            return Optional.of("uint32");
        } else if ("int32".equals(largestDataType)) {
            return Optional.of("int32");
        } else if ("uint32".equals(largestDataType)) {
            return Optional.of("uint64");
        } else if ("int64".equals(largestDataType) || "uint64".equals(largestDataType)) {
            return Optional.of(largestDataType);
        }
        return Optional.empty();
    }

    /**
     * Output datatype of Switch and MultiPortSwitch is inherited via internal rule. It is determined from the types
     * of the data input ports. For Switch blocks, a boolean third input replaces a uint8 output type.
     */
    private void processSwitchBlock(SimulinkBlock block) {
        // Only the data input ports count; control inputs do not influence the output type.
        String outputDataType = determineSwitchOutputTypeFromInputTypes(resolvedDataTypes.getInputDataTypes(block,
            SimulinkDataTypeUtils.getInputDataPortNumbers(block)));
        if (block.isOfType("Switch")) {
            String port3Type = this.resolvedDataTypes.getInputDataType(block, "3");
            // A uint8 result together with a boolean control input on port 3 becomes boolean.
            if ("uint8".equals(outputDataType) && "boolean".equals(port3Type)) {
                outputDataType = port3Type;
            }
        }
        updater.updateInformation(block, outputDataType);
    }

    /**
     * Determines the output type of a switch block from the types of its data inputs. Fixed point, enum and bus types
     * take precedence, followed by double and Unknown. Otherwise, the connected numeric type with the largest range
     * is selected.
     *
     * @param types the data types of the input ports
     * @return the output type of the switch block
     */
    public static @NonNull String determineSwitchOutputTypeFromInputTypes(Set<String> types) {
        // Example: an empty set gives "NOT_CONNECTED". The set {"Bus: A", "Bus: B"} gives "Bus",
        // while {"Bus: A"} keeps "Bus: A".
        if (types.isEmpty()) {
            return "NOT_CONNECTED";
        }
        // This order decides conflicts: fixdt, enum, bus, double, Unknown, then the numeric type
        // with the widest range.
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
        // If every data input is unconnected, the switch itself reports "NOT_CONNECTED" and not a
        // default type.
        if (types.stream().allMatch(type -> type.equals("NOT_CONNECTED"))) {
            return "NOT_CONNECTED";
        }
        // Example: {"int8", "uint16", "NOT_CONNECTED"} gives uint16. On equal range, the type met
        // first is kept; set order is not fixed, so ties may resolve either way.
        return (types.stream()
            .filter(type -> !type.equals("NOT_CONNECTED"))
            .reduce((prevType, nextType) -> {
                if (SimulinkDataTypeUtils.compareRangeOfNumericDataTypes(prevType, nextType) >= 0) {
                    return prevType;
                }
                return nextType;
        }).orElse(DEFAULT_DATA_TYPE));
    }

    /**
     * Determine datatype of the second PreLookup output from the second input.
     */
    private void processPrelookupBlock(SimulinkBlock block) {
        // Only the second PreLookup output is typed here, from input port "2". If that input is
        // empty or null, nothing is written.
        String dataType = resolvedDataTypes.getInputDataType(block, "2");
        if (!StringUtils.isEmpty(dataType)) {
            updater.updateInformation(block, "2", dataType);
        }
    }

    /**
     * For integer inputs, the output of the Abs block is the unsigned integer type of the same size. Otherwise, the
     * input data type with the largest range is used. The result is propagated to the predecessors.
     *
     * @param block The Abs {@link SimulinkBlock} of which the output datatype must be determined.
     */
    private void processAbsBlock(SimulinkBlock block, Set<String> inputDataTypes) {
        String outputDataType;
        // The branches are tested from the smallest width up, so mixed sizes pick the smallest
        // present. Example: {int8, int32} gives uint8.
        if (inputDataTypes.contains("int8") || inputDataTypes.contains("uint8")) {
            outputDataType = "uint8";
            updater.updateInformation(block, outputDataType);
            this.propagateTypeToPredecessor(block, outputDataType);
        } else if (inputDataTypes.contains("int16") || inputDataTypes.contains("uint16")) {
            outputDataType = "uint16";
            updater.updateInformation(block, outputDataType);
            this.propagateTypeToPredecessor(block, outputDataType);
        } else if (inputDataTypes.contains("int32") || inputDataTypes.contains("uint32")) {
            outputDataType = "uint32";
            updater.updateInformation(block, outputDataType);
            this.propagateTypeToPredecessor(block, outputDataType);
        } else if (inputDataTypes.contains("int64") || inputDataTypes.contains("uint64")) {
            outputDataType = "uint64";
            updater.updateInformation(block, outputDataType);
            this.propagateTypeToPredecessor(block, outputDataType);
        } else {
            // no integer input -> use fallback for determination
            outputDataType = SimulinkDataTypeUtils.selectDataTypeWithLargestRange(inputDataTypes);
            updater.updateInformation(block, outputDataType);
            this.propagateTypeToPredecessor(block, outputDataType);

        }

        LOGGER.warn(
            "Simulink output data type " +
            MarkupUtils.formatAsSourceCode("Inherit: Inherit via internal rule") +
            " is not supported for block type " +
            MarkupUtils.formatAsSourceCode(block.getType()) +
            " in Simulink Model " +
            block.getModel().getUniformPath()
        );
    }

    /**
     * Sets the output data type if the input data types contain Unknown, bus, floating point or fixed point types.
     *
     * @param block          The {@link SimulinkBlock}
     * @param inputDataTypes The input data types of <b>block</b>
     * @return true if the output data type was resolved
     */
    private boolean setNonNumericDatatypeIfPresent(SimulinkBlock block, Set<String> inputDataTypes) {
        // Unknown wins over everything else, so one unknown input makes the whole output Unknown
        // instead of guessing.
        if (inputDataTypes.contains("Unknown")) {
            updater.updateInformation(block, "Unknown");
            return true;
        } else if (inputDataTypes.stream().anyMatch(type -> type.startsWith("Bus"))) {
            // A bus input yields "Bus" only for block types known to output buses; any other block
            // type gets double.
            if (BUS_OUTPUT_SUPPORTED_BLOCKS.contains(block.getType())) {
                updater.updateInformation(block, "Bus");
            } else {
                // The block type cannot output a bus, so the double type is used.
                updater.updateInformation(block, DEFAULT_DATA_TYPE);
            }
            return true;
        }
        // Floating point inputs come next. Example: {int8, single} gives single.
        Optional<String> possibleOutputDataType =
            SimulinkDataTypeUtils.selectFloatingPointDataTypeWithLargestRange(inputDataTypes);
        if (possibleOutputDataType.isPresent()) {
            updater.updateInformation(block, possibleOutputDataType.get());
            return true;
        }
        // Fixed point is checked last. False means the inputs are plain numeric types, and the
        // caller must apply its own rule.
        if (SimulinkDataTypeUtils.containsFixedPointDataTypes(inputDataTypes)) {
            updater.updateInformation(block, "fixdt");
            return true;
        }
        return false;
    }

    /**
     * Checks if a {@link SimulinkBlock} is discrete, such that its output type is inherited via its type.
     *
     * @param block The {@link SimulinkBlock}
     * @return true if {@link SimulinkBlock} is Discrete
     */
    public static boolean isBlockWithDiscreteBlockInternalRuleTypeResolution(SimulinkBlock block) {
        if (Set.of("DiscreteIntegrator", "DiscreteTransferFcn", "DiscreteFilter").contains(block.getType())) {
            return true;
        }
        // For Reference blocks, the source type decides; only Discrete Derivative qualifies.
        if ("Reference".equals(block.getType())) {
            String sourceType = block.getSourceType();
            return "Discrete Derivative".equals(sourceType);
        }
        return false;
    }

    /**
     * Resolve output data types by successors. Will return if any successor has not been resolved yet.
     */
    private void determineDataTypeFromSuccessors(SimulinkBlock block) {
        // An inport with no non-subsystem successors receives double, so it does not remain
        // unresolved.
        if (SimulinkNavigationUtils
            .getNonSubsystemSuccessorBlocks(block)
            .isEmpty()) {
            updater.updateInformation(block, DEFAULT_DATA_TYPE);
            return;
        }
        Set<String> possibleDataTypes = new HashSet<>();
        for (SimulinkBlock successor : SimulinkNavigationUtils
            .getSuccessorsWithBackPropagation(block)) {
            Set<String> types = resolvedDataTypes.getResolvedDataTypesForAllOutports(successor);

            // If any successor is still unresolved, the method stops without writing, so the type
            // is never chosen from a partial set. It is retried in a later pass.
            if (types.isEmpty()) {
                return;
            }
            possibleDataTypes.addAll(types);
        }
        if (!possibleDataTypes.isEmpty()) {
            // Example: successors typed int16 and int32 give int32 for the inport.
            String resolvedDataType = SimulinkDataTypeUtils.selectDataTypeWithLargestRange(possibleDataTypes);
            updater.updateInformation(block, resolvedDataType);
            // Try to propagate the type to predecessors with the type auto
            this.propagateTypeToPredecessor(block, resolvedDataType);
        }
    }

    /**
     * Block datatype to be resolved by back propagation from successors to predecessors.
     *
     * @param block the {@link SimulinkBlock} of which the datatype is unknown
     * @see #determineDataTypeFromInternalRule(SimulinkBlock)
     */
    private void determineDataTypeFromBackPropagation(SimulinkBlock block) throws StorageException {
        // Successors are resolved first, since this block's type is derived from theirs.
        this.checkSuccessorPrecondition(block);
        Set<SimulinkBlock> successorsWithBackPropagation =
            SimulinkNavigationUtils.getSuccessorsWithBackPropagation(block);
        // Without successors supporting back propagation, the internal rule is used
        if (successorsWithBackPropagation.isEmpty()) {
            // The internal rule result is written first. The code below still runs and may
            // overwrite it with the range-based result.
            this.determineDataTypeFromInternalRule(block);
        }

        Set<String> possibleDataTypes = new HashSet<>();
        successorsWithBackPropagation.forEach(successor -> possibleDataTypes.addAll(resolvedDataTypes.getResolvedDataTypesForAllOutports(
            successor)));

        // The input types of direct successors' data ports also count as candidates, next to the
        // outputs of back-propagating successors.
        SimulinkNavigationUtils.getNonSubsystemSuccessorBlocks(block).forEach(successor -> {
            Set<String> inputDataPortNumbers = SimulinkDataTypeUtils.getInputDataPortNumbers(successor);
            possibleDataTypes.addAll(resolvedDataTypes.getInputDataTypes(successor, inputDataPortNumbers));
        });
        // Select the largest possible data type if there are differently typed blocks
        String resolvedDataType = SimulinkDataTypeUtils.selectDataTypeWithLargestRange(possibleDataTypes);
        updater.updateInformation(block, resolvedDataType);
    }

    /**
     * The output datatype of this block is determined by its input.
     * Floating point inputs are kept. In the case of one input, the data type with the next larger range is
     * selected. Otherwise int16 or fixed point is used.
     *
     * @param block the block whose output data type is determined
     */
    private void determineDataTypeFromMSB(SimulinkBlock block) throws StorageException {
        this.checkPredecessorPrecondition(block);
        Set<String> inputDataTypes = resolvedDataTypes.getInputDataTypes(block);
        if (setNonNumericDatatypeIfPresent(block, inputDataTypes)) {
            return;
        }
        // Reaching this point means setNonNumericDatatypeIfPresent returned false.
        String largestInputDataType = SimulinkDataTypeUtils.selectDataTypeWithLargestRange(inputDataTypes);

        String resolvedDataType;
        if (SimulinkDataTypeUtils.isFloatingPointDataType(largestInputDataType)) {
            resolvedDataType = largestInputDataType;
        } else if (inputDataTypes.size() == 1) {
            // only one input
            resolvedDataType = SimulinkDataTypeUtils.getDataTypeWithLargerRange(largestInputDataType);
        } else {
            // Only int8 and boolean inputs result in int16
            boolean isBooleanOrInt8 = inputDataTypes.stream().allMatch(e -> e.equals("int8") || e.equals("boolean"));
            if (isBooleanOrInt8) {
                resolvedDataType = "int16";
            } else {
                resolvedDataType = "fixdt";
            }
        }
        updater.updateInformation(block, resolvedDataType);
    }

    /**
     * The output datatype of this block is determined by its input.
     * Floating point inputs are kept. In the case of one input, the data type with the next larger range is
     * selected. Inputs of the same integer size result in the signed integer of that size.
     * Otherwise int16 or fixed point is used.
     *
     * @param block the block whose output data type is determined
     */
    private void determineDataTypeFromLSB(SimulinkBlock block) throws StorageException {
        this.checkPredecessorPrecondition(block);
        Set<String> inputDataTypes = resolvedDataTypes.getInputDataTypes(block);
        if (setNonNumericDatatypeIfPresent(block, inputDataTypes)) {
            return;
        }
        String largestInputDataType = SimulinkDataTypeUtils.selectDataTypeWithLargestRange(inputDataTypes);

        String resolvedDataType;
        if (SimulinkDataTypeUtils.isFloatingPointDataType(largestInputDataType)) {
            resolvedDataType = largestInputDataType;
        } else if (inputDataTypes.size() == 1) {
            resolvedDataType = SimulinkDataTypeUtils.getDataTypeWithLargerRange(largestInputDataType);
        } else if (inputDataTypes.stream().allMatch(s -> "uint8".equals(s) || "int8".equals(s)))  {
            resolvedDataType = "int8";
        } else if (inputDataTypes.stream().allMatch(s -> "uint16".equals(s)|| "int16".equals(s)))  {
            resolvedDataType = "int16";
        }  else if (inputDataTypes.stream().allMatch(s -> "uint32".equals(s)|| "int32".equals(s)))  {
            resolvedDataType = "int32";
        }  else if (inputDataTypes.stream().allMatch(s -> "uint64".equals(s)|| "int64".equals(s)))  {
            resolvedDataType = "int64";
        } else {
            // Only int8 and boolean mixtures reach int16 here. Every other mix of widths gives
            // fixdt.
            boolean isBooleanOrInt8 = inputDataTypes.stream().allMatch(e -> e.equals("int8") || e.equals("boolean"));
            if (isBooleanOrInt8) {
                resolvedDataType = "int16";
            } else {
                resolvedDataType = "fixdt";
            }
        }
        updater.updateInformation(block, resolvedDataType);
    }

    /**
     * The output data type is the floating point input type with the largest range, otherwise fixed point.
     *
     * @param block the block whose output data type is determined
     */
    private void determineDataTypeMatchScaling(SimulinkBlock block) throws StorageException {
        this.checkPredecessorPrecondition(block);
        Set<String> inputDataTypes = resolvedDataTypes.getInputDataTypes(block);
        if (setNonNumericDatatypeIfPresent(block, inputDataTypes)) {
            return;
        }
        String largestInputDataType = SimulinkDataTypeUtils.selectDataTypeWithLargestRange(inputDataTypes);

        String resolvedDataType;
        if (SimulinkDataTypeUtils.isFloatingPointDataType(largestInputDataType)) {
            resolvedDataType = largestInputDataType;
        } else {
            // Integer inputs without fixed point types still result in fixdt under Match scaling.
            resolvedDataType = "fixdt";
        }
        updater.updateInformation(block, resolvedDataType);
    }

    /**
     * Resolves the type of an Outport with Inherit: auto from its single input data type.
     *
     * @param block the Outport block
     */
    private void determineDataTypeFromInheritAutoOutPort(SimulinkBlock block) {
        Set<String> inputDataTypes = resolvedDataTypes.getInputDataTypes(block);
        // With zero inputs, or several different input types, the Outport stays unresolved and can
        // later receive the Inherit: auto default.
        if (inputDataTypes.size() != 1) {
            return;
        } // We can only resolve if there is exactly one input data type.
        updater.updateInformation(block, inputDataTypes.stream().findFirst().get());
    }

    /**
     * Use the default double data type for all blocks with Inherit: auto whose outputs are still unresolved.
     */
    private void setDefaultForUnresolvedInheritAuto(List<SimulinkBlock> blocks) {
        for (SimulinkBlock block : blocks) {
            // Only blocks with no resolved outport at all get the default. Partly resolved blocks
            // keep what they have.
            if (SimulinkDataTypeUtils.usesInheritAuto(block) &&
                this.resolvedDataTypes.getResolvedDataTypesForAllOutports(block).isEmpty()) {
                updater.updateInformation(block, "double");
            }
        }
    }

    /**
     * Resolves all predecessors whose output types are not resolved yet.
     */
    private void checkPredecessorPrecondition(SimulinkBlock block) throws StorageException {
        // Sibling blocks are included as well as predecessors, so types needed by this block are
        // resolved before its rule runs.
        List<SimulinkBlock> predecessors = SimulinkNavigationUtils.getPredecessorAndSiblingsBlocks(block);
        for (SimulinkBlock predecessor : predecessors) {
            LOGGER.debug("Predecessor {} of block {} gets analyzed", predecessor, block);

            // Unresolved predecessors are resolved on demand. The visited marks set in
            // resolveDataTypesFromInput stop this recursion on cycles.
            if (predecessor != null && resolvedDataTypes.getResolvedDataTypesForAllOutports(predecessor).isEmpty()) {
                this.resolveDataTypesFromInput(predecessor);
            }
        }
    }

    /**
     * Resolves all non-subsystem successors whose output types are not resolved yet.
     */
    private void checkSuccessorPrecondition(SimulinkBlock block) throws StorageException {
        List<SimulinkBlock> successors = SimulinkNavigationUtils.getNonSubsystemSuccessorBlocks(block);
        for (SimulinkBlock successor : successors) {
            LOGGER.debug("Successor {} of block {} gets analyzed", successor, block);
            // This is the successor-side counterpart used by back propagation. It has the same
            // recursion and the same cycle protection.
            if (successor != null && resolvedDataTypes.getResolvedDataTypesForAllOutports(successor).isEmpty()) {
                this.resolveDataTypesFromInput(successor);
            }
        }
    }

    /**
     * Propagates the block's data type to its predecessors that use "auto" type. For Inport blocks, the predecessor
     * of the corresponding input of the parent block is updated.
     *
     * @param block    the successor block
     * @param dataType the data type of the block
     */
    private void propagateTypeToPredecessor(SimulinkBlock block, String dataType) {
        List<SimulinkBlock> blocksToUpdate = new ArrayList<>();
        // An Inport inside a subsystem takes the type from the block that drives the matching
        // input of the parent, since it has no predecessor of its own.
        if (SimulinkUtils.isInport(block)) {

            String port = block.getParameter("Port");
            Optional<SimulinkBlock> parentPredecessor = SimulinkNavigationUtils.getPredecessorBlockFromInputPort(
                block.getParent(),
                port);
            parentPredecessor.ifPresent(blocksToUpdate::add);

        } else {
            blocksToUpdate.addAll(SimulinkNavigationUtils.getResolvablePredecessors(block));
        }

        for (SimulinkBlock predecessor : blocksToUpdate) {
            // Only Inherit: auto predecessors are widened. Predecessors with explicit types are
            // never changed here.
            if (SimulinkDataTypeUtils.usesInheritAuto(predecessor)) {
                Set<String> currentDataTypes = this.resolvedDataTypes.getResolvedDataTypesForAllOutports(predecessor);
                currentDataTypes.add(dataType);
                // Example: a predecessor typed int8 that feeds a block needing int32 is raised to
                // int32; it is never narrowed.
                String newDatatype = (SimulinkDataTypeUtils.selectDataTypeWithLargestRange(currentDataTypes));
                updater.updateInformation(predecessor, newDatatype);
            }
        }

    }

    /**
     * Resolves the output types of S-Function blocks inside Stateflow blocks from the Stateflow chart.
     */
    private void determineDataTypeFromStateflow(SimulinkBlock block) {

        // The chart is reached through the parent block, so an S-Function outside a Stateflow
        // block cannot be typed and is skipped with a warning.
        if (! (block.getParent() instanceof StateflowBlock)) {
            String message = String.format(
                "Found S-Function block %s with SID %s in model %s which is not inside a Stateflow Block.",
                block.getName(), block.getParameter("SID"),
                block.getModel().getUniformPath());
            LOGGER.warn(message);
            return;
        }

        StateflowChart stateflowBlock = ((StateflowBlock) block.getParent()).getChart();
        StateflowVariableTypeExtractor extractor = new StateflowVariableTypeExtractor(resolvedDataTypes);

        for (SimulinkOutPort outPort : block.getOutPorts()) {
            String portName = outPort.getParameter("Name");

            // Output ports are matched to chart variables by their Name parameter. Unnamed ports
            // remain unresolved.
            if (portName == null || portName.isEmpty()) {
                continue;
            }

            String stateflowType = extractor.determineType(portName, stateflowBlock);

            if (stateflowType == null) {
                continue;
            }

            // Fixed data types are mapped to their real type, so the prefix checks below apply to
            // the underlying type.
            String realStateflowType = SimulinkDataTypeUtils.getRealDataTypeOfFixedDataType(stateflowType, false);

            if (realStateflowType.startsWith("fixdt")) {
                updater.updateInformation(block, outPort.getIndex(), "fixdt");
            } else if (realStateflowType.startsWith("enum")) {
                updater.updateInformation(block, outPort.getIndex(), "enum");
            } else if (( EnumUtils.isValidEnum(ENumericDataType.class, realStateflowType.toUpperCase(Locale.ROOT))) ||
                realStateflowType.startsWith("Bus") || realStateflowType.equals("Unknown") || realStateflowType.equals("NOT_CONNECTED")) {
                updater.updateInformation(block, outPort.getIndex(), realStateflowType);
            }

        }
    }
}
