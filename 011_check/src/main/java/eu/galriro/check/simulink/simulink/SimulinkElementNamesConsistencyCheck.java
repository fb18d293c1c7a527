/*
 * Reports names that do not match the signal they are connected to. execute walks every line of
 * the model recursively, works out the line's signal name and checks the blocks at both ends.
 * Inport and Outport blocks are compared by their own names. From blocks are compared with the
 * names of the lines entering their matching Goto blocks. Subsystems that are not referenced are
 * compared through the Inport and Outport blocks inside them. The propagated signal labels are
 * read once, may be null, and are handed down to every helper that derives a name.
 */
package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.SimulinkPropagatedSignalLabels;
import org.solmerio.lib.simulink.model.datahandler.GotoFromResolver;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Checks that Simulink subsystem, in/outports, lines, goto and from blocks, signals, etc. do not have inconsistent
 * names.
 */
@Check(id = "cqse.jmaab.jc_0602", languages = { ELanguage.SIMULINK })
public class SimulinkElementNamesConsistencyCheck extends CheckImplementationBase {
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
			"Change the block's name or its signal name to match.");

	private static final FindingPropertyList RECOMMENDED_ACTION_GOTO_TAG = FindingPropertyList.singleton(
			"Recommended Action", "Change the block's goto tag or its signal name to match.");

	private static final FindingPropertyList RECOMMENDED_ACTION_SUBSYSTEM_OUTPORT = FindingPropertyList.singleton(
			"Recommended Action", "Change the Subsystem block's output port name or its signal name to match.");

	private static final FindingPropertyList RECOMMENDED_ACTION_SUBSYSTEM_INPORT = FindingPropertyList.singleton(
			"Recommended Action", "Change the Subsystem block's input port name or its signal name to match.");

	// {0} is the element kind, {1} its formatted name, {2} the direction word and {3} the
	// formatted signal name.
	private static final String FINDING_MESSAGE_FORMAT = "{0}: {1} is inconsistent with {2} signal: {3}";

	// {0} is the name at the From side, {1} the name of a line entering a matching Goto block, and
	// {2} the From block's GotoTag parameter.
	private static final String FINDING_MESSAGE_FORMAT_GOTO_FROM = "Signal name `{0}` differs from `{1}` on the other side of goto/from with tag `{2}`";

	// These words only fill {2} of the finding message. Source blocks receive INPUT_DIRECTION and
	// destination blocks receive OUTPUT_DIRECTION.
	private static final String INPUT_DIRECTION = "input";
	private static final String OUTPUT_DIRECTION = "output";

	@Override
	public void execute() {
		Optional<SimulinkModel> optionalSimulinkModel = this.context.getSimulinkContext().getSimulinkModelForModelFile();
		if (optionalSimulinkModel.isEmpty()) {
			return;
		}
		SimulinkModel model = optionalSimulinkModel.get();
		// Built once and reused for every From block found on any line.
		GotoFromResolver gotoFromResolver = new GotoFromResolver(model);

		// Stays null when no labels exist for the file; the helpers accept null labels.
		SimulinkPropagatedSignalLabels propagatedSignalLabels = this.context.getSimulinkContext()
				.getPropagatedSimulinkSignalLabelsForFile().orElse(null);

		// Lines without a derivable name are skipped, so unnamed lines never produce findings.
		for (SimulinkLine simulinkLine : model.getContainedLinesRecursively(false, false)) {
			String signalName = signalNameFrom(simulinkLine, propagatedSignalLabels);
			if (signalName == null) {
				continue;
			}
			SimulinkOutPort srcPort = simulinkLine.getSrcPort();
			// Each endpoint that exists is checked, so one line can produce findings at both of
			// its blocks.
			if (srcPort != null) {
				SimulinkBlock srcBlock = srcPort.getBlock();
				checkSignalNamesInRelevantBlockTypes(srcBlock, signalName, INPUT_DIRECTION, gotoFromResolver);
				checkSubSystemBlocks(srcBlock, signalName, propagatedSignalLabels);
			}
			SimulinkInPort dstPort = simulinkLine.getDstPort();
			if (dstPort != null) {
				SimulinkBlock dstBlock = dstPort.getBlock();
				checkSignalNamesInRelevantBlockTypes(dstBlock, signalName, OUTPUT_DIRECTION, gotoFromResolver);
				checkSubSystemBlocks(dstBlock, signalName, propagatedSignalLabels);
			}
		}
	}

	/**
	 * Extracts the signal name from a given line. Also, removes propagated signal markers around the name.
	 */
	private static String signalNameFrom(SimulinkLine simulinkLine,
			@Nullable SimulinkPropagatedSignalLabels propagatedSignalLabels) {
		// With no source port there is neither a propagated name nor a meaningful line, so null is
		// returned and the caller skips the line.
		SimulinkOutPort srcPort = simulinkLine.getSrcPort();
		if (srcPort == null) {
			return null;
		}

		String showPropagatedParameter = srcPort.getParameter("ShowPropagatedSignals");
		String propagatedSignalName = SimulinkUtils.getPropagatedSignalName(srcPort, propagatedSignalLabels);
		// The propagated name wins only when the port shows propagated signals ("on") and the name
		// is non-empty; otherwise the line's own name is used.
		if (propagatedSignalName != null && "on".equals(showPropagatedParameter) && !propagatedSignalName.isEmpty()) {
			return propagatedSignalName;
		}

		String lineName = simulinkLine.getName().orElse(null);

		// remove <> markers
		if (lineName != null && lineName.startsWith("<") && lineName.endsWith(">")) {
			// Strips the markers, for example "<speed>" becomes "speed".
			return lineName.substring(1, lineName.length() - 1);
		}
		return lineName;
	}

	/**
	 * Checks that the Subsystem blocks have input and output names and the signal names in accordance.
	 */
	private void checkSubSystemBlocks(SimulinkBlock block, String signalName,
			SimulinkPropagatedSignalLabels propagatedSignalLabels) {

		// Referenced subsystems and blocks that are not subsystems are skipped.
		if (isReusableSubsystem(block) || !block.isOfType("SubSystem")) {
			return;
		}

		// find input port line
		for (SimulinkInPort inPort : block.getInPorts()) {
			// Compares the line's raw name, not the stripped or propagated form. The first
			// matching input runs the inport check and then returns, so in that case the outputs
			// are never examined.
			SimulinkLine line = inPort.getLine();
			if (line != null && line.getName().isPresent() && line.getName().get().equals(signalName)) {
				checkSubsystemInportAgainstSignal(block, signalName, propagatedSignalLabels);
				return;
			}
		}
		// find output port lines and check against the subsystem's outport names for each line
		for (SimulinkOutPort outPort : block.getOutPorts()) {
			for (SimulinkLine line : outPort.getLines()) {
				// Every output line carrying the name runs its own outport check, so lines that
				// share a name can each lead to a finding.
				if (line.getName().isPresent() && line.getName().get().equals(signalName)) {
					// The propagated name on the subsystem's outer port identifies the matching
					// line inside the subsystem.
					String propagatedSignal = SimulinkUtils.getPropagatedSignalName(outPort, propagatedSignalLabels);
					checkSubsystemOutportAgainstSignal(block, propagatedSignal, signalName, propagatedSignalLabels);
				}
			}
		}

	}

	/**
	 * Checks that all Inport blocks inside the given sub-system block have names that are consistent with the signals
	 * connected to them.
	 */
	private void checkSubsystemInportAgainstSignal(SimulinkBlock subsystem, String externalSignal,
			SimulinkPropagatedSignalLabels propagatedSignalLabels) {
		// Only direct sub-blocks that are Inport blocks are considered.
		for (SimulinkBlock inport : subsystem.getSubBlocks()) {
			if (!SimulinkUtils.isInport(inport)) {
				continue;
			}
			for (SimulinkOutPort outport : inport.getOutPorts()) {
				// Unconnected Inport blocks have no inner signal and are skipped.
				SimulinkLine line = outport.getAnyLine();
				if (line == null) {
					continue;
				}

				// get signal name from the inside of the subsystem
				String propagatedSignal = SimulinkUtils.getPropagatedSignalName(outport, propagatedSignalLabels);
				// Without a propagated name, for example when the labels are null, the Inport
				// block cannot be matched to the outer signal.
				if (StringUtils.isEmpty(propagatedSignal)) {
					continue;
				}
				if (propagatedSignal.equals(externalSignal)) {
					String subsystemBlockInportName = inport.getName();
					if (StringUtils.isEmpty(subsystemBlockInportName)) {
						continue;
					}
					// For example, an outer signal "speed" whose inner propagated name is also
					// "speed" but whose Inport block is named "In1" is reported on the subsystem.
					if (!subsystemBlockInportName.equals(propagatedSignal)) {
						String message = MessageFormat.format(FINDING_MESSAGE_FORMAT, "Subsystem block",
								MarkupUtils.formatAsSourceCode(subsystem.getNamePretty()), INPUT_DIRECTION,
								MarkupUtils.formatAsSourceCode(externalSignal));
						this.buildFinding(message, this.buildLocation().forSimulinkBlock(subsystem))
								.addFindingProperties(RECOMMENDED_ACTION_SUBSYSTEM_INPORT).createAndStore();
					}
				}
			}
		}
	}

	/**
	 * Checks that all Outport blocks inside the given sub-system block have names that are consistent with the signals
	 * connected to them.
	 */
	private void checkSubsystemOutportAgainstSignal(SimulinkBlock subsystem, String propagatedSubsystemSignal,
			String externalSignal, SimulinkPropagatedSignalLabels propagatedSignalLabels) {
		// An empty propagated name cannot identify a line inside the subsystem, so the check
		// stops.
		if (StringUtils.isEmpty(propagatedSubsystemSignal)) {
			return;
		}

		for (SimulinkLine line : subsystem.getContainedLines()) {
			// Inner lines are matched by the same name derivation that execute uses.
			if (!propagatedSubsystemSignal.equals(signalNameFrom(line, propagatedSignalLabels))) {
				continue;
			}

			// lines without a destination have no outport to compare
			SimulinkInPort dstPort = line.getDstPort();
			if (dstPort == null) {
				continue;
			}

			// get outport name
			SimulinkBlock outportBlock = dstPort.getBlock();
			String subsystemBlockOutportName = outportBlock.getName();
			// Only lines that end in an Outport block are compared; other destination blocks are
			// ignored.
			if (SimulinkUtils.isOutport(outportBlock)) {
				if (StringUtils.isEmpty(subsystemBlockOutportName)) {
					continue;
				}
				// The inner Outport block's name is compared with the outer line's name. For
				// example, an Outport block named "Out1" under the outer signal "torque" is
				// reported.
				if (!subsystemBlockOutportName.equals(externalSignal)) {
					String message = MessageFormat.format(FINDING_MESSAGE_FORMAT, "Subsystem block",
							MarkupUtils.formatAsSourceCode(subsystem.getNamePretty()), OUTPUT_DIRECTION,
							MarkupUtils.formatAsSourceCode(externalSignal));
					this.buildFinding(message, this.buildLocation().forSimulinkBlock(subsystem))
							.addFindingProperties(RECOMMENDED_ACTION_SUBSYSTEM_OUTPORT).createAndStore();
				}
			}
		}
	}

	private static boolean isReusableSubsystem(SimulinkBlock block) {
		String referencedSubsystem = block.getParameter("ReferencedSubsystem");
		// A subsystem with a non-empty ReferencedSubsystem parameter, or a ModelReference block,
		// counts as reusable.
		return ((block.isOfType("SubSystem") && !StringUtils.isEmpty(referencedSubsystem))
				|| block.isOfType("ModelReference"));
	}

	private void checkSignalNamesInRelevantBlockTypes(SimulinkBlock block, String signalName, String signalDirection,
			GotoFromResolver gotoFromResolver) {
		// Only Inport, Outport and From blocks are compared here; every other block type is left
		// alone.
		if (SimulinkUtils.isInport(block) || SimulinkUtils.isOutport(block)) {
			checkBlockName(block, signalName, signalDirection);
		} else if (SimulinkUtils.isFromBlock(block)) {
			checkFromBlock(block, signalName, gotoFromResolver);
		}
	}

	private void checkBlockName(SimulinkBlock block, String signalName, String signalDirection) {
		String blockName = block.getName();
		// Empty names on either side are not compared. Equal names mean the block is consistent.
		if (StringUtils.isEmpty(blockName) || StringUtils.isEmpty(signalName) || blockName.equals(signalName)) {
			return;
		}
		String findingsMessage = MessageFormat.format(FINDING_MESSAGE_FORMAT, "Block",
				MarkupUtils.formatAsSourceCode(block.getNamePretty()), signalDirection,
				MarkupUtils.formatAsSourceCode(signalName));
		this.buildFinding(findingsMessage, this.buildLocation().forSimulinkBlock(block))
				.addFindingProperties(RECOMMENDED_ACTION).createAndStore();

	}

	private void checkFromBlock(SimulinkBlock block, String signalName, GotoFromResolver gotoFromResolver) {
		// Collects the lines entering every Goto block that the resolver connects to this From
		// block.
		List<SimulinkLine> oppositeLines = gotoFromResolver.getConnectedGotoBlocks(block).stream()
				.map(SimulinkBlock::getInLines).flatMap(Collection::stream).toList();
		for (SimulinkLine oppositeLine : oppositeLines) {
			// Unnamed lines on the Goto side are skipped. Each named line that differs gets its
			// own finding, placed on that line.
			oppositeLine.getName().ifPresent(oppositeSignalName -> {
				if (!signalName.equals(oppositeSignalName)) {
					this.buildFinding(MessageFormat.format(FINDING_MESSAGE_FORMAT_GOTO_FROM, signalName,
							oppositeSignalName, block.getParameter("GotoTag")),
							this.buildLocation().forSimulinkLine(oppositeLine))
							.addFindingProperties(RECOMMENDED_ACTION_GOTO_TAG).createAndStore();
				}
			});
		}
	}
}
