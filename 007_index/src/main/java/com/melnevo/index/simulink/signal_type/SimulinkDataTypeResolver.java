package com.melnevo.index.simulink.signal_type;

import com.google.common.collect.ImmutableMultimap;
import com.melnevo.index.dependencies.simulink.DataDictionaryLoader;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Main functionality to analyze data types of a Simulink Model represented by the {@link SimulinkModel} data structure.
 *
 * Due to the way type conversions are propagated through the model, the result of one function call should not be used
 * to determine the correct datatypes of another. To achieve this <code>SimulinkDataTypeResolver</code> stores a cache
 * containing already analyzed Simulink models under their uniform path. If analyzing multiple calls,
 * such cache should be passed on to new instances.
 */
class SimulinkDataTypeResolver {
    /**
     * Stores the resolved inputs and outputs of the model over port indices and inports.
     */
    private final SimulinkResolvedDataTypes resolvedDataTypes;
    /** Loads referenced models to the blocks. */
    private final SimulinkLibraryLoader libraryLoader;
    /**
     * Loads the data dictionaries referenced by the model.
     */
    private final DataDictionaryLoader dictionaryLoader;

    /** This SimulinkModel is the gateway to the analyzing process. */
    private final SimulinkModel model;

    /** This map holds results and cache the results of already analyzed models. */
    private final Map<String, SimulinkDataTypeResolver> resolvedDataTypesForEmbeddedModels;

    /**
     * Stores the resolved data type of all outPorts of the model under its port index.
     */
    private final Map<String, String> resolvedOutPortDataTypes;

    /** Writes new data type information into {@link #resolvedDataTypes}. */
    private final SimulinkDataTypeUpdater updater;

    /** Links between blocks whose inports and outports have equal types. */
    private final ImmutableMultimap<SimulinkBlock, SimulinkTypeLink> typeLinks;

    /**
     * Creates a new instance which can be used to analyze different inputs to the model.
     *
     * @param model                                   the model for which we want data types for
     * @param libraryLoader                           Loads referenced models to the blocks.
     * @param dictionaryLoader                        loads the data dictionaries referenced by the model.
     * @param resolvedDataTypes                       the data types resolved so far for the model.
     * @param resolvedDataTypesForEmbeddedModels      data type information from embedded models may be passed, so they
     *                                                are not re-analyzed. This should save some computing resources.
     */
    public SimulinkDataTypeResolver(SimulinkModel model, SimulinkLibraryLoader libraryLoader,
                                    DataDictionaryLoader dictionaryLoader, SimulinkResolvedDataTypes resolvedDataTypes,
                                    Map<String, SimulinkDataTypeResolver> resolvedDataTypesForEmbeddedModels)
            throws StorageException {
        resolvedOutPortDataTypes = new HashMap<>();
        this.model = model;
        this.libraryLoader = libraryLoader;
        this.dictionaryLoader = dictionaryLoader;
        this.resolvedDataTypes = resolvedDataTypes;
        this.resolvedDataTypesForEmbeddedModels = resolvedDataTypesForEmbeddedModels;
        // The links are extracted once per resolver and shared by the updater, the in-place
        // analyser and the input resolver, so all of them propagate along the same connections.
        this.typeLinks = ImmutableMultimap.copyOf(
                new SimulinkTypeLinkExtractor(model).extractInheritAutoTypeLinks());
        // The dictionaries are fetched here and again in resolveOutputDataTypes; both lists come
        // from the same model, so the updater and the analysers look types up in the same sorted
        // order.
        updater = new SimulinkDataTypeUpdater(resolvedDataTypes, typeLinks,
                dictionaryLoader.getReferencedDataDictionariesSorted(model));
    }

    /**
     * Finds datatypes for all unresolved inports and returns the results for the embedded as well as this model.
     * Results for this model are accessible over {@link #getResolvedDataTypes()}
     *
     * @param model                  the root block below which requested datatypes should be resolved.
     * @param initialOutputDataTypes map from block and port index to the known data type of that port.
     * @return a map from uniform model paths to results for each model that was included in the request
     */
    public Map<String, SimulinkResolvedDataTypes> resolveOutputDataTypes(SimulinkBlock model,
                                                                         Map<Pair<SimulinkBlock, String>, String> initialOutputDataTypes)
            throws StorageException {
        // The in-place pass has to run before the initial types are applied, so that the known
        // input types can replace the defaults it produces instead of being overwritten by them.
        List<SimulinkDataDictionary> dictionaries = dictionaryLoader.getReferencedDataDictionariesSorted(this.model);
        // analyse current model with no information form the previous model.
        new SimulinkDataTypeAnalyserInPlace(resolvedDataTypes, typeLinks).resolveDataTypes(this.model, dictionaries);

        // apply the initially known data types.
        SimulinkDataTypeResolverFromInput resolverFromInput = new SimulinkDataTypeResolverFromInput(libraryLoader,
                dictionaryLoader, resolvedDataTypes, typeLinks, resolvedDataTypesForEmbeddedModels, dictionaries);
        // Each key pairs a block with a port index, for example (block, "2") mapped to "int8". The
        // updater decides whether the type replaces what is already stored.
        for (var inputDataType : initialOutputDataTypes.entrySet()) {
            SimulinkBlock block = inputDataType.getKey().getFirst();
            String index = inputDataType.getKey().getSecond();
            String type = inputDataType.getValue();
            updater.updateInformation(block, index, type);
        }

        // The first argument is the resolver's own model and the second is the block passed in,
        // which the parameter name shadows. Resolution only goes below that block.
        Map<String, SimulinkDataTypeResolver> dataTypes = resolverFromInput.resolveOutputDataTypesBelowBlock(
                this.model, model);
        // Merging into the shared cache lets later resolvers built with the same map skip embedded
        // models that are already resolved.
        resolvedDataTypesForEmbeddedModels.putAll(dataTypes);

        // This runs after propagation, so the outport blocks already hold their final types.
        setResolvedOutPortDataTypes(model);

        // The result holds this model under its uniform path plus every cached embedded model, not
        // only the ones touched by this call.
        return fetchResult();
    }

    /**
     * Returns the resolved data types of the outPorts. After the
     * {@link SimulinkDataTypeResolver#resolveOutputDataTypes(SimulinkBlock, Map)}-call you can get the propagated types
     * for the new input.
     *
     * @return Map from port index to the data type with the largest range among all types of the signal.
     */
    public Map<String, String> getResolvedOutPortDataTypes() {
        return resolvedOutPortDataTypes;
    }

    /**
     * Checks if any in port of the given block lacks a resolved data type.
     *
     * @param referencedBlock the block to be checked.
     * @return true iff an in port of the block has no resolved data type.
     */
    public boolean hasUnresolvedInPortDataTypes(SimulinkBlock referencedBlock) {
        // collect the indices of all in ports of the block.
        HashSet<String> inportIndexes = new HashSet<>();
        for (SimulinkInPort inport : referencedBlock.getInPorts()) {
            inportIndexes.add(inport.getIndex());
        }
        // check the data types information of each inport, remove it if it is resolved.
        for (SimulinkBlock inportBlock : SimulinkUtils.getAllInportPortBlocks(referencedBlock)) {
            Set<String> types = resolvedDataTypes.getInputDataTypes(inportBlock);
            // A null set, or a set made only of "Unknown" and "NOT_CONNECTED", counts as
            // unresolved and ends the check at once with true.
            if (types != null && !types.stream()
                    .allMatch(type -> type.equals("Unknown") || type.equals("NOT_CONNECTED"))) {
                // Inport blocks are matched to block in ports through their "Port" parameter, so
                // both must use the same index strings.
                String portBlockIndex = inportBlock.getParameter("Port");
                inportIndexes.remove(portBlockIndex);
                // Returning early is only possible once every collected index has been removed. A
                // block with no in ports never gets here and falls through to the final check.
                if (inportIndexes.isEmpty()) {
                    // there is no information missing anymore.
                    return false;
                }
            } else {
                // inport has an unresolved data type
                return true;
            }
        }
        // in ports without a resolved inport block remain unresolved.
        return !inportIndexes.isEmpty();
    }


    /**
     * Stores the resolved data type of each outport block under its port number and propagates it to the
     * corresponding outport of the parent block.
     *
     * @param model the block whose outport blocks are read
     */
    private void setResolvedOutPortDataTypes(SimulinkBlock model) {
        for (SimulinkBlock block : model.getSubBlocks()) {
            if (SimulinkUtils.isOutport(block)) {
                String portNumber = block.getParameter("Port");
                // The selected type is the one with the largest range among all types the outport
                // block may carry. It is stored under the port number, for example "1".
                resolvedOutPortDataTypes.put(portNumber, SimulinkDataTypeUtils.selectDataTypeWithLargestRange(
                        resolvedDataTypes.getResolvedDataTypesForAllOutports(block)));


                String typesOutPort = SimulinkDataTypeUtils.selectDataTypeWithLargestRange(
                        resolvedDataTypes.getResolvedDataTypesForAllOutports(block));
                // Writing the type onto the parent's outport with the same number carries it one
                // level up, outside the subsystem.
                updater.updateInformation(block.getParent(), portNumber, typesOutPort);
            }
        }
    }

    /**
     * Prepares the result by fetching the <code>SimulinkResolvedDataTypes</code> from underlying
     * <code>SimulinkDataTypeResolver</code> instances.
     */
    private Map<String, SimulinkResolvedDataTypes> fetchResult() {
        // The entry for this model goes in first, so a cache entry with the same uniform path
        // would replace it.
        Map<String, SimulinkResolvedDataTypes> results = new HashMap<>();
        results.put(model.getUniformPath(), resolvedDataTypes);
        resolvedDataTypesForEmbeddedModels.forEach(
                (uniformPathChildren, analysis) -> results.put(uniformPathChildren, analysis.resolvedDataTypes));
        return results;
    }

    /**
     * Returns the results of this model.
     */
    public SimulinkResolvedDataTypes getResolvedDataTypes() {
        return resolvedDataTypes;
    }
}
