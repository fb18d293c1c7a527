package com.melnevo.index.simulink.signal_type;

import com.google.common.collect.ImmutableMultimap;
import com.melnevo.index.dependencies.simulink.DataDictionaryLoader;
import com.melnevo.index.simulink.LibraryBlockIdentifier;
import com.melnevo.index.simulink.SimulinkBlockPort;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Reads the data types of Simulink models. */
class SimulinkDataTypeResolver {

	/** Saves the resolved data types. */
	private final SimulinkResolvedDataTypes resolvedDataTypes;

	private final SimulinkLibraryLoader libraryLoader;
	private final DataDictionaryLoader dictionaryLoader;
	private final SimulinkModel model;
	private final Map<String, SimulinkDataTypeResolver> resolvedDataTypesForEmbeddedModels;

	/** Saves the resolved data type of out ports. Maps the port index to the data type. */
	private final Map<String, String> resolvedOutPortDataTypes = new HashMap<>();
	private final SimulinkDataTypeUpdater updater;

	private final ImmutableMultimap<SimulinkBlock, SimulinkTypeLink> typeLinks;

	/**
	 * Constructor.
	 *
	 * @param model                              the model from which the types should be read
	 * @param libraryLoader                      loads simulink libraries
	 * @param dictionaryLoader                   loads dictionary
	 * @param resolvedDataTypes                  saves the resolved data types
	 * @param resolvedDataTypesForEmbeddedModels results of previous data type resolving steps
	 */
	public SimulinkDataTypeResolver(SimulinkModel model, SimulinkLibraryLoader libraryLoader,
									DataDictionaryLoader dictionaryLoader, SimulinkResolvedDataTypes resolvedDataTypes,
									Map<String, SimulinkDataTypeResolver> resolvedDataTypesForEmbeddedModels) throws StorageException {
		this.model = model;
		this.libraryLoader = libraryLoader;
		this.dictionaryLoader = dictionaryLoader;
		this.resolvedDataTypes = resolvedDataTypes;
		this.resolvedDataTypesForEmbeddedModels = resolvedDataTypesForEmbeddedModels;
		// Type links are extracted once per resolver and frozen; the in-place analyser and the
		// input resolver share this same multimap.
		typeLinks = ImmutableMultimap.copyOf(new SimulinkTypeLinkExtractor(model).extractInheritAutoTypeLinks());
		updater = new SimulinkDataTypeUpdater(resolvedDataTypes, typeLinks,
				dictionaryLoader.getReferencedDataDictionariesSorted(model));
	}

	/**
	 * Resolves the data types for the whole given model. Furthermore, data type information is propagated through the
	 * system.
	 *
	 * @param rootBlock                 block where to start resolving the data types, e.g., a subsystem reference
	 * @param initialOutputDataTypes    A map containing all initial output data types, which shall be considered when
	 *                                  analysing the given model. Maps the block and port id to the corresponding
	 *                                  data type.
	 * @param visitedLibraryBlocks      Library blocks in the call hierarchy above {@code rootBlock}. This set is used
	 *                                  to prevent endless recursion when resolving the data types of library blocks.
	 * @return resolved data types for the root block model (first key entry), and all embedded models included in it
	 * in {@link #resolvedDataTypesForEmbeddedModels} (following key entries)
	 */
	public Map<String, SimulinkResolvedDataTypes> resolveOutputDataTypes(SimulinkBlock rootBlock,
																		 Map<SimulinkBlockPort, String> initialOutputDataTypes,
																		 Set<LibraryBlockIdentifier> visitedLibraryBlocks)
			throws StorageException {
		List<SimulinkDataDictionary> dictionaries = dictionaryLoader.getReferencedDataDictionariesSorted(model);
		SimulinkDataTypeAnalyserInPlace typeAnalyserInPlace = new SimulinkDataTypeAnalyserInPlace(resolvedDataTypes,
				typeLinks);
		// In-place types are written first so the caller-supplied types and the input propagation
		// below see them.
		typeAnalyserInPlace.resolveDataTypes(model, dictionaries);
		SimulinkDataTypeResolverFromInput inputAnalyser = new SimulinkDataTypeResolverFromInput(libraryLoader,
				dictionaryLoader, resolvedDataTypes, typeLinks, resolvedDataTypesForEmbeddedModels, dictionaries,
				visitedLibraryBlocks);

		// Caller-supplied output types are applied after the in-place pass, so a port typed both
		// ways ends up with the caller's type written last.
		for (Map.Entry<SimulinkBlockPort, String> inputDataType : initialOutputDataTypes.entrySet()) {
			SimulinkBlock block = inputDataType.getKey().block();
			String index = inputDataType.getKey().portIndex();
			String type = inputDataType.getValue();
			updater.updateInformation(block, index, type);
		}
		Map<String, SimulinkDataTypeResolver> dataTypes = inputAnalyser.resolveOutputDataTypesBelowBlock(model,
				rootBlock);
		// Embedded model results accumulate in the shared map passed in by the caller, so repeated
		// calls add entries rather than replacing it.
		resolvedDataTypesForEmbeddedModels.putAll(dataTypes);
		setResolvedOutPortDataTypes(rootBlock);
		return fetchResult();
	}

	/** Returns {@link #resolvedOutPortDataTypes}. */
	public Map<String, String> getResolvedOutPortDataTypes() {
		return resolvedOutPortDataTypes;
	}

	/** Returns, if there is an input port the type of which cannot be determined. */
	public boolean hasUnresolvedInPortDataTypes(SimulinkBlock referencedBlock) {
		HashSet<String> inportIndexes = new HashSet<>();

		for (SimulinkInPort inport : referencedBlock.getInPorts()) {
			inportIndexes.add(inport.getIndex());
		}

		for (SimulinkBlock inportBlock : SimulinkUtils.getAllInportPortBlocks(referencedBlock)) {
			Set<String> types = resolvedDataTypes.getInputDataTypes(inportBlock);
			// Unknown or unconnected inputs count as unresolved; a single such inport block makes
			// the whole block unresolved.
			if (types == null || types.stream().allMatch(type -> type.equals("Unknown") || type.equals("NOT_CONNECTED"))) {
				return true;
			}

			String portBlockIndex = inportBlock.getParameter("Port");
			inportIndexes.remove(portBlockIndex);
			// Stops early once every port index of the referenced block has a typed inport block.
			if (inportIndexes.isEmpty()) {
				return false;
			}
		}

		// Any port index with no inport block left means at least one input is untyped.
		return !inportIndexes.isEmpty();
	}

	/** Fetches the resolved data type of {@code rootBlock}'s out ports from {@link #getResolvedDataTypes()}. */
	private void setResolvedOutPortDataTypes(SimulinkBlock rootBlock) {
		for (SimulinkBlock block : rootBlock.getSubBlocks()) {
			if (SimulinkUtils.isOutport(block)) {
				String portNumber = block.getParameter("Port");
				// Several types on one outport collapse to the one with the largest range. The
				// same type is also written onto the parent block's port of that number.
				resolvedOutPortDataTypes.put(portNumber, SimulinkDataTypeUtils.selectDataTypeWithLargestRange(
						resolvedDataTypes.getResolvedDataTypesForAllOutports(block)));
				String typesOutPort = SimulinkDataTypeUtils.selectDataTypeWithLargestRange(resolvedDataTypes.getResolvedDataTypesForAllOutports(block));
				updater.updateInformation(block.getParent(), portNumber, typesOutPort);
			}
		}
	}

	/** Bundles all analysis results and returns the uniform path of the current model as key. */
	private Map<String, SimulinkResolvedDataTypes> fetchResult() {
		Map<String, SimulinkResolvedDataTypes> results = new HashMap<>();
		// The current model comes first, but in a HashMap that order is not kept; an embedded
		// model with the same uniform path overwrites it.
		results.put(model.getUniformPath(), resolvedDataTypes);
		resolvedDataTypesForEmbeddedModels.forEach((uniformPathChildren, analysis) -> results.put(uniformPathChildren,
				analysis.resolvedDataTypes));
		return results;
	}

	/** Returns this object's {@link #resolvedDataTypes}. */
	public SimulinkResolvedDataTypes getResolvedDataTypes() {
		return resolvedDataTypes;
	}
}
