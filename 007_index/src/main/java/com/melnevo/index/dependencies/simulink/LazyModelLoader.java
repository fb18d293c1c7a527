package com.melnevo.index.dependencies.simulink;

import com.melnevo.index.resource.BinaryElementIndex;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Lazily loads models, once they are needed. By using the
 * {@link BinaryElementIndex} models can be loaded more or less on demand
 * without reloading the same model all the time. The index is used to resolve
 * references to models as well.
 */
public class LazyModelLoader {

	private final BinaryElementIndex binaryElementIndex;

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Uniform path of the model file to parsed model. Contains null values for
	 * models that couldn't be parsed.
	 */
	private final Map<String, SimulinkModel> loadedModels = new HashMap<>();

	/**
	 * Contains all known element paths if we need to resolve model name's to
	 * full paths.
	 */
	private List<String> allKnownElementPaths;

	/** Constructor. */
	public LazyModelLoader(BinaryElementIndex binaryElementIndex) {
		this.binaryElementIndex = binaryElementIndex;
	}

	/**
	 * Preload the given list of models by uniform path. This is done by first
	 * querying the index for all contents and then iterating over it without
	 * going to the index again. Parse errors are logged but not thrown as an
	 * exception.
	 */
	public void preloadModels(List<String> uniformPaths) throws StorageException {
		// Expects one entry per requested path in the same order; a null entry marks a path absent
		// from the index.
		List<byte[]> content = binaryElementIndex.getContents(uniformPaths);

		for (int i = 0; i < uniformPaths.size(); i++) {
			String uniformPath = uniformPaths.get(i);
			try {
				byte[] bytes = content.get(i);
				if (bytes == null) {
					throw new SimulinkModelBuildingException(String.format("%s cannot be found.", uniformPath));
				}
				SimulinkModel model = SimulinkUtils.parseModelFromByteArray(bytes, uniformPath,
						this::getModelBySimpleName);
				loadedModels.put(uniformPath, model);
			} catch (IOException | SimulinkModelBuildingException e) {
				LOGGER.error("Could not parse model " + uniformPath + ": " + e.getMessage(), e);
				// Caching null keeps getModelByUniformPath from retrying a path that failed once.
				loadedModels.put(uniformPath, null);
			}
		}
	}

	/** Gets a loaded model by uniform path. */
	public Optional<SimulinkModel> getModelByUniformPath(String uniformPath) throws StorageException {
		if (!loadedModels.containsKey(uniformPath)) {
			// Loads a single path through the batch method so that failures are cached and logged
			// the same way.
			preloadModels(Collections.singletonList(uniformPath));
		}
		return Optional.ofNullable(loadedModels.get(uniformPath));
	}

	/** Gets the model for the given model name (file name without extension). */
	private SimulinkModel getModelBySimpleName(String name) {

		// content paths are not yet loaded, so we do this now, once
		if (allKnownElementPaths == null) {
			try {
				// Fetched once and kept for the loader's lifetime; elements added to the index
				// later are not seen.
				allKnownElementPaths = binaryElementIndex.getAllElements();
			} catch (StorageException e) {
				LOGGER.error("Failed to load all element names: " + e.getMessage(), e);
				// Leaves the list null, so the next lookup tries the index again.
				return null;
			}
		}

		// Case-insensitive match of either model extension, e.g. name "Lib" matches "lib.SLX" or
		// "LIB.mdl".
		Set<String> elementNames = new CaseInsensitiveStringSet(
				CollectionUtils.asHashSet(name + ".mdl", name + ".slx"));
		for (String uniformPath : CollectionUtils.filter(allKnownElementPaths,
				path -> elementNames.contains(UniformPathUtils.getElementName(path)))) {
			try {
				Optional<SimulinkModel> model = getModelByUniformPath(uniformPath);
				if (model.isPresent()) {
					// The first successfully parsed match wins; the order follows the index's
					// element list, and candidates that fail to parse are skipped.
					return model.get();
				}
			} catch (StorageException e) {
				LOGGER.error("Had storage error while loading model for path " + uniformPath + ": " + e.getMessage(),
						e);
			}
		}
		return null;
	}
}
