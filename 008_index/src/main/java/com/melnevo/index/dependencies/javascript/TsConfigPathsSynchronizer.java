package com.melnevo.index.dependencies.javascript;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.resource.BasicTokenElementIndex;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * This step synchronizes TsConfigs with the TsConfigPathsIndex. All added or changed files
 * named "tsconfig.json" or "jsconfig.json" are read from the {@link BasicTokenElementIndex}
 * and their content is de-serialized to a TsConfig file ({@link TsConfig}). Deleted files
 * are removed from the index.
 */
public class TsConfigPathsSynchronizer extends ChangeProcessorAnalysisStep {

	/** {@code tsconfig.json} - name of the file that TypeScript uses by default */
	public static final String TSCONFIG_JSON_FILE_NAME = "tsconfig.json";
	/** {@code jsconfig.json} - name of the file that JavaScript uses by default */
	public static final String JSCONFIG_JSON_FILE_NAME = "jsconfig.json";

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Added, changed and deleted files
	 */
	@DeltaSource(BasicTokenElementIndex.class)
	private KeyDelta delta;

	/**
	 * The{@link BasicTokenElementIndex} to get the JSON string from
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex inputIndex;

	/**
	 * The {@link TsConfigPathsIndex} to write the results to
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TsConfigPathsIndex pathsIndex;

	@Override
	public void execute() throws StorageException {
		List<String> addedOrChangedTsConfigFiles = filterTsConfigFiles(delta.getAddedOrChangedKeysAsStrings());
		List<String> deletedTsConfigFiles = filterTsConfigFiles(delta.getDeletedKeysAsStrings());

		// Deletions are applied before the new configs are stored, so a path that appears in both
		// lists ends up present rather than removed.
		pathsIndex.removeConfigs(deletedTsConfigFiles);
		// A single file that fails to load or parse is logged and aborts the whole batch, so no
		// added or changed config from this delta is written to the index.
		try {
			PairList<String, TsConfig> values = new PairList<>();
			for (String newFile : addedOrChangedTsConfigFiles) {
				String fileContent = inputIndex.getTokenElement(newFile).getText();
				TsConfig tsConfig = deserializeTsConfig(fileContent);
				values.add(newFile, tsConfig);
			}
			// Configs are written in one call only after every file has been deserialized.
			pathsIndex.setConfigs(values);
		} catch (SolmeRioException e) {
			LOGGER.error(e.getMessage(), e);
		}

	}

	@VisibleForTesting
	static TsConfig deserializeTsConfig(@Language("JSON") String fileContent) throws JsonSerializationException {
		return JsonUtils.deserializeFromJson(fileContent, TsConfig.class);
	}

	private static List<String> filterTsConfigFiles(List<String> addedOrChangedKeysAsStrings) {
		return CollectionUtils.filter(addedOrChangedKeysAsStrings, TsConfigPathsSynchronizer::isTsOrJsConfigFile);
	}

	/**
	 * Matches only on the last path segment, and only exactly, so "src/tsconfig.json" qualifies
	 * while "tsconfig.base.json" or "TSConfig.json" do not.
	 */
	private static boolean isTsOrJsConfigFile(String uniformPath) {
		String elementName = UniformPathUtils.getElementName(uniformPath);
		return elementName.equals(TSCONFIG_JSON_FILE_NAME) || elementName.equals(JSCONFIG_JSON_FILE_NAME);
	}

}
