package org.solmerio.lib.simulink.ui;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.solmerio.lib.simulink.model.ParameterizedElement;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;

/**
 * Finds the element of a model a qualified name denotes: a block path ({@code model/sub/block}, the model name
 * being optional, newlines in names written as spaces), optionally followed by {@code :<stateflowId>} (itself possibly containing colons, e.g. {@code 4:12}) for a node of
 * the chart of the block.
 */
public class SimulinkQualifiedNameResolver {

	/** Splits a qualified name into the block path and a trailing Stateflow ID (e.g. {@code 4:12}). */
	private static final Pattern STATEFLOW_SUFFIX_PATTERN = Pattern.compile("(.*?):(\\d+(?::\\d+)*)");

	private SimulinkQualifiedNameResolver() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the element with the given qualified name, or {@code null} if there is none. An empty name denotes the
	 * model. A chart block denotes its chart, a subchart state its subchart.
	 */
	public static @Nullable ParameterizedElement findElementInModel(SimulinkModel model, String qualifiedName) {
		if (qualifiedName.isEmpty()) {
			return model;
		}
		String stateflowId = null;
		SimulinkBlock block = findBlock(model, qualifiedName);
		Matcher matcher = STATEFLOW_SUFFIX_PATTERN.matcher(qualifiedName);
		if (block == null && matcher.matches()) {
			stateflowId = matcher.group(2);
			block = findBlock(model, matcher.group(1));
		}
		if (block == null) {
			return null;
		}
		StateflowChart chart = null;
		if (block instanceof StateflowBlock stateflowBlock) {
			chart = stateflowBlock.getChart();
		}
		if (stateflowId == null) {
			if (chart != null) {
				return chart;
			}
			return block;
		}
		if (chart == null) {
			return null;
		}
		StateflowNodeBase node = findNode(chart.getNodes(), stateflowId);
		if (node instanceof StateflowState state && state.isSubChart() && state.getSubViewer() != null) {
			return state.getSubViewer();
		}
		return node;
	}

	/** Finds the block with the given path below the model (the path may start with the model name). */
	private static @Nullable SimulinkBlock findBlock(SimulinkModel model, String blockPath) {
		List<String> names = SimulinkBlock.splitPath(blockPath);
		if (names.getFirst().equals(SimulinkBlock.replaceNewlines(model.getName()))) {
			names = names.subList(1, names.size());
		}
		SimulinkBlock current = model;
		for (String name : names) {
			current = findSubBlock(current, name);
			if (current == null) {
				return null;
			}
		}
		return current;
	}

	/** Finds the sub block whose name (newlines written as spaces) is the given one. */
	private static @Nullable SimulinkBlock findSubBlock(SimulinkBlock block, String name) {
		for (SimulinkBlock subBlock : block.getSubBlocks()) {
			if (SimulinkBlock.replaceNewlines(subBlock.getName()).equals(name)) {
				return subBlock;
			}
		}
		return null;
	}

	/** Finds the node with the given Stateflow ID among the nodes and, recursively, the nodes inside them. */
	private static @Nullable StateflowNodeBase findNode(Iterable<StateflowNodeBase> nodes, String stateflowId) {
		for (StateflowNodeBase node : nodes) {
			if (stateflowId.equals(node.getStateflowId())) {
				return node;
			}
			if (node instanceof StateflowState state) {
				StateflowNodeBase found = findNode(state.getNodes(), stateflowId);
				if (found != null) {
					return found;
				}
				StateflowChart subViewer = state.getSubViewer();
				if (subViewer != null && (found = findNode(subViewer.getNodes(), stateflowId)) != null) {
					return found;
				}
			}
		}
		return null;
	}
}
