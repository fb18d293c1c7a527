package com.melnevo.index.simulink.signal_type;

import com.melnevo.index.dependencies.simulink.LazyModelLoader;
import com.melnevo.index.resource.SimulinkModelInfoIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;

/** Loads the Simulink model contained in Library blocks from the resource index. */
public class SimulinkLibraryLoader {

	private static final Logger LOGGER = LogManager.getLogger();

	/** To load Simulink model info jsons. */
	private final SimulinkModelInfoIndex simulinkModelInfoIndex;

	/** To load Simulink models. */
	private final LazyModelLoader modelLoader;

	/**
	 * Used to avoid spamming the logs with multiple notifications if a Simulink Library can't be found for a specific
	 * model.
	 */
	private final Set<String> alreadyLoggedMissingLibraries = new HashSet<>();

	/** See {@link #alreadyLoggedMissingLibraries}. */
	private final Set<String> alreadyLoggedNotDefinitiveLibraries = new HashSet<>();

	/** Acts as a cache, so that each block id is only needed to be resolved once. */
	private final Map<String, List<String>> uniformPathsByBlockIdCache = new HashMap<>();

	/** Acts as a cache, so that each simple file name is only needed to be resolved once. */
	private final Map<String, List<String>> uniformPathsBySimpleFileNameCache = new HashMap<>();

	public SimulinkLibraryLoader(LazyModelLoader lazyModelLoader, SimulinkModelInfoIndex index) {
		this.simulinkModelInfoIndex = index;
		this.modelLoader = lazyModelLoader;
	}

	/**
	 * Reads the library reference id contained in the parameter {@code SourceBlock} of a Reference block and loads the
	 * corresponding models.
	 */
	public List<SimulinkModel> loadLibraryFromReferenceBlock(SimulinkBlock block) throws StorageException {
		String blockId = block.getParameter("SourceBlock");
		List<SimulinkModel> models = new ArrayList<>();

		if (blockId == null) {
			return models;
		}

		List<String> uniformPaths = getUniformPathsForBlockId(blockId);

		for (String uniformPath : uniformPaths) {
			modelLoader.getModelByUniformPath(uniformPath).ifPresent(models::add);
		}

		// Zero or several matching libraries produce a warning, but the models list is still
		// returned as is.
		logWarningsIfNecessary(block, models.size());

		return models;
	}

	/**
	 * Index results are cached per block id, including empty lists, so a missing library is
	 * queried only once.
	 */
	private List<String> getUniformPathsForBlockId(String blockId) throws StorageException {
		List<String> cached = uniformPathsByBlockIdCache.get(blockId);
		if (cached != null) {
			return cached;
		}

		List<String> uniformPaths = simulinkModelInfoIndex.getUniformPathsForBlockId(blockId);
		uniformPathsByBlockIdCache.put(blockId, uniformPaths);
		return uniformPaths;
	}

	private void logWarningsIfNecessary(SimulinkBlock block, int numberOfLoadedModels) {
		String modelPath = block.getModel().getUniformPath();

		// Warnings are deduplicated per model path, not per block, so only the first block of a
		// model with a missing library is named.
		if (numberOfLoadedModels == 0 && alreadyLoggedMissingLibraries.add(modelPath)) {
			LOGGER.warn(String.format(
					"Referenced Simulink Library for block %s could not be found for Simulink model %s. The extracted information may be incomplete.",
					block,
					modelPath));
		} else if (numberOfLoadedModels > 1 && alreadyLoggedNotDefinitiveLibraries.add(modelPath)) {
			LOGGER.warn(String.format(
					"Referenced Simulink Library for block %s could not be determined definitively for Simulink model %s since multiple libraries provide the used block id. This could lead to falsely propagated information.",
					block, modelPath));
		}
	}

	/**
	 * Reads the model file referenced by {@code block} and loads the corresponding models.
	 */
	public List<SimulinkModel> loadReferencedModelFromSubsystemReferenceBlock(SimulinkBlock block) throws StorageException {
		// The referenced subsystem is matched by simple file name only, so equally named files in
		// different folders all match.
		String referencedModelSimpleFileName = block.getParameter("ReferencedSubsystem");
		if (referencedModelSimpleFileName == null) {
			return Collections.emptyList();
		}

		List<SimulinkModel> models = new ArrayList<>();
		List<String> uniformPaths = getUniformPathsWithSimpleFileName(referencedModelSimpleFileName);
		for (String uniformPath : uniformPaths) {
			modelLoader.getModelByUniformPath(uniformPath).ifPresent(models::add);
		}
		logWarningsIfNecessary(block, models.size());
		return models;
	}

	/**
	 * Caches index results per simple file name; cached lists, including empty ones, are reused
	 * across models.
	 */
	private List<String> getUniformPathsWithSimpleFileName(String simpleFileName) throws StorageException {
		List<String> cached = uniformPathsBySimpleFileNameCache.get(simpleFileName);
		if (cached != null) {
			return cached;
		}

		List<String> uniformPaths = simulinkModelInfoIndex.getUniformPathsWithSimpleFileName(simpleFileName);
		uniformPathsBySimpleFileNameCache.put(simpleFileName, uniformPaths);
		return uniformPaths;
	}
}
