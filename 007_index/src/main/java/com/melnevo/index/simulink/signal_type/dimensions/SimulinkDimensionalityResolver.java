/*
 * Resolves signal dimensions for one Simulink model, or for the subtree under an analysis root
 * block, and collects the results for embedded models. resolveDimensions runs in a fixed order. It
 * extracts dimension links from the root and resolves source blocks. It then writes
 * caller-supplied inport dimensions onto inport blocks and propagates from inputs. Last, it lifts
 * outport dimensions onto the parent block. Every step writes into one shared
 * SimulinkResolvedDimensions.
 */
package com.melnevo.index.simulink.signal_type.dimensions;

import com.google.common.collect.Multimap;
import com.melnevo.index.simulink.signal_type.SimulinkLibraryLoader;
import com.melnevo.index.simulink.signal_type.SimulinkPropagationUtils;
import com.melnevo.index.simulink.signal_type.SimulinkTypeLink;
import com.melnevo.index.simulink.signal_type.SimulinkTypeLinkExtractor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkMatrix;
import org.solmerio.lib.simulink.model.SimulinkMatrixFactory;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkResolvedDimensions;
import org.solmerio.lib.simulink.util.SimulinkUtils;

public class SimulinkDimensionalityResolver {

	private static final Logger LOGGER = LogManager.getLogger();
	private final SimulinkResolvedDimensions resolvedDimensions;
	private final SimulinkModel model;
	private final SimulinkLibraryLoader libraryLoader;
	/**
	 * Keyed by the uniform path of an embedded model. resolveDimensions fills the map that was
	 * passed in, in place, and each entry adds its own resolved dimensions to the result.
	 */
	private final Map<String, SimulinkDimensionalityResolver> dimensionsForEmbeddedModels;
	/**
	 * Filled through addResolvedInPortDimension and keyed by port parameter. Entries must be added
	 * before resolveDimensions, because they are read only while inports are initialised.
	 */
	private final Map<String, SimulinkMatrix> resolvedInPortDimensions = new HashMap<>();
	/**
	 * Keyed by outport port parameter and filled at the end of resolveDimensions; the getter
	 * returns this map itself.
	 */
	private final Map<String, SimulinkMatrix> resolvedOutPortDimensions = new HashMap<>();
	private final SimulinkBlock referencedBlock;

	public SimulinkDimensionalityResolver(SimulinkModel model, SimulinkLibraryLoader libraryLoader) {
		this(model, libraryLoader, new SimulinkResolvedDimensions());
	}

	public SimulinkDimensionalityResolver(SimulinkModel model, SimulinkLibraryLoader libraryLoader,
			SimulinkResolvedDimensions resolvedDimensions) {
		this(model, libraryLoader, resolvedDimensions, new HashMap<>());
	}

	public SimulinkDimensionalityResolver(SimulinkModel model, SimulinkLibraryLoader libraryLoader,
			SimulinkResolvedDimensions resolvedDimensions,
			Map<String, SimulinkDimensionalityResolver> dimensionsForEmbeddedModels) {
		// Without an explicit root, the analysis root comes from
		// SimulinkPropagationUtils.extractReferencedBlock with a null second argument.
		this(model, libraryLoader, resolvedDimensions, dimensionsForEmbeddedModels,
				SimulinkPropagationUtils.extractReferencedBlock(model, null));
	}

	public SimulinkDimensionalityResolver(SimulinkModel model, SimulinkLibraryLoader libraryLoader,
			SimulinkResolvedDimensions resolvedDimensions,
			Map<String, SimulinkDimensionalityResolver> dimensionsForEmbeddedModels,
			@NonNull SimulinkBlock analysisRootBlock) {
		this.model = model;
		this.libraryLoader = libraryLoader;
		this.resolvedDimensions = resolvedDimensions;
		this.dimensionsForEmbeddedModels = dimensionsForEmbeddedModels;
		this.referencedBlock = analysisRootBlock;
	}

	/**
	 * Resolves the dimensions for all blocks of the model.
	 */
	public Map<String, SimulinkResolvedDimensions> resolveDimensions() throws StorageException {
		Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks = new SimulinkTypeLinkExtractor(referencedBlock)
				.extractDimensionLinks();
		SimulinkDimensionUpdater updater = new SimulinkDimensionUpdater(resolvedDimensions, typeLinks);
		SimulinkResolveDimensionsOfSourceBlocks resolver = new SimulinkResolveDimensionsOfSourceBlocks(updater);
		// Source blocks are resolved first, through the same updater and links, so the input
		// resolver starts from their dimensions.
		resolver.resolveDimensionality(model);

		initializeInPortDimensions();
		SimulinkDimensionalityResolverFromInput inputResolver = new SimulinkDimensionalityResolverFromInput(
				libraryLoader, resolvedDimensions, updater, typeLinks, dimensionsForEmbeddedModels);
		// The input resolver's results are merged into the shared map so that fetchResult includes
		// them.
		dimensionsForEmbeddedModels.putAll(inputResolver.resolveDimensions(model));
		// Outport dimensions are read only after propagation has filled resolvedDimensions; if
		// read earlier, outports without a dimension would be skipped with a warning.
		setResolvedOutPortDimensions();

		return fetchResult();
	}

	public Map<String, SimulinkMatrix> getResolvedOutPortDimensions() {
		return resolvedOutPortDimensions;
	}

	public void addResolvedInPortDimension(String portIndex, SimulinkMatrix resolvedDimension) {
		resolvedInPortDimensions.put(portIndex, resolvedDimension);
	}

	private void initializeInPortDimensions() {
		for (SimulinkBlock inPortBlock : SimulinkUtils.listBlocksDepthFirst(referencedBlock, true, true)) {
			if (SimulinkUtils.isInport(inPortBlock)) {
				String port = SimulinkUtils.getPortParameterOrDefault(inPortBlock);
				// Inports with no supplied dimension for their port keep whatever information they
				// already hold.
				if (resolvedInPortDimensions.containsKey(port)) {
					SimulinkMatrix matrix = resolvedInPortDimensions.get(port);
					resolvedDimensions.setInformationForBlock(inPortBlock, matrix);
				}
			}
		}
	}

	/** Calculates the port dimension for every outport block and sets it on the port of the parent block. */
	private void setResolvedOutPortDimensions() {
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(referencedBlock, true, true)) {
			// Outports nested below the model always qualify. Outports directly under the model
			// qualify only when the model is a library or when the analysis root is the model
			// itself.
			if (SimulinkUtils.isOutport(block) && (block.getParent() != model || model.isLibraryModel()
					|| this.referencedBlock == this.model)) {
				var port = SimulinkUtils.getPortParameterOrDefault(block);
				var dimensionalityForPortsInBlock = new ArrayList<>(
						resolvedDimensions.getDimensionalityForAllPorts(block));
				if (dimensionalityForPortsInBlock.isEmpty()) {
					LOGGER.warn("Port dimensionality could not be determined for block {} in {}. Skipping it.",
							block.buildQualifiedName(), model.getUniformPath());
					continue;
				}
				// Only the first dimension listed for the block is used; with two candidates, the
				// second is ignored.
				resolvedOutPortDimensions.put(port, dimensionalityForPortsInBlock.get(0));
				String portNumber = SimulinkUtils.getPortParameterOrDefault(block);
				String dimension = dimensionalityForPortsInBlock.get(0).toDimensionFormat();
				// The same dimension is also recorded on the parent block at the outport's port
				// number, as a matrix rebuilt from its dimension string.
				resolvedDimensions.setInformationForBlock(block.getParent(), portNumber,
						SimulinkMatrixFactory.createMatrixFromDimensions(dimension));
			}
		}
	}

	private Map<String, SimulinkResolvedDimensions> fetchResult() {
		Map<String, SimulinkResolvedDimensions> results = new HashMap<>();
		// The model's own dimensions are keyed by its uniform path, and each embedded resolver
		// adds its dimensions under its own path.
		results.put(model.getUniformPath(), this.resolvedDimensions);
		dimensionsForEmbeddedModels.forEach((uniformPathChildren, analysis) -> {
			results.put(uniformPathChildren, analysis.resolvedDimensions);
		});
		return results;
	}

	public SimulinkResolvedDimensions getResolvedDimensions() {
		return resolvedDimensions;
	}
}
