package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.VariableWrite;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

/**
 * Provides a DeadStore filter that handles Moq mocking framework specifics. Allows to filter out false positives coming
 * out of out-parameters of methods setup using the {@code Mock<...>.Setup(|->, out a)} or {@code UnitUnderTest.Method(**, out a)}
 * constructs. It is especially useful for {@code UnitUnderTest.Method(**, out a)} since values returned by this construct can only
 * be trusted immediately, and not afterwards.
 */
public class CsMoqFrameworkOutParameterDeadStoreFilter extends OutRefParameterDeadStoreFilter {

	/**
	 * Any using directive whose name contains this text counts, so names like "Moq.Protected" also
	 * match.
	 */
	private static final String MOQ_IMPORT_NAME = "Moq";
	/**
	 * The setup invocation pattern defines only group 0, which covers the Setup call and its
	 * arguments.
	 */
	private static final int MOQ_SETUP_LAMBDA_INDEX = 0;
	/**
	 * Matches either "Mock<...>.Identifier(...).Setup(...)" or "identifier.Setup(...)", with the
	 * nested parentheses skipped into the group.
	 */
	private static final TokenPattern MOQ_SETUP_INVOCATION = new TokenPattern().alternative(
			new TokenPattern().regex("Mock").sequence(ETokenType.DOT, ETokenType.IDENTIFIER)
					.skipNested(ETokenType.LPAREN, ETokenType.RPAREN, false),
			new TokenPattern().sequence(ETokenType.IDENTIFIER)
	).sequence(ETokenType.DOT).regex("Setup").skipNested(ETokenType.LPAREN, ETokenType.RPAREN, false).group(0);

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph cfg,
							  List<ShallowEntity> fileEntities, TokenElementInfo node) {

		// Files without a Moq using directive are never filtered here.
		if (!isMoqImportedInFile(fileEntities)) {
			return false;
		}
		return (isDefinitionThatIsUsedAsOutParameterInSetup(variable, statement, cfg)
				|| isMoqSetupInvocationWithOutParameter(variable, statement));
	}

	private static boolean isMoqImportedInFile(List<ShallowEntity> fileEntities) {

		List<ShallowEntity> metaEntities =
				ShallowEntityTraversalUtils.listEntitiesOfType(fileEntities, EShallowEntityType.META);
		return metaEntities.stream().anyMatch(
				entity -> entity.getSubtype().equals("using") && entity.getName() != null
						&& entity.getName().contains(MOQ_IMPORT_NAME));
	}

	/**
	 * Only the defining statement is checked; the search starts at that statement in depth-first
	 * order and includes it.
	 */
	private static boolean isDefinitionThatIsUsedAsOutParameterInSetup(String variable,
																	   ControlFlowNode statement, ControlFlowGraph cfg) {

		if (!isVariableDefinition(variable, statement)) {
			return false;
		}
		List<ControlFlowNode> nodes =
				cfg.listDepthFirst().stream().dropWhile(n -> n != statement).toList();
		// Check if it is used as an out-parameter after its declaration
		List<ControlFlowNode> outUsages =
				nodes.stream().filter(n -> isOutParameter(n.getTokens(), variable)).toList();
		if (outUsages.isEmpty()) {
			return false;
		}
		// Check if the usage of the out-parameter is a mocking setup
		return outUsages.stream()
				.anyMatch(node -> isMoqSetupInvocationWithOutParameter(variable, node));
	}

	private static boolean isMoqSetupInvocationWithOutParameter(String variable, ControlFlowNode statement) {

		// Setup calls are expected to carry a lambda, so statements without lambdas are skipped
		// before pattern matching.
		if (!statement.hasLambdas()) {
			return false;
		}
		List<IToken> tokens = statement.getTokens();
		TokenPatternMatch match = MOQ_SETUP_INVOCATION.findFirstMatch(tokens);
		if (match != null && match.hasGroup(MOQ_SETUP_LAMBDA_INDEX)) {
			// Only tokens inside the matched Setup call count, so an out argument outside it does
			// not filter.
			return isOutParameter(match.groupTokens(MOQ_SETUP_LAMBDA_INDEX), variable);
		}
		return false;
	}

	private static boolean isVariableDefinition(String variable, ControlFlowNode statement) {
		return statement.getReadWriteInfo().getDefinitions().stream()
				.anyMatch(variableWrite ->
						variableWrite.getChangedVariable().equals(variable));
	}
}
