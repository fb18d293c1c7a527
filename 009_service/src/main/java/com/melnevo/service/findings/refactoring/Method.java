package com.melnevo.service.findings.refactoring;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.visitor.VisitorUtils;

/**
 * Information about a particular method.
 */
public class Method {

	private final ShallowEntity entity;

	private final List<String> globalVariables;

	private final ControlFlowGraph controlFlowGraph;

	private Map<IToken, ControlFlowNode> tokenNodeMap;

	/**
	 * Nesting information of given method.
	 */
	private int nestingDepth, nestingArea;

	public Method(ShallowEntity entity, List<String> globalVariables, ControlFlowGraph controlFlowGraph) {
		this.entity = entity;
		this.globalVariables = globalVariables;
		this.controlFlowGraph = controlFlowGraph;
		// Both steps run once here; the nesting values and token map are not refreshed later.
		determineNestingDepthAndArea();
		fillTokenNodeMap();
	}

	private void determineNestingDepthAndArea() {
		// Only statement children count, so nested types or declarations do not add to depth or
		// area.
		nestingDepth = ShallowParsingUtils.getNestingDepth(entity.getChildrenOfType(EShallowEntityType.STATEMENT));
		nestingArea = ShallowParsingUtils.getNestingArea(entity.getChildrenOfType(EShallowEntityType.STATEMENT));
	}

	private void fillTokenNodeMap() {
		tokenNodeMap = new HashMap<>();

		ControlFlowNode mainControlFlowNode = controlFlowGraph.getRoot();
		// Every token is mapped to its node; if a token occurred in several nodes, the last
		// visited one would win.
		List<ControlFlowNode> nodes = VisitorUtils.listAllDepthFirst(mainControlFlowNode, ControlFlowNode.WALKER);
		for (ControlFlowNode node : nodes) {
			for (IToken token : node.getTokens()) {
				tokenNodeMap.put(token, node);
			}
		}
	}

	public ShallowEntity getEntity() {
		return entity;
	}

	protected List<String> getGlobalVariables() {
		return globalVariables;
	}

	/**
	 * Returns length of method without information about the signature or the name (method signature and doc).
	 */
	public int getLength() {
		// entity does not have the entities of its child (entities), therefore we get the entities of all children
		return ShallowEntityTraversalUtils.getAllEntities(entity.getChildren()).size();
	}

	/**
	 * Returns the number of required input parameters of the current method.
	 */
	public int getNumberOfInputParameters() {
		// The definitions of the root node are counted as the method's inputs.
		return controlFlowGraph.getRoot().getReadWriteInfo().getDefinitions().size();
	}

	/**
	 * Returns the area of nesting starting from given method. Imagine small block of code with degree of nesting is 2
	 * (level 2) for a method of 10 lines of code => area below curve (rectangle) is: 2 * 10 = 20
	 */
	public int getNestingArea() {
		return nestingArea;
	}

	public int getNestingDepth() {
		return nestingDepth;
	}

	public Map<IToken, ControlFlowNode> getTokenNodeMap() {
		return tokenNodeMap;
	}
}
