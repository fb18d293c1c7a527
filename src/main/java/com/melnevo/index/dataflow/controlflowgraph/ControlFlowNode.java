package com.melnevo.index.dataflow.controlflowgraph;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.visitor.IMeshWalker;

/**
 * A node of a {@link ControlFlowGraph}: one statement (or a part of it) with the variables it reads and writes, or a
 * synthetic node without own code (e.g. the exit node or the join point after a branch). Nodes are linked to their
 * successors and predecessors with {@link #link(ControlFlowNode, ControlFlowNode)}. A conditional node has a
 * {@link Condition}; its first successor is the branch taken when the condition holds, the second the other one. The
 * graphs of lambdas and nested functions inside the statement are attached to the node.
 */
public class ControlFlowNode {

	/** Walks a graph along the successors of the nodes, without entering lambdas. */
	public static final IMeshWalker<ControlFlowNode, RuntimeException> WALKER = ControlFlowNode::getSuccessors;

	/** Walks a graph along the successors of the nodes and into the graphs of the attached lambdas. */
	public static final IMeshWalker<ControlFlowNode, RuntimeException> LAMBDA_WALKER = node -> {
		List<ControlFlowNode> adjacent = new ArrayList<>(node.successors);
		adjacent.addAll(node.getLambdaEntries());
		return adjacent;
	};

	/** Source of unique node ids, increasing in the order the nodes are created. */
	private static final AtomicInteger NEXT_ID = new AtomicInteger();

	/** The unique id of this node. */
	private final int id = NEXT_ID.getAndIncrement();

	/** The tokens of the statement (empty for synthetic nodes). */
	private final List<IToken> tokens;

	/** The variables read and written by the statement. */
	private final VariableReadWriteInfo readWriteInfo;

	/** The condition of a conditional node, <code>null</code> for all other nodes. */
	private final @Nullable Condition condition;

	/** Whether this node has no own code. */
	private final boolean synthetic;

	/** Whether this node encodes an assumption made on a branch, whose reads and writes have no effect. */
	private boolean assumeNode;

	/** Whether the control flow leaves this node along the return edge of a loop. */
	private boolean continuesWithLoopReturnEdge;

	/** The successors; for a conditional node the yes branch first, then the no branch. */
	private final List<ControlFlowNode> successors = new ArrayList<>();

	/** The predecessors. */
	private final List<ControlFlowNode> predecessors = new ArrayList<>();

	/** The graphs of the lambdas and nested functions within the statement. */
	private final List<ControlFlowGraph> lambdas = new ArrayList<>();

	/** Creates a synthetic node without tokens. */
	public ControlFlowNode() {
		this(Collections.emptyList(), new VariableReadWriteInfo(), null, true);
	}

	/** Creates a (non-conditional) node for the given statement tokens. */
	public ControlFlowNode(List<IToken> tokens, VariableReadWriteInfo readWriteInfo) {
		this(tokens, readWriteInfo, null, false);
	}

	/** Creates a conditional node for the given condition tokens. */
	public ControlFlowNode(List<IToken> tokens, VariableReadWriteInfo readWriteInfo, Condition condition) {
		this(tokens, readWriteInfo, condition, false);
	}

	private ControlFlowNode(List<IToken> tokens, VariableReadWriteInfo readWriteInfo, @Nullable Condition condition,
			boolean synthetic) {
		this.tokens = tokens;
		this.readWriteInfo = readWriteInfo;
		this.condition = condition;
		this.synthetic = synthetic;
	}

	/** Adds an edge from the first to the second node. */
	public static void link(ControlFlowNode from, ControlFlowNode to) {
		from.successors.add(to);
		to.predecessors.add(from);
	}

	/** Returns the unique id of this node. */
	public int getId() {
		return id;
	}

	/** Returns the tokens of the statement (empty for synthetic nodes). */
	public List<IToken> getTokens() {
		return tokens;
	}

	/** Returns the variables read and written by the statement. */
	public VariableReadWriteInfo getReadWriteInfo() {
		return readWriteInfo;
	}

	/** Returns the successors; for a conditional node the yes branch comes first, then the no branch. */
	public List<ControlFlowNode> getSuccessors() {
		return CollectionUtils.asUnmodifiable(successors);
	}

	/** Returns the predecessors. */
	public List<ControlFlowNode> getPredecessors() {
		return CollectionUtils.asUnmodifiable(predecessors);
	}

	/** Returns the successor taken when the condition holds, i.e. the first successor. */
	public ControlFlowNode getYesBranch() {
		return successors.get(0);
	}

	/** Returns the successor taken when the condition does not hold, i.e. the second successor. */
	public ControlFlowNode getNoBranch() {
		return successors.get(1);
	}

	/** Returns whether this node branches on a condition. */
	public boolean isConditional() {
		return condition != null;
	}

	/** Returns the condition of a conditional node, or <code>null</code> for all other nodes. */
	public @Nullable Condition getCondition() {
		return condition;
	}

	/** Returns whether this node has no own code. */
	public boolean isSynthetic() {
		return synthetic;
	}

	/** Returns whether this node encodes an assumption made on a branch, whose reads and writes have no effect. */
	public boolean isAssumeNode() {
		return assumeNode;
	}

	/** Marks this node as one that encodes an assumption made on a branch. */
	public void setAssumeNode(boolean assumeNode) {
		this.assumeNode = assumeNode;
	}

	/** Returns whether the control flow leaves this node along the return edge of a loop. */
	public boolean continuesWithLoopReturnEdge() {
		return continuesWithLoopReturnEdge;
	}

	/** Marks this node as one the control flow leaves along the return edge of a loop. */
	public void setContinuesWithLoopReturnEdge(boolean continuesWithLoopReturnEdge) {
		this.continuesWithLoopReturnEdge = continuesWithLoopReturnEdge;
	}

	/** Returns whether the statement contains an <code>await</code>. */
	public boolean isAwaitNode() {
		return tokens.stream().anyMatch(token -> token.getType() == ETokenType.AWAIT);
	}

	/** Attaches the graph of a lambda or nested function within the statement. */
	public void attachLambdaOrNestedFunction(ControlFlowGraph graph) {
		lambdas.add(graph);
	}

	/** Returns the graphs of the lambdas and nested functions within the statement. */
	public List<ControlFlowGraph> getLambdas() {
		return CollectionUtils.asUnmodifiable(lambdas);
	}

	/** Returns whether graphs of lambdas or nested functions are attached. */
	public boolean hasLambdas() {
		return !lambdas.isEmpty();
	}

	/** Returns the entry nodes of the attached lambda graphs. */
	public List<ControlFlowNode> getLambdaEntries() {
		return CollectionUtils.map(lambdas, ControlFlowGraph::getRoot);
	}

	@Override
	public String toString() {
		if (synthetic) {
			return "<synthetic>";
		}
		return String.join(" ", CollectionUtils.map(tokens, IToken::getText));
	}
}
