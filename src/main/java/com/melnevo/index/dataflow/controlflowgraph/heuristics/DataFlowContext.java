package com.melnevo.index.dataflow.controlflowgraph.heuristics;

import com.melnevo.index.dataflow.controlflowgraph.Condition;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.VariableReadWriteInfo;
import com.melnevo.index.dataflow.controlflowgraph.VariableWrite;
import com.melnevo.index.dataflow.controlflowgraph.VariableWrite.EVariableWriteType;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The state shared by the control flow rules while the graph of one executable is built: the def-use and condition
 * heuristics of the language, the nodes of pending jumps (returns, breaks, continues) that the enclosing constructs
 * link to their targets, the code labels and the heads of infinite loops.
 */
public class DataFlowContext {

	/** The uniform path of the element. */
	private final String uniformPath;

	/** The language of the element. */
	private final ELanguage language;

	/** All entities of the element. */
	private final List<ShallowEntity> entities;

	/** The def-use heuristic of the language. */
	private final IDefUseHeuristic defUseHeuristic;

	/** The condition heuristic of the language. */
	private final IConditionHeuristic conditionHeuristic;

	/** The return nodes of the executables being built, innermost (lambda or nested function) on top. */
	private final Deque<List<ControlFlowNode>> returnNodes = new ArrayDeque<>();

	/** The break nodes of the enclosing loops and switches, innermost on top. */
	private final Deque<List<ControlFlowNode>> breakNodes = new ArrayDeque<>();

	/** The continue nodes of the enclosing loops, innermost on top. */
	private final Deque<List<ControlFlowNode>> continueNodes = new ArrayDeque<>();

	/** The code labels. */
	private final CodeLabelManager codeLabelManager = new CodeLabelManager();

	/** The heads of loops that cannot be left regularly. */
	private final Set<ControlFlowNode> infiniteLoopNodes = new LinkedHashSet<>();

	/**
	 * Constructor.
	 *
	 * @throws SolmeRioException
	 *             if the language has no data flow heuristic.
	 */
	public DataFlowContext(String uniformPath, ELanguage language, List<ShallowEntity> entities)
			throws SolmeRioException {
		this.uniformPath = uniformPath;
		this.language = language;
		this.entities = entities;
		defUseHeuristic = DataFlowHeuristicFactory.createDefUseHeuristic(language);
		conditionHeuristic = DataFlowHeuristicFactory.createConditionHeuristic(language, defUseHeuristic);
		returnNodes.push(new ArrayList<>());
		breakNodes.push(new ArrayList<>());
		continueNodes.push(new ArrayList<>());
	}

	/** Returns the uniform path of the element. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the language of the element. */
	public ELanguage getLanguage() {
		return language;
	}

	/** Returns all entities of the element. */
	public List<ShallowEntity> getEntities() {
		return entities;
	}

	/** Returns the def-use heuristic, which keeps the variables in scope. */
	public IDefUseHeuristic getDefUseHeuristic() {
		return defUseHeuristic;
	}

	/** Returns the condition heuristic. */
	public IConditionHeuristic getConditionHeuristic() {
		return conditionHeuristic;
	}

	/** Returns the code labels. */
	public CodeLabelManager getCodeLabelManager() {
		return codeLabelManager;
	}

	/**
	 * Creates a node for the given statement tokens with the variables the def-use heuristic finds. A condition node
	 * also gets the {@link Condition} of the condition heuristic; its successors must be added with
	 * {@link #createBranch(ControlFlowNode, boolean)}.
	 */
	public ControlFlowNode createNode(List<IToken> tokens, boolean isCondition) {
		VariableReadWriteInfo readWriteInfo = defUseHeuristic.getReadWriteInfo(tokens);
		if (isCondition) {
			return new ControlFlowNode(tokens, readWriteInfo, conditionHeuristic.createCondition(tokens));
		}
		return new ControlFlowNode(tokens, readWriteInfo);
	}

	/** Creates a synthetic node without tokens. */
	public ControlFlowNode createSyntheticNode() {
		return new ControlFlowNode();
	}

	/**
	 * Creates the assume node of one branch of a condition node and links it as the next successor of the condition
	 * node, so the yes branch must be created before the no branch. The assume node is synthetic; it writes the
	 * nullness its branch implies to the checked variables (null as {@link EVariableWriteType#NULL}, not null as
	 * {@link EVariableWriteType#VALUE}). Returns the assume node, to which the branch is to be linked.
	 */
	public ControlFlowNode createBranch(ControlFlowNode conditionNode, boolean yesBranch) {
		ControlFlowNode assumeNode = new ControlFlowNode();
		assumeNode.setAssumeNode(true);
		Condition condition = conditionNode.getCondition();
		if (condition != null) {
			PairList<String, Boolean> branchInfo = yesBranch ? condition.getYesBranchInfo()
					: condition.getNoBranchInfo();
			Set<String> assumedVariables = new LinkedHashSet<>();
			for (int i = 0; i < branchInfo.size(); i++) {
				String variable = branchInfo.getFirst(i);
				// the first assumption on a variable wins
				if (assumedVariables.add(variable)) {
					EVariableWriteType type = branchInfo.getSecond(i) ? EVariableWriteType.NULL
							: EVariableWriteType.VALUE;
					assumeNode.getReadWriteInfo().getAssignments()
							.add(new VariableWrite(variable, type, null, null, false, false));
				}
			}
		}
		ControlFlowNode.link(conditionNode, assumeNode);
		return assumeNode;
	}

	/** Returns the (mutable) list of return nodes of the executable being built. */
	public List<ControlFlowNode> getReturnNodes() {
		return returnNodes.peek();
	}

	/**
	 * Saves the return nodes of the executable being built and starts an empty list, for a lambda or nested function
	 * whose returns must not leave the enclosing executable. The break and continue nodes are saved likewise.
	 */
	public void saveCurrentReturnNodes() {
		returnNodes.push(new ArrayList<>());
		breakNodes.push(new ArrayList<>());
		continueNodes.push(new ArrayList<>());
	}

	/** Restores the return, break and continue nodes saved by {@link #saveCurrentReturnNodes()}. */
	public void restorePreviousReturnNodes() {
		returnNodes.pop();
		breakNodes.pop();
		continueNodes.pop();
	}

	/** Returns the (mutable) list of break nodes of the innermost loop or switch. */
	public List<ControlFlowNode> getBreakNodes() {
		return breakNodes.peek();
	}

	/** Returns the (mutable) list of continue nodes of the innermost loop. */
	public List<ControlFlowNode> getContinueNodes() {
		return continueNodes.peek();
	}

	/** Starts collecting the break nodes of a switch. */
	public void openBreakScope() {
		breakNodes.push(new ArrayList<>());
	}

	/** Ends collecting the break nodes of a switch and returns them. */
	public List<ControlFlowNode> closeBreakScope() {
		return breakNodes.pop();
	}

	/** Starts collecting the break and continue nodes of a loop. */
	public void openLoopScope() {
		breakNodes.push(new ArrayList<>());
		continueNodes.push(new ArrayList<>());
	}

	/**
	 * Ends collecting the break and continue nodes of a loop. The continue nodes are linked to the given node, and the
	 * break nodes are returned.
	 */
	public List<ControlFlowNode> closeLoopScope(ControlFlowNode continueTarget) {
		for (ControlFlowNode continueNode : continueNodes.pop()) {
			ControlFlowNode.link(continueNode, continueTarget);
		}
		return breakNodes.pop();
	}

	/** Records the head of a loop that cannot be left regularly. */
	public void addInfiniteLoopNode(ControlFlowNode loopHead) {
		infiniteLoopNodes.add(loopHead);
	}

	/** Returns the heads of loops that cannot be left regularly. */
	public Set<ControlFlowNode> getInfiniteLoopNodes() {
		return infiniteLoopNodes;
	}
}
