package com.melnevo.index.dataflow.controlflowgraph.heuristics.abap.rules;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.ControlFlowCreator;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.DataFlowContext;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.rules.IControlFlowRule;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Rule to transform the simplest and most prominent statements to a control flow node. Returns {@link IControlFlowRule.Result}
 * of the
 * {@link IControlFlowRule#transform(List, DataFlowContext, ControlFlowCreator)} method.
 */
public class SimpleAndChainStatementRule implements IControlFlowRule {

	/**
	 * Each part of a chain statement becomes its own node. The nodes are linked in source order,
	 * the first is the entry and the last is the only exit.
	 */
	@Override
	public Result transform(
			List<ShallowEntity> entities, DataFlowContext dataFlowContext, ControlFlowCreator controlFlowCreator) {
		ShallowEntity entity = entities.get(0);
		List<List<IToken>> statements = splitCompoundStatements(entity.ownStartTokens());

		ControlFlowNode entryNode = null;
		ControlFlowNode lastNode = null;
		for (List<IToken> statement : statements) {
			ControlFlowNode thisNode = dataFlowContext.createNode(statement, false);

			//only the first node will be the entry node
			if (entryNode == null) {
				entryNode = thisNode;
			}
			// if we have a last node, link it
			if (lastNode != null) {
				ControlFlowNode.link(lastNode, thisNode);
			}

			lastNode = thisNode;

			// A DATA declaration with more than one token adds its defined variables to the
			// def/use scope. Later reads can then be matched against them.
			boolean isRelevantDataDeclaration = EnumSet.of(EShallowEntityType.ATTRIBUTE, EShallowEntityType.STATEMENT)
					.contains(entity.getType())
					&& entity.getSubtype().equals("data") && statement.size() > 1;

			if (isRelevantDataDeclaration) {
				thisNode.getReadWriteInfo()
						.getDefinitions()
						.stream()
						.map(v -> v.getChangedVariable())
						.forEach(dataFlowContext.getDefUseHeuristic()::addToScope);
			}
		}

		// PARAMETERS declarations are marked as initializer code.
		boolean isInitializerCode = entities.get(0).getType() == EShallowEntityType.ATTRIBUTE
				&& entities.get(0).getSubtype()
				.equals("parameters");

		if (isInitializerCode) {
			return new Result(1, entryNode, Arrays.asList(lastNode), true);
		}
		return new Result(1, entryNode, Arrays.asList(lastNode));
	}
	/**
	 * Splits an ABAP chain statement (a common prefix followed by a colon and comma-separated parts) into separate
	 * statements, each consisting of the prefix and one part.
	 */
	private static List<List<IToken>> splitCompoundStatements(List<IToken> controlFlowNodeTokens) {
		// The statement is split only when it has a colon and ends with a dot. Otherwise the
		// tokens are returned unchanged as one statement.
		int colonPosition = TokenStreamUtils.firstTokenMatching(controlFlowNodeTokens, ETokenType.COLON);
		if (colonPosition != -1 && CollectionUtils.getLast(controlFlowNodeTokens).getType() == ETokenType.DOT) {
			IToken terminatorToken = CollectionUtils.getLast(controlFlowNodeTokens);
			List<IToken> prefix = controlFlowNodeTokens.subList(0, colonPosition);
			List<IToken> compoundArguments =
					controlFlowNodeTokens.subList(colonPosition + 1, controlFlowNodeTokens.size());
			List<List<IToken>> split = TokenStreamUtils.split(compoundArguments, ETokenType.COMMA);

			List<List<IToken>> result = new ArrayList<>();
			// For example, "DATA: a, b." gives the parts [a] and [b .]. These become "DATA a ."
			// and "DATA b .", because only the last part carries the original dot.
			for (int i = 0; i < split.size(); i++) {
				List<IToken> currentStatement = split.get(i);
				List<IToken> statementList = new ArrayList<>(currentStatement);
				statementList.addAll(0, prefix);
				boolean lastStatement = i == split.size() - 1;
				if (!lastStatement) {
					// only the last part already ends with the terminating dot
					statementList.add(terminatorToken);
				}
				result.add(statementList);
			}
			return result;
		}

		return Collections.singletonList(controlFlowNodeTokens);
	}
}
