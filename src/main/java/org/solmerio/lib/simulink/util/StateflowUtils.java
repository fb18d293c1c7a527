package org.solmerio.lib.simulink.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableCollection;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.SimulinkPortBase;
import org.solmerio.lib.simulink.model.datahandler.TransitionLayoutData;
import org.solmerio.lib.simulink.model.stateflow.IStateflowNodeContainer;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowData;
import org.solmerio.lib.simulink.model.stateflow.StateflowElementBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowJunction;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;

/**
 * Utility methods for the Stateflow part of Simulink models. The {@code includeCommented} flags of the listing
 * methods tell whether commented-out elements (and everything inside commented-out states) are listed; the listing
 * always descends into states and into the subviewer charts of sub-charts.
 */
public class StateflowUtils {

	/** The {@code actionLanguage} value of charts using MATLAB as action language (other values: C). */
	private static final String ACTION_LANGUAGE_MATLAB = "2";

	private StateflowUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the element is commented out, explicitly or because an enclosing element is. */
	public static boolean isCommented(StateflowElementBase<?> element) {
		return "1".equals(element.getParameter("isExplicitlyCommented"))
				|| "1".equals(element.getParameter("isImplicitlyCommented"));
	}

	/** Returns whether the chart uses C as action language (any {@code actionLanguage} but MATLAB's "2"). */
	public static boolean hasActionLanguageC(StateflowChart chart) {
		return !ACTION_LANGUAGE_MATLAB.equals(chart.getParameter("actionLanguage"));
	}

	/** Returns whether bitwise operations are enabled in the C chart ({@code enableBitOps}, on unless "0"). */
	public static boolean areCBitwiseOperationsEnabled(StateflowChart chart) {
		return !"0".equals(chart.getParameter("enableBitOps"));
	}

	/** Returns the chart containing the state. */
	public static @Nullable StateflowChart getChart(StateflowState state) {
		return state.getChart();
	}

	/** Returns the charts of the model's Stateflow machine, with or without subviewer charts. */
	public static UnmodifiableCollection<StateflowChart> getStateflowChartsFromModel(SimulinkModel model,
			boolean includeSubviewers) {
		StateflowMachine machine = model.getStateflowMachine();
		if (machine == null) {
			return CollectionUtils.emptyList();
		}
		return machine.getCharts(includeSubviewers);
	}

	/** Counts the states (including functions and boxes) of all charts of the machine. */
	public static int countStates(StateflowMachine machine) {
		int count = 0;
		for (StateflowChart chart : machine.getCharts(false)) {
			count += listStatesDepthFirst(chart, true).size();
		}
		return count;
	}

	/** Lists the nodes of the chart and of all states and sub-charts inside, depth first. */
	public static List<StateflowNodeBase> listNodesRecursively(StateflowChart chart, boolean includeCommented) {
		List<StateflowNodeBase> result = new ArrayList<>();
		collectNodes(chart, includeCommented, result);
		return result;
	}

	/** Collects the nodes of the container recursively. */
	private static void collectNodes(IStateflowNodeContainer<?> container, boolean includeCommented,
			List<StateflowNodeBase> result) {
		for (StateflowNodeBase node : container.getNodes()) {
			if (!includeCommented && isCommented(node)) {
				continue;
			}
			result.add(node);
			if (node instanceof StateflowState state) {
				collectNodes(state, includeCommented, result);
				if (state.getSubViewer() != null) {
					collectNodes(state.getSubViewer(), includeCommented, result);
				}
			}
		}
	}

	/** Lists the states of the chart, nested ones included, depth first. */
	public static List<StateflowState> listStatesDepthFirst(StateflowChart chart, boolean includeCommented) {
		return listNodesRecursively(chart, includeCommented).stream().filter(StateflowState.class::isInstance)
				.map(StateflowState.class::cast).toList();
	}

	/** Lists the chart and all states inside it that contain junctions (flow charts), depth first. */
	public static List<IStateflowNodeContainer<?>> listFlowCharts(StateflowChart chart, boolean includeCommented) {
		List<IStateflowNodeContainer<?>> containers = new ArrayList<>();
		containers.add(chart);
		for (StateflowState state : listStatesDepthFirst(chart, includeCommented)) {
			containers.add(state);
			if (state.getSubViewer() != null) {
				containers.add(state.getSubViewer());
			}
		}
		return containers.stream()
				.filter(container -> container.getNodes().stream().anyMatch(StateflowJunction.class::isInstance))
				.toList();
	}

	/** Returns all transitions of the chart (including commented ones), nested ones included. */
	public static List<StateflowTransition> getAllTransitions(StateflowChart chart) {
		return getAllTransitions(chart, true);
	}

	/** Returns all transitions of the chart and of the states and sub-charts inside it. */
	public static List<StateflowTransition> getAllTransitions(StateflowChart chart, boolean includeCommented) {
		List<IStateflowNodeContainer<?>> containers = new ArrayList<>();
		containers.add(chart);
		for (StateflowState state : listStatesDepthFirst(chart, includeCommented)) {
			containers.add(state);
			if (state.getSubViewer() != null) {
				containers.add(state.getSubViewer());
			}
		}
		List<StateflowTransition> result = new ArrayList<>();
		for (IStateflowNodeContainer<?> container : containers) {
			for (StateflowTransition transition : container.getTransitions()) {
				if (includeCommented || !isCommented(transition)) {
					result.add(transition);
				}
			}
		}
		return result;
	}

	/** Returns all transitions of the chart as a set (see {@link #getAllTransitions(StateflowChart, boolean)}). */
	public static Set<StateflowTransition> getAllTransitionsAsSet(StateflowChart chart, boolean includeCommented) {
		return new LinkedHashSet<>(getAllTransitions(chart, includeCommented));
	}

	/** Returns the nearest node (state) enclosing the node, passing subviewer charts; empty at chart level. */
	public static Optional<StateflowNodeBase> getNearestStateflowNodeAncestor(StateflowNodeBase node) {
		Object parent = node.getParent();
		while (parent instanceof StateflowChart chart) {
			parent = chart.getParent();
		}
		if (parent instanceof StateflowNodeBase parentNode) {
			return Optional.of(parentNode);
		}
		return Optional.empty();
	}

	/**
	 * Returns the name of the state: its label up to the first line break or {@code /} (which starts the
	 * actions), trimmed.
	 */
	public static String getStateName(StateflowState state) {
		String label = state.getLabel();
		if (label == null) {
			return "";
		}
		int end = label.length();
		for (int i = 0; i < label.length(); i++) {
			char c = label.charAt(i);
			if (c == '\n' || c == '\r' || c == '/') {
				end = i;
				break;
			}
		}
		return label.substring(0, end).trim();
	}

	/** Returns the actions part of the state label: the label without the state name (and a following "/"). */
	public static String extractStateActionsFromStateflowLabel(StateflowState state) {
		String label = state.getLabel();
		if (label == null) {
			return "";
		}
		String rest = label.strip();
		rest = rest.substring(Math.min(rest.length(), rest.indexOf(getStateName(state)) + getStateName(state).length()))
				.strip();
		if (rest.startsWith("/")) {
			rest = rest.substring(1).strip();
		}
		return rest;
	}

	/** Returns the data type ({@code dataType} parameter) of the chart data with the given name. */
	public static Optional<String> getDataTypeOfDataName(StateflowChart chart, String dataName) {
		for (StateflowData data : chart.getData()) {
			if (dataName.equals(data.getName())) {
				return Optional.ofNullable(data.getParameter("dataType"));
			}
		}
		return Optional.empty();
	}

	/** Returns the names of the data. */
	public static List<String> extractDataNames(Collection<StateflowData> data) {
		List<String> names = new ArrayList<>();
		for (StateflowData element : data) {
			if (element.getName() != null) {
				names.add(element.getName());
			}
		}
		return names;
	}

	/** Returns whether the block is a Stateflow chart block (only {@link StateflowBlock}s are). */
	public static boolean isStateflowChart(SimulinkBlock block) {
		return block instanceof StateflowBlock && block.isStateflowChartBlock();
	}

	/** Returns whether the block is a MATLAB function block. */
	public static boolean isMatlabFunctionBlock(SimulinkBlock block) {
		return "MATLAB Function".equals(block.getParameter("SFBlockType"))
				|| "Embedded MATLAB Function".equals(block.getParameter("MaskType"));
	}

	/** Returns the MATLAB script of a MATLAB function state ({@code eml.script}, empty if not set). */
	public static String extractMatlabScriptFromStateflowState(StateflowState state) {
		String script = state.getParameter("eml.script");
		if (script == null) {
			return "";
		}
		return script;
	}

	/** Returns the scripts of the MATLAB function states in the chart of a (MATLAB function) Stateflow block. */
	public static List<String> extractMatlabScriptsFromBlock(SimulinkBlock block) {
		if (!(block instanceof StateflowBlock stateflowBlock) || stateflowBlock.getChart() == null) {
			return List.of();
		}
		return listStatesDepthFirst(stateflowBlock.getChart(), false).stream()
				.filter(StateflowState::isMatlabFunction).map(StateflowUtils::extractMatlabScriptFromStateflowState)
				.toList();
	}

	/**
	 * Returns the MATLAB function states inside the Stateflow charts of the model; the charts of MATLAB function
	 * blocks are left out (their scripts are read with {@link #extractMatlabScriptsFromBlock(SimulinkBlock)}).
	 */
	public static List<StateflowState> getStateflowMatlabFunctions(SimulinkModel model) {
		List<StateflowState> result = new ArrayList<>();
		for (StateflowChart chart : getStateflowChartsFromModel(model, false)) {
			StateflowBlock block = chart.getStateflowBlock();
			if (block != null && isMatlabFunctionBlock(block)) {
				continue;
			}
			listStatesDepthFirst(chart, false).stream().filter(StateflowState::isMatlabFunction).forEach(result::add);
		}
		return result;
	}

	/** Lists the Stateflow blocks of the model depth first, masked subsystems included. */
	public static List<StateflowBlock> listStateflowBlocksDepthFirst(SimulinkModel model) {
		return SimulinkUtils.listBlocksDepthFirst(model, true, false).stream()
				.filter(StateflowBlock.class::isInstance).map(StateflowBlock.class::cast).toList();
	}

	/** Returns the Inport block inside the Stateflow block that belongs to the in port, or {@code null}. */
	public static @Nullable SimulinkBlock getStateflowInport(SimulinkInPort inPort) {
		return findPortBlock(inPort, "Inport");
	}

	/** Returns the Outport block inside the Stateflow block that belongs to the out port, or {@code null}. */
	public static @Nullable SimulinkBlock getStateflowOutport(SimulinkOutPort outPort) {
		return findPortBlock(outPort, "Outport");
	}

	/** Returns the port block of the given type with the port's number in the port's block, or {@code null}. */
	private static @Nullable SimulinkBlock findPortBlock(SimulinkPortBase port, String type) {
		for (SimulinkBlock subBlock : port.getBlock().getSubBlocks()) {
			if (subBlock.isOfType(type) && port.getIndex().equals(SimulinkUtils.getPortParameterOrDefault(subBlock))) {
				return subBlock;
			}
		}
		return null;
	}

	/** Returns whether the transition runs horizontally (its source and destination have the same y). */
	public static boolean isHorizontalTransition(TransitionLayoutData layoutData) {
		return Math.abs(layoutData.getSourcePoint().getY() - layoutData.getDestinationPoint().getY()) < 1e-6;
	}

	/** Returns whether the transition runs vertically (its source and destination have the same x). */
	public static boolean isVerticalTransition(TransitionLayoutData layoutData) {
		return Math.abs(layoutData.getSourcePoint().getX() - layoutData.getDestinationPoint().getX()) < 1e-6;
	}

	/** Returns whether the node lies on a loop of transitions (it can reach itself following transitions). */
	public static boolean isInsideLoop(StateflowNodeBase node) {
		Set<StateflowNodeBase> visited = new HashSet<>();
		Deque<StateflowNodeBase> toVisit = new ArrayDeque<>();
		toVisit.add(node);
		while (!toVisit.isEmpty()) {
			for (StateflowTransition transition : toVisit.poll().getOutTransitions()) {
				StateflowNodeBase dst = transition.getDst();
				if (dst == node) {
					return true;
				}
				if (dst != null && visited.add(dst)) {
					toVisit.add(dst);
				}
			}
		}
		return false;
	}

	/** Returns the nearest Stateflow block enclosing the block (the block itself excluded). */
	public static Optional<StateflowBlock> getNearestStateflowBlockAncestor(SimulinkBlock block) {
		for (SimulinkBlock parent = block.getParent(); parent != null; parent = parent.getParent()) {
			if (parent instanceof StateflowBlock stateflowBlock) {
				return Optional.of(stateflowBlock);
			}
		}
		return Optional.empty();
	}
}
