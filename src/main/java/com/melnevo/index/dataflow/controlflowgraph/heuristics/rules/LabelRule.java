/*
 * Looks up the label's node by name in the code label manager instead of creating one, and returns
 * it as both entry and only exit, so control flow passes straight through the label.
 */
package com.melnevo.index.dataflow.controlflowgraph.heuristics.rules;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.ControlFlowCreator;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.DataFlowContext;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;

/** Turns a code label into the (synthetic) node that goto statements to the label are linked to. */
public class LabelRule implements IControlFlowRule {

	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator)
			throws SolmeRioException {
		ShallowEntity label = entities.get(0);
		String name = label.getName();
		// Without an entity name, the text of the first start token serves as the label name, e.g.
		// "done" for a label written "done:".
		if (name == null) {
			name = label.ownStartTokens().get(0).getText();
		}
		ControlFlowNode node = context.getCodeLabelManager().getLabelNode(name);
		return new Result(1, node, List.of(node));
	}
}
