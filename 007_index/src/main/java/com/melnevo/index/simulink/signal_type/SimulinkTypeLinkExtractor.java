package com.melnevo.index.simulink.signal_type;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.datahandler.GotoFromResolver;
import org.solmerio.lib.simulink.model.datahandler.ModelDataHandler;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Class to extract a map that maps types like {@link SimulinkBlock}s to all {@link SimulinkTypeLink}s that depend on
 * them. The mechanism to extract such links differs for {@code InheritAutoTypeBlocks} and {@code GotoFromBlocks}
 * (special handling of {@code Goto} and {@code From}, {@code Inport} and {@code Outport} blocks).
 */
public class SimulinkTypeLinkExtractor {

	/**
	 * Set of block types for which the actual signal label may differ from the propagated label. Therefore, we may need
	 * to consider the actual signal label separately.
	 */
	public static final Set<String> BLOCK_TYPES_ACCEPTING_PROPAGATED_SIGNAL_LABEL = Set.of(
			"Goto",
			"From",
			"FunctionCallSplit",
			"SignalSpecification",
			"SubSystem",
			"Inport",
			"Outport");

	/** Map that maps types like {@link SimulinkBlock}s to all {@link SimulinkTypeLink}s that depend on them. */
	private final Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks = ArrayListMultimap.create();

	/** The root block of the Simulink model/library. */
	private final SimulinkBlock rootBlock;

	/** {@link GotoFromResolver} of the root block. */
	private final GotoFromResolver gotoFromResolver;

	/** Constructor. */
	public SimulinkTypeLinkExtractor(SimulinkBlock rootBlock) {
		this.rootBlock = rootBlock;
		this.gotoFromResolver = ModelDataHandler.createGotoFromResolver(rootBlock);
	}

	/** Extracts and returns all type links for {@code InheritAutoType} blocks. */
	public Multimap<SimulinkBlock, SimulinkTypeLink> extractInheritAutoTypeLinks() {
		// All three extract methods add into the same multimap, so calling more than one on an
		// instance merges their links.
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(rootBlock, true, true)) {
			if (SimulinkDataTypeUtils.hasAutoOrImplicitTypeInheritance(block)) {
				extractTypeLinks(block);
			}
			if (block.isOfType("Outport")) {
				extractSpecialLinksForOutport(block);
			}
		}
		return typeLinks;
	}

	/** Extracts and returns all type links for blocks that inherit their output signal label from inputs or actions. */
	public Multimap<SimulinkBlock, SimulinkTypeLink> extractSignalLabelTypeLinks() {

		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(rootBlock, true, true)) {
			if (BLOCK_TYPES_ACCEPTING_PROPAGATED_SIGNAL_LABEL.contains(block.getType())) {
				extractTypeLinks(block);
			}
			if (block.isOfType("Outport")) {
				extractSpecialLinksForOutport(block);
			}
		}
		return typeLinks;
	}

	/** Extracts and returns all links for blocks that inherit their dimensions. */
	public Multimap<SimulinkBlock, SimulinkTypeLink> extractDimensionLinks() {

		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(rootBlock, true, true)) {
			if (SimulinkUtils.inheritsDimension(block)) {
				extractTypeLinks(block);
			}
			if (block.isOfType("Outport")) {
				extractSpecialLinksForOutport(block);
			}
		}
		return typeLinks;
	}

	/** Computes and registers Simulink type links for the given Simulink block. */
	private void extractTypeLinks(SimulinkBlock block) {
		addLinkFromPredecessors(block);
		addLinkFromPredecessorToInport(block);
		addLinkToShadowInports(block);
	}

	/** Extracts and registers special links for outports. */
	private void extractSpecialLinksForOutport(SimulinkBlock outportBlock) {
		addLinksForOutportBlock(outportBlock);
		addStateflowLinks(outportBlock);
	}

	/**
	 * Adds a typeLink from all predecessors of the given block.
	 * <p>
	 * Additionally, if the predecessors are Sub Systems, their corresponding outport blocks are used as senders. This
	 * allows us to propagate a possible dimension change through a Sub System.
	 */
	private void addLinkFromPredecessors(SimulinkBlock block) {
		// Bus creators and subsystems get no links from their predecessors.
		if (block.isOfType("BusCreator") || block.isOfType("SubSystem")) {
			return;
		}

		if (block.isOfType("From")) {
			gotoFromResolver.getConnectedGotoBlocks(block)
					.forEach(gotoBlock -> typeLinks.put(gotoBlock, new SimulinkTypeLink(gotoBlock, block)));
		}

		for (SimulinkOutPort predecessorPort : SimulinkNavigationUtils.getPredecessorPorts(block)) {

			SimulinkBlock trigger = predecessorPort.getBlock();
			String sourcePortIndex = predecessorPort.getIndex();

			// For a subsystem predecessor the link starts at its matching inner Outport block, so
			// changes inside the subsystem propagate outward.
			if (trigger.isOfType("SubSystem")) {
				Optional<SimulinkBlock> outport = SimulinkUtils.findOutPortBlock(trigger, sourcePortIndex);
				// Predecessor subsystem ports without a matching inner Outport block are skipped.
				if (outport.isEmpty()) {
					continue;
				}
				trigger = outport.get();

			}

			// The sender port index is recorded only when the sender has several outports; a
			// single-outport sender is linked as a whole block.
			if (trigger.getOutPorts().size() > 1) {
				storeTypeLink(new SimulinkTypeLink(trigger, block, sourcePortIndex, ""));
			} else {
				storeTypeLink(new SimulinkTypeLink(trigger, block));
			}
		}
	}

	/** Adds a typeLink from all other inport blocks sharing the port index to the given inport block. */
	private void addLinkToShadowInports(SimulinkBlock block) {
		if (!SimulinkUtils.isInport(block)) {
			return;
		}

		String index = SimulinkUtils.getPortParameterOrDefault(block);
		for (SimulinkBlock port : SimulinkUtils.findInPortBlocks(block.getParent(), index)) {
			if (!port.equals(block)) {
				storeTypeLink(new SimulinkTypeLink(port, block));
			}
		}
	}

	/** Adds a typeLink from predecessor to subsystem inport. */
	private void addLinkFromPredecessorToInport(SimulinkBlock block) {
		if (!SimulinkUtils.isInport(block)) {
			return;
		}
		// Top-level inports have no enclosing subsystem port to draw from.
		if (block.getParent() == block.getModel()) {
			return;
		}

		SimulinkInPort inport = SimulinkUtils.resolveInportOfSubsystemInportBlock(block);
		SimulinkLine inLine = inport.getLine();

		// An unconnected subsystem input adds no link.
		if (inLine == null) {
			return;
		}
		SimulinkOutPort predecessorPort = inLine.getSrcPort();
		if (predecessorPort == null) {
			return;
		}

		SimulinkBlock predecessorBlock = predecessorPort.getBlock();
		String sourcePortIndex = predecessorPort.getIndex();

		if (predecessorBlock.getOutPorts().size() > 1) {
			storeTypeLink(new SimulinkTypeLink(predecessorBlock, block, sourcePortIndex, ""));
		} else {
			storeTypeLink(new SimulinkTypeLink(predecessorBlock, block));
		}
	}

	/**
	 * Links the port parameter of an {@code Outport} with the subsystem.
	 *
	 * @see #extractInheritAutoTypeLinks()
	 */
	private void addLinksForOutportBlock(SimulinkBlock block) {
		if (!SimulinkUtils.isOutport(block)) {
			return;
		}
		String index = SimulinkUtils.getPortParameterOrDefault(block);
		// At top level there is no enclosing subsystem whose outport could receive the value.
		if (block.getParent() != block.getModel()) {
			storeTypeLink(new SimulinkTypeLink(block, block.getParent(), "", index));
		}

		SimulinkOutPort parentOutPort = (block.getParent()).getOutPort(index);
		if (parentOutPort == null) {
			return;
		}
		// Link the successors of the parent's outport back to the outport block.
		for (SimulinkBlock successor : SimulinkNavigationUtils.getSuccessorsWithBackPropagation(parentOutPort)) {
			storeTypeLink(new SimulinkTypeLink(successor, block));
		}
	}

	/**
	 * Adds {@link SimulinkTypeLink} for all corresponding StateflowInports/-Outports to the inner and outer chart
	 * blocks for Outport.
	 */
	private void addStateflowLinks(SimulinkBlock block) {
		// Applies only to Outports nested two levels inside a Stateflow chart block; the null
		// checks stop the chain at the model root.
		if (block.getParent() != null && block.getParent().getParent() != null
				&& block.getParent().getParent().isStateflowChartBlock()
				&& SimulinkUtils.isOutport(block)) {
			List<SimulinkBlock> parentOutPorts = block.getParent().getParent().getSubBlocks().stream()
					.filter(m -> m.getName().equals(block.getName())).toList();
			for (SimulinkBlock outPort : parentOutPorts) {
				storeTypeLink(new SimulinkTypeLink(block, outPort));
			}
		}
	}

	/** Register the given {@link SimulinkTypeLink}. */
	private void storeTypeLink(SimulinkTypeLink link) {
		// Links are keyed by sender, because updates propagate from a changed sender to its
		// receivers.
		typeLinks.put(link.getSender(), link);
	}

}
