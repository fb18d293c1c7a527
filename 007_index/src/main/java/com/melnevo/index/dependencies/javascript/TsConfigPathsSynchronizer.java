/*
 * Keeps the tsconfig-paths index in step with file changes. execute takes the added, changed and
 * deleted keys from the token element index delta and keeps only those whose last path element is
 * exactly tsconfig.json or jsconfig.json. It first removes the deleted configs, then parses the
 * text of each added or changed file as JSON into a TsConfig and writes them all in one setConfigs
 * call. If one file fails to parse, the error is logged and none of the batch is written, but the
 * earlier removals stay applied.
 */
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
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Scans for updated, added and deleted tsconfig files
 * and synchronizes/removes the contained paths aliases in
 * the TsConfigPathsIndex.
 */
public class TsConfigPathsSynchronizer extends ChangeProcessorAnalysisStep {

	/**
	 * Public because TsConfigPathsIndex strips these names from the end of a config path to form
	 * its directory key.
	 */
	public static final String TSCONFIG_JSON_FILE_NAME = "tsconfig.json";
	public static final String JSCONFIG_JSON_FILE_NAME = "jsconfig.json";
	private static final Logger LOGGER = LogManager.getLogger();

	@DeltaSource(BasicTokenElementIndex.class)
	private KeyDelta delta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex inputIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TsConfigPathsIndex pathsIndex;

	@Override
	public void execute() throws StorageException {
		List<String> addedOrChangedTsConfigFiles = filterTsConfigFiles(delta.getAddedOrChangedKeysAsStrings());
		List<String> deletedTsConfigFiles = filterTsConfigFiles(delta.getDeletedKeysAsStrings());
		// Deletions run outside the try block, so a parse failure below does not undo them.
		pathsIndex.removeConfigs(deletedTsConfigFiles);
		try {
			PairList<String, TsConfig> values = new PairList<>();
			for (String newFile : addedOrChangedTsConfigFiles) {
				// The JSON comes from the stored token element text, not from disk.
				String fileContent = inputIndex.getTokenElement(newFile).getText();
				TsConfig tsConfig = deserializeTsConfig(fileContent);
				values.add(newFile, tsConfig);
			}
			// Keys become directory paths here, e.g. "a/b/tsconfig.json" is stored under "a/b/".
			pathsIndex.setConfigs(values);
		} catch (SolmeRioException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	@VisibleForTesting
	static TsConfig deserializeTsConfig(String fileContent) throws JsonSerializationException {
		return JsonUtils.deserializeFromJson(fileContent, TsConfig.class);
	}

	private static List<String> filterTsConfigFiles(List<String> addedOrChangedKeysAsStrings) {
		return CollectionUtils.filter(addedOrChangedKeysAsStrings, TsConfigPathsSynchronizer::isTsOrJsConfigFile);
	}

	private static boolean isTsOrJsConfigFile(String uniformPath) {
		// Compares the whole last element, so "my-tsconfig.json" does not match.
		String elementName = UniformPathUtils.getElementName(uniformPath);
		return elementName.equals(TSCONFIG_JSON_FILE_NAME) || elementName.equals(JSCONFIG_JSON_FILE_NAME);
	}
}
