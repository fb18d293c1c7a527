package org.solmerio.lib.simulink.builder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.simulink.model.ParameterizedElement;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.IStateflowNodeContainer;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowData;
import org.solmerio.lib.simulink.model.stateflow.StateflowDeclContainerBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowJunction;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.model.stateflow.StateflowTruthTable;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Builds the Stateflow machine of a model and links its charts to the chart blocks. Two layouts are read:
 * <ul>
 * <li>the flat layout of {@code .mdl} files: {@code machine}, {@code chart}, {@code state}, {@code junction},
 * {@code transition}, {@code data} and {@code instance} sections side by side, linked by IDs ({@code treeNode} and
 * {@code linkNode} name the parent first, {@code src}/{@code dst} the transition ends);</li>
 * <li>the nested layout of {@code stateflow/stateflow.xml} in {@code .slx} files: charts inside the machine, states,
 * junctions, transitions and data inside their parent; nodes are identified by their {@code SSID} within the
 * chart.</li>
 * </ul>
 * Nested sections of elements become parameters: {@code src}/{@code dst} ones as {@code src_key}, others as
 * {@code section.key} (e.g. {@code eml.script}).
 */
public class StateflowBuilder {

	/** The sections of a transition end, whose parameters are joined with an underscore. */
	private static final List<String> TRANSITION_ENDS = List.of("src", "dst");

	/** The model. */
	private final SimulinkModel model;

	/** The machine. */
	private @Nullable StateflowMachine machine;

	/** Charts by ID. */
	private final Map<String, StateflowChart> charts = new HashMap<>();

	/** Nodes by ID. */
	private final Map<String, StateflowNodeBase> nodes = new HashMap<>();

	private StateflowBuilder(SimulinkModel model) {
		this.model = model;
	}

	/** Builds the Stateflow content from the flat layout of {@code .mdl} files. */
	public static void buildFlat(SimulinkModel model, ModelSection stateflow) {
		StateflowBuilder builder = new StateflowBuilder(model);
		builder.buildFlat(stateflow);
		builder.linkBlocks(stateflow.getChildren("instance"));
	}

	/** Builds the Stateflow content from the nested layout of {@code .slx} files. */
	public static void buildNested(SimulinkModel model, ModelSection stateflow) {
		StateflowBuilder builder = new StateflowBuilder(model);
		for (ModelSection machineSection : stateflow.getChildren("machine")) {
			StateflowMachine machine = builder.getOrCreateMachine(machineSection);
			for (ModelSection child : machineSection.getChildren()) {
				if ("chart".equals(child.getName())) {
					StateflowChart chart = builder.createChart(child, child.getParameter("id"));
					machine.addChart(chart);
					builder.buildNestedContent(chart, child, chart.getStateflowId());
				} else if ("data".equals(child.getName())) {
					machine.addData(createData(child, child.getParameter("id")));
				}
			}
		}
		builder.linkBlocks(stateflow.getChildren("instance"));
	}

	/** Returns the machine, creating it from the section on first use. */
	private StateflowMachine getOrCreateMachine(ModelSection section) {
		if (machine == null) {
			String id = section.getParameter("id");
			machine = new StateflowMachine(id == null ? "machine" : id, model);
			setParameters(machine, section);
			model.setStateflowMachine(machine);
		}
		return machine;
	}

	/** Builds the flat layout. */
	private void buildFlat(ModelSection stateflow) {
		for (ModelSection section : stateflow.getChildren("machine")) {
			getOrCreateMachine(section);
		}
		if (machine == null) {
			getOrCreateMachine(new ModelSection("machine"));
		}
		for (ModelSection section : stateflow.getChildren("chart")) {
			machine.addChart(createChart(section, section.getParameter("id")));
		}
		for (ModelSection section : stateflow.getChildren()) {
			String id = section.getParameter("id");
			if ("state".equals(section.getName())) {
				nodes.put(id, createState(section, id));
			} else if ("junction".equals(section.getName())) {
				StateflowJunction junction = new StateflowJunction(id);
				setParameters(junction, section);
				nodes.put(id, junction);
			}
		}
		for (ModelSection section : stateflow.getChildren()) {
			String id = section.getParameter("id");
			switch (section.getName()) {
				case "state" -> addNode(nodes.get(id), firstId(section.getParameter("treeNode")));
				case "junction" -> addNode(nodes.get(id), firstId(section.getParameter("linkNode")));
				case "transition" -> {
					StateflowTransition transition = createTransition(section, id, "");
					IStateflowNodeContainer<?> container = findContainer(firstId(section.getParameter("linkNode")));
					if (container != null) {
						container.addTransition(transition);
					}
				}
				case "data" -> {
					StateflowDeclContainerBase<?> container = findDeclContainer(
							firstId(section.getParameter("linkNode")));
					if (container != null) {
						container.addData(createData(section, id));
					}
				}
				default -> {
					// other sections (events, targets, instances) carry no model elements
				}
			}
		}
	}

	/** Builds the nested content of a chart or state; node IDs are prefixed with the chart ID. */
	private void buildNestedContent(IStateflowNodeContainer<?> container, ModelSection section, String chartId) {
		for (ModelSection child : section.getChildren()) {
			String id = chartId + ":" + child.getParameter("SSID");
			if ("state".equals(child.getName())) {
				StateflowState state = createState(child, id);
				nodes.put(id, state);
				container.addNode(state);
			} else if ("junction".equals(child.getName())) {
				StateflowJunction junction = new StateflowJunction(id);
				setParameters(junction, child);
				nodes.put(id, junction);
				container.addNode(junction);
			}
		}
		for (ModelSection child : section.getChildren()) {
			String id = chartId + ":" + child.getParameter("SSID");
			switch (child.getName()) {
				case "state" -> {
					StateflowState state = (StateflowState) nodes.get(id);
					ModelSection subviewer = child.getFirstChild("chart");
					if (subviewer != null) {
						StateflowChart chart = createChart(subviewer, subviewer.getParameter("id"));
						chart.setParentState(state);
						machine.addChart(chart);
						buildNestedContent(chart, subviewer, chartId);
					} else {
						buildNestedContent(state, child, chartId);
					}
				}
				case "transition" -> container.addTransition(createTransition(child, id, chartId + ":"));
				case "data" -> ((StateflowDeclContainerBase<?>) container).addData(createData(child, id));
				default -> {
					// junctions are done above; other elements carry no model elements
				}
			}
		}
	}

	/** Creates a chart. */
	private StateflowChart createChart(ModelSection section, @Nullable String id) {
		StateflowChart chart = new StateflowChart(id == null ? "chart" + charts.size() : id);
		setParameters(chart, section);
		charts.put(chart.getStateflowId(), chart);
		return chart;
	}

	/** Creates a state or truth table. */
	private static StateflowState createState(ModelSection section, String id) {
		StateflowState state;
		if ("1".equals(section.getParameter("truthTable.isTruthTable"))
				|| section.getFirstChild("truthTable") != null) {
			state = new StateflowTruthTable(id);
		} else {
			state = new StateflowState(id);
		}
		setParameters(state, section);
		return state;
	}

	/** Creates a transition; the ends are looked up with the given ID prefix. */
	private StateflowTransition createTransition(ModelSection section, String id, String idPrefix) {
		StateflowTransition transition = new StateflowTransition(id, findEnd(section, "src", idPrefix),
				findEnd(section, "dst", idPrefix));
		setParameters(transition, section);
		return transition;
	}

	/** Finds the node of a transition end ({@code id} or {@code SSID} in the end section). */
	private @Nullable StateflowNodeBase findEnd(ModelSection transition, String end, String idPrefix) {
		ModelSection section = transition.getFirstChild(end);
		if (section == null) {
			return null;
		}
		String id = section.getParameter("SSID");
		if (id == null) {
			id = section.getParameter("id");
		}
		if (id == null) {
			return null;
		}
		return nodes.get(idPrefix + id);
	}

	/** Creates a data declaration. */
	private static StateflowData createData(ModelSection section, @Nullable String id) {
		StateflowData data = new StateflowData(id == null ? String.valueOf(section.getParameter("name")) : id);
		setParameters(data, section);
		return data;
	}

	/** Adds a node to the chart or state with the given ID. */
	private void addNode(@Nullable StateflowNodeBase node, @Nullable String parentId) {
		IStateflowNodeContainer<?> container = findContainer(parentId);
		if (node != null && container != null) {
			container.addNode(node);
		}
	}

	/** Returns the chart or state with the ID or {@code null}. */
	private @Nullable IStateflowNodeContainer<?> findContainer(@Nullable String id) {
		if (id == null) {
			return null;
		}
		if (charts.containsKey(id)) {
			return charts.get(id);
		}
		if (nodes.get(id) instanceof StateflowState state) {
			return state;
		}
		return null;
	}

	/** Returns the machine, chart or node with the ID or {@code null}. */
	private @Nullable StateflowDeclContainerBase<?> findDeclContainer(@Nullable String id) {
		if (id == null) {
			return null;
		}
		if (machine != null && id.equals(machine.getStateflowId())) {
			return machine;
		}
		if (charts.containsKey(id)) {
			return charts.get(id);
		}
		return nodes.get(id);
	}

	/** Returns the first ID of a {@code treeNode}/{@code linkNode} array. */
	private static @Nullable String firstId(@Nullable String array) {
		double[] values = SimulinkUtils.getDoubleParameterArray(array);
		if (values.length == 0) {
			return null;
		}
		return String.valueOf((long) values[0]);
	}

	/** Copies the parameters of the section and of its nested sections (flattened) to the element. */
	private static void setParameters(ParameterizedElement element,
			ModelSection section) {
		section.getParameters().forEach(element::setParameter);
		for (ModelSection child : section.getChildren()) {
			if (isElementSection(child.getName())) {
				continue;
			}
			String separator = TRANSITION_ENDS.contains(child.getName()) ? "_" : ".";
			child.getParameters()
					.forEach((key, value) -> element.setParameter(child.getName() + separator + key, value));
		}
	}

	/** Returns whether a nested section is an element of its own (not a group of parameters). */
	private static boolean isElementSection(String name) {
		return List.of("state", "junction", "transition", "data", "chart", "event", "instance", "target")
				.contains(name);
	}

	/**
	 * Links charts and their blocks: an {@code instance} names the block path and the chart ID; charts without
	 * instance are linked to the Stateflow block whose ID equals the chart name.
	 */
	private void linkBlocks(List<ModelSection> instances) {
		for (ModelSection instance : instances) {
			StateflowChart chart = charts.get(instance.getParameter("chart"));
			String name = instance.getParameter("name");
			if (chart != null && name != null) {
				linkBlock(chart, name);
			}
		}
		for (StateflowChart chart : charts.values()) {
			if (chart.getStateflowBlock() == null && !chart.isSubviewer() && chart.getName() != null) {
				linkBlock(chart, chart.getName());
			}
		}
	}

	/** Links the chart to the Stateflow block with the given path (with or without the model name). */
	private void linkBlock(StateflowChart chart, String path) {
		List<String> parts = SimulinkBlock.splitPath(path);
		SimulinkBlock block = model;
		int start = parts.getFirst().equals(model.getName()) ? 1 : 0;
		for (int i = start; i < parts.size() && block != null; i++) {
			block = block.getSubBlock(parts.get(i));
		}
		if (block instanceof StateflowBlock stateflowBlock) {
			stateflowBlock.setChart(chart);
		}
	}
}
