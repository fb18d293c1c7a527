package com.melnevo.index.dataflow.controlflowgraph.heuristics.rules;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.ControlFlowCreator;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.DataFlowContext;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * A rule that turns the shallow entities at the start of a list (e.g. an if statement and its else branches) into a
 * piece of a control flow graph with one entry node and a number of exit nodes, whose successors are added by the
 * caller.
 */
public interface IControlFlowRule {

	/**
	 * Transforms the entities at the start of the given list (the first one is the entity the rule was chosen for).
	 *
	 * @param entities
	 *            the entity the rule was chosen for, followed by its subsequent siblings
	 * @param context
	 *            the context of the executable the graph is built for
	 * @param creator
	 *            the creator to transform nested entities with
	 */
	Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator)
			throws SolmeRioException;

	/** The result of a rule: the number of consumed entities and the graph piece built from them. */
	class Result {

		/** The number of entities consumed from the start of the list. */
		private final int consumedEntities;

		/** The entry node of the graph piece. */
		private final ControlFlowNode entryNode;

		/** The nodes the control flow continues from after the graph piece (without successors so far). */
		private final List<ControlFlowNode> exitNodes;

		/** Whether the piece is initializer code, whose definitions are visible in the whole file. */
		private final boolean initializerCode;

		/** Constructor for code that is no initializer code. */
		public Result(int consumedEntities, ControlFlowNode entryNode, List<ControlFlowNode> exitNodes) {
			this(consumedEntities, entryNode, exitNodes, false);
		}

		/** Constructor. */
		public Result(int consumedEntities, ControlFlowNode entryNode, List<ControlFlowNode> exitNodes,
				boolean initializerCode) {
			this.consumedEntities = consumedEntities;
			this.entryNode = entryNode;
			this.exitNodes = exitNodes;
			this.initializerCode = initializerCode;
		}

		/** Returns the number of entities consumed from the start of the list. */
		public int getConsumedEntities() {
			return consumedEntities;
		}

		/** Returns the entry node of the graph piece. */
		public ControlFlowNode getEntryNode() {
			return entryNode;
		}

		/** Returns the nodes the control flow continues from after the graph piece. */
		public List<ControlFlowNode> getExitNodes() {
			return exitNodes;
		}

		/** Returns whether the piece is initializer code, whose definitions are visible in the whole file. */
		public boolean isInitializerCode() {
			return initializerCode;
		}
	}
}
