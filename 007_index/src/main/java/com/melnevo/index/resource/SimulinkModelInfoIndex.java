package com.melnevo.index.resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Index holding additional information about Simulink models in a project.
 *
 * <p>
 * Allows to find models based on various queries.
 */
@Index(name = SimulinkModelInfoIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED}, valueClasses = {SimulinkModelInfo.class})
public class SimulinkModelInfoIndex extends IndexBase implements IProjectIndex {

	public static final String INDEX_NAME = "simulink-model-info";

	// Byte 1 ends the variable part of every secondary key, so a prefix scan for "name +
	// SEPARATOR" matches only that exact name and not longer names starting with it. It is also
	// reused as the dummy one-byte value of index-only entries.
	private static final byte[] SEPARATOR = {1};
	// Each prefix byte marks one key family, so the families never collide in the shared store and
	// can be scanned independently.
	private static final byte[] MODEL_INFO_KEY_PREFIX = {2};
	private static final byte[] MODEL_NAME_KEY_PREFIX = {3};
	private static final byte[] BLOCK_ID_KEY_PREFIX = {4};
	private static final byte[] SIMPLE_FILE_NAME_KEY_PREFIX = {5};

	private static final Logger LOGGER = LogManager.getLogger();

	public SimulinkModelInfoIndex(IStore store) {
		super(store);
	}

	/** Add or update the given model (identified by its uniformPath). */
	public void addOrUpdateModel(String uniformPath, SimulinkModel model) throws StorageException {
		// Old entries are removed first because the model name and block ids may have changed,
		// which would otherwise leave stale secondary keys behind. A null model therefore simply
		// deletes the path.
		removeByUniformPaths(Collections.singletonList(uniformPath));
		if (model == null) {
			return;
		}

		SimulinkModelInfo info = new SimulinkModelInfo(model);
		PairList<byte[], byte[]> data = new PairList<>();
		// The serialized info is the source of truth. The other keys can be rebuilt from it, and
		// removeByUniformPaths relies on it to find them.
		data.add(makeModelInfoKey(uniformPath), StorageUtils.serialize(info));
		// Secondary keys carry all data in the key itself: prefix, looked-up value, SEPARATOR,
		// uniform path. For example, {3}"Ctrl"{1}"a/Ctrl.mdl" for model "Ctrl".
		data.add(makeModelNameKey(uniformPath, info.getModelName()), SEPARATOR);
		data.add(makeModelSimpleFileNameKey(uniformPath), SEPARATOR);
		for (String id : info.getBlockIds()) {
			data.add(makeBlockIdKey(uniformPath, id), SEPARATOR);
		}
		store.put(data);
	}

	/**
	 * Removes all models for the provided uniformPaths.
	 */
	public void removeByUniformPaths(List<String> uniformPaths) throws StorageException {
		List<byte[]> pathsToDelete = new ArrayList<>();
		for (String uniformPath : uniformPaths) {
			// Secondary keys can only be rebuilt from the stored info, so paths without info are
			// skipped, and any orphaned secondary keys for them stay.
			SimulinkModelInfo modelInfo = loadModelInfo(uniformPath);
			if (modelInfo == null) {
				continue;
			}

			pathsToDelete.add(makeModelInfoKey(uniformPath));
			pathsToDelete.add(makeModelNameKey(uniformPath, modelInfo.getModelName()));
			pathsToDelete.add(makeModelSimpleFileNameKey(uniformPath));
			pathsToDelete.addAll(CollectionUtils.map(modelInfo.getBlockIds(), id -> makeBlockIdKey(uniformPath, id)));
		}

		if (!pathsToDelete.isEmpty()) {
			store.remove(pathsToDelete);
		}
	}

	/** Load model info. Returns null if not found. */
	private SimulinkModelInfo loadModelInfo(String uniformPath) throws StorageException {
		return StorageUtils.deserialize(store.get(makeModelInfoKey(uniformPath)));
	}

	/** Creates a key for the model info store. */
	private static byte[] makeModelInfoKey(String uniformPath) {
		return ByteArrayUtils.concat(MODEL_INFO_KEY_PREFIX, StringUtils.stringToBytes(uniformPath));
	}

	/** Creates a key for searching models by model name. */
	private static byte[] makeModelNameKey(String uniformPath, String modelName) {
		return ByteArrayUtils.concat(MODEL_NAME_KEY_PREFIX, StringUtils.stringToBytes(modelName), SEPARATOR,
				StringUtils.stringToBytes(uniformPath));
	}

	/**
	 * Creates a key for searching models by block id. Newlines in the block id are replaced before the key is built.
	 */
	private static byte[] makeBlockIdKey(String uniformPath, String blockId) {
		return ByteArrayUtils.concat(BLOCK_ID_KEY_PREFIX, StringUtils.stringToBytes(SimulinkBlock.replaceNewlines(blockId)), SEPARATOR,
				StringUtils.stringToBytes(uniformPath));
	}

	/** Creates a key for searching models by simple file name */
	private byte[] makeModelSimpleFileNameKey(String uniformPath) {
		String filenameWithoutExtension = FileSystemUtils
				.getFilenameWithoutExtension(UniformPathUtils.getElementName(uniformPath));
		return ByteArrayUtils.concat(SIMPLE_FILE_NAME_KEY_PREFIX, StringUtils.stringToBytes(filenameWithoutExtension), SEPARATOR,
				StringUtils.stringToBytes(uniformPath));
	}

	/**
	 * Returns uniform paths for all matching models with the given name. The given model name is matched fuzzily
	 * according to the rules in {@link #createAlternativeModelNames(String)}.
	 */
	public List<String> getUniformPathsForModelName(String modelName) throws StorageException {
		// The variants are tried in order and the first non-empty result wins, so the later
		// variants are only consulted when earlier ones match nothing.
		for (String alternativeModelName : createAlternativeModelNames(modelName)) {
			List<String> uniformPaths = scanUniformPathKeys(
					ByteArrayUtils.concat(MODEL_NAME_KEY_PREFIX, StringUtils.stringToBytes(alternativeModelName), SEPARATOR));
			if (!uniformPaths.isEmpty()) {
				return uniformPaths;
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Returns a map from model names to their uniform paths.
	 */
	public Map<String, String> getModelNamesToPathMap() throws StorageException {
		Map<String, String> keys = new HashMap<>();
		// The scan callback may run concurrently, hence the lock on the map. A model name shared
		// by several paths keeps only whichever path arrives last.
		store.scanKeys(MODEL_NAME_KEY_PREFIX, (key,value) -> {
			synchronized (keys) {
				byte[] keyWithoutPrefix = Arrays.copyOfRange(key, MODEL_NAME_KEY_PREFIX.length, key.length);
				// This assumes neither the model name nor the path contains byte 1. Otherwise the
				// split yields more than two parts and entries 0 and 1 are wrong.
				List<byte[]> modelNameAndPath = ByteArrayUtils.split(keyWithoutPrefix, SEPARATOR);
				byte[] modelName = modelNameAndPath.get(0);
				byte[] modelPath = modelNameAndPath.get(1);
				keys.put(StringUtils.bytesToString(modelName), StringUtils.bytesToString(modelPath));
			}

		});
		return keys;
	}

	/**
	 * Convenience variant of {@link #getUniformPathsForModelName(String)}. Logs warnings if the system is in
	 * inconsistent state.
	 */
	public Optional<String> getUniqueUniformPathForModelName(String modelName) throws StorageException {
		List<String> uniformPaths = getUniformPathsForModelName(modelName);
		if (uniformPaths.isEmpty()) {
			LOGGER.warn("No model uniform path found for model name " + modelName);
			return Optional.empty();
		}
		if (uniformPaths.size() > 1) {
			LOGGER.warn("Multiple model uniform paths found for model name " + modelName + ": " + uniformPaths);
			return Optional.empty();
		}
		return Optional.of(uniformPaths.get(0));
	}

	/**
	 * Returns uniform paths for all matching models that contain the given block id.
	 */
	public List<String> getUniformPathsForBlockId(String blockId) throws StorageException {
		// The same newline replacement as in makeBlockIdKey, so lookups match stored keys.
		String escapedBlockId = SimulinkBlock.replaceNewlines(blockId);
		return scanUniformPathKeys(
				ByteArrayUtils.concat(BLOCK_ID_KEY_PREFIX, StringUtils.stringToBytes(escapedBlockId), SEPARATOR));
	}

	/**
	 * Returns the uniform paths for all models that have the given simple (file) name.
	 */
	public List<String> getUniformPathsWithSimpleFileName(String simpleFileName) throws StorageException {
		return scanUniformPathKeys(ByteArrayUtils.concat(SIMPLE_FILE_NAME_KEY_PREFIX,
				StringUtils.stringToBytes(simpleFileName), SEPARATOR));
	}

	// The prefix must end with SEPARATOR, so the remaining key bytes are exactly the uniform path.
	// The result is synchronized because the scan may call back from several threads.
	private List<String> scanUniformPathKeys(byte[] prefix) throws StorageException {
		List<String> result = Collections.synchronizedList(new ArrayList<>());
		store.scanKeys(prefix, (key,value) -> result.add(StringUtils.bytesToString(Arrays.copyOfRange(key,
				prefix.length, key.length))));

		return result;
	}

	/**
	 * Loads model info for the given uniform paths.
	 */
	public List<SimulinkModelInfo> getModelInfos(List<String> uniformPaths) throws StorageException {
		List<byte[]> keys = CollectionUtils.map(uniformPaths, SimulinkModelInfoIndex::makeModelInfoKey);
		List<byte[]> values = store.get(keys);
		// Paths without stored info deserialize to null entries, so the result list keeps the same
		// size and order as the input.
		return CollectionUtils.mapWithException(values, bytes -> StorageUtils.deserialize(bytes));
	}

	/**
	 * Creates alternative model names for the queries given to {@link #getUniformPathsForModelName(String)}. Currently,
	 * this strips the "Lib_" prefix and adds the variants prefixed with "LIB_" and "Lib_".
	 * 
	 * @param baseName
	 *            Given/original model name.
	 * @return All name variants to be checked. The first element is the name without the "Lib_" prefix.
	 */
	public static List<String> createAlternativeModelNames(String baseName) {
		// The prefix is removed case-insensitively first, so "lib_X", "LIB_X" and "X" all yield
		// [X, LIB_X, Lib_X].
		baseName = StringUtils.stripPrefixIgnoreCase(baseName, "Lib_");
		return Arrays.asList(baseName, "LIB_" + baseName, "Lib_" + baseName);
	}

	/** Resolves Simulink model name to a uniform path (to allow creating links into the model). */
	public Optional<ElementLocation> resolve(QualifiedNameLocation simulinkModelLocation) throws StorageException {
		String[] qualifiedNameParts = simulinkModelLocation.getQualifiedName().split(UniformPathUtils.SEPARATOR);
		String fullModelName = qualifiedNameParts[0];
		String strippedModelName = StringUtils.stripPrefixIgnoreCase(fullModelName, "Lib_");
		// In iteration i the last i path parts are dropped. i runs up to parts.length inclusive,
		// so the final round tries only the model name. The subarray end index becomes negative,
		// which ArrayUtils treats as an empty range.
		for (int i = 0; i <= qualifiedNameParts.length; i++) {
			// Each length first tries "Full/Stripped", for block ids rooted in a library model's
			// inner name, and then the plain full name.
			for (String modelName : Arrays.asList(fullModelName + UniformPathUtils.SEPARATOR + strippedModelName,
					fullModelName)) {
				String targetBlockId = makePath(modelName,
						ArrayUtils.subarray(qualifiedNameParts, 1, qualifiedNameParts.length - i));
				List<String> foundUniformPaths = getUniformPathsForBlockId(targetBlockId);
				if (foundUniformPaths.isEmpty()) {
					continue;
				}

				// When ambiguous, the first match is still used and only logged.
				if (foundUniformPaths.size() > 1) {
					LOGGER.error("Ambiguous Simulink model name: " + targetBlockId
							+ ". External uploads and sibling findings intended for this model will not be resolved.");
				}

				String uniformPath = foundUniformPaths.get(0);
				// Any dropped trailing parts mark the location as abbreviated, meaning it points
				// at an ancestor of the requested block.
				boolean abbreviated = i != 0;
				return Optional.of(new QualifiedNameLocation(targetBlockId, uniformPath, abbreviated));
			}
		}

		return Optional.empty();
	}

	/** Creates model path for resolution */
	public static String makePath(String modelName, String[] pathElements) {
		String result = modelName;
		String path = StringUtils.concat(pathElements, UniformPathUtils.SEPARATOR);
		// An empty path adds no trailing separator, so makePath("M", []) is "M" and makePath("M",
		// ["a","b"]) is "M/a/b".
		if (!StringUtils.isEmpty(path)) {
			result += (UniformPathUtils.SEPARATOR + path);
		}
		return result;
	}
}
