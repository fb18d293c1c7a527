package com.melnevo.index.dependencies.simulink;

import com.melnevo.index.resource.BinaryElementIndex;
import com.melnevo.index.resource.SimulinkDataDictionaryIndex;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.model.SimulinkModel;

/** Loads data dictionary files from the binary element index. */
public class DataDictionaryLoader {

	private static final Logger LOGGER = LogManager.getLogger();

	private final BinaryElementIndex binaryElementIndex;
	private final SimulinkDataDictionaryIndex dataDictionaryIndex;

	/**
	 * References between models and dictionaries that were found during the
	 * parsing of the models themselves.
	 */
	private final SetMap<SimulinkModel, SimulinkDataDictionary> knownDictionariesReferences = new SetMap<>();
	/**
	 * Name of the dictionary file (not uniform path!) to parsed dictionary.
	 * Contains null-values for dictionaries that couldn't be parsed.
	 */
	private final Map<String, SimulinkDataDictionary> loadedDictionaries = new HashMap<>();

	/** Constructor. */
	public DataDictionaryLoader(BinaryElementIndex binaryElementIndex, SimulinkDataDictionaryIndex dataDictionaryIndex) {
		this.binaryElementIndex = binaryElementIndex;
		this.dataDictionaryIndex = dataDictionaryIndex;
	}

	/**
	 * Preload the given list of dictionaries by uniform path. This is done by
	 * first querying the index for all contents and then iterating over it
	 * without going to the index again. Parse errors are logged but not thrown
	 * as an exception.
	 */
	public void preloadDictionaries(List<String> uniformPaths) throws StorageException {
		// The returned list is read by index in step with uniformPaths, so it must have one entry
		// per requested path in the same order; a null entry means the element was not found.
		List<byte[]> content = binaryElementIndex.getContents(uniformPaths);

		for (int i = 0; i < uniformPaths.size(); i++) {
			String uniformPath = uniformPaths.get(i);
			try {
				byte[] bytes = content.get(i);
				if (bytes == null) {
					throw new SimulinkModelBuildingException(String.format("%s cannot be found.", uniformPath));
				}
				SimulinkDataDictionary dictionary = SimulinkParsingAndDependencyUtils
						.parseDataDictionaryFromData(uniformPath, bytes);

				String fileName = getFilenameFromUniformPath(uniformPath);
				// Keyed by bare file name, so two dictionaries with the same name in different
				// folders overwrite each other; the later path in the list wins.
				loadedDictionaries.put(fileName, dictionary);
			} catch (IOException | SimulinkModelBuildingException e) {
				LOGGER.error("Could not parse model " + uniformPath + ": " + e.getMessage(), e);
				// A null value records the failure so that getDictionaryBySimpleName sees the key
				// and does not query the dictionary index again for this name.
				loadedDictionaries.put(getFilenameFromUniformPath(uniformPath), null);
			}
		}
	}

	/**
	 * Returns the set of data dictionaries referenced by the given model via
	 * the model parameter or references to models that are mask or library
	 * models.
	 */
	public Set<SimulinkDataDictionary> getReferencedDataDictionaries(SimulinkModel model) throws StorageException {
		// A null parameter means the model names no dictionary itself; only references registered
		// through addReferences then apply.
		String dataDictionaryFileName = model.getParameter("DataDictionary");
		// The HashSet fallback is only returned or copied here, so nothing is ever written into
		// the reference map.
		Set<SimulinkDataDictionary> indirectReferences = knownDictionariesReferences.getCollectionOrElse(model,
				new HashSet<>());

		// this is a model without directly referenced dictionaries, just add
		// indirect references and exit
		if (dataDictionaryFileName == null) {
			return indirectReferences;
		}

		Set<SimulinkDataDictionary> dictionarySet = new HashSet<>();
		dictionarySet.addAll(indirectReferences);
		// resolve the whole reference chain of dictionaries
		dictionarySet.addAll(getReferencedDataDictionaries(dataDictionaryFileName));
		// Returns a fresh set, so callers may modify the result without affecting the registered
		// references.
		return new HashSet<>(dictionarySet);
	}

	/**
	 * Returns all models that have been registered as referencing the given
	 * dictionary via {@link #addReferences(SimulinkModel, Set)}.
	 */
	public Set<SimulinkModel> getModelsThatReferenceDataDictionary(SimulinkDataDictionary dictionary) {
		// The inversion is rebuilt from all known references on every call, so the cost grows with
		// the number of registered models.
		Set<SimulinkModel> result = knownDictionariesReferences.invert().getCollection(dictionary);
		return result != null ? result : Collections.emptySet();
	}

	/**
	 * Adds references from the given dictionaries to the model given. This is
	 * used to add direct dictionary parameter references and indirect library
	 * references to dictionaries.
	 */
	public void addReferences(SimulinkModel model, Set<SimulinkDataDictionary> dictionaries) {
		knownDictionariesReferences.addAll(model, dictionaries);
	}

	/**
	 * Gets a dictionary by uniform path, loading it from the index if it has
	 * not been accessed yet.
	 */
	public Optional<SimulinkDataDictionary> getDictionaryByUniformPath(String uniformPath) throws StorageException {
		String fileName = getFilenameFromUniformPath(uniformPath);
		return getDictionaryBySimpleName(fileName);
	}

	/** Gets a dictionary specified by filename from the index. */
	private Optional<SimulinkDataDictionary> getDictionaryBySimpleName(String fileName) throws StorageException {
		// containsKey rather than a null check, so names already known to be missing or
		// unparseable are not looked up again.
		if (!loadedDictionaries.containsKey(fileName)) {
			SimulinkDataDictionary dictionary = dataDictionaryIndex.getDataDictionaryByFileName(fileName);
			loadedDictionaries.put(fileName, dictionary);
		}
		return Optional.ofNullable(loadedDictionaries.get(fileName));
	}

	/**
	 * Gets all dictionaries directly or indirectly referenced by the given
	 * dictionary. The result may contain the dictionary itself!
	 */
	private List<SimulinkDataDictionary> getReferencedDataDictionaries(String fileName) throws StorageException {
		List<SimulinkDataDictionary> referencedDictionaries = new ArrayList<>();
		// References are resolved by file name only, matching how dictionaries reference each
		// other by name.
		Optional<SimulinkDataDictionary> dictionary = getDictionaryBySimpleName(fileName);

		if (dictionary.isEmpty()) {
			// unresolvable dictionaries are just ignored here
			return referencedDictionaries;
		}

		referencedDictionaries.add(dictionary.get());

		// get the filenames of all referenced dictionaries and traverse their
		// graph of references, if necessary
		for (String subFileName : dictionary.get().getSubDataDictionaries()) {
			referencedDictionaries.addAll(getReferencedDataDictionaries(subFileName));
		}

		return referencedDictionaries;
	}

	/** Helper to deal with Java Path API. */
	private static String getFilenameFromUniformPath(String uniformPath) {
		// Only the last path segment is kept, e.g. "models/dd/base.sldd" becomes "base.sldd".
		return Paths.get(uniformPath).getFileName().toString();
	}

	/** Gets all referenced data dictionaries in a stable order. */
	public List<SimulinkDataDictionary> getReferencedDataDictionariesSorted(SimulinkModel model)
			throws StorageException {
		// Sorting by uniform path makes the order independent of HashSet iteration order.
		return CollectionUtils.sort(getReferencedDataDictionaries(model),
				Comparator.comparing(SimulinkDataDictionary::getUniformPath));
	}
}
