package com.melnevo.index.dependencies.simulink;

import com.melnevo.index.resource.SimulinkDataDictionaryIndex;
import com.melnevo.index.resource.SimulinkDataDictionaryIndex.ShallowSimulinkBusElement;
import com.melnevo.index.resource.SimulinkModelInfoIndex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionaryParser;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Contains Simulink models parsing related utility functions */
public class SimulinkParsingAndDependencyUtils {

	/** Gets the Simulink type inside the file at the given uniform path */
	/* package */ static String getSimulinkType(String uniformPath) {
		// Drops the text after the last dot, so "a/b/Model.slx" yields "a/b/Model"; a path without
		// a dot is left as is.
		return StringUtils.removeLastPart(uniformPath, '.');
	}

	/**
	 * Gets the referenced path for a given block id. If convertToType is true, then the method returns the Simulink
	 * type of the first found uniform path instead of the path itself. Returns null if no uniform path is found.
	 */
	/* package */ static String getReferencedPath(String blockId, SimulinkModelInfoIndex modelInfoIndex,
			boolean convertToType) throws StorageException {
		// When several files define the block id, only the first listed path is used.
		List<String> uniformPaths = modelInfoIndex.getUniformPathsForBlockId(blockId);
		if (uniformPaths.isEmpty()) {
			return null;
		}
		if (convertToType) {
			return getSimulinkType(uniformPaths.get(0));
		}
		return uniformPaths.get(0);
	}

	/** Get the next signal receiving blocks of an outport block inside a SubSystem */
	/* package */ static List<SimulinkBlock> getNextBlocksOutsideSubSystem(SimulinkBlock outPortInsideSubSystem) {
		// The "Port" parameter of an Outport block is the number of the matching out port on the
		// enclosing SubSystem.
		String outPortNumber = outPortInsideSubSystem.getParameter("Port");

		// Here the out port corresponds exclusively to this outport block
		SimulinkOutPort correspondingSubSystemOutPort = outPortInsideSubSystem.getParent().getOutPort(outPortNumber);

		// A missing out port on the parent means the signal leaves nowhere, so nothing is reached.
		if (correspondingSubSystemOutPort == null) {
			return Collections.emptyList();
		}
		Set<SimulinkLine> propagatedSignals = correspondingSubSystemOutPort.getLines();

		if (propagatedSignals.size() == 0) {
			return Collections.emptyList();
		}

		List<SimulinkBlock> dstBlocks = new ArrayList<>();
		for (SimulinkLine signal : propagatedSignals) {
			SimulinkInPort dstPort = signal.getDstPort();
			// Lines that are not connected to a destination are skipped.
			if (dstPort == null) {
				continue;
			}

			SimulinkBlock dstBlock = dstPort.getBlock();

			// A SubSystem destination is replaced by the Inport block inside it, so the result
			// never holds a SubSystem block itself.
			if (dstBlock.isOfType("SubSystem")) {
				// Here we are again traversing a subSystem, and this is also a
				// 1 to 1 relation between a SubSystem in port and the Inports inside the subSystem
				Optional<SimulinkBlock> nextBlock = getNextBlockInsideSubSystem(signal);
				nextBlock.ifPresent(dstBlocks::add);
			} else {
				// If the signal receiving block is not a subSystem, just add the block
				dstBlocks.add(dstBlock);
			}
		}
		// Empty if no connected line leads to a block; at most one block is added per line.
		return dstBlocks;
	}

	/** Get the previous signal propagating block that is outside of a SubSystem */
	/* package */ static SimulinkBlock getPreviousBlockOutsideSubSystem(SimulinkBlock inPortInsideSubSystem) {

		// The "Port" parameter of an Inport block is the number of the matching in port on the
		// enclosing SubSystem.
		String inPortNumber = inPortInsideSubSystem.getParameter("Port");

		// Here the in port corresponds exclusively to this in port
		SimulinkInPort correspondingSubSystemInPort = inPortInsideSubSystem.getParent().getInPort(inPortNumber);

		if (correspondingSubSystemInPort == null) {
			return null;
		}

		// An in port has at most one incoming line, so there is a single predecessor or none.
		SimulinkLine incomingLine = correspondingSubSystemInPort.getLine();

		if (incomingLine == null) {
			return null;
		}
		SimulinkOutPort srcPort = incomingLine.getSrcPort();

		if (srcPort == null) {
			return null;
		}

		SimulinkBlock srcBlock = srcPort.getBlock();

		// A SubSystem source is replaced by the Outport block inside it, so callers never get a
		// SubSystem back from here.
		if (srcBlock.isOfType("SubSystem")) {
			// Here we are again traversing a subSystem, and this is also a
			// 1 to 1 relation between a SubSystem out port and the Outports inside the subSystem
			Optional<SimulinkBlock> nextBlock = getPreviousBlockInsideSubSystem(incomingLine);
			return nextBlock.orElse(null);
		} else {
			// If the incoming block for the subSystem is not a subsystem, just return it
			return srcBlock;
		}
	}

	/** Get the first block inside a Subsystem that receives the signal */
	/* package */ static Optional<SimulinkBlock> getNextBlockInsideSubSystem(SimulinkLine signalWithSubSystemDst) {
		SimulinkInPort dstPort = signalWithSubSystemDst.getDstPort();

		if (dstPort == null) {
			return Optional.empty();
		}
		// The port index is compared as a string with the Inport's "Port" parameter, so "1" and
		// "01" do not match.
		String portIndex = dstPort.getIndex();
		return dstPort.getBlock().getSubBlocks().stream().filter(block -> SimulinkUtils.isInport(block)
				&& Objects.equals(block.getParameter("Port"), portIndex)).findFirst();
	}

	/** Get the last block inside a subSystem that sends the line to outside the subSystem */
	private static Optional<SimulinkBlock> getPreviousBlockInsideSubSystem(SimulinkLine signalWithSubSystemSrc) {

		SimulinkOutPort srcPort = signalWithSubSystemSrc.getSrcPort();
		if (srcPort == null) {
			return Optional.empty();
		}
		String portIndex = srcPort.getIndex();
		// Outport blocks without a "Port" parameter throw here, unlike the null-tolerant Inport
		// lookup above.
		return srcPort.getBlock().getSubBlocks().stream()
				.filter(block -> block.isOfType("Outport") && block.getParameter("Port").equals(portIndex)).findFirst();
	}

	/** Returns whether the block is a SubSystem with a non-empty ancestor block. */
	/* package */ static boolean isDisabledLibrary(SimulinkBlock block) {
		// An empty or missing AncestorBlock counts as not disabled.
		return block.isOfType("SubSystem") && !StringUtils.emptyIfNull(block.getParameter("AncestorBlock")).isEmpty();
	}


	/** Parse dictionary from bytes. */
	public static SimulinkDataDictionary parseDataDictionaryFromData(String uniformPath, byte[] bytes)
			throws IOException, SimulinkModelBuildingException {
		// Both the stream and the parser are closed even when parsing throws.
		try (ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
				SimulinkDataDictionaryParser dictionaryParser = new SimulinkDataDictionaryParser(inputStream, uniformPath)) {
			return dictionaryParser.parse();
		}
	}

	/** Resolves the block referenced by the given reference block, or null if it cannot be found. */
	/* package */ static SimulinkBlock getBlockReferencedBy(SimulinkBlock referenceBlock,
			SimulinkModelInfoIndex simulinkModelInfoIndex, LazyModelLoader modelLoader) throws StorageException {
		String sourceBlockId = referenceBlock.getSourceBlock();

		// Libraries that are disabled apply the ancestor block
		if (isDisabledLibrary(referenceBlock)) {
			// Overrides the SourceBlock, so a disabled library resolves to its ancestor.
			sourceBlockId = referenceBlock.getParameter("AncestorBlock");
		}

		if (sourceBlockId == null) {
			return null;
		}
		// The $bdroot token may be used in the model path.
		// In that case the referencedBlockInfo is used as the source id.
		if (sourceBlockId.startsWith("$bdroot/")) {
			// The "$bdroot/" path cannot be looked up directly, so the name from the referenced
			// block info is used instead.
			sourceBlockId = referenceBlock.getReferencedBlockInfo().getBlockName();
		}

		String referencedModelPath = getReferencedPath(sourceBlockId, simulinkModelInfoIndex, false);
		// A null path, when no file defines the block, is passed to the loader, which decides
		// whether a model exists.
		Optional<SimulinkModel> model = modelLoader.getModelByUniformPath(referencedModelPath);
		if (!model.isPresent()) {
			return null;
		}
		SimulinkBlock sourceBlock = model.get();
		// The first segment names the model itself, so walking starts at index 1; e.g. "lib/A/B"
		// visits A, then B.
		String[] sourceBlockPath = sourceBlockId.split("/");
		for (int i = 1; i < sourceBlockPath.length && sourceBlock != null; i++) {
			sourceBlock = sourceBlock.getSubBlock(sourceBlockPath[i]);
		}
		// Null as soon as any path segment is not found.
		return sourceBlock;
	}

	/**
	 * Restricts the given signals to those allowed to pass the bus of the given bus creator block. Clears the signals
	 * if no signal is allowed to pass.
	 */
	/* package */ static Set<ShallowSimulinkBusElement> updatePropagatedSignals(SimulinkBlock busCreatorBlock,
			Set<ShallowSimulinkBusElement> signalsFromLibrary,
			SimulinkDataDictionaryIndex simulinkDataDictionaryIndex) throws StorageException {
		// E.g. "Bus: MyBus " becomes "MyBus"; a type without the prefix is only trimmed.
		String busName = StringUtils.stripPrefix(SimulinkDataTypeUtils.getUnresolvedOutputDataType(busCreatorBlock),
				"Bus: ").trim();
		List<ShallowSimulinkBusElement> allowedToPass = null;
		// An inherited bus type places no restriction, so every incoming signal is allowed.
		if ("Inherit: auto".equals(busName)) {
			allowedToPass = new ArrayList<>(signalsFromLibrary);
		} else {
			allowedToPass = simulinkDataDictionaryIndex.getSignalsOnBus(busName);
		}

		if (allowedToPass == null || allowedToPass.isEmpty()) {
			// Clears the caller's set in place, so the caller also sees it empty.
			signalsFromLibrary.clear();
		} else {
			List<ShallowSimulinkBusElement> signalsCopy = new ArrayList<>(signalsFromLibrary);
			// This branch returns a new set and leaves the caller's set unchanged, unlike the
			// clearing branch.
			signalsFromLibrary = allowedToPass.stream().filter(signalsCopy::contains).collect(Collectors.toSet());
		}
		return signalsFromLibrary;
	}

	/**
	 * Gets a signals data type for a given source block. Can correctly acquire outputTypes for BusSelectors
	 * dependent on the given input signal index.
	 *
	 * @param lineSrcPortIndex needed for busSelectors only - otherwise it won't be used!
	 */
	/* package */static String getSignalOutDataTypeForBlock(SimulinkBlock block, String lineSrcPortIndex) {
		String dataType = SimulinkDataTypeUtils.getUnresolvedOutputDataType(block);

		if (block.isOfType("BusSelector")) {
			String signals = block.getParameter("OutputSignals");

			if (signals != null) {
				// The source port index is 1-based, so port "2" picks the second comma-separated
				// entry; entries keep their spaces, and a bad index throws.
				return signals.split(",")[Integer.parseInt(lineSrcPortIndex) - 1];
			}
		} else if (dataType != null && (!dataType.equals("Inherit: auto") || block.isOfType("Reference"))) {
			return StringUtils.stripPrefix(dataType, "Bus: ").trim();
		}
		return null;
	}
}
