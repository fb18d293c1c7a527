package com.melnevo.index.dependencies.simulink;

import com.melnevo.index.dependencies.DependencyExtractorBase;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.resource.SimulinkDataDictionaryIndex;
import com.melnevo.index.resource.TokenElementInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.model.ReferencedBlockInfo;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.datahandler.GotoFromResolver;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Extracts dependencies from Simulink Models.
 */
public class SimulinkDependencyExtractor extends DependencyExtractorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Mapping of the block ID to incoming lines */
	private Map<String, List<SimulinkLine>> modelsBlockToIncomingLinesMap;

	private LazyModelLoader modelLoader;

	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo) throws StorageException {
		List<TypeDependencies> result = new ArrayList<>();
		String modelUniformPath = tokenElementInfo.getUniformPath();
		// Data dictionary files are skipped early because they are never models that reference
		// other models.
		if (modelUniformPath.endsWith(".sldd")) {
			// this should never be reached, but sldd files themselves should never be processed by the dependency
			// extractors as they never contain dependencies
			return result;
		}
		try {
			// Created once and kept for later calls so that loaded models can be reused across
			// elements.
			if (modelLoader == null) {
				modelLoader = new LazyModelLoader(dependencyExtractionIndexes.binaryElementIndex);
			}
			Optional<SimulinkModel> model = modelLoader.getModelByUniformPath(modelUniformPath);
			// An element without a loadable model yields no dependencies rather than an error.
			if (model.isEmpty()) {
				return result;
			}

			Collection<SimulinkLine> allContainedLines = model.get().getContainedLinesRecursively(true, true);

			// Built for each model before the traversal, because the lookup for disconnected
			// blocks reads this map; the key is the destination block's ID and lines without a
			// destination are dropped.
			modelsBlockToIncomingLinesMap =
					allContainedLines.stream().filter(line -> line.getDstPort() != null)
							.collect(Collectors.groupingBy(line -> line.getDstPort().getBlock().getId()));

			extractDependenciesFromModel(
					model.get(), modelUniformPath, result, new GotoFromResolver(model.get()));

		} catch (SimulinkModelBuildingException | IOException e) {
			// A model that cannot be parsed is logged and yields whatever dependencies were
			// collected before the failure.
			LOGGER.warn("Encountered unparsable Simulink model: {}: {}", modelUniformPath, e.getMessage(), e);
		}
		return result;
	}

	private void extractDependenciesFromModel(SimulinkBlock model, String modelUniformPath,
											  List<TypeDependencies> result, GotoFromResolver gotoFromResolver)
			throws StorageException, IOException, SimulinkModelBuildingException {
		for (SimulinkBlock block : model.getSubBlocks()) {
			// Only reference blocks and disabled library blocks point to another model; all other
			// blocks are skipped here but may still be searched below if they contain sub blocks.
			if (!block.isOfType("Reference") && !SimulinkParsingAndDependencyUtils.isDisabledLibrary(block)) {
				continue;
			}
			ReferencedBlockInfo referenceInfo = block.getReferencedBlockInfo();
			if (referenceInfo == null) {
				continue;
			}
			// Unresolvable references are skipped so that no dependency with a null target is
			// added.
			String modelName = SimulinkParsingAndDependencyUtils.getReferencedPath(referenceInfo.getBlockName(),
					dependencyExtractionIndexes.simulinkModelInfoIndex, true);
			if (modelName == null) {
				continue;
			}
			ListMap<String, ElementLocation> dependencyLocations = new ListMap<>();
			// The reference block itself is always recorded as a location of the dependency, in
			// addition to any signal-based locations found later.
			dependencyLocations.add(modelName, new QualifiedNameLocation(block.getId(), modelUniformPath));

			//find signals which are used in reference (model name) block for further traversing
			Map<String, Set<SimulinkDataDictionaryIndex.ShallowSimulinkBusElement>> portToSignals =
					getSignalsExitingReferenceBlock(block);
			// The propagated set only has to pass the non-empty check at the start of the search:
			// for the reference block itself the signals for each out line come from portToSignals
			// by port, so any one of its values is enough.
			searchForSignalDependencies(block, modelUniformPath, dependencyLocations, gotoFromResolver,
					new IdentityHashSet<>(), CollectionUtils.getAny(portToSignals.values()), portToSignals);

			result.add(new TypeDependencies(modelName, dependencyLocations));
		}
		// Disabled libraries are not descended into because they were already handled as
		// references above.
		List<SimulinkBlock> availableSubSystems =
			model.getSubBlocks().stream().filter(subBlock -> subBlock.hasSubBlocks()
					&& !SimulinkParsingAndDependencyUtils.isDisabledLibrary(subBlock)).toList();
		for (SimulinkBlock block : availableSubSystems) {
			extractDependenciesFromModel(block, modelUniformPath, result, gotoFromResolver);
		}
	}

	/**
	 * For a given reference block, find for every out port on all bus signals which {@link
	 * SimulinkDataDictionaryIndex.ShallowSimulinkBusElement ShallowSimulinkBusElements} are on that bus. Note that the
	 * result of this method can be empty in cases where there are no out dependencies for the reference block or the
	 * corresponding model/bus could not be found.
	 * <p>
	 * This is a mapping port -> signals
	 */
	private Map<String, Set<SimulinkDataDictionaryIndex.ShallowSimulinkBusElement>> getSignalsExitingReferenceBlock(
			SimulinkBlock referenceBlock) throws StorageException {
		Map<String, Set<SimulinkDataDictionaryIndex.ShallowSimulinkBusElement>> portToSignals = new HashMap<>();
		// Without out lines nothing can leave the reference block, so the referenced model is not
		// loaded.
		if (referenceBlock.getOutLines().isEmpty()) {
			return portToSignals;
		}
		SimulinkBlock srcBlock = SimulinkParsingAndDependencyUtils.getBlockReferencedBy(referenceBlock,
				dependencyExtractionIndexes.simulinkModelInfoIndex, modelLoader);
		if (srcBlock == null) {
			return portToSignals;
		}
		List<SimulinkBlock> outPorts =
				srcBlock.getSubBlocks().stream().filter(b -> b.isOfType("Outport")).toList();
		for (SimulinkBlock port : outPorts) {
			String outDataType = SimulinkDataTypeUtils.getUnresolvedOutputDataType(port);
			if (outDataType == null) {
				continue;
			}
			HashSet<String> busNames = new HashSet<>();
			if ("Inherit: auto".equals(outDataType)) {
				// determine outdatatype via in ports -> as we traverse we check if the busname is on the particular bus signal
				List<SimulinkLine> incomingLines = port.getInLines();
				// Walks backwards from the Outport until a block states an out data type; an
				// inherited type has no bus name of its own.
				deduceInheritedSignalsOutDataTypes(incomingLines, busNames, new HashSet<>());
			} else {
				// for non-inherited types add the bus name
				busNames.add(StringUtils.stripPrefix(outDataType, "Bus: ").trim());
			}
			HashSet<SimulinkDataDictionaryIndex.ShallowSimulinkBusElement> signalsOnBus = new HashSet<>();
			for (String busName : busNames) {
				List<SimulinkDataDictionaryIndex.ShallowSimulinkBusElement> elements =
						dependencyExtractionIndexes.simulinkDataDictionaryIndex.getSignalsOnBus(busName);
				if (elements != null) {
					signalsOnBus.addAll(elements);
				}
			}
			// A port whose bus names are all unknown still gets an entry, holding an empty set,
			// which ends traversal on that port.
			portToSignals.put(port.getParameter("Port"), signalsOnBus);
		}
		return portToSignals;
	}

	/** Adds the outDataTypes (bus names) that this signal might use on the deducedSignalDataTypes Set */
	private void deduceInheritedSignalsOutDataTypes(List<SimulinkLine> incomingLines, Set<String> deducedSignalDataTypes,
													HashSet<SimulinkBlock> visitedBlocks) {
		if (incomingLines == null) {
			return;
		}
		for (SimulinkLine line : incomingLines) {
			SimulinkOutPort srcPort = line.getSrcPort();
			if (srcPort == null) {
				continue;
			}
			SimulinkBlock srcBlock = srcPort.getBlock();
			if (visitedBlocks.contains(srcBlock)) {
				continue;
			}
			visitedBlocks.add(srcBlock);

			String retrievedOutDataType =
					SimulinkParsingAndDependencyUtils.getSignalOutDataTypeForBlock(srcBlock, srcPort.getIndex());
			if (retrievedOutDataType != null) {
				// here the search along this route stops when a non-null value is found, because of this the function
				// does not explore every possible route and therefore the out data type sets can be incomplete
				deducedSignalDataTypes.add(retrievedOutDataType);
				continue;
			}

			// lastly get the incoming lines of the block
			List<SimulinkLine> inLines = srcBlock.getInLines();
			if (!inLines.isEmpty()) {
				// A new copy of the visited set lets other routes reach the same block again while
				// still stopping cycles on this route.
				deduceInheritedSignalsOutDataTypes(inLines, deducedSignalDataTypes, new HashSet<>(visitedBlocks));
				return;
			}

			// we have to look in other places for incoming lines on disconnected blocks
			inLines = getIncomingLinesForDisconnectedBlock(srcBlock);
			deduceInheritedSignalsOutDataTypes(inLines, deducedSignalDataTypes, new HashSet<>(visitedBlocks));
		}
	}

	/** Get incoming lines for block without them in the usual way */
	private List<SimulinkLine> getIncomingLinesForDisconnectedBlock(SimulinkBlock blockWithoutIncomingLines) {
		if (SimulinkUtils.isInport(blockWithoutIncomingLines)
				&& blockWithoutIncomingLines.getParent().isOfType("SubSystem")) {
			SimulinkBlock prevBlock =
					SimulinkParsingAndDependencyUtils.getPreviousBlockOutsideSubSystem(blockWithoutIncomingLines);
			if (prevBlock != null) {
				return prevBlock.getInLines();
			}
		}
		// try to get the incoming lines from the from block with the same name in another subsystem, if any exist
		String blockName = StringUtils.getLastPart(blockWithoutIncomingLines.getId(), "/");
		// Matches by suffix of the block ID and takes the first hit in map order, so with several
		// blocks of the same name the chosen lines are not fixed.
		Optional<String> newKey =
				modelsBlockToIncomingLinesMap.keySet().stream().filter(key -> key.endsWith(blockName)).findFirst();
		if (newKey.isPresent()) {
			return modelsBlockToIncomingLinesMap.get(newKey.get());
		}
		return Collections.emptyList();
	}

	/**
	 * Searches dependencies for the given block. This method is called once with each initial reference block and then
	 * every time we traverse trough the model. Traversal ends when no outlines of the current block are found or if a
	 * block is found that is a non-library/non-disabled-subsystem.
	 *
	 * @param dependencyLocations       The {@link ListMap} of dependency locations which are written to a
	 *                                  {@link TypeDependencies} object
	 * @param propagatedSignals         {@link Set} of {@link
	 *                                  SimulinkDataDictionaryIndex.ShallowSimulinkBusElement
	 *                                  ShallowSimulinkBusElements} which are propagated over the out lines
	 * @param portIndexToSignalsMap     Maps ports to signals for the first block (reference block)
	 */
	private void searchForSignalDependencies(SimulinkBlock block, String modelUniformPath,
											 ListMap<String, ElementLocation> dependencyLocations,
											 GotoFromResolver gotoFromResolver,
											 IdentityHashSet<SimulinkBlock> visitedBlocks,
											 Set<SimulinkDataDictionaryIndex.ShallowSimulinkBusElement> propagatedSignals,
											 Map<String, Set<SimulinkDataDictionaryIndex.ShallowSimulinkBusElement>> portIndexToSignalsMap)
			throws StorageException, IOException, SimulinkModelBuildingException {
		// Stops on a block already seen on this path, which breaks cycles such as Goto/From loops,
		// and stops once no signals are left to carry, so only routes that still transport bus
		// elements produce dependencies.
		if (block == null || visitedBlocks.contains(block) || propagatedSignals == null || propagatedSignals.isEmpty()) {
			return;
		}
		// Only the starting reference block is searched with a non-null port map; any later
		// reference or disabled library block is reached with a null map and becomes a dependency
		// target instead of being walked through.
		if ((block.isOfType("Reference") ||
				SimulinkParsingAndDependencyUtils.isDisabledLibrary(block)) && portIndexToSignalsMap == null) {
			// In rare edge cases we encounter reference blocks in the traversal but have no signal information
			createDependency(block, dependencyLocations, modelUniformPath, propagatedSignals);
			return;
		}
		// Marked only after the reference check above, so a reference block ends the path without
		// being recorded.
		visitedBlocks.add(block);
		Collection<SimulinkLine> allOutSignals = block.getOutLines();
		if (allOutSignals.isEmpty()) {
			// we have to look in other places for next blocks when there are no out lines
			List<SimulinkBlock> nextBlocks = getNextBlocksAfterDisconnectedBlock(block, gotoFromResolver);
			for (SimulinkBlock nextBlock : nextBlocks) {
				searchForSignalDependencies(nextBlock, modelUniformPath, dependencyLocations, gotoFromResolver,
						new IdentityHashSet<>(visitedBlocks), new HashSet<>(propagatedSignals), portIndexToSignalsMap);
			}
		} else {
			for (SimulinkLine outSignal : allOutSignals) {
				// Get signals propagated on this out line
				Set<SimulinkDataDictionaryIndex.ShallowSimulinkBusElement> signalsOnLine =
						determineSignalsOnLine(block, portIndexToSignalsMap, outSignal, new HashSet<>(propagatedSignals));
				traverseOutgoingSignal(outSignal, dependencyLocations, gotoFromResolver, modelUniformPath,
						new IdentityHashSet<>(visitedBlocks), signalsOnLine);
			}
		}
	}

	/** Creates a dependency for a block using the information above if it is a reference block */
	private void createDependency(SimulinkBlock block, ListMap<String, ElementLocation> dependencyLocations,
								  String modelUniformPath,
								  Set<SimulinkDataDictionaryIndex.ShallowSimulinkBusElement> propagatedSignals)
			throws StorageException {
		// Blocks whose referenced name cannot be resolved add no location.
		String dependency = SimulinkParsingAndDependencyUtils.getReferencedPath(
				block.getReferencedBlockInfo().getBlockName(),
				dependencyExtractionIndexes.simulinkModelInfoIndex, true);
		if (dependency == null) {
			return;
		}
		// The location carries the names of the bus elements that reached this block, so the
		// dependency shows which signals flow into it.
		dependencyLocations.add(dependency,
				new QualifiedNameLocation(block.getId(), modelUniformPath, true,
						CollectionUtils.map(propagatedSignals,
								SimulinkDataDictionaryIndex.ShallowSimulinkBusElement::busElementName)));
	}

	/**
	 * Determine which of the incoming signals of this line are propagated over this line. We have to filter out some
	 * signals in cases where the out type of this signal is primitive.
	 *
	 * @return list of signals which have to be further traversed
	 */
	private Set<SimulinkDataDictionaryIndex.ShallowSimulinkBusElement> determineSignalsOnLine(SimulinkBlock block,
																							  Map<String
																									  ,
																									  Set<SimulinkDataDictionaryIndex.ShallowSimulinkBusElement>> portIndexToSignalsMap,
																							  SimulinkLine outSignal,
																							  Set<SimulinkDataDictionaryIndex.ShallowSimulinkBusElement> propagatedSignals)
			throws StorageException {
		SimulinkOutPort srcPort = outSignal.getSrcPort();
		if (srcPort == null) {
			return Collections.emptySet();
		}
		if (block.isOfType("Reference")) {
			// Out ports are looked up by their index string, which must match the "Port" parameter
			// used as the key when the map was built.
			return portIndexToSignalsMap.get(srcPort.getIndex());
		} else if (block.isOfType("BusSelector")) {
			// in every other case we should work on the signal that is propagated so there will be no null pointer exceptions in other places
			// now we check which out lines have to be traversed
			String outputSignals = block.getParameter("OutputSignals");
			if (outputSignals == null) {
				return propagatedSignals;
			}
			String[] selectedSignals = outputSignals.split(",");
			// Port indexes are 1-based, so port 2 reads the second entry of OutputSignals; for
			// example "a.x,b.y" on port 2 gives "b.y", and its last part "y" is looked up as a bus
			// name.
			int portIndex = Integer.parseInt(srcPort.getIndex());
			// With fewer selected signals than the port index, the signals are passed on
			// unfiltered rather than read past the array.
			if (selectedSignals.length < portIndex) {
				return propagatedSignals;
			}
			// adapted out type from output signals
			String signal = StringUtils.getLastPart(selectedSignals[portIndex - 1], ".");
			// filter signals from shallow bus elements that are from the correct bus
			List<SimulinkDataDictionaryIndex.ShallowSimulinkBusElement> busSignals =
					dependencyExtractionIndexes.simulinkDataDictionaryIndex.getSignalsOnBus(signal);
			if (busSignals == null) {
				return Collections.emptySet();
			}
			// Keeps only elements that are both on the selected bus and already propagated, so a
			// selector can narrow the set but never add to it.
			return busSignals.stream().filter(propagatedSignals::contains).collect(Collectors.toSet());
		} else {
			// for other non-reference blocks keep propagation
			return propagatedSignals;
		}
	}

	/** When a block is purely outward facing, we need to resolve where it leads */
	private static List<SimulinkBlock> getNextBlocksAfterDisconnectedBlock(SimulinkBlock blockWithoutOutgoingSignals,
																		   GotoFromResolver gotoFromResolver) {
		// A Goto has no out lines; its signal continues at the matching From blocks.
		if (blockWithoutOutgoingSignals.isOfType("Goto")) {
			return gotoFromResolver.getConnectedFromBlocks(blockWithoutOutgoingSignals);
		}
		// check if Outport is not disabled
		if (blockWithoutOutgoingSignals.isOfType("Outport") &&
				blockWithoutOutgoingSignals.getParent().isOfType("SubSystem") &&
				!SimulinkParsingAndDependencyUtils.isDisabledLibrary(blockWithoutOutgoingSignals.getParent())) {
			return SimulinkParsingAndDependencyUtils.getNextBlocksOutsideSubSystem(blockWithoutOutgoingSignals);
		}
		return Collections.emptyList();
	}

	/**
	 * Traverse an outgoing signal to its destination block to see if the propagated signal causes a dependency or if
	 * the traversal needs to continue. Traversal ends if a non-library reference block of disabled subsystem dst block
	 * is found.
	 */
	private void traverseOutgoingSignal(SimulinkLine outSignal,
										ListMap<String, ElementLocation> dependencyLocations,
										GotoFromResolver gotoFromResolver, String modelUniformPath,
										IdentityHashSet<SimulinkBlock> visitedBlocks,
										Set<SimulinkDataDictionaryIndex.ShallowSimulinkBusElement> propagatedSignals)
			throws StorageException, IOException, SimulinkModelBuildingException {
		// A line without a destination ends the route.
		if (propagatedSignals == null || propagatedSignals.isEmpty() || outSignal.getDstPort() == null) {
			return;
		}
		SimulinkBlock dstBlock = outSignal.getDstPort().getBlock();

		if (dstBlock.isOfType("Reference") || SimulinkParsingAndDependencyUtils.isDisabledLibrary(dstBlock)) {
			// here would be where we could check in which way the out dependencies overlap by checking all ports of the reference block
			// at this point the destination is reached for this particular out dependency
			createDependency(dstBlock, dependencyLocations, modelUniformPath, propagatedSignals);
			return;
		}
		// A subsystem is entered at the block its incoming line connects to inside it; if no such
		// block is found the route ends.
		if (dstBlock.isOfType("SubSystem")) {
			Optional<SimulinkBlock> nextBlock =
					SimulinkParsingAndDependencyUtils.getNextBlockInsideSubSystem(outSignal);
			if (nextBlock.isEmpty()) {
				return;
			}
			dstBlock = nextBlock.get();
		} else if (dstBlock.isOfType("BusCreator")) {
			// we undid a step via bus creation and have to reassemble the bus
			SimulinkParsingAndDependencyUtils.updatePropagatedSignals(dstBlock, propagatedSignals,
					dependencyExtractionIndexes.simulinkDataDictionaryIndex);
		}
		searchForSignalDependencies(dstBlock, modelUniformPath, dependencyLocations, gotoFromResolver, visitedBlocks,
				new HashSet<>(propagatedSignals), null);
	}

}
