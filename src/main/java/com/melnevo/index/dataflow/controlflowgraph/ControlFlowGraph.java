package com.melnevo.index.dataflow.controlflowgraph;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.visitor.VisitorUtils;

/**
 * The control flow graph of one executable (a method, a lambda or a block of initializer code): the nodes reachable
 * from its root, its exit node, the name of the executable and the shallow entities it was built from. The graphs of
 * lambdas are attached to the nodes that contain them (see {@link ControlFlowNode#getLambdas()}) and are not part of
 * {@link #listDepthFirst()}.
 */
public class ControlFlowGraph {

	/** The entry node. */
	private final ControlFlowNode root;

	/** The exit node. */
	private final ControlFlowNode exitNode;

	/** The name of the executable. */
	private final String methodName;

	/** The shallow entities the graph was built from. */
	private final List<ShallowEntity> entities;

	/** Whether the graph is initializer code, whose definitions are visible in the whole file. */
	private final boolean initializerCode;

	/** The heads of loops that cannot be left regularly. */
	private Collection<ControlFlowNode> infiniteLoopNodes = List.of();

	/** Constructor. */
	public ControlFlowGraph(ControlFlowNode root, ControlFlowNode exitNode, String methodName,
			List<ShallowEntity> entities, boolean initializerCode) {
		this.root = root;
		this.exitNode = exitNode;
		this.methodName = methodName;
		this.entities = entities;
		this.initializerCode = initializerCode;
	}

	/** Returns the entry node. */
	public ControlFlowNode getRoot() {
		return root;
	}

	/** Returns the exit node. */
	public ControlFlowNode getExitNode() {
		return exitNode;
	}

	/** Returns the name of the executable. */
	public String getMethodName() {
		return methodName;
	}

	/** Returns the shallow entities the graph was built from. */
	public List<ShallowEntity> getEntities() {
		return entities;
	}

	/** Returns whether the graph is initializer code, whose definitions are visible in the whole file. */
	public boolean isInitializerCode() {
		return initializerCode;
	}

	/** Returns the heads of loops that cannot be left regularly. */
	public Collection<ControlFlowNode> getInfiniteLoopNodes() {
		return infiniteLoopNodes;
	}

	/** Sets the heads of loops that cannot be left regularly. */
	public void setInfiniteLoopNodes(Collection<ControlFlowNode> infiniteLoopNodes) {
		this.infiniteLoopNodes = infiniteLoopNodes;
	}

	/** Returns the nodes reachable from the root (without lambda graphs) in depth-first pre-order. */
	public List<ControlFlowNode> listDepthFirst() {
		return VisitorUtils.listAllDepthFirst(root, ControlFlowNode.WALKER);
	}

	/** Returns the names of the variables defined in the nodes of this graph (without lambda graphs). */
	public Set<String> getDefinedVariables() {
		Set<String> definedVariables = new LinkedHashSet<>();
		for (ControlFlowNode node : listDepthFirst()) {
			for (VariableWrite definition : node.getReadWriteInfo().getDefinitions()) {
				definedVariables.add(definition.getChangedVariable());
			}
		}
		return definedVariables;
	}

	/**
	 * Returns the definitions that are visible in the whole file, i.e. all definitions of initializer code and none of
	 * other executables.
	 */
	public Set<VariableWrite> getDefinedGlobalVariables() {
		Set<VariableWrite> globalDefinitions = new LinkedHashSet<>();
		if (initializerCode) {
			for (ControlFlowNode node : listDepthFirst()) {
				globalDefinitions.addAll(node.getReadWriteInfo().getDefinitions());
			}
		}
		return globalDefinitions;
	}

	/**
	 * Returns the names of the variables read, written or dereferenced in this graph or its (nested) lambda graphs
	 * without being defined there, i.e. the variables of an enclosing scope such as fields.
	 */
	public Set<String> getUsedGlobalVariables() {
		Set<String> usedVariables = new LinkedHashSet<>();
		Set<String> definedVariables = new HashSet<>();
		Set<ControlFlowGraph> seenGraphs = new IdentityHashSet<>();
		Deque<ControlFlowGraph> graphsToProcess = new ArrayDeque<>(List.of(this));
		while (!graphsToProcess.isEmpty()) {
			ControlFlowGraph graph = graphsToProcess.pop();
			if (!seenGraphs.add(graph)) {
				continue;
			}
			for (ControlFlowNode node : graph.listDepthFirst()) {
				VariableReadWriteInfo readWriteInfo = node.getReadWriteInfo();
				usedVariables.addAll(readWriteInfo.getReads());
				usedVariables.addAll(readWriteInfo.getDereferenceInfo().getDereferencedVariables());
				for (VariableWrite assignment : readWriteInfo.getAssignments()) {
					usedVariables.add(assignment.getChangedVariable());
				}
				for (VariableWrite definition : readWriteInfo.getDefinitions()) {
					definedVariables.add(definition.getChangedVariable());
				}
				graphsToProcess.addAll(node.getLambdas());
			}
		}
		usedVariables.removeAll(definedVariables);
		return usedVariables;
	}

	/** Returns the tokens of the first node that defines the given variable, if any. */
	public Optional<List<IToken>> getDeclarationTokens(String variable) {
		for (ControlFlowNode node : listDepthFirst()) {
			for (VariableWrite definition : node.getReadWriteInfo().getDefinitions()) {
				if (definition.getChangedVariable().equals(variable)) {
					return Optional.of(node.getTokens());
				}
			}
		}
		return Optional.empty();
	}
}
