package eu.galriro.check.simulink.stateflow;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.matlab.EMatlabActionEntityType;
import eu.galriro.check.matlab.MatlabActionAstNode;
import eu.galriro.check.matlab.MatlabActionAstUtils;
import eu.galriro.check.matlab.MatlabActionParserException;
import eu.galriro.check.matlab.MatlabActionTypeResolver;
import eu.galriro.check.simulink.simulink.phases.SimulinkCheckFileReferencesResolver;
import eu.galriro.check.simulink.simulink.phases.SimulinkDataDictionaryLoadingPhase;
import eu.galriro.check.simulink.simulink.phases.SimulinkFileReferencesPhase;
import eu.galriro.check.simulink.simulink.phases.SimulinkModelBlockIdListingPhase;
import eu.galriro.check.simulink.stateflow_data_typing.StateflowVariableTypeExtractor;
import eu.galriro.check.util.simulink.StateflowCheckUtils;
import eu.galriro.check.util.simulink.StateflowStateAction;
import eu.galriro.check.util.simulink.StateflowTransitionParts;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * HISF Check to ensure there are no invalid bit-shift operations in Stateflow.
 *
 * <p>
 * This check searches the transitions and states of Stateflow charts for bit-shift operations and checks if the shift
 * value exceeds the bit-width of the relevant variable's data type. In C action language, negative shift values are
 * reported as well.
 *
 * @cqse-check-description It is a problem if the value of the shift operation in Stateflow is greater than the
 * bit-width of the shifted data type.
 */
@Check(id = "cqse.hism.hisf_0064", languages = ELanguage.SIMULINK, phases = {
		SimulinkDataDictionaryLoadingPhase.class, SimulinkFileReferencesPhase.class,
		SimulinkModelBlockIdListingPhase.class })
public class SimulinkUsageOfShiftOperationsInStateflowDataCheck extends CheckImplementationBase {

	private static final String INVALID_RIGHT_SHIFT_FINDING_MESSAGE = "Right-shift operation shall not be "
			+ "greater than the bit-width of the input type";
	private static final String INVALID_LEFT_SHIFT_FINDING_MESSAGE = "Left-shift operation shall not be "
			+ "greater than the bit-width of the output type";
	private static final String NEGATIVE_SHIFT_FINDING_MESSAGE = "Shift operand shall not have a negative value";

	/** The keyword that is used in Matlab code to perform a bit-shift operation. */
	public static final String MATLAB_BITSHIFT_KEYWORD = "bitshift";

	private static final FindingPropertyList INVALID_RIGHT_SHIFT_RECOMMENDED_ACTION = FindingPropertyList
			.singleton("Recommended Action",
					"Modify the value of the bit-shift operation to be less than the bit-width of the input type.");

	private static final FindingPropertyList INVALID_LEFT_SHIFT_RECOMMENDED_ACTION = FindingPropertyList
			.singleton("Recommended Action",
					"Modify the value of the bit-shift operation to be less than the bit-width of the output type.");

	private static final FindingPropertyList NEGATIVE_SHIFT_RECOMMENDED_ACTION = FindingPropertyList
			.singleton("Recommended Action", "Modify the value of the bit-shift operation to"
					+ " be positive.");

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() {
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		SimulinkResolvedDataTypes simulinkTypes = context.getSimulinkContext().getSimulinkOutputDataTypesForModelFile()
				.orElse(null);

		// Do not execute check if there is no Simulink model or variable types.
		if (model == null || simulinkTypes == null) {
			return;
		}

		SimulinkCheckFileReferencesResolver fileReferencesResolver = new SimulinkCheckFileReferencesResolver(context);
		List<SimulinkDataDictionary> dataDictionaries = fileReferencesResolver.getSimulinkDataDictionariesForModel(model,
				context.accessPhaseResult(SimulinkDataDictionaryLoadingPhase.class));

		// Transitions and states are checked separately per chart, so one chart can yield findings
		// from both passes.
		for (StateflowChart chart : StateflowUtils.getStateflowChartsFromModel(model, false)) {
			checkTransitionsForInvalidShifts(chart, simulinkTypes, dataDictionaries);
			checkNodesForInvalidShifts(chart, simulinkTypes, dataDictionaries);
		}
	}

	/**
	 * Checks if any transitions have the possibility to shift a too large value either to the left or to the right.
	 * Checks both, the code in the condition action and the code in the transition action for each transition.
	 */
	private void checkTransitionsForInvalidShifts(StateflowChart chart, SimulinkResolvedDataTypes simulinkTypes,
			List<SimulinkDataDictionary> dataDictionaries) {
		for (StateflowTransition transition : StateflowUtils.getAllTransitionsAsSet(chart, false)) {
			StateflowTransitionParts transitionLabelParts = StateflowCheckUtils.splitTransitionLabel(transition);
			QualifiedNameLocation location = buildLocation().forStateflowTransition(transition);

			// The action language is decided per chart, so all labels in one chart go through the
			// same parser.
			if (!StateflowUtils.hasActionLanguageC(chart)) {
				try {
					// Condition action and transition action are parsed independently, so a parse
					// error in one still lets the other be checked.
					checkForInvalidShiftsInMatlab(
							MatlabActionTypeResolver.from(transitionLabelParts.conditionAction, transition,
									simulinkTypes, dataDictionaries), location);
				} catch (MatlabActionParserException e) {
					// Unparseable code is only logged, never reported, so such labels silently
					// produce no findings.
					LOGGER.debug("Could not parse code in " + location.getQualifiedName(), e);
				}
				try {
					checkForInvalidShiftsInMatlab(MatlabActionTypeResolver.from(transitionLabelParts.transitionAction,
							transition, simulinkTypes, dataDictionaries), location);
				} catch (MatlabActionParserException e) {
					LOGGER.debug("Could not parse code in " + location.getQualifiedName(), e);
				}
			} else {
				// The type extractor is built from the resolved Simulink types for each
				// transition; it carries no state across labels.
				StateflowVariableTypeExtractor stateflowTypes = new StateflowVariableTypeExtractor(simulinkTypes);
				checkForInvalidShiftsInC(transitionLabelParts.conditionAction, chart, stateflowTypes, location);
				checkForInvalidShiftsInC(transitionLabelParts.transitionAction, chart, stateflowTypes, location);
			}

		}
	}

	/**
	 * Checks if any states have the possibility to shift a too large value either to the left or to the right.
	 */
	private void checkNodesForInvalidShifts(StateflowChart chart, SimulinkResolvedDataTypes simulinkTypes,
			List<SimulinkDataDictionary> dataDictionaries) {
		for (StateflowState state : StateflowUtils.listStatesDepthFirst(chart, false)) {
			for (StateflowStateAction stateAction : StateflowCheckUtils.splitStateActionsFromStateLabel(state)) {
				// The location is the state, not the individual action, so several faulty actions
				// in one state yield findings at the same place.
				QualifiedNameLocation location = buildLocation().forStateflowNode(state);
				if (!StateflowUtils.hasActionLanguageC(chart)) {
					try {
						checkForInvalidShiftsInMatlab(
								MatlabActionTypeResolver.from(stateAction.actionCode, state, simulinkTypes,
										dataDictionaries), location);
					} catch (MatlabActionParserException e) {
						LOGGER.debug("Could not parse code in " + location.getQualifiedName(), e);
					}
				} else {
					StateflowVariableTypeExtractor stateflowTypes = new StateflowVariableTypeExtractor(simulinkTypes);
					checkForInvalidShiftsInC(stateAction.actionCode, chart, stateflowTypes, location);
				}

			}
		}
	}

	/**
	 * Checks the input code for any left or right shift errors by splitting the input code into its statements and then
	 * searching for shift patterns in it. If such a pattern is found we then look up the data type of the relevant
	 * variable. If that type can hold less bits than the given shift value, then an error is detected and a finding
	 * created.
	 */
	private void checkForInvalidShiftsInC(List<IToken> tokens, StateflowChart chart,
			StateflowVariableTypeExtractor stateflowTypes, QualifiedNameLocation location) {

		// Patterns are matched within single statements, so a shift spread across a semicolon is
		// not recognised.
		List<List<IToken>> statementsTokens = TokenStreamUtils.split(tokens, ETokenType.SEMICOLON);

		// Left shift errors
		if (statementsTokens.stream()
				.anyMatch(statementTokens -> CShiftPatterns.hasLeftShiftError(statementTokens, chart, stateflowTypes))) {
			// At most one finding per kind is created for the whole label, however many statements
			// match.
			createLeftShiftFinding(location);
		}

		// Right shift errors
		if (statementsTokens.stream().anyMatch(
				statementTokens -> CShiftPatterns.hasRightShiftError(statementTokens, chart, stateflowTypes))) {
			createRightShiftFinding(location);
		}

		// Negative shift values
		if (statementsTokens.stream().anyMatch(CShiftPatterns::hasNegativeShiftError)) {
			buildFinding(NEGATIVE_SHIFT_FINDING_MESSAGE, location)
					.addFindingProperties(NEGATIVE_SHIFT_RECOMMENDED_ACTION).createAndStore();
		}
	}

	/**
	 * Checks the input code for any left or right shift errors by checking any bit-shift function calls. If the shift
	 * value is not negative, we check whether the inferred data type of the first assigned variable can hold at least
	 * as many bits as the shift value, if not this is a left shift error. If the shift value is negative, we check the
	 * same for the data type of the shifted variable and the absolute shift value, if not this is a right shift error.
	 */
	private void checkForInvalidShiftsInMatlab(MatlabActionTypeResolver typeResolver, QualifiedNameLocation location) {
		List<MatlabActionAstNode> bitshiftFunctions = MatlabActionAstUtils.listNodesOfEntityTypeRecursively(
				typeResolver.getRootNode(), EMatlabActionEntityType.FUNCTION).stream()
				.filter(function -> function.getTokens().get(0).getText().equals(MATLAB_BITSHIFT_KEYWORD))
				.collect(Collectors.toList());

		boolean hasLeftShiftError = false;
		boolean hasRightShiftError = false;
		for (MatlabActionAstNode bitshiftFunction : bitshiftFunctions) {
			// This assumes every bitshift call has at least two arguments; fewer would throw
			// IndexOutOfBoundsException.
			MatlabActionAstNode shiftedVariableNode = bitshiftFunction.getChildren().get(0);
			MatlabActionAstNode shiftValueNode = bitshiftFunction.getChildren().get(1);

			Integer shiftValue = parseShiftValue(shiftValueNode);

			// Non-literal shift amounts such as variables or expressions are skipped.
			if (shiftValue == null) {
				// unknown offset value can not result in a finding
				continue;
			}

			// In MATLAB a negative bitshift amount shifts right, so its magnitude is compared
			// against the width of the shifted operand, not the result.
			if (shiftValue < 0) {
				if (getBitWidthFromDataType(typeResolver.inferDataTypeOf(shiftedVariableNode)) < Math
						.abs(shiftValue)) {
					hasRightShiftError = true;
				}
			} else {
				// For left shifts the target is the first assignment anywhere in the code, not
				// necessarily the one containing this call. Code with no assignment throws
				// IndexOutOfBoundsException here.
				MatlabActionAstNode assignmentNode = MatlabActionAstUtils
						.listNodesOfEntityTypeRecursively(typeResolver.getRootNode(), EMatlabActionEntityType.ASSIGNMENT)
						.get(0);
				MatlabActionAstNode targetVariableNode = assignmentNode.getChildren().get(0);
				String outVar = targetVariableNode.getTokens().get(0).getText();
				// The comparison is strict: an 8-bit target with shift 8 is accepted and only 9 or
				// more is reported.
				if (getBitWidthFromDataType(typeResolver.inferDataTypeOf(outVar)) < shiftValue) {
					hasLeftShiftError = true;
				}
			}
		}

		// Create left and right shift findings
		if (hasLeftShiftError) {
			createLeftShiftFinding(location);
		}
		if (hasRightShiftError) {
			createRightShiftFinding(location);
		}
	}

	/**
	 * The shift value can be any expression that is evaluated to "unknown" or an integer value. If the tokens of the
	 * shift value form an integer, the parsed integer is returned. If the value is unknown, {@code null} is returned.
	 */
	private static @Nullable Integer parseShiftValue(MatlabActionAstNode shiftValueNode) {
		// Tokens are concatenated without spaces, so a literal written as separate minus and
		// number tokens, such as "- 3", parses to -3.
		String valueString = shiftValueNode.getTokens().stream().map(IToken::getText).collect(Collectors.joining(""));
		try {
			// Anything that is not a plain integer, for example "2+1" or "1e3", yields null and is
			// skipped.
			return Integer.parseInt(valueString);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Creates the finding for left shifts.
	 */
	private void createLeftShiftFinding(QualifiedNameLocation location) {
		buildFinding(INVALID_LEFT_SHIFT_FINDING_MESSAGE, location).addFindingProperties(
				INVALID_LEFT_SHIFT_RECOMMENDED_ACTION).createAndStore();
	}

	/**
	 * Creates the finding for right shifts.
	 */
	private void createRightShiftFinding(QualifiedNameLocation location) {
		buildFinding(INVALID_RIGHT_SHIFT_FINDING_MESSAGE, location).addFindingProperties(
				INVALID_RIGHT_SHIFT_RECOMMENDED_ACTION).createAndStore();
	}

	/**
	 * Gets the amount of bits a data type can have. Unknown types are treated as 64 bits wide, other types are read
	 * from the digits in the type name.
	 */
	private static int getBitWidthFromDataType(String dataType) {
		switch (dataType) {
		// Unknown or unconnected types are assumed to be 64 bits wide, the widest case, so they
		// only produce findings for shifts above 64.
		case "Unknown", "NOT_CONNECTED", "double" -> {
			return 64;
		}
		case "single" -> {
			return 32;
		}
		default -> {
			// All non-digit, non-dot characters are stripped, so "uint16" gives 16 and "int8"
			// gives 8. A type name with no digits makes parseInt throw NumberFormatException.
			return Integer.parseInt(dataType.replaceAll("[^\\d.]", ""));
		}
		}
	}

	/**
	 * Helper class that contains all shift check related constants and a function that can check if code contains
	 * C-code specific, invalid bit-shifts.
	 */
	private static class CShiftPatterns {

		/**
		 * The optional MINUS covers a negated operand such as "y = -x << 3". Only a literal shift
		 * amount is matched, so variable amounts never yield a finding.
		 */
		private static final ETokenType[][] LEFT_SHIFT_PATTERNS = {
				new ETokenType[] { ETokenType.IDENTIFIER, ETokenType.EQ, ETokenType.IDENTIFIER, ETokenType.LSHIFT,
						ETokenType.INTEGER_LITERAL },
				new ETokenType[] { ETokenType.IDENTIFIER, ETokenType.EQ, ETokenType.MINUS, ETokenType.IDENTIFIER,
						ETokenType.LSHIFT, ETokenType.INTEGER_LITERAL } };

		/**
		 * Right shift is matched as two GT tokens because the C scanner does not emit a single
		 * right-shift token here.
		 */
		private static final ETokenType[][] RIGHT_SHIFT_PATTERNS = {
				new ETokenType[] { ETokenType.IDENTIFIER, ETokenType.EQ, ETokenType.IDENTIFIER, ETokenType.GT,
						ETokenType.GT, ETokenType.INTEGER_LITERAL },
				new ETokenType[] { ETokenType.IDENTIFIER, ETokenType.EQ, ETokenType.MINUS, ETokenType.IDENTIFIER,
						ETokenType.GT, ETokenType.GT, ETokenType.INTEGER_LITERAL } };

		private static final ETokenType[][] NEGATIVE_SHIFT_PATTERNS = {
				new ETokenType[] { ETokenType.IDENTIFIER, ETokenType.LSHIFT, ETokenType.MINUS, ETokenType.INTEGER_LITERAL },
				new ETokenType[] { ETokenType.IDENTIFIER, ETokenType.GT, ETokenType.GT, ETokenType.MINUS,
						ETokenType.INTEGER_LITERAL } };

		/**
		 * For right shifts the identifier directly before ">>" is the shifted input; for left
		 * shifts the identifier before "=" is the assigned output.
		 */
		private static final ETokenType[] INPUT_VARIABLE_PATTERN = new ETokenType[] { ETokenType.IDENTIFIER,
				ETokenType.GT, ETokenType.GT };
		private static final ETokenType[] OUTPUT_VARIABLE_PATTERN = new ETokenType[] { ETokenType.IDENTIFIER,
				ETokenType.EQ };

		/**
		 * Gives a hint if the provided code shows any bit-shift left errors, i.e. a shift value greater than the
		 * bit-width of the assigned variable (e.g. assigning to an 8-bit variable a value shifted by 9).
		 */
		private static boolean hasLeftShiftError(List<IToken> tokens, StateflowChart chart,
				StateflowVariableTypeExtractor types) {
			return hasShiftError(tokens, chart, types, LEFT_SHIFT_PATTERNS, OUTPUT_VARIABLE_PATTERN);
		}

		/**
		 * Gives a hint if the provided code shows any bit-shift right errors, i.e. a shift value greater than the
		 * bit-width of the shifted variable (e.g. shifting an 8-bit variable by 9).
		 */
		private static boolean hasRightShiftError(List<IToken> tokens, StateflowChart chart,
				StateflowVariableTypeExtractor types) {
			return hasShiftError(tokens, chart, types, RIGHT_SHIFT_PATTERNS, INPUT_VARIABLE_PATTERN);
		}

		/**
		 * This function is used internally to find shift errors. We check if any of the given shift patterns (left shift
		 * patterns or right shift patterns) are in the tokens. If we find such a pattern, we then extract all relevant
		 * information like shift value and variable type. If the shift value is greater than the variable can hold
		 * then this is an error so we return true. If we see no errors, we return false.
		 */
		private static boolean hasShiftError(List<IToken> tokens, StateflowChart chart,
				StateflowVariableTypeExtractor types, ETokenType[][] shiftPatterns, ETokenType[] inputVariablePattern) {

			for (ETokenType[] shiftPattern : shiftPatterns) {
				List<Integer> shiftIndices = findShiftPatternMatches(tokens, shiftPattern);

				for (int shiftExpressionStart : shiftIndices) {
					// Each match is cut to the exact pattern length, so the last token of the
					// slice is always the integer literal read by getShiftValue.
					List<IToken> matchedTokens = tokens.subList(shiftExpressionStart,
							shiftExpressionStart + shiftPattern.length);

					String dataType = determineDataType(matchedTokens, chart, types, inputVariablePattern);

					// If the data type is not found, no finding is created.
					if (dataType != null && getBitWidthFromDataType(dataType) < getShiftValue(matchedTokens)) {
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Gives a hint if the provided code shows any bit-shift negative value errors.
		 */
		private static boolean hasNegativeShiftError(List<IToken> tokens) {
			for (ETokenType[] shiftPattern : NEGATIVE_SHIFT_PATTERNS) {
				List<Integer> shiftIndices = findShiftPatternMatches(tokens, shiftPattern);

				if (!shiftIndices.isEmpty()) {
					return true;
				}
			}
			return false;
		}

		private static List<Integer> findShiftPatternMatches(List<IToken> tokens, ETokenType[] shiftPattern) {
			return TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, shiftPattern);
		}

		private static @Nullable String determineDataType(List<IToken> matchedTokens, StateflowChart chart,
				StateflowVariableTypeExtractor types, ETokenType[] variablePattern) {
			int identifierIndex = TokenStreamUtils.firstTokenOfTypeSequence(matchedTokens, 0, variablePattern);

			// This is a defensive guard: the variable pattern is a subsequence of every shift
			// pattern it is paired with, so it should always match.
			if (identifierIndex == -1) {
				return null;
			}

			String identifierName = matchedTokens.get(identifierIndex).getText();
			return types.determineType(identifierName, chart);
		}

		private static int getShiftValue(List<IToken> matchedTokens) {
			return Integer.parseInt(matchedTokens.get(matchedTokens.size() - 1).getText());
		}
	}
}
