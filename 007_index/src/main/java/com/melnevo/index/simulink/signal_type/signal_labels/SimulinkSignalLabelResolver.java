package com.melnevo.index.simulink.signal_type.signal_labels;

import com.google.common.collect.Multimap;
import com.melnevo.index.simulink.signal_type.SimulinkLibraryLoader;
import com.melnevo.index.simulink.signal_type.SimulinkPropagationUtils;
import com.melnevo.index.simulink.signal_type.SimulinkTypeLink;
import com.melnevo.index.simulink.signal_type.SimulinkTypeLinkExtractor;

import java.util.HashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkPropagatedSignalLabels;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Analyses a given Simulink model to propagate any signal labels. This does not only apply for the blocks of the given
 * model itself but recursively continues the analysis if other Simulink models are referenced. Attempts to load those
 * referenced models from the library and creates separate {@link SimulinkSignalLabelResolver}s to continue the analysis
 * for them. It is important that those {@link SimulinkSignalLabelResolver}s can only access the signal labels for the
 * models they are resolving. To ensure those for not introducing cycles in the analysis.
 */
public class SimulinkSignalLabelResolver {

    /**
     * Shared with the updater and with every resolver that receives it, so writes made here are
     * visible to all of them; it is never replaced after construction.
     */
    private final @NonNull SimulinkPropagatedSignalLabels propagatedSignalLabels;

    private final SimulinkLibraryLoader libraryLoader;

    private final SimulinkModel model;

    /**
     * Shared by reference down the whole resolver tree, keyed by uniform path, so a model reached
     * a second time reuses the labels already resolved for it.
     */
    private final Map<String, SimulinkSignalLabelResolver> signalLabelsForEmbeddedModels;

    /**
     * Filled by the parent through addResolvedInportSignalLabels before resolveSignalLabels runs;
     * keys are the "Port" parameter values of inport blocks.
     */
    private final Map<String, String> resolvedInportSignalLabels = new HashMap<>();

    private final @NonNull SimulinkBlock referencedBlock;

    /**
     * Keyed by the outport "Port" parameter; read by the parent after resolveSignalLabels to write
     * labels back onto the referencing block.
     */
    private final Map<String, String> resolvedOutPortSignalLabels = new HashMap<>();

    private final SimulinkSignalLabelUpdater updater;

    /**
     * All signal label TypeLinks contained in the associated model.
     */
    private final Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks;

    @VisibleForTesting
    public SimulinkSignalLabelResolver(SimulinkModel model, SimulinkLibraryLoader libraryLoader) {
        // Top-level entry: fresh labels and a fresh embedded-model map, so nothing is shared with
        // any earlier run.
        this(model, libraryLoader, new SimulinkPropagatedSignalLabels(), new HashMap<>());
    }

    /**
     * Constructor to be used by already resolved models to set the propagated signal labels to the values that have
     * been actually resolved. This allows an analysis across models to stay consistent if one model uses a value from
     * another.
     */
    public SimulinkSignalLabelResolver(SimulinkModel model, SimulinkLibraryLoader libraryLoader,
                                       @NonNull SimulinkPropagatedSignalLabels propagatedSignalLabels) {
        this(model, libraryLoader, propagatedSignalLabels, new HashMap<>());
    }

    /**
     * Constructor to set the the models and the root block this specific {@link SimulinkSignalLabelResolver} will
     * analyze ({@link SimulinkSignalLabelResolver#referencedBlock}).
     */
    public SimulinkSignalLabelResolver(SimulinkModel model, SimulinkLibraryLoader libraryLoader,
                                       @NonNull SimulinkPropagatedSignalLabels propagatedSignalLabels,
                                       Map<String, SimulinkSignalLabelResolver> signalLabelsForEmbeddedModels) {
        // A null source block makes the analysis root come from the model itself.
        this(model, libraryLoader, propagatedSignalLabels, signalLabelsForEmbeddedModels,
                SimulinkPropagationUtils.extractReferencedBlock(model, null));
    }

    public SimulinkSignalLabelResolver(SimulinkModel model, SimulinkLibraryLoader libraryLoader,
                                       @NonNull SimulinkPropagatedSignalLabels propagatedSignalLabels,
                                       Map<String, SimulinkSignalLabelResolver> signalLabelsForEmbeddedModels,
                                       @NonNull SimulinkBlock analysisRootBlock) {
        this.model = model;
        this.libraryLoader = libraryLoader;
        this.propagatedSignalLabels = propagatedSignalLabels;
        this.signalLabelsForEmbeddedModels = signalLabelsForEmbeddedModels;
        this.referencedBlock = analysisRootBlock;

        // Type links are taken only below the analysis root, so blocks outside it are never
        // linked.
        typeLinks = new SimulinkTypeLinkExtractor(referencedBlock).extractSignalLabelTypeLinks();
        // This updater writes into the same label store as the input analyser built later, so both
        // see each other's updates.
        updater = new SimulinkSignalLabelUpdater(propagatedSignalLabels, typeLinks);
    }

    /**
     * Resolves all signal labels in this model and its embedded models as efficiently and comprehensively as possible,
     * i.e. loops until a fixed point is reached, so that all signal labels are resolved. Initiates the forwards
     * analysis.
     *
     * @return A map from all model paths that have been analyzed in this model, including this model itself, to the
     * {@link SimulinkPropagatedSignalLabels} that have been resolved for them.
     */
    public Map<String, SimulinkPropagatedSignalLabels> resolveSignalLabels() throws StorageException {
        // A new analyser per call, so its visited set starts empty.
        SimulinkSignalLabelResolverFromInput inputAnalyser = new SimulinkSignalLabelResolverFromInput(libraryLoader,
                propagatedSignalLabels, typeLinks, signalLabelsForEmbeddedModels);
        // Inport labels must be seeded before the forward pass, otherwise the pass starts without
        // the values handed in by the parent.
        initializeInPortSignalLabels();
        inputAnalyser.resolveSignalLabels(model);
        // Runs after the pass so the outport labels are final when the parent fetches them.
        setResolvedOutPortSignalLabels();
        return fetchResult();
    }

    private void initializeInPortSignalLabels() {
        // Nothing was handed in, as for a top-level model, so there is nothing to seed.
        if (resolvedInportSignalLabels.isEmpty()) {
            return;
        }
        for (SimulinkBlock subBlock : referencedBlock.getSubBlocks()) {
            if (SimulinkUtils.isInport(subBlock)) {
                String port = subBlock.getParameter("Port");
                // Ports the parent gave no label for are skipped.
                if (resolvedInportSignalLabels.containsKey(port)) {
                    // A null value can be stored here by the parent; the updater's updateRequired
                    // then ignores it.
                    updater.updateInformation(subBlock, resolvedInportSignalLabels.get(port));
                }
            }
        }
    }

    private void setResolvedOutPortSignalLabels() {
        for (SimulinkBlock block : referencedBlock.getSubBlocks()) {
            if (SimulinkUtils.isOutport(block)) {
                String portNumber = block.getParameter("Port");
                // May be null when no label reached this outport; the null is still recorded so
                // the parent sees the port.
                String signalLabel = propagatedSignalLabels.getPropagatedOutputSignalLabelsForBlock(block, portNumber);
                resolvedOutPortSignalLabels.put(portNumber, signalLabel);
                // Also sets the label on the parent of the outport block, i.e. the analysis root,
                // at that port index.
                updater.updateInformation(block.getParent(), portNumber, signalLabel);
            }

        }
    }

    /**
     * Returns the live map, not a copy; later updates are visible to callers.
     */
    public Map<String, String> getResolvedOutPortSignalLabels() {
        return resolvedOutPortSignalLabels;
    }

    public void addResolvedInportSignalLabels(String portIndex, String resolvedSignalLabel) {
        resolvedInportSignalLabels.put(portIndex, resolvedSignalLabel);
    }

    private Map<String, SimulinkPropagatedSignalLabels> fetchResult() {
        Map<String, SimulinkPropagatedSignalLabels> results = new HashMap<>();
        // Embedded entries are added after this one, so an embedded model with the same uniform
        // path would overwrite it.
        results.put(model.getUniformPath(), propagatedSignalLabels);
        // collect the value from all embedded and included models
        signalLabelsForEmbeddedModels.forEach((uniformPathChildren, analysis) ->
                results.put(uniformPathChildren, analysis.propagatedSignalLabels));
        return results;
    }

    public @NonNull SimulinkPropagatedSignalLabels getPropagatedSignalLabels() {
        return propagatedSignalLabels;
    }

}
