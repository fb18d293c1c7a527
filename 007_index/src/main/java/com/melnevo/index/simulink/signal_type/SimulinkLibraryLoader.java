package com.melnevo.index.simulink.signal_type;

import com.melnevo.index.dependencies.simulink.LazyModelLoader;
import com.melnevo.index.resource.SimulinkModelInfoIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * The <code>SimulinkLibraryLoader</code> loads a model ({@link SimulinkModel}) by providing it with a library block
 * ({@link SimulinkBlock}).
 * This solution is not optimal, since not every library block is uniquely associated with a model.
 * A warning about missing or ambiguous libraries is logged just once per model.
 */
public class SimulinkLibraryLoader {
    /**
     * Warnings go out through this logger; the two sets below limit them to one of each kind per
     * model.
     */
    private static final Logger LOGGER = LogManager.getLogger();
    private final SimulinkModelInfoIndex simulinkModelInfoIndex;
    private final LazyModelLoader modelLoader;
    /**
     * Here all modelPath for which there was a message that the library could not be loaded for a certain block are
     * recorded.
     */
    private final Set<String> alreadyLoggedMissingLibraries = new HashSet<>();
    /**
     * Here all modelPath for which there was a message that the library could not be determined definitively for a
     * certain block are recorded.
     */
    private final Set<String> alreadyLoggedNotDefinitiveLibraries = new HashSet<>();

    /**
     * The index maps block ids and file names to uniform paths, and the loader turns those paths
     * into models.
     */
    public SimulinkLibraryLoader(LazyModelLoader lazyModelLoader, SimulinkModelInfoIndex index) {
        simulinkModelInfoIndex = index;
        modelLoader = lazyModelLoader;
    }

    /**
     * Finds all Simulink libraries over the _SourceBlock_ parameter, which are associated with the given block from the
     * available input models and returns each Simulink library as a {@link SimulinkModel}.
     *
     * @param currentModelBlock the simulink block  for which associated simulink libraries are searched.
     * @return list of simulink models associated with the current given blocks. If this list is empty, no associated
     * simulink libraries were found.
     */
    public List<SimulinkModel> loadLibraryFromReferenceBlock(SimulinkBlock currentModelBlock) throws StorageException {
        String blockId = currentModelBlock.getParameter("SourceBlock");
        List<SimulinkModel> models = new ArrayList<>();
        // A block without a "SourceBlock" parameter gives an empty list and logs no warning.
        if (blockId == null) {
            return models;
        }
        List<String> uniformPaths = simulinkModelInfoIndex.getUniformPathsForBlockId(blockId);
        for (String uniformPath : uniformPaths) {
            // Paths whose model cannot be loaded are skipped, so the list can be shorter than the
            // paths found and can trigger the missing-library warning.
            modelLoader.getModelByUniformPath(uniformPath).ifPresent(models::add);
        }
        logWarningsIfNecessary(currentModelBlock, models.size());
        return models;
    }

    private void logWarningsIfNecessary(SimulinkBlock block, int numberOfLoadedModels) {
        String modelPath = block.getModel().getUniformPath();

        // Set.add returns false once the path is recorded, so each model logs at most one missing
        // warning and one ambiguity warning, whichever block comes first.
        if (numberOfLoadedModels == 0 && alreadyLoggedMissingLibraries.add(modelPath)) {
            LOGGER.warn(String.format(
                    "Referenced Simulink Library for block %s could not be found for Simulink model %s. The extracted " +
                            "information may be incomplete.", block, modelPath));
        } else if (numberOfLoadedModels > 1 && alreadyLoggedNotDefinitiveLibraries.add(modelPath)) {
            LOGGER.warn(String.format(
                    "Referenced Simulink Library for block %s could not be determined definitively for Simulink model" +
                            " " + "%s" + " since multiple libraries provide the used block id. This could lead to " +
                            "falsely propagated information.", block, modelPath));
        }
    }

    /**
     * Loads the models whose simple file name matches the _ReferencedSubsystem_ parameter of the given subsystem
     * reference block.
     */
    public List<SimulinkModel> loadReferencedModelFromSubsystemReferenceBlock(SimulinkBlock sutreferenceBlock) throws StorageException {
        String referencedModelSimpleFileName = sutreferenceBlock.getParameter("ReferencedSubsystem");
        // The empty list returned here is immutable, while the lists returned further down can be
        // changed.
        if (referencedModelSimpleFileName == null) {
            return Collections.emptyList();
        }
        List<SimulinkModel> models = new ArrayList<>();
        // Matching is by simple file name only, so models with the same name in different folders
        // all load, which triggers the ambiguity warning.
        List<String> uniformPaths = simulinkModelInfoIndex.getUniformPathsWithSimpleFileName(
                referencedModelSimpleFileName);
        for (String uniformPath : uniformPaths) {
            modelLoader.getModelByUniformPath(uniformPath).ifPresent(models::add);
        }
        logWarningsIfNecessary(sutreferenceBlock, models.size());
        return models;
    }
}
