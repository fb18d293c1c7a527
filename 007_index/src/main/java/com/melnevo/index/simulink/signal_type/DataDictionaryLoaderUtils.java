package com.melnevo.index.simulink.signal_type;

import com.melnevo.index.dependencies.simulink.DataDictionaryLoader;

import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.simulink.simulink.phases.SimulinkCheckFileReferencesResolver;
import eu.galriro.check.simulink.simulink.phases.SimulinkDataDictionaryLoadingPhase;
import eu.galriro.check.simulink.simulink.phases.SimulinkFileReference;
import eu.galriro.check.simulink.simulink.phases.SimulinkModelBlockIdListingPhase;
import eu.galriro.check.simulink.simulink.utils.SimulinkPhaseUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkModel;

public class DataDictionaryLoaderUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Loads all data dictionaries that are referenced from the given models, then adds all references between models
	 * and dictionaries to the given dataDictionaryLoader.
	 */
	public static void addReferencesToLoader(DataDictionaryLoader dataDictionaryLoader,
											 Collection<SimulinkModel> models,
											 Function<String, List<SimulinkFileReference>> fileReferenceAccessor) {
		//Prepare loading dictionaries
		Collection<SimulinkDataDictionary> simulinkDataDictionaries = loadDataDictionaries(models,
				dataDictionaryLoader);
		// References from dictionaries and from models share one map keyed by uniform path; a path
		// present in both keeps both lists.
		ListMap<String, SimulinkFileReference> simulinkFileReferencedMap = new ListMap<>();
		simulinkFileReferencedMap.addAll(createFileReferencedMapFromDictionaries(simulinkDataDictionaries));
		simulinkFileReferencedMap.addAll(createFileReferencedMapFromAccessor(models, fileReferenceAccessor));
		ListMap<String, SimulinkModelBlockIdListingPhase.BlockIdDefinition> blockIdMap = createBlockIdMap(models);
		ListMap<String, SimulinkDataDictionaryLoadingPhase.DataDictionaryContainer> dictionaryContainerMap =
				createDataDictionaryMap(simulinkDataDictionaries);
		// The inverted maps key each entry by its own extracted value, letting the resolver look
		// up in both directions.
		SimulinkCheckFileReferencesResolver fileReferencesResolver =
				new SimulinkCheckFileReferencesResolver(asFunction(simulinkFileReferencedMap),
						asFunction(invert(simulinkFileReferencedMap)), asFunction(blockIdMap),
						asFunction(invert(blockIdMap)));

		//Load Dictionary-links
		for (SimulinkModel model : models) {
			List<SimulinkDataDictionary> dataDictionariesForModel =
					fileReferencesResolver.getSimulinkDataDictionariesForModel(model,
							asFunction(dictionaryContainerMap));
			// The copy into a set drops duplicate dictionaries that several references may resolve
			// to.
			dataDictionaryLoader.addReferences(model, new HashSet<>(dataDictionariesForModel));
		}
	}

	/**
	 * Transforms the given {@link ListMap} into a function that gets the {@link ListMap#getCollectionOrElse(Object,
	 * Object) corresponding collection} and returns an empty list if the key is not present.
	 */
	private static <E> Function<String, List<E>> asFunction(ListMap<String, E> map) {
		// Unknown keys yield an empty list, never null, so callers can iterate without checks.
		return string -> map.getCollectionOrElse(string, Collections.emptyList());
	}

	/**
	 * Given a map connecting elements that belong together, transfer to a new map that connects from the second
	 * element to the first element.
	 */
	private static <E extends IExtractedValue<String>> ListMap<String, E> invert(ListMap<String, E> originalMap) {
		ListMap<String, E> result = new ListMap<>();
		// Entries keyed under different originals that share a value end up in one list under that
		// value.
		for (E value : originalMap.getValues()) {
			result.add(value.getValue(), value);
		}
		return result;
	}

	/**
	 * Issues the loading of all data dictionaries referenced from the given models.
	 *
	 * @param models               the models to load referenced SDDs for.
	 * @param dataDictionaryLoader the tool used to get the dictionaries for the models.
	 */
	private static Set<SimulinkDataDictionary> loadDataDictionaries(Collection<SimulinkModel> models,
																	DataDictionaryLoader dataDictionaryLoader) {
		// A model whose dictionaries fail to load is logged and skipped so the remaining models
		// still get their references.
		return models.stream().flatMap(model -> {
			try {
				return dataDictionaryLoader.getReferencedDataDictionaries(model).stream();
			} catch (StorageException e) {
				LOGGER.error(e);
				return Stream.empty();
			}
		}).collect(Collectors.toSet());
	}

	/**
	 * Create a map to access data dictionaries from their uniform path.
	 */
	private static ListMap<String, SimulinkDataDictionaryLoadingPhase.DataDictionaryContainer> createDataDictionaryMap(Collection<SimulinkDataDictionary> dictionaries) {
		ListMap<String, SimulinkDataDictionaryLoadingPhase.DataDictionaryContainer> result = new ListMap<>();
		for (SimulinkDataDictionary dictionary : dictionaries) {
			// Each path maps to one container; duplicate paths are removed by the set that the
			// dictionaries come from only if the dictionaries themselves are equal.
			result.addAll(dictionary.getUniformPath(),
					Collections.singletonList(
							new SimulinkDataDictionaryLoadingPhase.DataDictionaryContainer(dictionary.getUniformPath(),
									dictionary)));
		}
		return result;
	}

	/**
	 * Creates a {@link ListMap} of the {@link SimulinkFileReference file references} of the given data dictionaries,
	 * keyed by the uniform path of each dictionary.
	 */
	private static ListMap<String, SimulinkFileReference> createFileReferencedMapFromDictionaries(Collection<SimulinkDataDictionary> simulinkDataDictionaries) {
		ListMap<String, SimulinkFileReference> result = new ListMap<>();
		for (SimulinkDataDictionary dictionary : simulinkDataDictionaries) {
			result.addAll(dictionary.getUniformPath(),
					SimulinkPhaseUtils.extractReferencesForDataDictionary(dictionary));
		}
		return result;
	}

	/**
	 * Creates a {@link ListMap} for {@link SimulinkFileReference file references} for all given models obtained by the
	 * given accessor.
	 */
	private static ListMap<String, SimulinkFileReference> createFileReferencedMapFromAccessor(Collection<SimulinkModel> models,
																							  Function<String, List<SimulinkFileReference>> fileReferenceAccessor) {
		ListMap<String, SimulinkFileReference> result = new ListMap<>();
		for (SimulinkModel model : models) {
			// The accessor is expected to return a list for every model path; the result is added
			// unchanged.
			List<SimulinkFileReference> fileReferences = fileReferenceAccessor.apply(model.getUniformPath());
			result.addAll(model.getUniformPath(), fileReferences);
		}
		return result;
	}

	/**
	 * Creates a {@link ListMap} for {@link SimulinkModelBlockIdListingPhase.BlockIdDefinition block id definitions} for
	 * all given models
	 */
	private static ListMap<String, SimulinkModelBlockIdListingPhase.BlockIdDefinition> createBlockIdMap(Collection<SimulinkModel> models) {
		ListMap<String, SimulinkModelBlockIdListingPhase.BlockIdDefinition> result = new ListMap<>();
		for (SimulinkModel model : models) {
			result.addAll(model.getUniformPath(), SimulinkPhaseUtils.getBlockIdDefinitions(model));
		}
		return result;
	}
}
