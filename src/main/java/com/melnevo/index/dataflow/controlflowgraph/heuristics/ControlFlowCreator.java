package com.melnevo.index.dataflow.controlflowgraph.heuristics;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.rules.IControlFlowRule;
import com.melnevo.index.dataflow.controlflowgraph.utils.matcher.IShallowEntityMatcher;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Builds the control flow graph of a list of shallow entities by applying, for each entity, the first rule whose
 * matcher matches it and chaining the resulting graph pieces in order. Entities no rule matches (e.g. local type
 * declarations) produce no nodes.
 */
public class ControlFlowCreator {

	/** The rules with their matchers, tried in order. */
	private final PairList<IShallowEntityMatcher, IControlFlowRule> rules;

	/** The context of the executable. */
	private final DataFlowContext context;

	/** Constructor. */
	public ControlFlowCreator(PairList<IShallowEntityMatcher, IControlFlowRule> rules, DataFlowContext context) {
		this.rules = rules;
		this.context = context;
	}

	/**
	 * Transforms the given entities into a graph piece. The entry node of the result is a synthetic node if the list
	 * is empty or produces no nodes; the exit nodes are those of the last piece, so they are empty if the control
	 * flow cannot leave the entities regularly (e.g. after a return statement).
	 */
	public IControlFlowRule.Result transform(List<ShallowEntity> entities) throws SolmeRioException {
		ControlFlowNode entry = null;
		List<ControlFlowNode> exits = new ArrayList<>();
		int index = 0;
		while (index < entities.size()) {
			IControlFlowRule rule = findRule(entities.get(index));
			if (rule == null) {
				index++;
				continue;
			}
			IControlFlowRule.Result result = rule.transform(entities.subList(index, entities.size()), context, this);
			index += Math.max(1, result.getConsumedEntities());
			if (entry == null) {
				entry = result.getEntryNode();
			} else {
				for (ControlFlowNode exit : exits) {
					ControlFlowNode.link(exit, result.getEntryNode());
				}
			}
			exits = new ArrayList<>(result.getExitNodes());
		}
		if (entry == null) {
			entry = context.createSyntheticNode();
			exits.add(entry);
		}
		return new IControlFlowRule.Result(entities.size(), entry, exits);
	}

	/** Returns the first rule whose matcher matches the entity, or <code>null</code> if there is none. */
	private IControlFlowRule findRule(ShallowEntity entity) {
		for (int i = 0; i < rules.size(); i++) {
			if (rules.getFirst(i).matches(entity)) {
				return rules.getSecond(i);
			}
		}
		return null;
	}
}
