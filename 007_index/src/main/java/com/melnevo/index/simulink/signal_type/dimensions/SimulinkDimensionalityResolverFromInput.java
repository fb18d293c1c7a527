package com.melnevo.index.simulink.signal_type.dimensions;

import com.google.common.collect.Multimap;
import com.melnevo.index.simulink.signal_type.SimulinkLibraryLoader;
import com.melnevo.index.simulink.signal_type.SimulinkNavigationUtils;
import com.melnevo.index.simulink.signal_type.SimulinkPropagationUtils;
import com.melnevo.index.simulink.signal_type.SimulinkTypeLink;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkMatrix;
import org.solmerio.lib.simulink.model.SimulinkMatrixFactory;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.SimulinkPortBase;
import org.solmerio.lib.simulink.model.SimulinkResolvedDimensions;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Resolves the signal dimensions of the blocks of a Simulink model from the dimensions of their predecessors and
 * successors, including blocks referencing libraries or subsystems.
 */
public class SimulinkDimensionalityResolverFromInput {

	private final static Logger LOGGER = LogManager.getLogger();
	private final SimulinkResolvedDimensions resolvedDimensions;
	private final SimulinkLibraryLoader libraryLoader;
	private final SimulinkDimensionUpdater updater;
	private final Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks;
	private final static String DEFAULT_DIMENSION = "";
	private final Map<String, SimulinkDimensionalityResolver> resolvedDimensionsForEmbeddedModels;
	private final Set<SimulinkBlock> visitedBlocks = new HashSet<>();

	/**
	 * Constructor for a new resolver.
	 *
	 * @param libraryLoader                         A {@link SimulinkLibraryLoader} used to resolve references to external
	 *                                              files
	 * @param resolvedDimensions                    A {@link SimulinkResolvedDimensions} object where the result will be
	 *                                              stored
	 * @param updater                               A helper class to update dimensions
	 * @param typeLinks                             A map of blocks that are linked to other blocks via signal type links
	 * @param resolvedDimensionsForEmbeddedModels   Informations about embedded models (i.e., library- and subsystem-references) to avoid
	 *                                              resolving the same model multiple times
	 */
	public SimulinkDimensionalityResolverFromInput(SimulinkLibraryLoader libraryLoader,
			SimulinkResolvedDimensions resolvedDimensions, SimulinkDimensionUpdater updater,
			Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks, Map<String, SimulinkDimensionalityResolver> resolvedDimensionsForEmbeddedModels) {
		this.libraryLoader = libraryLoader;
		this.resolvedDimensions = resolvedDimensions;
		this.updater = updater;
		this.typeLinks = typeLinks;
		this.resolvedDimensionsForEmbeddedModels = resolvedDimensionsForEmbeddedModels;
	}

	/**
	 * Resolves the signal dimensions of all blocks inside a given Simulink {@link SimulinkModel} model.
	 * The blocks are resolved and their dimensions backpropagated until nothing changes anymore. Afterwards, type-linked
	 * blocks without dimensions get a default dimension, and the resolution is repeated.
	 *
	 * @param model The model to resolve.
	 * @return The resolvers of all embedded library and subsystem models, keyed by their uniform path.
	 * @throws StorageException If a library could not be loaded.
	 */
	public Map<String, SimulinkDimensionalityResolver> resolveDimensions(SimulinkModel model) throws StorageException {
		// Nested blocks are included, so blocks inside subsystems are resolved in the same pass as
		// their parents.
		List<SimulinkBlock> blocks = SimulinkUtils.listBlocksDepthFirst(model, true, true);
		// The model itself is marked visited so that walking up to a parent never tries to resolve
		// the model root as a block.
		visitedBlocks.add(model);
		resolveDimensions(blocks);
		// Defaults are only applied after the first fixpoint, so that real dimensions from
		// predecessors or successors take precedence over the empty default.
		setDefaultDimensionsForTypeLinks();
		// The second pass lets the defaulted type-linked blocks feed their dimensions into their
		// neighbours.
		resolveDimensions(blocks);
		return resolvedDimensionsForEmbeddedModels;
	}

	private void resolveDimensions(List<SimulinkBlock> blocks) throws StorageException {
		// Repeats until a full round of forward resolution, backpropagation and type-link updates
		// changes nothing in the updater.
		do {
			updater.setBlocksUpdated(false);
			for (SimulinkBlock block : blocks) {
				resolveDimensions(block);
			}
			for (SimulinkBlock block : blocks) {
				backpropagateDimensionality(block);
			}
			updateTypeLinks();

			// clear visited blocks so a new run can backpropagate successfully
			visitedBlocks.clear();
		} while (updater.hasBeenUpdated());
	}

	private void resolveDimensions(SimulinkBlock block) throws StorageException {
		// Guards against endless recursion, because checkPrecondition can call back into this
		// method for predecessors.
		if (visitedBlocks.contains(block)) {
			return;
		}
		// Blocks whose output ports are all resolved keep their dimensions; they are never
		// recomputed.
		if (!needsUpdate(block)) {
			return;
		}
		// Marked before the work starts so that cycles through checkPrecondition stop at this
		// block.
		visitedBlocks.add(block);

		if (SimulinkUtils.referencesCustomLibrary(block)) {
			resolveDimensionsForLibraryReferenceBlock(block);
		} else if (SimulinkUtils.isSubsystemReferenceBlock(block)) {
			resolveDimensionsForSubsystemReferenceBlock(block);
		} else if (block.getInPorts().isEmpty()) {
			determineDimensionsFromSuccessors(block);
		} else if (block.isOfType("Mux")) {
			determineDimensionsOfMuxBlock(block);
		} else if (block.isOfType("Demux")) {
			determineDimensionsOfDemuxBlock(block);
		} else if (dimensionDependsOnPredecessor(block)) {
			determineDimensionFromPredecessor(block);
		}
	}

	private void determineDimensionFromPredecessor(SimulinkBlock block) throws StorageException {
		checkPrecondition(block);
		Set<SimulinkMatrix> inputDimensions = resolvedDimensions.getInputDimensionalities(block);
		if (!inputDimensions.isEmpty()) {
			// Picks the dimension that all input signals can share; it is empty when the inputs
			// cannot be reconciled.
			Optional<SimulinkMatrix> largestSignalDimension = SimulinkDimensionUtils
					.getLargestCommonSignalDimension(inputDimensions);
			largestSignalDimension.ifPresent(simulinkMatrix -> updater.updateDimension(block, simulinkMatrix));
			if (largestSignalDimension.isPresent()) {
				updater.updateDimension(block, largestSignalDimension.get());
			} else {
				LOGGER.info("Encountered input signals with incompatible dimensions for block " + block.getName()
						+ " of model " + block.getModel().getName());
			}
		}
	}

	private boolean needsUpdate(SimulinkBlock block) {
		if (visitedBlocks.contains(block)) {
			return false;
		}
		if (block.getOutPorts().isEmpty()) {
			// Blocks without out ports are checked as a whole instead of port by port.
			return !resolvedDimensions.contains(block);
		}
		return !block.getOutPorts().stream()
				.map(SimulinkPortBase::getIndex)
				.allMatch(index -> resolvedDimensions.contains(block, index));
	}

	private static boolean dimensionDependsOnPredecessor(SimulinkBlock b) {
		return !b.isOfType("SubSystem");
	}

	private void determineDimensionsFromSuccessors(SimulinkBlock b) {
		List<SimulinkBlock> successors = SimulinkNavigationUtils.getNonSubsystemSuccessorBlocks(b);
		// A block that feeds nothing gets the default dimension, so it no longer counts as
		// unresolved.
		if (successors.isEmpty()) {
			updater.updateDimension(b, SimulinkMatrixFactory.createMatrixFromDimensions(DEFAULT_DIMENSION));
			return;
		}
		Set<SimulinkMatrix> possibleDimensions = new HashSet<>();
		for (SimulinkBlock successor : successors) {
			Set<SimulinkMatrix> types = resolvedDimensions.getDimensionalityForAllPorts(successor);
			// Every successor has to be known; a partial set could produce a dimension that is too
			// small, so the block waits for a later round.
			if (types.isEmpty()) {
				// we cannot compute anything yet
				return;
			}
			possibleDimensions.addAll(resolvedDimensions.getDimensionalityForAllPorts(successor));
		}
		// get the largest common matrix and assign that to the block
		Optional<SimulinkMatrix> dimension = SimulinkDimensionUtils.getLargestCommonSignalDimension(possibleDimensions);
		if (dimension.isPresent()) {
			updater.updateDimension(b, dimension.get());
			// Known dimensions flow further back, from this block to its own predecessors.
			propagateTypeToPredecessor(b, dimension.get().toDimensionFormat());
		}
	}

	private void resolveDimensionsForLibraryReferenceBlock(SimulinkBlock block) throws StorageException {
		checkPrecondition(block);
		// A reference can load several models; each one is resolved and its out-port dimensions
		// are merged onto the same block.
		List<SimulinkModel> libraryModels = libraryLoader.loadLibraryFromReferenceBlock(block);
		if (libraryModels.isEmpty()) {
			// Libraries that cannot be loaded still get a default, so the block stops being
			// revisited.
			resolvedDimensions.setInformationForBlock(block, SimulinkMatrixFactory.createMatrixFromDimensions(DEFAULT_DIMENSION));
			return;
		}
		for (SimulinkModel libraryModel : libraryModels) {
			// Reuses earlier results for the same library path, so a library referenced many times
			// builds on what is already known.
			SimulinkResolvedDimensions alreadyResolvedDimensions = getAlreadyResolvedSignalsForLibrary(libraryModel);

			SimulinkDimensionalityResolver libraryResolver = new SimulinkDimensionalityResolver(libraryModel,
					libraryLoader, alreadyResolvedDimensions, resolvedDimensionsForEmbeddedModels,
					SimulinkPropagationUtils.extractReferencedBlock(libraryModel, block.getSourceBlock()));
			// Input dimensions must be passed in before resolving, because the library's inports
			// derive their dimensions from them.
			passInformationToInPortsOfLibrary(block, libraryResolver);
			libraryResolver.resolveDimensions();
			fetchInformationFromOutPortsOfLibrary(block, libraryResolver);
			// Stored under the uniform path so that later references and the caller's result map
			// find this resolver.
			resolvedDimensionsForEmbeddedModels.put(libraryModel.getUniformPath(), libraryResolver);
		}
	}

	private void resolveDimensionsForSubsystemReferenceBlock(SimulinkBlock subsystemReferenceBlock)
			throws StorageException {
		checkPrecondition(subsystemReferenceBlock);
		List<SimulinkModel> targetModels = libraryLoader
				.loadReferencedModelFromSubsystemReferenceBlock(subsystemReferenceBlock);
		if (targetModels.isEmpty()) {
			resolvedDimensions.setInformationForBlock(subsystemReferenceBlock,
					SimulinkMatrixFactory.createMatrixFromDimensions(DEFAULT_DIMENSION));
			return;
		}
		for (SimulinkModel targetModel : targetModels) {
			SimulinkResolvedDimensions alreadyResolvedDimensions = getAlreadyResolvedSignalsForLibrary(targetModel);

			// the target model itself is passed here, so the whole model is resolved and not only a single block
			SimulinkDimensionalityResolver libraryResolver = new SimulinkDimensionalityResolver(targetModel, libraryLoader,
					alreadyResolvedDimensions, resolvedDimensionsForEmbeddedModels, targetModel);

			passInformationToInPortsOfLibrary(subsystemReferenceBlock, libraryResolver);
			libraryResolver.resolveDimensions();
			fetchInformationFromOutPortsOfLibrary(subsystemReferenceBlock, libraryResolver);
			resolvedDimensionsForEmbeddedModels.put(targetModel.getUniformPath(), libraryResolver);
		}
	}

	/**
	 * Returns an already computed {@link SimulinkResolvedDimensions} object from a given library model or a new, empty one.
	 *
	 * @param libraryModel The library model to check.
	 * @return Either a new empty or an already computed {@link SimulinkResolvedDimensions}.
	 */
	private SimulinkResolvedDimensions getAlreadyResolvedSignalsForLibrary(SimulinkModel libraryModel) {
		SimulinkDimensionalityResolver simulinkDimensionalityResolver = resolvedDimensionsForEmbeddedModels
				.get(libraryModel.getUniformPath());
		if (simulinkDimensionalityResolver == null) {
			return new SimulinkResolvedDimensions();
		}
		return simulinkDimensionalityResolver.getResolvedDimensions();
	}

	private void backpropagateDimensionality(SimulinkBlock block) {
		Set<SimulinkMatrix> dimensions = resolvedDimensions.getDimensionalityForAllPorts(block);
		// Backpropagation only happens when the block has one unambiguous dimension across all its
		// ports.
		if (dimensions.size() == 1) {
			String dimension = dimensions.stream().findFirst().get()
					.toDimensionFormat();
			propagateTypeToPredecessor(block, dimension);
		}
	}

	private void updateTypeLinks() {
		for (SimulinkBlock block : typeLinks.keySet()) {
			// Type-linked inports without known inputs fall back to the dimensions their
			// successors require.
			if (SimulinkUtils.isInport(block) && resolvedDimensions.getInputDimensionalities(block).isEmpty()) {
				determineDimensionsFromSuccessors(block);
			}
		}
	}

	private void setDefaultDimensionsForTypeLinks() {
		for (SimulinkBlock block : typeLinks.keySet()) {
			if (resolvedDimensions.getDimensionalityForAllPorts(block).isEmpty()) {
				updater.updateDimension(block, SimulinkMatrixFactory.createMatrixFromDimensions(DEFAULT_DIMENSION));
			}
		}
	}

	private void passInformationToInPortsOfLibrary(SimulinkBlock libraryBlock,
			SimulinkDimensionalityResolver libraryResolver) {
		for (SimulinkInPort inPort : libraryBlock.getInPorts()) {
			SimulinkMatrix resolvedDimension = resolvedDimensions.getInputDimensionality(libraryBlock,
					inPort.getIndex());
			// Unresolved inputs are left out, so the library resolves those inports on its own.
			if (resolvedDimension != null) {
				libraryResolver.addResolvedInPortDimension(inPort.getIndex(), resolvedDimension);
			}
		}
	}

	private void fetchInformationFromOutPortsOfLibrary(SimulinkBlock libraryBlock,
			SimulinkDimensionalityResolver libraryResolver) {
		Map<String, SimulinkMatrix> outputDimensionsOfLibrary = libraryResolver.getResolvedOutPortDimensions();
		for (Map.Entry<String, SimulinkMatrix> entry : outputDimensionsOfLibrary.entrySet()) {
			String port = entry.getKey();
			SimulinkMatrix dimension = entry.getValue();
			updater.updateDimension(libraryBlock, port, dimension);
		}
	}

	/**
	 * Resolves the dimensions of all predecessors and siblings of the given block that have no dimensions yet.
	 *
	 * @param block The input block to check
	 * @throws StorageException If a {@link SimulinkDimensionalityResolver} throws an exception.
	 */
	private void checkPrecondition(SimulinkBlock block) throws StorageException {
		// Predecessors and siblings are resolved first, so input dimensions are available when
		// this block reads them.
		List<SimulinkBlock> predecessors = SimulinkNavigationUtils.getPredecessorAndSiblingsBlocks(block);
		for (SimulinkBlock predecessor : predecessors) {
			// Null entries are skipped because the navigation list can contain gaps for
			// unconnected ports.
			if (predecessor != null && resolvedDimensions.getDimensionalityForAllPorts(predecessor).isEmpty()) {
				resolveDimensions(predecessor);
			}
		}
	}

	/**
	 * Assigns all predecessors of a block that are not resolved yet the largest common dimension of their current
	 * dimensions and the given dimension.
	 *
	 * @param block     The block from which the predecessors should gain information.
	 * @param dimension The dimension in Simulink dimension format that should be propagated.
	 */
	private void propagateTypeToPredecessor(SimulinkBlock block, String dimension) {
		List<SimulinkBlock> blocksToUpdate = new ArrayList<>();
		if (SimulinkUtils.isInport(block)) {
			// for inports, the predecessor is the block connected to the matching input port of the parent
			String port = block.getParameter("Port");
			Optional<SimulinkBlock> parentPredecessor = SimulinkNavigationUtils
					.getPredecessorBlockFromInputPort(block.getParent(), port);
			parentPredecessor.ifPresent(blocksToUpdate::add);
		} else {
			blocksToUpdate = SimulinkNavigationUtils.getPredecessors(block);
		}
		for (SimulinkBlock predecessor : blocksToUpdate) {
			// Only predecessors with no stored dimension are filled in; resolved ones are never
			// overwritten from downstream.
			if (!resolvedDimensions.contains(predecessor)) {
				Set<SimulinkMatrix> currentDimensions = resolvedDimensions
						.getDimensionalityForAllPorts(predecessor);
				// The propagated dimension is merged with the ones already known, and the largest
				// common dimension of the combination is kept.
				currentDimensions.add(SimulinkMatrixFactory.createMatrixFromDimensions(dimension));
				Optional<SimulinkMatrix> newDimensionality = SimulinkDimensionUtils
						.getLargestCommonSignalDimension(currentDimensions);
				newDimensionality.ifPresent(simulinkMatrix -> updater.updateDimension(predecessor, simulinkMatrix));
			}
		}
	}

	/**
	 * Determines the dimensionality of a Mux block from its input signals, and updates the block accordingly in {@link
	 * SimulinkResolvedDimensions}.
	 *
	 * @param block The Mux block.
	 */
	private void determineDimensionsOfMuxBlock(SimulinkBlock block) throws StorageException {
		checkPrecondition(block);
		List<SimulinkMatrix> inputDimensions = resolvedDimensions.getInputDimensionalitiesAsList(block);
		if (inputDimensions.isEmpty()) {
			// no predecessors with information => no output information
			return;
		}
		// Output width is the total of the input widths: a scalar counts 1, and a vector counts
		// its row count or, when it is a row vector, its column count. For example, inputs scalar,
		// 3x1 and 1x2 give 6.
		long sum = 0;
		for (SimulinkMatrix dimension : inputDimensions) {
			if (dimension.isScalar()) {
				sum++;
			} else {
				if (dimension.getNumberOfRows() > 0) {
					sum += dimension.getNumberOfRows();
				} else {
					sum += dimension.getNumberOfColumns();
				}
			}
		}
		SimulinkMatrix port1Dimension = resolvedDimensions.getInputDimensionality(block, "1");
		if (port1Dimension == null) {
			LOGGER.info("Input dimensionality of Mux block " + block.getName() + " in model "
					+ block.getModel().getUniformPath() + " is null.");
			return;
		}
		SimulinkMatrix outputDimension;
		// Orientation follows input port 1: a column input gives (sum, -1), otherwise (-1, sum).
		if (port1Dimension.getNumberOfRows() > 0) {
			outputDimension = new SimulinkMatrix(sum, -1);
		} else {
			outputDimension = new SimulinkMatrix(-1, sum);
		}
		resolvedDimensions.setInformationForBlock(block, outputDimension);
	}

	/**
	 * Determines the dimensionality of a Demux block from its input signals, and updates the block accordingly in {@link
	 * SimulinkResolvedDimensions}.
	 *
	 * @param block The Demux block.
	 */
	private void determineDimensionsOfDemuxBlock(SimulinkBlock block) throws StorageException {
		checkPrecondition(block);
		SimulinkMatrix inputDimension = resolvedDimensions.getInputDimensionality(block, "1");
		if (inputDimension == null) {
			return;
		}
		int remainingNumberOfOutPorts = block.getOutPorts().size();
		// The signal length is the larger extent, so a 1x6 and a 6x1 input both split 6 elements.
		long remainingSignalSize = Math.max(inputDimension.getNumberOfRows(), inputDimension.getNumberOfColumns());
		for (SimulinkOutPort port : block.getOutPorts()) {
			// each port receives an equal share of the remaining signals, plus the remainder of the division
			long newLength = (remainingSignalSize / remainingNumberOfOutPorts) +
					(remainingSignalSize % remainingNumberOfOutPorts);
			remainingSignalSize -= newLength;
			remainingNumberOfOutPorts--;
			// A length of 1 is written as -1 in the row count, matching the scalar form used
			// elsewhere in this class.
			if (newLength == 1) {
				newLength = -1;
			}
			SimulinkMatrix outputDimension = new SimulinkMatrix(newLength, -1);
			resolvedDimensions.setInformationForBlock(block, port.getIndex(), outputDimension);
		}
	}

}
