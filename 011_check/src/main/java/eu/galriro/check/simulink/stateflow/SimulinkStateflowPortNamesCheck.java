package eu.galriro.check.simulink.stateflow;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.lib.commons.collections.UnmodifiableCollection;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.SimulinkPropagatedSignalLabels;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * Checks whether the names of the Simulink signals that connect to a Stateflow chart are consistent
 * with the names of the corresponding ports inside the Stateflow chart.
 */
@Check(id = "cqse.maab.db_0123", languages = { ELanguage.SIMULINK })
public class SimulinkStateflowPortNamesCheck extends CheckImplementationBase {

	/** Shared recommended action text */
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
			"Ensure that the Stateflow ports are connected to the correct signals. "
					+ "If this is the case, change the names of either the signals or the Stateflow ports so that they match.");

	// Runs once per model file; a file without a parsed Simulink model or without a Stateflow
	// machine yields no findings.
	@Override
	public void execute() {
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);

		if (model == null) {
			return;
		}

		StateflowMachine machine = model.getStateflowMachine();
		if (machine == null) {
			// There are no Stateflow charts in this model
			return;
		}

		// May be null when no propagated labels are available; the helpers then fall back to the
		// plain signal and port names.
		SimulinkPropagatedSignalLabels propagatedSignalLabels = context.getSimulinkContext()
				.getPropagatedSimulinkSignalLabelsForFile().orElse(null);

		// The false argument is passed through unchanged to getCharts, the same way the other
		// Stateflow checks here call it.
		for (StateflowChart chart : machine.getCharts(false)) {
			SimulinkBlock stateflowBlock = chart.getStateflowBlock();

			// Matlab Function Blocks and Stateflow charts should not be handled
			// the same way
			if (StateflowUtils.isMatlabFunctionBlock(stateflowBlock)) {
				continue;
			}

			// Inports and outports are compared separately because the signal name is taken from
			// the incoming line for inports and from the block's own port for outports.
			compareSignalAndInPorts(stateflowBlock.getInPorts(), propagatedSignalLabels);
			compareSignalAndOutPorts(stateflowBlock.getOutPorts(), propagatedSignalLabels);
		}
	}

	/**
	 * Compares Stateflow inport names with the {@link SimulinkInPort} signal names.
	 */
	private void compareSignalAndInPorts(UnmodifiableCollection<SimulinkInPort> inPorts,
			SimulinkPropagatedSignalLabels propagatedSignalLabels) {
		for (SimulinkInPort inport : inPorts) {
			// Block ports with no matching Stateflow inport are skipped, so they never produce a
			// finding.
			SimulinkBlock port = StateflowUtils.getStateflowInport(inport);
			if (port == null) {
				continue;
			}

			String portName = port.getName();
			compareSignalAndPortName(getInportSignalName(inport, propagatedSignalLabels), portName, inport.getLine());
		}
	}

	/**
	 * Compares Stateflow outport names with the {@link SimulinkOutPort} signal names.
	 */
	private void compareSignalAndOutPorts(UnmodifiableCollection<SimulinkOutPort> outPorts,
			SimulinkPropagatedSignalLabels propagatedSignalLabels) {
		for (SimulinkOutPort outport : outPorts) {
			// For outports, a propagated label on the port itself takes the place of the Stateflow
			// port name; the Stateflow outport block is looked up only when no propagated label
			// exists.
			String portName = SimulinkUtils.getPropagatedSignalName(outport, propagatedSignalLabels);

			if (portName == null) {
				SimulinkBlock port = StateflowUtils.getStateflowOutport(outport);
				if (port == null) {
					continue;
				}
				portName = port.getName();
			}

			String propagatedSignalVisibility = outport.getParameter("ShowPropagatedSignals");
			// Because the propagated label is also passed as portName, a visible non-empty
			// propagated label makes signal and port name equal, so no finding is raised for that
			// port.
			String signalName = getSignalName((String) outport.getSignalName().orElse(null), portName,
					propagatedSignalVisibility);
			// Only the first line leaving the port is used as the finding location; an unconnected
			// outport yields null and is skipped.
			compareSignalAndPortName(signalName, portName, outport.getAnyLine());
		}
	}

	/**
	 * Returns the name of a signal that is coming into the port. If the source
	 * port of the connected signal has a propagated signal label that is on
	 * display, the propagated signal label will be returned.
	 */
	private static String getInportSignalName(SimulinkInPort inport,
			SimulinkPropagatedSignalLabels propagatedSignalLabels) {

		String propagatedSignalName = null;
		String propagatedSignalVisibility = null;

		// Visibility is read from the source outport of the incoming line, not from the inport,
		// because the propagated label belongs to the signal's source.
		SimulinkLine simulinkLine = inport.getLine();
		if (simulinkLine != null) {
			SimulinkOutPort simulinkOutPort = simulinkLine.getSrcPort();
			if (simulinkOutPort != null) {
				propagatedSignalName = SimulinkUtils.getPropagatedSignalName(simulinkOutPort, propagatedSignalLabels);
				propagatedSignalVisibility = simulinkOutPort.getParameter("ShowPropagatedSignals");
			}
		}

		return getSignalName((String) inport.getSignalName().orElse(null), propagatedSignalName,
				propagatedSignalVisibility);
	}

	/**
	 * Returns the propagatedSignalName if it is not empty and its visibility is
	 * "on", otherwise the signal name.
	 */
	private static String getSignalName(String signalName, String propagatedSignalName,
			String propagatedSignalVisibility) {
		// Visibility must be exactly "on"; a null, missing or differently spelled value falls back
		// to the plain signal name, which may itself be null.
		if (!StringUtils.isEmpty(propagatedSignalName) && "on".equals(propagatedSignalVisibility)) {
			return propagatedSignalName;
		} else {
			return signalName;
		}
	}

	/**
	 * Creates a finding for the block if the signal and port names are not equal.
	 */
	private void compareSignalAndPortName(String signalName, String portName, SimulinkLine line) {
		// Ports without a connected line have nowhere to anchor a finding, so they are skipped
		// silently.
		if (line == null) {
			return;
		}

		if (signalName == null) {
			return;
		}

		// remove enclosing <> from the signal name
		if (signalName.startsWith("<") && signalName.endsWith(">")) {
			// Propagated labels are shown wrapped in angle brackets, for example "<speed>" becomes
			// "speed", so they can be compared with the bare port name.
			signalName = signalName.substring(1, signalName.length() - 1);
		}

		// An empty signal name, including "<>" after stripping, counts as unnamed and is never
		// reported.
		if (!signalName.isEmpty() && !signalName.equals(portName)) {
			buildFinding("Name of the signal " + MarkupUtils.formatAsSourceCode(signalName)
					+ " differs from name of the connected Stateflow port " + MarkupUtils.formatAsSourceCode(portName),
					buildLocation().forSimulinkLine(line)).addFindingProperties(RECOMMENDED_ACTION).createAndStore();
		}
	}

}
