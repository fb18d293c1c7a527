/*
 * Reports conditions in Stateflow blocks of the model file whose inferred data type is neither
 * "boolean" nor "Unknown". For each Stateflow block, the MATLAB-function states of its chart are
 * scanned first. In those states, the condition of every IF, ELSEIF and WHILE node is checked.
 * Then, unless the chart is null or uses C action language, the condition part of each transition
 * label is checked. Both paths infer types through MatlabActionTypeResolver, using the model's
 * resolved output data types and the data dictionaries referenced by the model, which come from
 * the data dictionary loading phase. Parse failures are only logged at debug level and produce no
 * finding.
 */
package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.matlab.EMatlabActionEntityType;
import eu.galriro.check.matlab.MatlabActionAstNode;
import eu.galriro.check.matlab.MatlabActionAstUtils;
import eu.galriro.check.matlab.MatlabActionParserException;
import eu.galriro.check.matlab.MatlabActionTypeResolver;
import eu.galriro.check.simulink.simulink.phases.SimulinkCheckFileReferencesResolver;
import eu.galriro.check.simulink.simulink.phases.SimulinkDataDictionaryLoadingPhase;
import eu.galriro.check.simulink.simulink.phases.SimulinkFileReferencesPhase;
import eu.galriro.check.simulink.simulink.phases.SimulinkModelBlockIdListingPhase;
import eu.galriro.check.util.simulink.StateflowCheckUtils;
import eu.galriro.check.util.simulink.StateflowTransitionParts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * Checks if conditions in Stateflow state machines (e.g. triggers, guards) and
 * MATLAB functions are logical expressions evaluated to scalar values
 * (himl_0011). If it is not the case findings are produced.
 */
@Check(id = "cqse.hism.himl_0011", languages = ELanguage.SIMULINK, phases = {SimulinkDataDictionaryLoadingPhase.class,
		SimulinkFileReferencesPhase.class, SimulinkModelBlockIdListingPhase.class})
public class SimulinkDataTypeAndSizeOfConditionExpressionsCheck extends CheckImplementationBase {

	private static final String FINDING_MESSAGE = "Condition %s is not a logical expression";
	// Used for conditions inside MATLAB functions, where the line number of the condition node
	// within the function code is known.
	private static final String FINDING_MESSAGE_WITH_LINE = "Condition %s in line %d is not a logical expression";

	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
			"Change the current condition use a logical scalar or a boolean operation");

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() {
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		SimulinkResolvedDataTypes resolvedTypes = context.getSimulinkContext().getSimulinkOutputDataTypesForModelFile()
				.orElse(null);
		// Both the model and its resolved data types are required; if either is missing the check
		// produces no findings.
		if (model == null || resolvedTypes == null) {
			return;
		}

		// Resolved once and shared by every block and transition checked below.
		List<SimulinkDataDictionary> dataDictionaries = new SimulinkCheckFileReferencesResolver(context)
				.getSimulinkDataDictionariesForModel(model,
						context.accessPhaseResult(SimulinkDataDictionaryLoadingPhase.class));

		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			if (!(block instanceof StateflowBlock stateflowBlock)) {
				continue;
			}

			// MATLAB-function states are checked even in C-language charts; only transition
			// conditions are skipped for those charts.
			checkMatlabFunctionsAndStates(stateflowBlock, resolvedTypes, dataDictionaries);
			StateflowChart chart = stateflowBlock.getChart();
			if (chart == null || StateflowUtils.hasActionLanguageC(chart)) {
				continue;
			}
			for (StateflowTransition transition : StateflowUtils.getAllTransitions(chart, false)) {
				checkTransition(transition, resolvedTypes, dataDictionaries);
			}
		}
	}

	/** Checks if {@code transition} has a proper condition. */
	private void checkTransition(StateflowTransition transition, SimulinkResolvedDataTypes resolvedDataTypes,
			List<SimulinkDataDictionary> dataDictionaries) {
		StateflowTransitionParts transitionParts = StateflowCheckUtils.splitTransitionLabel(transition);
		// A transition label without a condition part yields nothing.
		if (transitionParts.condition.isEmpty()) {
			return;
		}
		QualifiedNameLocation location = buildLocation().forStateflowTransition(transition);
		try {
			MatlabActionTypeResolver typeResolver = MatlabActionTypeResolver.from(transitionParts.condition, transition,
					resolvedDataTypes, dataDictionaries);
			// Identity comparison with the sentinel: a condition that parses to nothing is skipped
			// without a finding.
			if (typeResolver.getRootNode() == MatlabActionTypeResolver.EMPTY_ROOT_NODE) {
				return;
			}
			// A statement list may contain empty statements alongside the real condition;
			// removeEmptyStatements tries to reduce it to a single statement.
			if (typeResolver.getRootNode().getType() == EMatlabActionEntityType.STATEMENT_LIST) {
				typeResolver = removeEmptyStatements(typeResolver, transition, resolvedDataTypes);
			}
			// Anything other than a single statement is reported regardless of types; a single
			// statement is reported when its first child is not inferred as boolean or Unknown.
			if (EMatlabActionEntityType.STATEMENT != typeResolver.getRootNode().getType()
					|| !isLogicalScalar(typeResolver.getRootNode(), typeResolver)) {
				createFinding(transitionParts.condition, location);
			}
		} catch (MatlabActionParserException e) {
			// A condition that cannot be parsed produces no finding.
			LOGGER.debug("Could not parse code in " + location.getQualifiedName(), e);
		}
	}

	private static MatlabActionTypeResolver removeEmptyStatements(MatlabActionTypeResolver typeResolver,
			StateflowTransition transition, SimulinkResolvedDataTypes resolvedDataTypes)
			throws MatlabActionParserException {
		List<MatlabActionAstNode> childrenWithoutEmptyStatements = typeResolver.getRootNode().getChildren().stream()
				.filter(node -> node.getType() != EMatlabActionEntityType.EMPTY_STATEMENT).toList();
		if (childrenWithoutEmptyStatements.size() == 1
				&& childrenWithoutEmptyStatements.get(0).getType() == EMatlabActionEntityType.STATEMENT) {
			// The tokens of the one remaining statement are re-parsed so that the new root is that
			// statement. Otherwise the original resolver is returned, and the caller then reports
			// the condition because its root is not a STATEMENT.
			return MatlabActionTypeResolver.from(childrenWithoutEmptyStatements.get(0).getTokens(), transition,
					resolvedDataTypes, Collections.emptyList());
		}
		return typeResolver;
	}

	/**
	 * Checks the MATLAB function {@link StateflowState}s of the block's chart for
	 * conditions which are not logical expressions.
	 */
	private void checkMatlabFunctionsAndStates(StateflowBlock block, SimulinkResolvedDataTypes resolvedDataTypes,
			List<SimulinkDataDictionary> dataDictionaries) {
		for (StateflowState state : StateflowUtils.listStatesDepthFirst(block.getChart(), true)) {
			if (!state.isMatlabFunction()) {
				continue;
			}
			QualifiedNameLocation location;
			// For a MATLAB Function block the finding is attached to the block itself; otherwise
			// it is attached to the state node inside the chart.
			if (StateflowUtils.isMatlabFunctionBlock(block)) {
				location = buildLocation().forSimulinkBlock(block);
			} else {
				location = buildLocation().forStateflowNode(state);
			}
			// Each non-logical condition becomes its own finding, carrying the line number of its
			// node.
			for (MatlabActionAstNode nonScalarCondition : checkMatlabFunctionsAndStates(state, resolvedDataTypes,
					dataDictionaries)) {
				createFinding(nonScalarCondition.getTokens(), location,
						MatlabActionAstUtils.getLineNumberForAstNode(nonScalarCondition));
			}
		}
	}

	private List<MatlabActionAstNode> checkMatlabFunctionsAndStates(StateflowState state,
			SimulinkResolvedDataTypes resolvedDataTypes, List<SimulinkDataDictionary> dataDictionaries) {
		List<MatlabActionAstNode> nonScalarConditions = new ArrayList<>();
		try {
			// Each resolver returned for the state is checked in turn. A parse failure stops the
			// remaining resolvers but keeps the conditions already collected.
			for (MatlabActionTypeResolver typeResolver : MatlabActionTypeResolver.fromMatlabFunctionNode(state,
					resolvedDataTypes, dataDictionaries)) {
				nonScalarConditions.addAll(checkSimulinkFunction(typeResolver));
			}
		} catch (MatlabActionParserException e) {
			LOGGER.debug("Could not parse code in " + buildLocation().forStateflowNode(state).getQualifiedName(), e);
		}
		return nonScalarConditions;
	}

	/**
	 * Checks the given {@code typeResolver} for conditions that are not logical
	 * expression.
	 *
	 * @return A {@link List} containing all non-scalar conditions in the given
	 *         function.
	 */
	private static List<MatlabActionAstNode> checkSimulinkFunction(MatlabActionTypeResolver typeResolver) {
		List<MatlabActionAstNode> nonScalarConditions = new ArrayList<>();

		// Covers IF, ELSEIF and WHILE nodes at any depth of the function's tree.
		for (MatlabActionAstNode node : MatlabActionAstUtils.listNodesOfEntityTypeRecursively(typeResolver.getRootNode(),
				EMatlabActionEntityType.IF, EMatlabActionEntityType.ELSEIF, EMatlabActionEntityType.WHILE)) {
			if (!isLogicalScalar(node, typeResolver)) {
				// The first child is the condition expression, the same node that isLogicalScalar
				// inspects, so the reported tokens match the expression that was type-checked.
				MatlabActionAstNode condition = node.getChildren().get(0);
				nonScalarConditions.add(condition);
			}
		}
		return nonScalarConditions;
	}

	/**
	 * Creates a finding.
	 *
	 * @param condition the source condition.
	 * @param location  the {@link QualifiedNameLocation}.
	 */
	private void createFinding(List<IToken> condition, QualifiedNameLocation location) {
		// A null line number selects the message format without a line.
		createFinding(condition, location, null);
	}

	/**
	 * Creates a finding.
	 *
	 * @param condition the source condition.
	 * @param location  the {@link QualifiedNameLocation}.
	 * @param lineNumber a line number
	 */
	private void createFinding(List<IToken> condition, QualifiedNameLocation location, Integer lineNumber) {
		// Token texts are joined with no separator, so the tokens a, > and b are shown as a>b.
		String conditionString = condition.stream().map(IToken::getText).collect(Collectors.joining());

		String message;
		if (lineNumber == null) {
			message = String.format(FINDING_MESSAGE, MarkupUtils.formatAsSourceCode(conditionString));
		} else {
			message = String.format(FINDING_MESSAGE_WITH_LINE, MarkupUtils.formatAsSourceCode(conditionString),
					lineNumber);
		}

		context.buildFinding(message, location).addFindingProperties(RECOMMENDED_ACTION).createAndStore();
	}

	/** Returns {@code true} if {@code node} is a logical expression. */
	private static boolean isLogicalScalar(MatlabActionAstNode node, MatlabActionTypeResolver typeResolver) {
		// Only the first child is inspected. "Unknown" is accepted, so conditions whose type
		// cannot be inferred are never reported; a condition inferred as "double" is reported.
		MatlabActionAstNode child = node.getChildren().get(0);
		String type = typeResolver.inferDataTypeOf(child);
		return type.equals("boolean") || type.equals("Unknown");
	}

}
