package com.melnevo.index.dataflow.controlflowgraph.heuristics;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the nodes of the code labels of an executable, so that goto statements can be linked to their targets whether
 * the label comes before or after the goto, and the labels that computed gotos (<code>goto *target;</code>) may jump
 * to.
 */
public class CodeLabelManager {

	/** The synthetic node of each label, created on first use. */
	private final Map<String, ControlFlowNode> labelNodes = new HashMap<>();

	/** The labels registered as possible targets of computed gotos. */
	private final Set<String> registeredLabels = new LinkedHashSet<>();

	/** Registers the label as a possible target of computed gotos. */
	public void registerLabel(String label) {
		registeredLabels.add(label);
	}

	/** Returns the node of the label, creating it on first use. */
	public ControlFlowNode getLabelNode(String label) {
		return labelNodes.computeIfAbsent(label, name -> new ControlFlowNode());
	}

	/** Returns the nodes of all labels registered as possible targets of computed gotos. */
	public List<ControlFlowNode> getRegisteredLabelNodes() {
		List<ControlFlowNode> nodes = new ArrayList<>();
		for (String label : registeredLabels) {
			nodes.add(getLabelNode(label));
		}
		return nodes;
	}
}
