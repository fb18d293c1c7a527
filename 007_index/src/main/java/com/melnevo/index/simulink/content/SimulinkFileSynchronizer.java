/*
 * Keeps Simulink model and data dictionary indexes in step with a delta of the binary element
 * index. execute handles models first, then data dictionaries; each pass filters the deleted and
 * the added-or-changed keys by path type. Deleted paths are removed from the per-type indexes,
 * while changed paths are preloaded through a loader over the binary element index, written one by
 * one into their indexes, and then tagged in the shared extended resource type index. The clone
 * fragment step also calls filterSimulinkModels, so both steps choose model paths by the same
 * rule.
 */
package com.melnevo.index.simulink.content;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.dependencies.simulink.DataDictionaryLoader;
import com.melnevo.index.dependencies.simulink.LazyModelLoader;
import com.melnevo.index.resource.BinaryElementIndex;
import com.melnevo.index.resource.EExtendedResourceType;
import com.melnevo.index.resource.ExtendedResourceTypeIndex;
import com.melnevo.index.resource.SimulinkDataDictionaryIndex;
import com.melnevo.index.resource.SimulinkModelInfoIndex;
import com.melnevo.index.simulink.subsystems.SimulinkFileReferenceIndex;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Updates the indexes for Simulink models and data dictionary files. */
public class SimulinkFileSynchronizer extends ChangeProcessorAnalysisStep {

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BinaryElementIndex binaryElementIndex;

	/**
	 * Supplies the deleted and added-or-changed keys as strings; both passes read it and split it
	 * by path type.
	 */
	@DeltaSource(BinaryElementIndex.class)
	private KeyDelta binaryElementDelta;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExtendedResourceTypeIndex extendedResourceTypeIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SimulinkModelInfoIndex modelInfoIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SimulinkDataDictionaryIndex dataDictionaryIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SimulinkFileReferenceIndex fileReferenceIndex;

	@Override
	public void execute() throws StorageException {
		processSimulinkModels();
		processSimulinkDataDictionaries();
	}

	private void processSimulinkModels() throws StorageException {
		// first process deleted models
		List<String> deletedKeys = filterSimulinkModels(binaryElementDelta.getDeletedKeysAsStrings());
		// Skips both removal calls when none of the deleted keys is a model path.
		if (!deletedKeys.isEmpty()) {
			extendedResourceTypeIndex.removeEntries(deletedKeys);
			modelInfoIndex.removeByUniformPaths(deletedKeys);
		}

		// then process changed models
		List<String> changedKeys = filterSimulinkModels(binaryElementDelta.getAddedOrChangedKeysAsStrings());

		LazyModelLoader modelLoader = new LazyModelLoader(binaryElementIndex);
		// Preloads every changed model up front so that the loop below only looks models up in the
		// same loader.
		modelLoader.preloadModels(changedKeys);
		for (String uniformPath : changedKeys) {
			// A path the loader yields no model for is passed on as null, so both indexes are
			// still called for every changed model path.
			SimulinkModel model = modelLoader.getModelByUniformPath(uniformPath).orElse(null);
			modelInfoIndex.addOrUpdateModel(uniformPath, model);
			fileReferenceIndex.addOrUpdateModel(uniformPath, model);

		}
		// Skips the resource type write when no changed key is a model path.
		if (!changedKeys.isEmpty()) {
			extendedResourceTypeIndex.addResourceType(changedKeys, EExtendedResourceType.SIMULINK_MODEL);
		}
	}

	private void processSimulinkDataDictionaries() throws StorageException {
		// first process deleted dictionaries
		List<String> deletedKeys = filterSimulinkDataDictionaries(binaryElementDelta.getDeletedKeysAsStrings());
		// Same pattern as for models: both removals run only if some deleted key is a data
		// dictionary path.
		if (!deletedKeys.isEmpty()) {
			dataDictionaryIndex.deleteDataDictionaryFiles(deletedKeys);
			extendedResourceTypeIndex.removeEntries(deletedKeys);
		}

		// then process changed ones
		List<String> changedKeys = filterSimulinkDataDictionaries(binaryElementDelta.getAddedOrChangedKeysAsStrings());

		// preload all changed data dictionaries before updating the index
		DataDictionaryLoader dictionaryLoader = new DataDictionaryLoader(binaryElementIndex, dataDictionaryIndex);
		// Loads all changed dictionaries before any of them is written, because the loader is
		// built over the dictionary index that the loop updates.
		dictionaryLoader.preloadDictionaries(changedKeys);
		for (int i = 0; i < changedKeys.size(); i++) {
			String uniformPath = changedKeys.get(i);
			dataDictionaryIndex.addOrUpdateDataDictionaryFile(uniformPath,
					dictionaryLoader.getDictionaryByUniformPath(uniformPath).orElse(null));
		}
		if (!changedKeys.isEmpty()) {
			extendedResourceTypeIndex.addResourceType(changedKeys, EExtendedResourceType.SIMULINK_DATA_DICTIONARY);
		}

	}

	/** Returns a list of uniform paths denoting Simulink models from the given list */
	public static List<String> filterSimulinkModels(List<String> paths) {
		// Changing this predicate changes which paths both this step and the clone fragment step
		// process.
		return CollectionUtils.filter(paths, SimulinkUtils::isSimulinkModelPath);
	}

	/** Returns a list of uniform paths denoting Simulink data dictionaries from the given list */
	private static List<String> filterSimulinkDataDictionaries(List<String> paths) {
		return CollectionUtils.filter(paths, SimulinkUtils::isSimulinkDataDictionary);
	}
}
