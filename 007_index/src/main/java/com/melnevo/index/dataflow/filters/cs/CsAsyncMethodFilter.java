package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.VariableWrite;
import com.melnevo.index.dataflow.controlflowgraph.utils.ControlFlowUtils;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Provides a stricter filter for DeadStore issues in asynchronous C# methods. Too create a finding a STORE - LOAD
 * sequence must be found within the control flow graph of a method.
 */
public class CsAsyncMethodFilter implements IFalsePositiveFilter {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph cfg,
			List<ShallowEntity> fileEntities, TokenElementInfo element) throws SolmeRioException {

		// Only statements inside a "method" entity are considered; statements whose containing
		// method cannot be found are never filtered.
		Optional<ShallowEntity> containingBlock = ControlFlowUtils.getEntityOfStatement(cfg, statement, "method");
		if (containingBlock.isEmpty()) {
			return false;
		}
		// Only methods that carry the async modifier among their own start tokens are filtered;
		// all others fall through to the regular dead store check.
		if (!TokenStreamUtils.contains(containingBlock.get().ownStartTokens(), ETokenType.ASYNC)) {
			return false;
		}
		return isIntermediateAwaitStatement(cfg, statement, variable, element.getUniformPath());
	}

	private static boolean isIntermediateAwaitStatement(ControlFlowGraph cfg, ControlFlowNode statement,
			String variable, String uniformPath) {
		List<ControlFlowNode> controlFlowNodes = cfg.listDepthFirst();
		// check if the same variable has been initialized before within the cfg
		List<ControlFlowNode> writingToVar = controlFlowNodes.stream()
				.filter(node -> hasWrittenToVariable(node, variable)).toList();

		// variable has not been initialized before --> no false positive
		if (writingToVar.isEmpty()) {
			return false;
		}
		// The last writer is chosen by source offset, not by graph position, so a write textually
		// before the statement wins even if it lies on another branch.
		ControlFlowNode lastWriter = getLastStatementBeforeStatement(writingToVar, statement);
		if (lastWriter == null) {
			return false;
		}

		// Both indices come from the same depth-first list; the same node found twice would give
		// its first position.
		int indexOfLastWriter = controlFlowNodes.indexOf(lastWriter);
		int indexOfLastStatementBefore = controlFlowNodes.indexOf(statement);
		if (indexOfLastWriter > indexOfLastStatementBefore) {
			// index of writing to a variable can not be after then index of reading from the variable
			LOGGER.error("Found inconsistent control flow graph for {}.", uniformPath);
			// A writer ordered after the reader means offsets and traversal disagree, so the
			// finding is kept rather than guessed about.
			return false;
		}

		// Check if initialization and usage are connected by an await statement
		List<ControlFlowNode> intermediate = controlFlowNodes.subList(
				controlFlowNodes.indexOf(lastWriter), controlFlowNodes.indexOf(statement) + 1);

		// Check if the intermediate statement contains a call with the variable as parameter
		return intermediate.stream().filter(ControlFlowNode::isAwaitNode)
				.anyMatch(node -> isVariableUsedInFunctionCall(node, variable));
	}

	/**
	 * Any write counts, including definitions and plain assignments.
	 */
	private static boolean hasWrittenToVariable(ControlFlowNode node, String variable) {
		List<VariableWrite> writes = node.getReadWriteInfo().getAllWrites();
		return writes.stream().anyMatch(write -> write.getChangedVariable().equals(variable));
	}

	/**
	 * Returns the node whose first token starts before the statement's first token, keeping the
	 * last such node in list order; nodes without tokens are skipped. For offsets 10, 40, 25 and a
	 * statement at 30, the result is the node at 25.
	 */
	private static @Nullable ControlFlowNode getLastStatementBeforeStatement(List<ControlFlowNode> nodes,
			ControlFlowNode untilStatement) {
		Optional<IToken> firstUntilToken = untilStatement.getTokens().stream().findFirst();
		if (firstUntilToken.isEmpty()) {
			return null;
		}
		int untilOffset = firstUntilToken.get().getOffset();
		return nodes.stream().filter(node -> {
			Optional<IToken> firstToken = node.getTokens().stream().findFirst();
			return firstToken.map(token -> token.getOffset() < untilOffset).orElse(false);
		}).reduce((first, second) -> second).orElse(null);
	}

	/**
	 * Any identifier token equal to the variable counts, so a use anywhere in the await node
	 * matches, not only as a call argument.
	 */
	private static boolean isVariableUsedInFunctionCall(ControlFlowNode node, String variable) {
		return node.getTokens().stream().filter(token -> token.getType() == ETokenType.IDENTIFIER)
				.map(IToken::getText).anyMatch(variable::equals);
	}
}
