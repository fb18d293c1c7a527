package eu.galriro.check.simulink.stateflow;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.matlab.MatlabActionAstNode;
import eu.galriro.check.matlab.MatlabActionAstUtils;
import eu.galriro.check.matlab.MatlabActionParserException;
import eu.galriro.check.matlab.MatlabActionTypeResolver;
import eu.galriro.check.simulink.simulink.phases.SimulinkCheckFileReferencesResolver;
import eu.galriro.check.simulink.simulink.phases.SimulinkDataDictionaryLoadingPhase;
import eu.galriro.check.simulink.simulink.phases.SimulinkFileReferencesPhase;
import eu.galriro.check.simulink.simulink.phases.SimulinkModelBlockIdListingPhase;
import eu.galriro.check.util.simulink.StateflowCheckUtils;
import eu.galriro.check.util.simulink.StateflowStateAction;
import eu.galriro.check.util.simulink.StateflowTransitionParts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * Checks that no hard floating point equality comparison is used in Stateflow charts.
 */
@Check(id = "cqse.maab.jc_0481", languages = ELanguage.SIMULINK, phases = {
		// need to load the data dictionaries
		SimulinkDataDictionaryLoadingPhase.class,
		// need to resolve file references
		SimulinkFileReferencesPhase.class,
		// need id resolution for blocks
		SimulinkModelBlockIdListingPhase.class })
public class StateflowFloatingPointComparisonCheck extends CheckImplementationBase {

	/** {@link FindingPropertyList} for the recommended action. */
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList
			.singleton("Recommended Action",
					"Replace the hard equality comparison by defining a margin error and using it for the comparison.");

	/**
	 * Set of {@link ETokenType} disallowed in hard floating point equality
	 * comparisons.
	 */
	private static final Set<ETokenType> DISALLOWED_FLOAT_COMPARISON_TOKEN_TYPES = CollectionUtils
			.asHashSet(ETokenType.EQEQ, ETokenType.NOTEQ);

	private static final Logger LOGGER = LogManager.getLogger();

	/** The text of the finding produced by the check. */
	private static final String FINDING_MESSAGE_TEMPLATE = "Hard floating-point equality comparison for %s";

	@Override
	public void execute() {

		// Without a model for this file there is nothing to analyze.
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			// no model available
			return;
		}

		// Data dictionaries are resolved once per model and shared by all charts, so type lookups
		// can see dictionary-defined variables.
		List<SimulinkDataDictionary> dataDictionaries = new SimulinkCheckFileReferencesResolver(context)
				.getSimulinkDataDictionariesForModel(model,
						context.accessPhaseResult(SimulinkDataDictionaryLoadingPhase.class));
		// Blocks are visited depth-first, so charts inside subsystems are included. Only Stateflow
		// blocks carry a chart to analyze.
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			if (!(block instanceof StateflowBlock)) {
				// ignore non-stateflow blocks
				continue;
			}
			StateflowBlock stateFlowBlock = (StateflowBlock) block;
			StateflowChart chart = stateFlowBlock.getChart();

			SimulinkResolvedDataTypes resolvedDataTypes = context.getSimulinkContext()
					.getSimulinkOutputDataTypesForModelFile().orElse(null);
			if (chart == null || resolvedDataTypes == null) {
				// fail silently as such information may be missing
				return;
			}

			// States and transitions are visited separately, so a comparison inside a state label
			// and one inside a transition label each produce their own findings.
			for (StateflowState state : StateflowUtils.listStatesDepthFirst(chart, false)) {
				checkStateflowState(chart, state, resolvedDataTypes, dataDictionaries);
			}
			for (StateflowTransition transition : StateflowUtils.getAllTransitions(chart, false)) {
				checkStateflowTransition(chart, transition, resolvedDataTypes, dataDictionaries);
			}

		}
	}

	/**
	 * Checks a single stateflow state.
	 */
	private void checkStateflowState(StateflowChart chart, StateflowState state,
			SimulinkResolvedDataTypes resolvedDataTypes, List<SimulinkDataDictionary> dataDictionaries) {
		QualifiedNameLocation location = buildLocation().forStateflowNode(state);

		// C charts are analyzed on the raw label text, since the MATLAB action parser and its type
		// resolver apply only to MATLAB action language.
		if (StateflowUtils.hasActionLanguageC(chart)) {
			// action language is C. Use text, not tokens, for analysis
			String actions = StateflowUtils.extractStateActionsFromStateflowLabel(state);
			checkScriptForActionLanguageC(chart, actions, location);
			return;
		}

		// split state script into actions
		List<StateflowStateAction> actions = StateflowCheckUtils
				.splitStateActionsFromStateLabel(state);

		// Each state action (for example entry, during, exit) is parsed separately, and each
		// violating comparison gives its own finding at the state's location.
		for (StateflowStateAction action : actions) {
			List<MatlabActionAstNode> problematicComparisonNodes = extractHardFloatingComparisonFromMatlabScriptOfState(
					action.actionCode, state, resolvedDataTypes, dataDictionaries);
			// create a finding per violation found
			for (MatlabActionAstNode problematicComparisonNode : problematicComparisonNodes) {
				String findingMessage = String.format(FINDING_MESSAGE_TEMPLATE, MarkupUtils
						.formatAsSourceCode(TokenStreamTextUtils.concatTokenTexts(problematicComparisonNode.getTokens(), " ")));
				buildFinding(findingMessage, location).addFindingProperties(RECOMMENDED_ACTION).createAndStore();
			}
		}

	}

	/**
	 * Checks a single stateflow transition.
	 */
	private void checkStateflowTransition(StateflowChart chart, StateflowTransition transition,
			SimulinkResolvedDataTypes resolvedDataTypes, List<SimulinkDataDictionary> dataDictionaries) {
		String script = transition.getLabel();
		// A transition without a label has no condition or action to check.
		if (script == null) {
			// nothing to do - transition has no label
			return;
		}

		QualifiedNameLocation location = buildLocation().forStateflowTransition(transition);

		if (StateflowUtils.hasActionLanguageC(chart)) {
			// action language is C. Use text, not tokens, for analysis
			checkScriptForActionLanguageC(chart, transition.getLabel(), location);
			return;
		}

		// Condition, condition action and transition action are parsed independently, so a parse
		// error in one part does not hide findings in the others.
		StateflowTransitionParts transitionParts = StateflowCheckUtils.splitTransitionLabel(transition);

		List<MatlabActionAstNode> problematicComparisonNodes = new ArrayList<>();
		List<MatlabActionAstNode> matlabActionProblematicComparisonNodes;

		matlabActionProblematicComparisonNodes = extractHardFloatingComparisonFromMatlabScriptsOfTransition(
				transitionParts.condition, transition, resolvedDataTypes, dataDictionaries);
		problematicComparisonNodes.addAll(matlabActionProblematicComparisonNodes);
		matlabActionProblematicComparisonNodes = extractHardFloatingComparisonFromMatlabScriptsOfTransition(
				transitionParts.conditionAction, transition, resolvedDataTypes, dataDictionaries);
		problematicComparisonNodes.addAll(matlabActionProblematicComparisonNodes);
		matlabActionProblematicComparisonNodes = extractHardFloatingComparisonFromMatlabScriptsOfTransition(
				transitionParts.transitionAction, transition, resolvedDataTypes, dataDictionaries);
		problematicComparisonNodes.addAll(matlabActionProblematicComparisonNodes);

		// All findings of a transition share the transition's location. The message quotes the
		// tokens of the comparison, separated by spaces.
		for (MatlabActionAstNode problematicComparisonNode : problematicComparisonNodes) {
			String findingMessage = String.format(FINDING_MESSAGE_TEMPLATE, MarkupUtils
					.formatAsSourceCode(TokenStreamTextUtils.concatTokenTexts(problematicComparisonNode.getTokens(), " ")));
			buildFinding(findingMessage, location).addFindingProperties(RECOMMENDED_ACTION).createAndStore();
		}
	}

	/**
	 * Extracts hard floating point comparison from a list of tokens resulting
	 * from the transition.
	 * 
	 * @return list of {@link MatlabActionAstNode}s that contain
	 *         comparisonNodes where hard floating point comparisons occur, or an
	 *         empty list if no such cases are found.
	 */
	private List<MatlabActionAstNode> extractHardFloatingComparisonFromMatlabScriptsOfTransition(
			List<IToken> tokens, StateflowTransition transition, SimulinkResolvedDataTypes resolvedDataTypes,
			List<SimulinkDataDictionary> dataDictionaries) {
		// An absent part of a label arrives as an empty token list, and the parser is not invoked
		// for it.
		if (tokens.isEmpty()) {
			// nothing to process
			return Collections.emptyList();
		}

		try {
			// The resolver parses the tokens and resolves data types against the chart data, the
			// resolved model types and the data dictionaries.
			MatlabActionTypeResolver typeResolver = MatlabActionTypeResolver.from(tokens, transition, resolvedDataTypes,
					dataDictionaries);
			return extractHardFloatingComparisonFromMatlabScript(typeResolver);
		} catch (MatlabActionParserException e) {
			// TODO: How to deal with this case?
			LOGGER.debug("Could not parse code in "
					+ buildLocation().forStateflowTransition(transition).getQualifiedName(), e);
			// Code that cannot be parsed produces no finding. The error is only logged at debug
			// level.
			return Collections.emptyList();
		}
	}

	/**
	 * Extracts hard floating point comparison from a list of tokens resulting
	 * from the state.
	 * 
	 * @return list of {@link MatlabActionAstNode}s that contain
	 *         comparisonNodes where hard floating point comparisons occur, or an
	 *         empty list if no such cases are found.
	 */
	private List<MatlabActionAstNode> extractHardFloatingComparisonFromMatlabScriptOfState(List<IToken> tokens,
			StateflowState state,
			SimulinkResolvedDataTypes resolvedDataTypes, List<SimulinkDataDictionary> dataDictionaries) {
		if (tokens.isEmpty()) {
			// nothing to process
			return Collections.emptyList();
		}

		try {
			MatlabActionTypeResolver typeResolver = MatlabActionTypeResolver.from(tokens, state, resolvedDataTypes,
					dataDictionaries);
			return extractHardFloatingComparisonFromMatlabScript(typeResolver);
		} catch (MatlabActionParserException e) {
			// TODO: How to deal with this case?
			LOGGER.debug("Could not parse code in " + buildLocation().forStateflowNode(state).getQualifiedName(),
					e);
			// An unparsable state action is skipped in the same way as a transition part, without
			// a finding.
			return Collections.emptyList();
		}
	}

	/**
	 * Extracts hard floating point comparison from a {@link MatlabActionTypeResolver}
	 * representing the code of a stateflow state or transition.
	 * 
	 * @return list of {@link MatlabActionAstNode}s that contain
	 *         comparisonNodes where hard floating point comparisons occur, or an
	 *         empty list if no such cases are found.
	 */
	private static List<MatlabActionAstNode> extractHardFloatingComparisonFromMatlabScript(MatlabActionTypeResolver typeResolver) {
		MatlabActionAstNode rootNode = typeResolver.getRootNode();
		List<MatlabActionAstNode> comparisonNodesWithDisallowedOperands = new ArrayList<>();
		// find comparison operators anywhere in the ast
		for (MatlabActionAstNode comparisonNode : MatlabActionAstUtils.listComparisonNodes(rootNode)) {
			// operands of the comparison
			MatlabActionAstNode leftNode = comparisonNode.getChildren().get(0);
			// Comparison nodes are binary, so children 0 and 1 are taken to be the left and right
			// operands.
			MatlabActionAstNode rightNode = comparisonNode.getChildren().get(1);
			List<IToken> operatorTokens = MatlabActionAstUtils
					.extractBinaryOperatorTokens(comparisonNode);
			// Only the first operator token decides. Comparisons other than == and != (such as <,
			// >=) never produce a finding, and a comparison node without operator tokens is
			// skipped.
			if (operatorTokens.isEmpty()||!DISALLOWED_FLOAT_COMPARISON_TOKEN_TYPES.contains(operatorTokens.get(0).getType())) {
				// comparison is not an equality comparison
				continue;
			}
			// One floating point operand is enough. For example, "a == 0.5" is reported even if a
			// is an integer, while "i == 3" with an integer i is not.
			if (hasFloatingPointType(leftNode, typeResolver)||hasFloatingPointType(rightNode, typeResolver)) {
				comparisonNodesWithDisallowedOperands.add(comparisonNode);
			}
		}
		return comparisonNodesWithDisallowedOperands;
	}

	/**
	 * Checks whether a node has a floating point type. Exempts integer literals.
	 * 
	 * @param node the node
	 * @param typeResolver the typeResolver
	 */
	private static boolean hasFloatingPointType(MatlabActionAstNode node, MatlabActionTypeResolver typeResolver) {
		// The inferred type is looked up in the known floating point type names, so an operand
		// whose type cannot be inferred is not treated as floating point.
		boolean hasInferredFloatingPointType = SimulinkUtils.FLOATING_POINT_TYPES
				.contains(typeResolver.inferDataTypeOf(node));
		// integer literals have 'double' type according to MatLab.
		// Must exempt integer literals from the check as the problem
		// is only for floating point literals
		boolean isIntLiteral = node.getTokens().size() == 1
				&& node.getTokens().get(0).getType() == ETokenType.INTEGER_LITERAL;
		// An integer literal such as 3 is typed as double, so without this exemption "x == 3" on
		// an integer x would be reported. A literal such as 3.0 is lexed as a floating point
		// literal and is still reported.
		return hasInferredFloatingPointType && !isIntLiteral;
	}
	
	/**
	 * Checks the script, representing the code in a state or transition, that
	 * uses the action language C. Lexes the code and looks for comparisons
	 * between operands having floating-point types.
	 */
	private
	void checkScriptForActionLanguageC(StateflowChart chart, String code, QualifiedNameLocation findingLocation) {

		List<IToken> problematicComparisonTokens = extractTokensWithFloatingPointTypeUsedInHardComparisonFromC(
				code, chart);
		if (!problematicComparisonTokens.isEmpty()) {
			String findingMessage = String.format(FINDING_MESSAGE_TEMPLATE,
					MarkupUtils.formatAsSourceCode(TokenStreamTextUtils.concatTokenTexts(problematicComparisonTokens, " ")));
			buildFinding(findingMessage, findingLocation).addFindingProperties(RECOMMENDED_ACTION)
					.createAndStore();
		}
	}

	/**
	 * Lexes the code and searches in the token list for:
	 * identifier/literal (== or !=) identifier/literal in which
	 * the identifiers are floating point types or floating point literals occur.
	 * @return the list of {@link IToken}s representing the comparison
	 * if a hard floating point comparison was found, or an empty list otherwise
	 */
	private List<IToken> extractTokensWithFloatingPointTypeUsedInHardComparisonFromC(String script,
			StateflowChart chart) {
		// Get all tokens from script, lexed as C++.
		List<IToken> tokens = ScannerUtils.getTokens(script, ELanguage.CPP, context.getUniformPath());

		// C action code is lexed as C++ and scanned at token level instead of being parsed into an
		// AST with type inference.
		for (ETokenType disallowedTokenType : DISALLOWED_FLOAT_COMPARISON_TOKEN_TYPES) {
			List<Integer> disallowedTokenIndices = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0,
					disallowedTokenType);
			for (int disallowedTokenIndex : disallowedTokenIndices) {
				// The operator needs a token on each side. An operator at the very start or end of
				// the token list cannot form a comparison.
				if (disallowedTokenIndex + 1 >= tokens.size() || disallowedTokenIndex - 1 < 0) {
					// failsafe
					continue;
				}
				IToken previousToken = tokens.get(disallowedTokenIndex - 1);
				IToken nextToken = tokens.get(disallowedTokenIndex + 1);
				// Only the simple form "operand operator operand" is recognized. In "a + b == c"
				// the left neighbor b is an identifier, so only "b == c" is examined.
				if (isIdentifierOrLiteral(previousToken) && isIdentifierOrLiteral(nextToken)) {
					// subList is a view covering exactly the three tokens before, at and after the
					// operator. For example, for "x == y" at index 1 the range is 0 to 3.
					List<IToken> comparisonTokens = tokens.subList(disallowedTokenIndex - 1, disallowedTokenIndex + 2);
					if (identifiersContainFloatingPointTypes(comparisonTokens, chart)
							|| TokenStreamUtils.contains(comparisonTokens, ETokenType.FLOATING_POINT_LITERAL)) {
						// The first match is returned, so C action code yields at most one finding
						// per state or transition. Matches for == are looked for before those for
						// !=, depending on the set's iteration order.
						return comparisonTokens;
					}
				}
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Checks whether the token is an identifier or a literal.
	 */
	private static boolean isIdentifierOrLiteral(IToken token) {
		return token.getType().isIdentifier() || token.getType().isLiteral();
	}

	/**
	 * Checks whether any of the identifiers in the list belong to a floating point type.
	 */
	private static boolean identifiersContainFloatingPointTypes(List<IToken> tokens, StateflowChart chart) {
		Set<String> identifierDataTypes = new HashSet<>();
		for (IToken token : tokens) {
			// Literals are not looked up here. A floating point literal is detected separately by
			// its token type.
			if (token.getType() != ETokenType.IDENTIFIER) {
				continue;
			}
			Optional<String> identifierDataType = StateflowUtils.getDataTypeOfDataName(chart, token.getText());
			// Names that are not chart data, such as functions or constants from elsewhere, have
			// no data type and are ignored.
			if (identifierDataType.isEmpty()) {
				continue;
			}
			identifierDataTypes.add(identifierDataType.get());
		}

		// Collecting distinct type names avoids testing the same type twice. The result is true if
		// any operand is of a floating point type.
		return identifierDataTypes.stream().anyMatch(SimulinkDataTypeUtils::isFloatingPointDataType);
	}

}
