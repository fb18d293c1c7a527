/*
 * Reports Stateflow transition conditions in which a boolean chart variable is compared with == or
 * its inequality operator against a logical value or against a constant boolean data item. execute
 * walks every block of the model depth-first and passes the chart of each Stateflow block to
 * checkTransitions. That method splits each transition label into parts and scans only the
 * condition tokens. A variable counts as boolean if its declared data type is boolean, or if it is
 * input data whose matching Inport resolves to a boolean input type. Each finding is attached to
 * the transition and quotes the whole condition text.
 */
package eu.galriro.check.simulink.stateflow;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.util.simulink.StateflowCheckUtils;
import eu.galriro.check.util.simulink.StateflowTransitionParts;

import java.text.MessageFormat;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowData;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.solmerio.lib.simulink.util.StateflowUtils;

@Check(id = "cqse.jmaab.jc_0655", languages = ELanguage.SIMULINK)
public class SimulinkLogicalValueComparisonStateflowCheck extends CheckImplementationBase {

	/**
	 * The finding message for comparing a variable against a logical value in a
	 * transition.
	 */
	private static final String FINDING_MESSAGE_VAL = "Usage of a logical value ({0}) in a Stateflow transition condition";

	/**
	 * The finding message for comparing a variable to boolean block-level
	 * constants.
	 */
	private static final String FINDING_MESSAGE_VAR = "Boolean value comparison to a constant variable ({0}) in a Stateflow transition condition";

	private static final FindingPropertyList RECOMMENDED_ACTION_VAL = FindingPropertyList.singleton("Recommended Action",
			"Do not use true/false in a transition condition. E.g. use [b] instead"
					+ " of [b==true] and [~b] instead of [false==b].");

	private static final FindingPropertyList RECOMMENDED_ACTION_VAR = FindingPropertyList.singleton("Recommended Action",
			"Do not compare boolean variables to block-level constant variables"
					+ " in transition. E.g. use [b] instead of [b==ON_uint8] and [~b]"
					+ " instead of [b==OFF_uint16].");

	/** The comparison operators to identify comparisons in transition labels. */
	private static final Set<ETokenType> COMPARISON_OPERATORS = EnumSet.of(ETokenType.EQEQ, ETokenType.NOTEQ);

	/** All numbers that express true or false. */
	private static final Set<String> LOGICAL_VALUE_NUMBERS = CollectionUtils.asHashSet("1", "0");

	@Override
	public void execute() {
		// Without a Simulink model for the current file there is nothing to inspect, so the check
		// ends without findings.
		Optional<SimulinkModel> optionalSimulinkModel = context.getSimulinkContext().getSimulinkModelForModelFile();
		if (optionalSimulinkModel.isEmpty()) {
			return;
		}

		SimulinkModel model = optionalSimulinkModel.get();
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			if (block instanceof StateflowBlock) {
				checkTransitions(((StateflowBlock) block).getChart());
			}
		}
	}

	/** Collects all transitions in a chart and checks their label. */
	private void checkTransitions(StateflowChart chart) {
		for (StateflowTransition transition : StateflowUtils.getAllTransitions(chart, false)) {
			StateflowTransitionParts transitionParts = StateflowCheckUtils.splitTransitionLabel(transition);
			List<IToken> conditionTokens = transitionParts.condition;

			// A comparison needs an operand, an operator and an operand, so conditions with fewer
			// than three tokens cannot match and are skipped.
			if (conditionTokens.size() < 3) {
				continue;
			}

			checkComparisons(conditionTokens, transition, chart);
		}
	}

	/**
	 * Finds all occurrences that have the pattern 'BOOLEAN_VARIABLE <comparison>
	 * EXPRESSION' or 'EXPRESSION <comparison> BOOLEAN_VARIABLE' and checks the
	 * expression.
	 */
	private void checkComparisons(List<IToken> conditionTokens, StateflowTransition transition, StateflowChart chart) {
		// The condition text is built once per transition and reused in every finding message for
		// it.
		String conditionText = TokenStreamTextUtils.concatTokenTexts(conditionTokens);
		for (int i = 0; i < conditionTokens.size(); i++) {
			IToken token = conditionTokens.get(i);
			if (token.getType() != ETokenType.IDENTIFIER) {
				continue;
			}
			if (!isBooleanVariable(token.getText(), chart)) {
				continue;
			}
			// The operand on the left of the operator is tried first; i > 1 guarantees that index
			// i - 2 exists. Only if that fails is the operand to the right tried. For [b == true],
			// at i = 0 the test i + 2 < 3 holds and token 1 is EQEQ, so token 2, true, is checked.
			if (i > 1 && COMPARISON_OPERATORS.contains(conditionTokens.get(i - 1).getType())) {
				checkComparedVariable(conditionTokens.get(i - 2), conditionText, transition, chart);
			} else if (i + 2 < conditionTokens.size()
					&& COMPARISON_OPERATORS.contains(conditionTokens.get(i + 1).getType())) {
				checkComparedVariable(conditionTokens.get(i + 2), conditionText, transition, chart);
			}
		}
	}

	/**
	 * Builds a finding if a boolean literal is used directly in the transition
	 * label. Comparisons to constant block-level boolean data are also reported.
	 */
	private void checkComparedVariable(IToken identifier, String conditionText, StateflowTransition transition,
			StateflowChart chart) {
		// The location is built before it is known whether a finding will be stored; if neither
		// branch matches, it is simply unused.
		QualifiedNameLocation findingLocation = buildLocation().forStateflowTransition(transition);
		if (isBooleanLiteral(identifier)) {
			buildFinding(MessageFormat.format(FINDING_MESSAGE_VAL, conditionText), findingLocation)
					.addFindingProperties(RECOMMENDED_ACTION_VAL).createAndStore();
		} else if (isConstantBlockLevelBooleanVariable(chart, identifier.getText())) {
			buildFinding(MessageFormat.format(FINDING_MESSAGE_VAR, conditionText), findingLocation)
					.addFindingProperties(RECOMMENDED_ACTION_VAR).createAndStore();
		}
	}

	/** Returns whether the given variable has datatype boolean. */
	private boolean isBooleanVariable(String variable, StateflowChart chart) {
		// Only the first data item with a matching name is looked up; a name that is not chart
		// data is never treated as boolean.
		Optional<StateflowData> variableData = chart.getData().stream()
				.filter(data -> variable.equals(data.getName()))
				.findFirst();

		if (variableData.isEmpty()) {
			return false;
		}
		// The inherited type is consulted only for input data, because only inputs get their type
		// from the surrounding model through an Inport.
		return hasDirectDataTypeBoolean(variable, chart) ||
				(isInputVariable(variableData.get()) && hasInheritedDataTypeBoolean(variable, chart));
	}

	/** Returns whether the variable is a stateflow input variable. */
	private static boolean isInputVariable(StateflowData data) {
		return "INPUT_DATA".equals(data.getParameter("scope"));
	}

	private static boolean hasDirectDataTypeBoolean(String variable, StateflowChart chart) {
		// A data item without a resolvable type yields the fallback value and so is not boolean.
		return "boolean".equals(StateflowUtils.getDataTypeOfDataName(chart, variable).orElse(""));
	}

	/**
	 * Searches and returns if an inherited boolean DataType is present for a
	 * stateflow input variable.
	 */
	private boolean hasInheritedDataTypeBoolean(String variable, StateflowChart chart) {

		// The Inport is matched by having the same name as the variable; its Port parameter then
		// selects which input of the chart block to look up.
		Optional<SimulinkBlock> inPortBlock = chart.getStateflowBlock().getSubBlocks().stream()
				.filter(subBlock -> subBlock.isOfType("Inport") && variable.equals(subBlock.getName()))
				.findFirst();

		if (inPortBlock.isEmpty()) {
			return false;
		}

		Optional<SimulinkResolvedDataTypes> resolvedDataTypes = context.getSimulinkContext()
				.getSimulinkOutputDataTypesForModelFile();
		// Without resolved data types an inherited type cannot be decided, so the variable counts
		// as not boolean.
		if (resolvedDataTypes.isEmpty()) {
			return false;
		}

		String dataType = resolvedDataTypes.get()
				.getInputDataType(chart.getStateflowBlock(), inPortBlock.get().getParameter("Port"));
		return "boolean".equals(dataType);
	}

	/** Returns whether the token is a boolean literal. */
	private static boolean isBooleanLiteral(IToken token) {
		// The texts 1 and 0 match whatever their token type. The words true and false are matched
		// in any letter case, so TRUE and False are also reported.
		return LOGICAL_VALUE_NUMBERS.contains(token.getText())
				|| token.getType() == ETokenType.BOOLEAN_LITERAL
				|| (token.getType() == ETokenType.IDENTIFIER
					&& (token.getText().equalsIgnoreCase("true") || token.getText().equalsIgnoreCase("false")));
	}

	/** Checks whether the given variable is a constant block-level boolean variable. */
	private static boolean isConstantBlockLevelBooleanVariable(StateflowChart chart, String variableName) {
		// The first data item with the name that is not constant ends the search with false. A
		// constant item that fails both tests lets the loop go on to later items with the same
		// name.
		for (StateflowData data : chart.getData()) {
			if (!variableName.equals(data.getName())) {
				continue;
			}

			if (!"CONSTANT_DATA".equals(data.getParameter("scope"))) {
				return false;
			}

			String value = data.getParameter("props.initialValue");
			boolean hasLogicalNumberValue = value != null && LOGICAL_VALUE_NUMBERS.contains(value);
			// Either condition is enough. A constant with initial value 1 is reported even if its
			// dataType is not boolean, and a constant of type boolean is reported whatever its
			// initial value.
			if (hasLogicalNumberValue || "boolean".equals(data.getParameter("dataType"))) {
				return true;
			}
		}
		return false;
	}
}
