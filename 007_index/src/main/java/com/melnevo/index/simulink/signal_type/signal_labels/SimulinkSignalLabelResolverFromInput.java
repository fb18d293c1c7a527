package com.melnevo.index.simulink.signal_type.signal_labels;

import com.google.common.collect.Multimap;
import com.melnevo.index.simulink.signal_type.SimulinkLibraryLoader;
import com.melnevo.index.simulink.signal_type.SimulinkPropagationUtils;
import com.melnevo.index.simulink.signal_type.SimulinkTypeLink;
import com.melnevo.index.simulink.signal_type.SimulinkTypeLinkExtractor;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.SimulinkPropagatedSignalLabels;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Part of the signal label analysis for Simulink files. Analyzes a Simulink model and propagates signal
 * labels forward. This means if the input signal label of a block is provided in the MDL file it is propagated to the
 * output of the block. This is different from the backwards analysis that searches for the MDL annotation of a Simulink
 * line, to set it as input of the block connected to it.
 */
class SimulinkSignalLabelResolverFromInput {

    private static final Logger LOGGER = LogManager.getLogger();


    private final SimulinkPropagatedSignalLabels propagatedSignalLabels;

    private final SimulinkLibraryLoader libraryLoader;

    private final SimulinkSignalLabelUpdater updater;

    private final Set<SimulinkBlock> visitedBlocks = new HashSet<>();

    private final Map<String, SimulinkSignalLabelResolver> resolvedSignalLabelsForEmbeddedModels;

    public SimulinkSignalLabelResolverFromInput(SimulinkLibraryLoader libraryLoader,
                                                SimulinkPropagatedSignalLabels propagatedSignalLabels,
                                                Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks,
                                                Map<String, SimulinkSignalLabelResolver> resolvedSignalLabelsForEmbeddedModels) {
        this.libraryLoader = libraryLoader;
        this.propagatedSignalLabels = propagatedSignalLabels;
        this.resolvedSignalLabelsForEmbeddedModels = resolvedSignalLabelsForEmbeddedModels;
        updater = new SimulinkSignalLabelUpdater(propagatedSignalLabels, typeLinks);
    }

    /**
     * Accesses the top-level Blocks in the Simulink tree and initializes the forwards analysis for every block separately.
     * Tries to resolve all signal labels in the model until a fixed point is reached.
     */
    public void resolveSignalLabels(SimulinkModel model) throws StorageException {
        List<SimulinkBlock> blocks = SimulinkUtils.listBlocksDepthFirst(model, false, false);
        // Marks the model itself as visited so the forward pass never recurses back into it.
        visitedBlocks.add(model);
        resolveSignalLabels(blocks);
    }

    /**
     * Tries to resolve all signal labels in the model until a fixed point is reached.
     *
     * Note that the fixed point can only be reached because no information about the previously stored signal labels is
     * deleted. Instead, only the new values are stored to the model of {@link SimulinkPropagatedSignalLabels}.
     */
    private void resolveSignalLabels(List<SimulinkBlock> blocks) throws StorageException {
        // -1 only means "no hash yet"; a real hash of -1 on the first loop costs at most one extra
        // round.
        long previousHash = -1;
        // Ends when a round changes nothing or the resolved-information hash repeats; the hash
        // check stops rounds that keep reporting updates without new content.
        while (true) {
            updater.setBlocksUpdated(false);
            resolveSignalLabelsFromInput(blocks);
            // after the analysis of the whole tree is complete visitedBlocks is reset -> every block can be visited again for the next loop
            visitedBlocks.clear();
            if (!updater.hasBeenUpdated()) {
                return;
            }
            long currentHash = updater.calculateResolvedInformationHash();
            if (currentHash == previousHash) {
                return;
            }
            previousHash = currentHash;
        }
    }

    /**
     * Propagates the signal labels for each of the given blocks.
     */
    private void resolveSignalLabelsFromInput(List<SimulinkBlock> blocks) throws StorageException {
        for (SimulinkBlock block : blocks) {
            resolveSignalLabelsFromInput(block);
        }
    }

    /**
     * Propagates the signal labels through the block, depending on whether it references a library, references a
     * subsystem, is a subsystem or accepts propagated signal labels.
     */
    private void resolveSignalLabelsFromInput(SimulinkBlock block) throws StorageException {
        if (!needsUpdate(block)) {
            return;
        }

        // Marked before descending, so a cycle back to this block within the same round stops at
        // needsUpdate.
        visitedBlocks.add(block);

        // Order matters: a library or subsystem-reference block could also match the later checks,
        // and only the first match is handled.
        if (SimulinkUtils.referencesCustomLibrary(block)) {
            resolveSignalLabelsForLibrary(block);
        } else if (SimulinkUtils.isSubsystemReferenceBlock(block)) {
            resolveSignalLabelsForSubsystemReferenceBlock(block);
        } else if (block.isOfType("SubSystem")) {
            setInportSignalLabelsForSubsystem(block);
        } else if (SimulinkTypeLinkExtractor.BLOCK_TYPES_ACCEPTING_PROPAGATED_SIGNAL_LABEL.contains(block.getType())) {
            propagateEnteredSignalLabelToBlock(block);
        }
    }

    /**
     * Returns true if the block has not been visited yet and has an unresolved signal label.
     */
    private boolean needsUpdate(SimulinkBlock block) {
        if (visitedBlocks.contains(block)) {
            return false;
        }
        // blocks without outports only need an update if no signal label has been propagated to them yet
        if (block.getOutPorts().isEmpty()) {
            // Without outports, any label present counts as resolved.
            return !propagatedSignalLabels.contains(block);
        }
        for (SimulinkOutPort outport : block.getOutPorts()) {
            String portIndex = outport.getIndex();
            // One unresolved outport is enough to revisit the block.
            if (!propagatedSignalLabels.contains(block, portIndex)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the forward analysis on a library by initializing a {@link SimulinkSignalLabelResolver}. Should be called if the
     * provided block references a library.
     */
    private void resolveSignalLabelsForLibrary(SimulinkBlock block) throws StorageException {
        List<SimulinkModel> libraryModels = libraryLoader.loadLibraryFromReferenceBlock(block);
        if (libraryModels.isEmpty()) {
            // Nothing could be loaded; a null label is passed, which updateRequired rejects, so
            // the block stays unresolved.
            updater.updateInformation(block, null);
            return;
        }
        for (SimulinkModel libraryModel : libraryModels) {
            // Reuses labels from an earlier resolver for the same library path, so repeated
            // references build on one result instead of starting over.
            SimulinkPropagatedSignalLabels alreadyResolvedSignals = getAlreadyResolvedSignalsForLibrary(libraryModel);
            SimulinkSignalLabelResolver librarySignalLabelAnalyser = new SimulinkSignalLabelResolver(libraryModel, libraryLoader,
                    alreadyResolvedSignals, resolvedSignalLabelsForEmbeddedModels,
                    SimulinkPropagationUtils.extractReferencedBlock(libraryModel, block.getSourceBlock()));
            // Inputs must be set before resolving and outputs read after it; swapping these loses
            // the labels crossing the library boundary.
            passInformationToInPortsOfLibrary(block, librarySignalLabelAnalyser);
            librarySignalLabelAnalyser.resolveSignalLabels();
            fetchInformationFromOutPortsOfLibrary(block, librarySignalLabelAnalyser);
            // Registered after resolving, replacing any earlier resolver for this path; the next
            // reference picks up its labels.
            resolvedSignalLabelsForEmbeddedModels.put(libraryModel.getUniformPath(), librarySignalLabelAnalyser);
        }
    }

    /**
     * Runs the forward analysis on a referenced subsystem model by initializing a {@link SimulinkSignalLabelResolver}.
     * Should be called if the provided block is a subsystem reference block.
     */
    private void resolveSignalLabelsForSubsystemReferenceBlock(SimulinkBlock subsystemReferenceBlock) throws StorageException {
        List<SimulinkModel> targetModels = libraryLoader.loadReferencedModelFromSubsystemReferenceBlock(subsystemReferenceBlock);
        if (targetModels.isEmpty()) {
            updater.updateInformation(subsystemReferenceBlock, null);
            return;
        }
        for (SimulinkModel targetModel : targetModels) {
            SimulinkPropagatedSignalLabels alreadyResolvedSignals = getAlreadyResolvedSignalsForLibrary(targetModel);
            SimulinkSignalLabelResolver targetModelSignalLabelAnalyser = new SimulinkSignalLabelResolver(targetModel, libraryLoader,
                    alreadyResolvedSignals, resolvedSignalLabelsForEmbeddedModels, targetModel);
            passInformationToInPortsOfLibrary(subsystemReferenceBlock, targetModelSignalLabelAnalyser);
            targetModelSignalLabelAnalyser.resolveSignalLabels();
            fetchInformationFromOutPortsOfLibrary(subsystemReferenceBlock, targetModelSignalLabelAnalyser);
            resolvedSignalLabelsForEmbeddedModels.put(targetModel.getUniformPath(), targetModelSignalLabelAnalyser);
        }
    }

    /**
     * Takes the input signal label of each in port of the subsystem and propagates it to the corresponding inport
     * blocks inside the subsystem.
     */
    private void setInportSignalLabelsForSubsystem(SimulinkBlock block) {
        for (SimulinkInPort inPort : block.getInPorts()) {
            // Inports with no label yet are skipped; a later round may fill them.
            String resolvedSignalLabel = propagatedSignalLabels.getInputSignalLabels(block, inPort.getIndex());
            if (resolvedSignalLabel == null) {
                continue;
            }
            // Only inport blocks inside this subsystem with the matching port index receive the
            // label.
            for (SimulinkBlock inport : SimulinkUtils.findInPortBlocks(block, inPort.getIndex())) {
                updater.updateInformation(inport, resolvedSignalLabel);
            }
        }
    }

    /**
     * Propagates signal labels from a line to the connected block if the block accepts signal labels. The signal label
     * must be put into the Name field of the connecting line, that attaches to the propagating block.
     */
    private void propagateEnteredSignalLabelToBlock(SimulinkBlock block) {
        // Only a warning; every inport is still processed, so the last named line updated wins in
        // order of getInPorts.
        if (block.getInPorts().size() > 1) {
            LOGGER.warn("Blocks which support signal label propagation are expected to only have one incoming signal. The following block has multiple incoming signals: " + block.getNamePretty());
        }
        for (SimulinkInPort inport : block.getInPorts()) {
            SimulinkLine inline = inport.getLine();
            if (inline == null) {
                continue;
            }
            Optional<String> enteredSignalLabel = inline.getName();
            // An unnamed line carries no entered label.
            if (enteredSignalLabel.isEmpty()) {
                continue;
            }
            updater.updateInformation(block, enteredSignalLabel.get());
        }
    }

    /**
     * Selects the correct {@link SimulinkPropagatedSignalLabels} depending on whether there are any previous results for
     * the given library.
     */
    private SimulinkPropagatedSignalLabels getAlreadyResolvedSignalsForLibrary(SimulinkModel libraryModel) {
        SimulinkSignalLabelResolver simulinkSignalLabelResolver = resolvedSignalLabelsForEmbeddedModels
                .get(libraryModel.getUniformPath());
        if (simulinkSignalLabelResolver == null) {
            // An unknown library gets a new, empty store.
            return new SimulinkPropagatedSignalLabels();
        }
        return simulinkSignalLabelResolver.getPropagatedSignalLabels();
    }

    /**
     * Takes the already resolved signal labels of the arriving lines and propagates them to the inports of the library.
     */
    private void passInformationToInPortsOfLibrary(SimulinkBlock libraryBlock, SimulinkSignalLabelResolver librarySignalLabelAnalyser) {
        for (SimulinkInPort inPort : libraryBlock.getInPorts()) {
            // May be null; it is passed on anyway and ignored later by the child's updater.
            String resolvedSignalLabel = propagatedSignalLabels.getInputSignalLabels(libraryBlock, inPort.getIndex());
            librarySignalLabelAnalyser.addResolvedInportSignalLabels(inPort.getIndex(), resolvedSignalLabel);
        }
    }

    /**
     * Takes the resolved outputs of a library and writes them to the outports of the connecting block (to the library).
     */
    private void fetchInformationFromOutPortsOfLibrary(SimulinkBlock libraryBlock, SimulinkSignalLabelResolver libraryDataTypeAnalyser) {
        Map<String, String> outputSignalLabelsOfLibrary = libraryDataTypeAnalyser.getResolvedOutPortSignalLabels();
        for (Map.Entry<String, String> entry : outputSignalLabelsOfLibrary.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Writes per port index, including null values, which updateRequired rejects.
            updater.updateInformation(libraryBlock, key, value);
        }
    }

}
