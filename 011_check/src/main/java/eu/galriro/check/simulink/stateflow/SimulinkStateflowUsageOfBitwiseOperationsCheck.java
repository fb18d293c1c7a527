package eu.galriro.check.simulink.stateflow;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.matlab.EMatlabActionEntityType;
import eu.galriro.check.matlab.MatlabActionAstNode;
import eu.galriro.check.matlab.MatlabActionAstUtils;
import eu.galriro.check.simulink.stateflow_data_typing.StateflowVariableTypeExtractor;
import eu.galriro.check.util.SimulinkCheckUtils;
import eu.galriro.check.util.simulink.StateflowCheckUtils;
import eu.galriro.check.util.simulink.StateflowStateAction;
import eu.galriro.check.util.simulink.StateflowTransitionParts;

import java.text.MessageFormat;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowDeclContainerBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * This check does not allow bitwise operations on signed operands.
 */
@Check(id = "cqse.hism.hisf_0003", languages = { ELanguage.SIMULINK })
public class SimulinkStateflowUsageOfBitwiseOperationsCheck extends CheckImplementationBase {
	/** Constant representing the description of the finding. */
	private static final String FINDING_MESSAGE = "Bitwise operations {0} shall not be used with signed data type";

	/** Constant representing the recommended action. */
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton(
			"Recommended Action",
			"Consider changing the input data type to an unsigned type.");

	/** Constant representing a list of MATLAB bitwise function identifiers. */
	private static final Set<String> MATLAB_BITWISE_FUNCTIONS = Set.of("bitset", "bitget", "bitcmp", "swapbytes", "bitand", "bitor", "bitxor", "bitshift");

	/** Constant representing a set of bitwise operations token types except right shift operator. */
	private static final Set<ETokenType> BITWISE_OPERATORS_EXCEPT_RIGHT_SHIFT = EnumSet.of(ETokenType.AND, ETokenType.OR, ETokenType.XOR,
			ETokenType.COMP, ETokenType.LSHIFT);

	/** Constant representing the right shift operator. */
	private static final String RIGHT_SHIFT_OPERATOR = ">>";

	/** Constant representing the signed Simulink data types. */
	private static final Set<String> SIGNED_TYPES = Set.of("int8", "int16", "int32", "int64", "single", "double");

	/** {@inheritDoc} */
	@Override
	public void execute() {
		SimulinkModel simulinkModel = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		StateflowVariableTypeExtractor types = context.getSimulinkContext().getSimulinkOutputDataTypesForModelFile()
				.map(StateflowVariableTypeExtractor::new).orElse(null);
		// Both the model and the output data types are needed. Without types no operand can be
		// judged signed, so nothing is reported.
		if (simulinkModel == null || types == null) {
			return;
		}

		for (StateflowChart chart : StateflowUtils.getStateflowChartsFromModel(simulinkModel, false)) {
			checkNodes(types, chart);
			checkTransitions(types, chart);
		}
	}

	/**
	 * Checks if the code associated to the given chart's Stateflow nodes use bitwise operations on signed
	 * operands.
	 */
	private void checkNodes(StateflowVariableTypeExtractor types, StateflowChart chart) {
		for (StateflowNodeBase node : StateflowUtils.listNodesRecursively(chart, false)) {
			if (!(node instanceof StateflowState)) {
				continue;
			}
			final StateflowState state = (StateflowState) node;

			// Split state label into parts
			List<StateflowStateAction> stateflowStateActions = StateflowCheckUtils.splitStateActionsFromStateLabel(state);
			for (StateflowStateAction stateflowStateAction : stateflowStateActions) {
				// Actions without a declaration or without code are skipped; only labelled state
				// actions are scanned.
				if (stateflowStateAction.actionDeclaration.isEmpty() || stateflowStateAction.actionCode.isEmpty()) {
					continue;
				}
				checkBitwiseOperations(chart, stateflowStateAction.actionCode, buildLocation().forStateflowNode(node), types);
			}
		}
	}

	/**
	 * Checks if the condition actions and transition actions associated to the given chart's Stateflow transitions
	 * use bitwise operations on signed operands.
	 */
	private void checkTransitions(StateflowVariableTypeExtractor types, StateflowChart chart) {
		for (StateflowTransition transition : StateflowUtils.getAllTransitionsAsSet(chart, false)) {
			// Split label into parts
			StateflowTransitionParts stateflowTransitionParts = StateflowCheckUtils.splitTransitionLabel(transition);
			QualifiedNameLocation location = buildLocation().forStateflowTransition(transition);
			// Only the condition action and the transition action are scanned; the transition
			// condition itself is not.
			checkBitwiseOperations(chart, stateflowTransitionParts.conditionAction, location, types);
			checkBitwiseOperations(chart, stateflowTransitionParts.transitionAction, location, types);
		}
	}

	/**
	 * Checks the given tokens representing an expression to determine if a bitwise operation was executed on a signed operand.
	 * If so, a finding will be created with the given location information.
	 * 
	 * <p>Checking is done according to the action language of the given chart (C or MATLAB).
	 */
	private void checkBitwiseOperations(StateflowChart chart, List<IToken> codeTokens, QualifiedNameLocation location,
			StateflowVariableTypeExtractor types) {
		if (codeTokens.isEmpty()) {
			return;
		}

		// The "actionLanguage" parameter chooses the parser. Empty means a reduced C-style
		// operator set, "1" means C, and any other value goes to the MATLAB AST path.
		String actionLanguage = chart.getParameter("actionLanguage");
		if (StringUtils.isEmpty(actionLanguage)) {
			// No action language set
			EnumSet<ETokenType> bitwiseTokens = EnumSet.of(ETokenType.LSHIFT, ETokenType.GT);
			checkBitwiseOperationsInCLanguage(codeTokens, bitwiseTokens, chart, types, location);
		} else if ("1".equals(actionLanguage)) {
			// 1 = C language
			EnumSet<ETokenType> bitwiseTokens = EnumSet.of(ETokenType.AND, ETokenType.OR, ETokenType.XOR, ETokenType.COMP, ETokenType.LSHIFT,
					ETokenType.GT);
			checkBitwiseOperationsInCLanguage(codeTokens, bitwiseTokens, chart, types, location);
		} else {
			checkBitwiseOperationsInMatlabLanguage(codeTokens, chart, types, location);
		}
	}

	/**
	 * Determines and checks for C language bitwise expressions.
	 * Bitwise operators are AND (&), OR (|), XOR (^), COMP (~), LSHIFT (&lt;&lt;), and RSHIFT (&gt;&gt;).
	 */
	private void checkBitwiseOperationsInCLanguage(List<IToken> tokens, EnumSet<ETokenType> bitwiseTokenTypes,
			StateflowChart chart, StateflowVariableTypeExtractor types, ElementLocation location) {

		List<Integer> operatorIndices = TokenStreamUtils.findAll(tokens, ITokenMatcher.anyOfType(bitwiseTokenTypes));
		// Types are resolved in the scope of the whole chart, not the state or transition that
		// contains the expression.
		final Function<String, String> dataTypeRetriever = variable -> types.determineType(variable,
				(StateflowDeclContainerBase) chart);
		// Each operator index is checked on its own, so an expression with several bitwise
		// operators can produce several findings.
		for (int operatorIndex : operatorIndices) {
			checkRightAndLeftSidesOfBitwiseOperator(tokens, dataTypeRetriever, location, operatorIndex);
		}
	}

	/**
	 * Creates a finding if the right or left side operand(s) of the bitwise operator represented by the given
	 * operator index in the given tokens list are signed.
	 * Bitwise operators are AND (&), OR (|), XOR (^), COMP (~), LSHIFT (&lt;&lt;), and RSHIFT (&gt;&gt;).
	 */
	private void checkRightAndLeftSidesOfBitwiseOperator(List<IToken> tokens, Function<String, String> dataTypeRetriever,
			ElementLocation location, int operatorIndex) {

		// Right-side indices: for "a & b", with & at index 1, the operand is at 2. For "a >> b",
		// with the first > at 1, the second > is at 2 and b is at 3, which is why two indices are
		// kept.
		int firstOperandTokenIndex = operatorIndex + 1;
		int secondOperandTokenIndex = operatorIndex + 2;
		boolean findingCreated = false;

		// Checking the right side of the operator or operand
		// Check if we are looking at a right-shift operator
		if (isRightShiftOperator(tokens, operatorIndex, firstOperandTokenIndex)) {
			// If ">>" ends the token list, this read is past the end and throws an index
			// exception.
			IToken shiftOperatorOperandToken = tokens.get(secondOperandTokenIndex);
			if (shiftOperatorOperandToken.getType() == ETokenType.IDENTIFIER) {
				String operandIdentifierType = dataTypeRetriever.apply(shiftOperatorOperandToken.getText());
				// Check if the operand identifier has a known type that is signed
				// (signed values are: int8, int16, int32, int64, single, and double)
				if (operandIdentifierType != null && SIGNED_TYPES.contains(operandIdentifierType)) {
					String message = MessageFormat.format(FINDING_MESSAGE, MarkupUtils.formatAsSourceCode(RIGHT_SHIFT_OPERATOR));
					buildFinding(message, location).addFindingProperties(RECOMMENDED_ACTION).createAndStore();
					findingCreated = true;
				}
			}
		}

		// If we haven't found a right-shift operator where the right side operand is signed
		if (!findingCreated && BITWISE_OPERATORS_EXCEPT_RIGHT_SHIFT.contains(tokens.get(operatorIndex).getType())) {
			String bitwiseOperator = tokens.get(operatorIndex).getText();
			// If the right side operand or operator is the last one in the tokens to process, i.e. nothing on its right
			if (secondOperandTokenIndex > tokens.size() - 1) {
				findingCreated = createsFindingIfSignedIdentifierOperand(tokens, dataTypeRetriever, location, bitwiseOperator, firstOperandTokenIndex);
			} else {
				// There is something on its right,
				// so check if the operand appearing as operator of second operand on its right is signed.
				findingCreated = createsFindingIfSignedOperand(tokens, dataTypeRetriever, location, bitwiseOperator, firstOperandTokenIndex,
						secondOperandTokenIndex, firstOperandTokenIndex);
			}
		}

		// Checking the left side of the operator or operand
		if (!findingCreated && tokens.get(operatorIndex).getType() != ETokenType.COMP) {
			// At most one finding is made per operator: the left side is checked only when the
			// right side produced none.
			checkLeftSideOfBitwiseOperatorAndCreateFinding(tokens, dataTypeRetriever, location, operatorIndex);
		}
	}

	/**
	 * Checks if the left side operator or operand of the bitwise operator represented by the given operator index in the given
	 * tokens list is signed, and creates a finding if that is the case.
	 * Bitwise operators are AND (&), OR (|), XOR (^), COMP (~), LSHIFT (&lt;&lt;), and RSHIFT (&gt;&gt;).
	 */
	private void checkLeftSideOfBitwiseOperatorAndCreateFinding(List<IToken> tokens, Function<String, String> dataTypeRetriever,
			ElementLocation location, int operatorIndex) {

		// Left-side indices: for "-x & y", with & at index 2, the minus is at 0 and x at 1.
		int firstOperandTokenIndex = operatorIndex - 2;
		int secondOperandTokenIndex = operatorIndex - 1;
		boolean findingCreated = false;
		// If we have a right-shift operator, check if the left side operand is signed
		if (isRightShiftOperator(tokens, operatorIndex, operatorIndex + 1)) {
			findingCreated = createsFindingIfSignedOperand(tokens, dataTypeRetriever, location, RIGHT_SHIFT_OPERATOR, firstOperandTokenIndex,
					secondOperandTokenIndex, secondOperandTokenIndex);
		}
		// If we haven't found a right-shift operator where the left side operand is signed
		if (!findingCreated && BITWISE_OPERATORS_EXCEPT_RIGHT_SHIFT.contains(tokens.get(operatorIndex).getType())) {
			String bitwiseOperator = tokens.get(operatorIndex).getText();
			// If the left side operator or operand was in the first place of the tokens to process
			if (firstOperandTokenIndex < 0) {
				createsFindingIfSignedIdentifierOperand(tokens, dataTypeRetriever, location, bitwiseOperator, secondOperandTokenIndex);
			} else {
				// There is something on its left,
				// so check if the operand appearing as operator of operand on its left is signed.
				createsFindingIfSignedOperand(tokens, dataTypeRetriever, location, bitwiseOperator, firstOperandTokenIndex, secondOperandTokenIndex,
						secondOperandTokenIndex);
			}
		}
	}

	/** Checks if the operator at given index of the given tokens is a right-shift operator. */
	private static boolean isRightShiftOperator(List<IToken> tokens, int operatorIndex, int nextTokenAfterOperatorIndex) {
		// The length test keeps the look-ahead in bounds when GT is the last token.
		return tokens.get(operatorIndex).getType() == ETokenType.GT
				&& nextTokenAfterOperatorIndex < tokens.size()
				&& tokens.get(nextTokenAfterOperatorIndex).getType() == ETokenType.GT;
	}

	/**
	 * Creates a finding if the operand of an operator is a minus token type followed by an operand with identifier, integer, or
	 * floating point types, or an operand of identifier, integer, or floating point types is signed. Valid operand token types
	 * to consider are identifier, integer literal, and floating point literal.
	 */
	private boolean createsFindingIfSignedOperand(List<IToken> tokens, Function<String, String> dataTypeRetriever,
			ElementLocation location, String bitwiseOperator, int firstOperandTokenIndex, int secondOperandTokenIndex,
			int indexOfIdentifierOrNumericLiteral) {
		ETokenType firstOperandTokenType = tokens.get(firstOperandTokenIndex).getType();
		ETokenType secondOperandTokenType = tokens.get(secondOperandTokenIndex).getType();

		// If it is a minus type token followed by another operand with just identifier, integer, or floating point types
		if (firstOperandTokenType == ETokenType.MINUS
				&& Set.of(ETokenType.IDENTIFIER, ETokenType.INTEGER_LITERAL, ETokenType.FLOATING_POINT_LITERAL)
						.contains(secondOperandTokenType)) {
			String message = MessageFormat.format(FINDING_MESSAGE, MarkupUtils.formatAsSourceCode(bitwiseOperator));
			buildFinding(message, location).addFindingProperties(RECOMMENDED_ACTION).createAndStore();
			return true;
		}

		// Without a leading minus, the token at the identifier index decides. Only IDENTIFIER
		// tokens are typed; literals never yield a finding here.
		return createsFindingIfSignedIdentifierOperand(tokens, dataTypeRetriever, location, bitwiseOperator,
				indexOfIdentifierOrNumericLiteral);
	}

	/**
	 * Creates a finding if the type of the identifier of the operand of the bitwise operator provided as argument is signed,
	 * i.e. an integer with sign or a floating point type.
	 */
	private boolean createsFindingIfSignedIdentifierOperand(List<IToken> tokens, Function<String, String> dataTypeRetriever,
			ElementLocation location, String bitwiseOperator, int operandIndex) {
		// If the operand index is outside the tokens
		if (operandIndex < 0 || operandIndex > tokens.size() - 1) {
			return false;
		}

		IToken operandToken = tokens.get(operandIndex);
		ETokenType operandTokenType = operandToken.getType();
		if (operandTokenType == ETokenType.IDENTIFIER) {
			String operandIdentifierType = dataTypeRetriever.apply(operandToken.getText());
			// Check if the operand identifier has a known type that is signed
			// (signed values are: int8, int16, int32, int64, single, and double)
			if (operandIdentifierType != null && SIGNED_TYPES.contains(operandIdentifierType)) {
				String message = MessageFormat.format(FINDING_MESSAGE, MarkupUtils.formatAsSourceCode(bitwiseOperator));
				buildFinding(message, location).addFindingProperties(RECOMMENDED_ACTION).createAndStore();
				return true;
			}
		}
		return false;
	}

	/**
	 * Determines and checks for MATLAB language function call expressions
	 * that operate on two integer terms (multiple bitwise functions on one line can be detected).
	 * The MATLAB functions to look for are:
	 * '{@code bitset}', '{@code bitget}', '{@code bitcmp}', '{@code swapbytes}',
	 * '{@code bitand}', '{@code bitor}', '{@code bitxor}', and '{@code bitshift}'.
	 */
	private void checkBitwiseOperationsInMatlabLanguage(List<IToken> tokens, StateflowChart chart, StateflowVariableTypeExtractor types,
			QualifiedNameLocation location) {
		// Tokens that cannot be parsed as MATLAB yield no AST, and the expression is skipped
		// without findings.
		Optional<MatlabActionAstNode> optionalMatlabActionAstRootNode = SimulinkCheckUtils.parseMatlabTokens(tokens, location);
		if (optionalMatlabActionAstRootNode.isEmpty()) {
			return;
		}

		List<MatlabActionAstNode> matlabActionAstFunctionNodes = MatlabActionAstUtils
				.listNodesOfEntityTypeRecursively(optionalMatlabActionAstRootNode.get(), EMatlabActionEntityType.FUNCTION);
		for (MatlabActionAstNode functionNode : matlabActionAstFunctionNodes) {
			checkBitwiseFunctionCallExpression(functionNode, chart, types, location);
		}
	}

	/**
	 * Looks for bitwise function expressions.
	 * Those are at least 4 token elements mostly having as first token the bitwise function name,
	 * second token being the opening parenthesis,
	 * the third token being the variable name that will be checked for having a signed data type,
	 * and the fourth token being a delimiter such as a semicolon or comma.
	 * Whitespaces are not allowed in the bitwise function expression for our check to function (in contrast
	 * to MATLAB language).
	 * 
	 * <p>Example: {@code bitget(int8(a),j,j==0)} will be detected as three functions calls: {@code bitget(}, {@code int(a)},
	 * and {@code ,j,j==0)}. But only {@code bitget(} will be evaluated and create a finding if a signed
	 * variable was found.
	 */
	private void checkBitwiseFunctionCallExpression(MatlabActionAstNode matlabFunctionNode, StateflowChart chart,
			StateflowVariableTypeExtractor types, ElementLocation location) {
		// If the function node tokens are less than 4 i.e. function name, opening parentheses (,
		// variable name, and semicolon )
		List<IToken> functionCallTokens = matlabFunctionNode.getTokens();
		// Fewer than four tokens cannot hold a name, "(", an argument and a delimiter, and index 2
		// below would then be unsafe.
		if (functionCallTokens.size() < 4) {
			return;
		}
		String bitwiseFunctionName = functionCallTokens.get(0).getText();
		if (!MATLAB_BITWISE_FUNCTIONS.contains(bitwiseFunctionName)) {
			return;
		}
		// Only the token at index 2, the first token after "(", is typed. In "bitand(-a,b)" that
		// token is "-", which resolves to no type, so nothing is reported.
		String operandIdentifierType = types.determineType(functionCallTokens.get(2).getText(),
				(StateflowDeclContainerBase) chart);
		// Check if the operand identifier has a known type that is signed
		// (signed values are: int8, int16, int32, int64, single, and double)
		if (operandIdentifierType != null && SIGNED_TYPES.contains(operandIdentifierType)) {
			String message = MessageFormat.format(FINDING_MESSAGE, MarkupUtils.formatAsSourceCode(bitwiseFunctionName));
			buildFinding(message, location).addFindingProperties(RECOMMENDED_ACTION).createAndStore();
		}
	}

}
