package org.solmerio.lib.simulink.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.solmerio.lib.simulink.builder.ISimulinkDataDictionaryEntry;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.builder.SimulinkModelBuilder;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.builder.SimulinkParameter;
import org.solmerio.lib.simulink.model.ReferencedBlockInfo;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.SimulinkPropagatedSignalLabels;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;

/** Utility methods for Simulink models. */
public class SimulinkUtils {

	/** The floating point data types. */
	public static final Set<String> FLOATING_POINT_TYPES = Set.of("double", "single", "half");

	private SimulinkUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Parses a model file ({@code .mdl} or {@code .slx}, by extension); library links are resolved with the given
	 * function, which returns the model for a library name (or {@code null}).
	 */
	public static SimulinkModel parseModelFromByteArray(byte[] content, String uniformPath,
			Function<String, SimulinkModel> modelResolver) throws IOException, SimulinkModelBuildingException {
		return SimulinkModelBuilder.buildModel(content, uniformPath, modelResolver);
	}

	/** Returns whether the path is a Simulink model file ({@code .mdl} or {@code .slx}). */
	public static boolean isSimulinkModelPath(String path) {
		String lower = path.toLowerCase();
		return lower.endsWith(".mdl") || lower.endsWith(".slx");
	}

	/** Returns whether the path is a data dictionary ({@code .sldd}). */
	public static boolean isSimulinkDataDictionary(String path) {
		return path.toLowerCase().endsWith(".sldd");
	}

	/** Returns the file name without folders and extension (the name models use to refer to each other). */
	public static String extractSimpleFileName(String path) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		if (dot > 0) {
			name = name.substring(0, dot);
		}
		return name;
	}

	/**
	 * Parses a MATLAB numeric array such as {@code [10, 20; 30 40]} (separators: comma, semicolon, whitespace) into
	 * its values; {@code null} and non-numeric parts give an empty or shorter array.
	 */
	public static double[] getDoubleParameterArray(@Nullable String value) {
		if (value == null) {
			return new double[0];
		}
		String inner = value.trim().replaceAll("^\\[|\\]$", "").trim();
		if (inner.isEmpty()) {
			return new double[0];
		}
		List<Double> values = new ArrayList<>();
		for (String part : inner.split("[\\s,;]+")) {
			try {
				values.add(Double.parseDouble(part));
			} catch (NumberFormatException e) {
				// not a number (e.g. a variable name); skipped
			}
		}
		return values.stream().mapToDouble(Double::doubleValue).toArray();
	}

	/**
	 * Lists all blocks below the given block in depth-first order (the block itself excluded). The contents of
	 * masked subsystems and of Stateflow blocks are only listed if requested.
	 */
	public static List<SimulinkBlock> listBlocksDepthFirst(SimulinkBlock block, boolean includeMaskedSubsystemContent,
			boolean includeStateflowBlockContent) {
		List<SimulinkBlock> result = new ArrayList<>();
		collectBlocks(block, includeMaskedSubsystemContent, includeStateflowBlockContent, result);
		return result;
	}

	/** Collects the sub blocks recursively. */
	private static void collectBlocks(SimulinkBlock block, boolean includeMaskedSubsystemContent,
			boolean includeStateflowBlockContent, List<SimulinkBlock> result) {
		for (SimulinkBlock subBlock : block.getSubBlocks()) {
			result.add(subBlock);
			if (!includeMaskedSubsystemContent && isMaskedSubsystem(subBlock)
					|| !includeStateflowBlockContent && subBlock instanceof StateflowBlock) {
				continue;
			}
			collectBlocks(subBlock, includeMaskedSubsystemContent, includeStateflowBlockContent, result);
		}
	}

	/** Lists the blocks of the given types below the block (see {@link #listBlocksDepthFirst}). */
	public static List<SimulinkBlock> listBlocksOfTypesDepthFirst(SimulinkBlock block, Set<String> types,
			boolean includeMaskedSubsystemContent, boolean includeStateflowBlockContent) {
		return listBlocksDepthFirst(block, includeMaskedSubsystemContent, includeStateflowBlockContent).stream()
				.filter(subBlock -> types.contains(subBlock.getType())).toList();
	}

	/** Returns whether the block is a subsystem. */
	public static boolean isSubsystem(@Nullable SimulinkBlock block) {
		return block != null && block.isOfType("SubSystem");
	}

	/** Returns whether the block is a subsystem directly containing a For Iterator or While Iterator block. */
	public static boolean isForOrWhileIteratorSubsystem(SimulinkBlock block) {
		return isSubsystem(block) && block.getSubBlocks().stream()
				.anyMatch(subBlock -> subBlock.isOfType("ForIterator") || subBlock.isOfType("WhileIterator"));
	}

	/** Returns whether the block is a masked subsystem (a subsystem with a mask). */
	public static boolean isMaskedSubsystem(SimulinkBlock block) {
		return isSubsystem(block) && !(block instanceof StateflowBlock)
				&& ("on".equals(block.getParameter("Mask")) || block.getDeclaredParameter("MaskType") != null);
	}

	/** Returns whether the block is an Inport block. */
	public static boolean isInport(SimulinkBlock block) {
		return block.isOfType("Inport");
	}

	/** Returns whether the block is an Outport block. */
	public static boolean isOutport(SimulinkBlock block) {
		return block.isOfType("Outport");
	}

	/** Returns whether the block is a From block. */
	public static boolean isFromBlock(SimulinkBlock block) {
		return block.isOfType("From");
	}

	/** Returns the {@code Port} parameter of an Inport or Outport block, "1" if not set. */
	public static String getPortParameterOrDefault(SimulinkBlock block) {
		String port = block.getParameter("Port");
		if (port == null) {
			return "1";
		}
		return port;
	}

	/** Returns the source type for library links and masked blocks that have one, otherwise the block type. */
	public static String getTypeOrSourceType(SimulinkBlock block) {
		String sourceType = block.getSourceType();
		if (sourceType != null && !sourceType.isEmpty() && (block.isOfType("Reference") || block.isOfType("SubSystem")
				|| block.isOfType("S-Function"))) {
			return sourceType;
		}
		return String.valueOf(block.getType());
	}

	/** The libraries shipped with Simulink and its toolboxes (references into them are no custom libraries). */
	private static final Set<String> STANDARD_LIBRARIES = Set.of("simulink", "simulink_extras", "sflib", "eml_lib",
			"dspsigops", "dspsrcs4", "dspsnks4", "dspmathops", "dsparch4", "dspbuff3", "dspstat3", "commblksrcs",
			"fixpt_lib", "fixpt_lib_4", "powerlib", "Simulink", "simulink3");

	/** The block types making a subsystem conditionally executed. */
	private static final Set<String> CONDITION_PORT_TYPES = Set.of("EnablePort", "TriggerPort", "ActionPort",
			"ResetPort");

	/** Returns the block driving the in port (the block of the connected out port), or {@code null}. */
	public static @Nullable SimulinkBlock getConnectedBlock(SimulinkInPort inPort) {
		SimulinkOutPort outPort = getConnectedOutPort(inPort);
		if (outPort == null) {
			return null;
		}
		return outPort.getBlock();
	}

	/** Returns the out port connected to the in port, or {@code null}. */
	public static @Nullable SimulinkOutPort getConnectedOutPort(@Nullable SimulinkInPort inPort) {
		if (inPort == null || inPort.getLine() == null) {
			return null;
		}
		return inPort.getLine().getSrcPort();
	}

	/** Returns the blocks the out port's lines lead to. */
	public static List<SimulinkBlock> getConnectedBlocks(SimulinkOutPort outPort) {
		List<SimulinkBlock> blocks = new ArrayList<>();
		for (SimulinkLine line : outPort.getLines()) {
			if (line.getDstPort() != null) {
				blocks.add(line.getDstPort().getBlock());
			}
		}
		return blocks;
	}

	/** Returns the full name (path in the model) of the block. */
	public static String getFullName(SimulinkBlock block) {
		return block.getId();
	}

	/** Returns the number of blocks in the model, masked subsystem content included, Stateflow internals not. */
	public static int getBlockCount(SimulinkModel model) {
		return listBlocksDepthFirst(model, true, false).size();
	}

	/** Returns the given blocks' ancestors (parents up to the model). */
	public static Set<SimulinkBlock> calculateParentSet(Set<SimulinkBlock> blocks) {
		Set<SimulinkBlock> parents = new LinkedHashSet<>();
		for (SimulinkBlock block : blocks) {
			for (SimulinkBlock parent = block.getParent(); parent != null; parent = parent.getParent()) {
				parents.add(parent);
			}
		}
		return parents;
	}

	/** Returns the block with the given {@code SID} anywhere in the model, or {@code null}. */
	public static @Nullable SimulinkBlock findBlockBySidRecursive(SimulinkModel model, String sid) {
		for (SimulinkBlock block : listBlocksDepthFirst(model, true, true)) {
			if (sid.equals(block.getParameter("SID"))) {
				return block;
			}
		}
		return null;
	}

	/** Returns the entry with the given name from the first data dictionary having one. */
	public static Optional<ISimulinkDataDictionaryEntry> findDataDictionaryEntry(
			List<SimulinkDataDictionary> dictionaries, String name) {
		for (SimulinkDataDictionary dictionary : dictionaries) {
			Optional<ISimulinkDataDictionaryEntry> entry = dictionary.findEntry(name);
			if (entry.isPresent()) {
				return entry;
			}
		}
		return Optional.empty();
	}

	/** Returns the entry of the given type with the given name from the data dictionaries. */
	public static <T extends ISimulinkDataDictionaryEntry> Optional<T> findDataDictionaryEntry(
			List<SimulinkDataDictionary> dictionaries, String name, Class<T> type) {
		for (SimulinkDataDictionary dictionary : dictionaries) {
			Optional<ISimulinkDataDictionaryEntry> entry = dictionary.findEntry(name);
			if (entry.isPresent() && type.isInstance(entry.get())) {
				return Optional.of(type.cast(entry.get()));
			}
		}
		return Optional.empty();
	}

	/** Returns the names of the entries of the given type in any of the data dictionaries. */
	public static Set<String> getAllNamesOfDictionaryType(List<SimulinkDataDictionary> dictionaries,
			Class<? extends ISimulinkDataDictionaryEntry> type) {
		Set<String> names = new HashSet<>();
		for (SimulinkDataDictionary dictionary : dictionaries) {
			dictionary.getEntries().stream().filter(type::isInstance).map(ISimulinkDataDictionaryEntry::getName)
					.forEach(names::add);
		}
		return names;
	}

	/** Returns the names of the parameter objects in the model workspace. */
	public static Collection<String> getSimulinkParameterNames(SimulinkModel model) {
		return model.modelWorkspace.getEntries().stream().filter(SimulinkParameter.class::isInstance)
				.map(ISimulinkDataDictionaryEntry::getName).toList();
	}

	/** Returns the Inport blocks directly inside the subsystem. */
	public static List<SimulinkBlock> getAllInportPortBlocks(SimulinkBlock subsystem) {
		return subsystem.getSubBlocks().stream().filter(SimulinkUtils::isInport).toList();
	}

	/** Returns the Inport blocks inside the subsystem for the port with the given index (bus element ports share one). */
	public static List<SimulinkBlock> findInPortBlocks(@Nullable SimulinkBlock subsystem, String portIndex) {
		if (subsystem == null) {
			return List.of();
		}
		return getAllInportPortBlocks(subsystem).stream()
				.filter(block -> portIndex.equals(getPortParameterOrDefault(block))).toList();
	}

	/** Returns the Outport block inside the subsystem for the port with the given index. */
	public static Optional<SimulinkBlock> findOutPortBlock(SimulinkBlock subsystem, String portIndex) {
		return subsystem.getSubBlocks().stream()
				.filter(block -> isOutport(block) && portIndex.equals(getPortParameterOrDefault(block))).findFirst();
	}

	/** Returns the Outport block inside the out port's subsystem that feeds the out port, or {@code null}. */
	public static @Nullable SimulinkBlock getSubsystemOutportBlockFromOutport(SimulinkOutPort outPort) {
		return findOutPortBlock(outPort.getBlock(), outPort.getIndex()).orElse(null);
	}

	/** Returns the in port of the enclosing subsystem that an Inport block stands for, or {@code null}. */
	public static @Nullable SimulinkInPort getInportFromSubsystemInportBlock(SimulinkBlock inportBlock) {
		SimulinkBlock parent = inportBlock.getParent();
		if (parent == null) {
			return null;
		}
		return parent.getInPort(getPortParameterOrDefault(inportBlock));
	}

	/**
	 * Returns the in port of the enclosing subsystem that an Inport block stands for; {@code null} for Inport blocks
	 * at model level.
	 */
	public static @Nullable SimulinkInPort resolveInportOfSubsystemInportBlock(SimulinkBlock inportBlock) {
		if (!isInport(inportBlock) || inportBlock.getParent() instanceof SimulinkModel) {
			return null;
		}
		return getInportFromSubsystemInportBlock(inportBlock);
	}

	/** Returns the name of the out port's signal, else the label propagated to it, or {@code null}. */
	public static @Nullable String getPropagatedSignalName(SimulinkOutPort outPort,
			SimulinkPropagatedSignalLabels propagatedSignalLabels) {
		Optional<String> signalName = outPort.getSignalName();
		if (signalName.isPresent() && !signalName.get().isEmpty()) {
			return signalName.get();
		}
		return propagatedSignalLabels.getPropagatedOutputSignalLabelsForBlock(outPort.getBlock(), outPort.getIndex());
	}

	/** Returns whether the block takes its dimensions from its input ({@code PortDimensions} unset or -1). */
	public static boolean inheritsDimension(SimulinkBlock block) {
		String dimensions = block.getParameter("PortDimensions");
		return dimensions == null || "-1".equals(dimensions.trim());
	}

	/** Returns whether the block or one of its ancestors is commented out ({@code Commented} "on" or "through"). */
	public static boolean isCommentedBlock(SimulinkBlock block) {
		for (SimulinkBlock current = block; current != null; current = current.getParent()) {
			String commented = current.getParameter("Commented");
			if ("on".equals(commented) || "through".equals(commented)) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the block is a conditionally executed subsystem (with an enable, trigger, action or reset port). */
	public static boolean isConditionalSubsystem(SimulinkBlock block) {
		return isSubsystem(block) && block.getSubBlocks().stream()
				.anyMatch(subBlock -> CONDITION_PORT_TYPES.contains(subBlock.getType()));
	}

	/** Returns whether the block is a non-virtual subsystem: atomic or conditionally executed. */
	public static boolean isNonVirtualSubsystem(SimulinkBlock block) {
		return isSubsystem(block) && ("on".equals(block.getParameter("TreatAsAtomicUnit"))
				|| block instanceof StateflowBlock || isConditionalSubsystem(block));
	}

	/** Returns whether the block is a subsystem reference (a subsystem naming a {@code ReferencedSubsystem}). */
	public static boolean isSubsystemReferenceBlock(SimulinkBlock block) {
		String referenced = block.getParameter("ReferencedSubsystem");
		return isSubsystem(block) && referenced != null && !referenced.isBlank();
	}

	/** Returns whether the block is a variant subsystem ({@code Variant} "on"). */
	public static boolean isVariantSubsystem(SimulinkBlock block) {
		return isSubsystem(block) && "on".equals(block.getParameter("Variant"));
	}

	/** Returns whether the user sees the block in the editor: blocks inside Stateflow blocks are internal. */
	public static boolean isUserVisible(SimulinkBlock block) {
		for (SimulinkBlock parent = block.getParent(); parent != null; parent = parent.getParent()) {
			if (parent instanceof StateflowBlock) {
				return false;
			}
		}
		return true;
	}

	/** Returns whether the block is a library link into a library that is not shipped with Simulink. */
	public static boolean referencesCustomLibrary(SimulinkBlock block) {
		ReferencedBlockInfo info = block.getReferencedBlockInfo();
		return block.isOfType("Reference") && info != null && !STANDARD_LIBRARIES.contains(info.getLibraryName());
	}
}
