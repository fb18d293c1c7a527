package eu.galriro.check.simulink.stateflow;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.simulink.stateflow_data_typing.StateflowVariableTypeExtractor;
import eu.galriro.check.util.simulink.StateflowCheckUtils;
import eu.galriro.check.util.simulink.StateflowStateAction;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowDeclContainerBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * <p>
 * Reports uses of the assignment operator in Stateflow state actions where the assigned variable has a wider data
 * type than the arithmetic expression on the right-hand side.
 * </p>
 */
@Check(id = "cqse.hism.hisf_0065", languages = { ELanguage.SIMULINK })
public class SimulinkStateflowAssignmentOperatorCheck extends CheckImplementationBase {

	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
			"Consider replacing the '=' operator with ':=' when using Stateflow objects.");

	// X or 3 or 4.5
	private static final TokenPattern OPERAND_PATTERN = new TokenPattern()
			.sequence(EnumSet.of(ETokenType.IDENTIFIER, ETokenType.INTEGER_LITERAL, ETokenType.FLOATING_POINT_LITERAL));

	// +,-,*,/ or %%
	private static final TokenPattern OPERATOR_PATTERN = new TokenPattern()
			.alternative(new TokenPattern().sequence(EnumSet.of(ETokenType.PLUS, ETokenType.MINUS, ETokenType.MULT,
					ETokenType.DIV)),
					new TokenPattern().sequence(ETokenType.MOD, ETokenType.MOD));

	// ++ i or i ++ or -- i or i --
	private static final TokenPattern UNARY_EXPRESSION_PATTERN = new TokenPattern()
			.alternative(
					/* ++ i */ new TokenPattern().sequence(ETokenType.PLUS, ETokenType.PLUS, ETokenType.IDENTIFIER),
					/* i ++ */ new TokenPattern().sequence(ETokenType.IDENTIFIER, ETokenType.PLUS, ETokenType.PLUS),
					/* -- i */ new TokenPattern().sequence(ETokenType.MINUS, ETokenType.MINUS, ETokenType.IDENTIFIER),
					/* i -- */ new TokenPattern().sequence(ETokenType.IDENTIFIER, ETokenType.MINUS, ETokenType.MINUS));

	// a + b or a + (b) or () + a or () + (a) or i++
	private static final TokenPattern ARITHMETIC_EXPRESSION_PATTERN = new TokenPattern()
			.alternative(
					/* x + 2 */ new TokenPattern().sequence(OPERAND_PATTERN, OPERATOR_PATTERN, OPERAND_PATTERN),
					/* a + (b) */ new TokenPattern().sequence(OPERAND_PATTERN, OPERATOR_PATTERN, ETokenType.LPAREN),
					/* () + a */ new TokenPattern().sequence(ETokenType.RPAREN, OPERATOR_PATTERN, OPERAND_PATTERN),
					/* () + () */ new TokenPattern()
							.sequence(ETokenType.RPAREN, OPERATOR_PATTERN, ETokenType.LPAREN),
					/* i++ */ new TokenPattern().sequence(UNARY_EXPRESSION_PATTERN));

	// Largest unsigned 32-bit value, 4294967295; literals above it are typed as uint64.
	private static final double MAX_32_BIT_NUMBER = Math.pow(2, 32) - 1;

	@Override
	public void execute() {
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		SimulinkResolvedDataTypes signalTypeResolution = context.getSimulinkContext()
				.getSimulinkOutputDataTypesForModelFile().orElse(null);
		// Without resolved signal data types no variable widths can be compared, so the whole
		// check is skipped.
		if (model == null || signalTypeResolution == null) {
			return;
		}

		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			if (!(block instanceof StateflowBlock)) {
				continue;
			}

			StateflowBlock stateflowBlock = (StateflowBlock) block;
			StateflowChart chart = stateflowBlock.getChart();
			String actionLanguage = chart.getParameter("actionLanguage");
			// Charts whose actionLanguage parameter is "2" are not examined at all.
			if ("2".equals(actionLanguage)) {
				// skip charts using action language "2"
				continue;
			}
			checkStateflowChart(chart, signalTypeResolution);
		}
	}

	/**
	 * Checks the given Stateflow chart for usage of the assignment operator where the Stateflow object's dynamic type
	 * is bigger than the data type of the expression on the Right-Hand-Side.
	 */
	private void checkStateflowChart(StateflowChart chart,
			SimulinkResolvedDataTypes signalTypeResolution) {
		for (StateflowNodeBase stateflowNode : StateflowUtils.listNodesRecursively(chart, false)) {
			if (!(stateflowNode instanceof StateflowState)) {
				continue;
			}

			StateflowState stateflowState = (StateflowState) stateflowNode;
			List<StateflowStateAction> stateflowStateActions = StateflowCheckUtils
					.splitStateActionsFromStateLabel(stateflowState);
			for (StateflowStateAction stateflowStateAction : stateflowStateActions) {
				checkCScript(stateflowStateAction.actionCode, stateflowState, signalTypeResolution);
			}
		}
	}

	/**
	 * Checks the C code of the Stateflow for patterns where an assignment operation with smaller dynamic Stateflow
	 * object type is performed.
	 * 
	 * @param codeTokens
	 *            List of tokens defining the C code of the Stateflow.
	 * @param stateflowState
	 *            The Stateflow state that the active code belongs to.
	 * @param signalTypeResolution
	 *            The signal data type resolution.
	 */
	private void checkCScript(List<IToken> codeTokens, StateflowState stateflowState,
			SimulinkResolvedDataTypes signalTypeResolution) {
		// Compound assignments are included, so "x += a*b;" is checked like "x = a*b;".
		List<Integer> indicesOfEquality = TokenStreamUtils.findAll(codeTokens,
				ITokenMatcher.anyOfType(ETokenType.PLUSEQ, ETokenType.MINUSEQ, ETokenType.MULTEQ, ETokenType.DIVEQ,
						ETokenType.EQ));
		StateflowVariableTypeExtractor variableTypeExtractor = new StateflowVariableTypeExtractor(signalTypeResolution);
		for (Integer indexOfEqualityToken : indicesOfEquality) {
			int indexOfEqualityOperator = indexOfEqualityToken.intValue();

			// get index of next semicolon i.e. the index of the last token of the statement or take end of the script
			// if no semicolon exists
			int endOfStatement = TokenStreamUtils.firstTokenMatching(codeTokens, indexOfEqualityOperator,
					ETokenType.SEMICOLON);
			// A statement without a terminating semicolon runs to the end of the token list, so
			// the subList calls below stay in range.
			if (endOfStatement == -1) {
				endOfStatement = codeTokens.size();
			}
			CCSMAssert.isTrue(endOfStatement != 1,
					"Statements in Chart C language script are not delimited by semicolons.");
			// Only right-hand sides matching an arithmetic pattern are examined; plain copies like
			// "x = y;" never produce a finding.
			if (!isArithmeticExpression(codeTokens, indexOfEqualityOperator, endOfStatement)) {
				// assume smaller size of right-hand side not possible because no details available
				continue;
			}

			// This is checked before reading the previous token, so an operator at index 0 would
			// reach the get call; the helper returns false in that case.
			if (equalityOperatorNotPreceededByIdentifier(codeTokens, indexOfEqualityOperator)) {
				// no Stateflow object on left-hand side of equality operator
				continue;
			}
			// The identifier directly left of the operator is taken as the assigned variable, e.g.
			// "x" in "x = a + 1;".
			IToken assignmentVariableToken = codeTokens.get(indexOfEqualityOperator - 1);
			checkForAssignmentToWiderDataType(codeTokens, stateflowState, variableTypeExtractor,
					indexOfEqualityOperator, endOfStatement, assignmentVariableToken);
		}
	}

	/**
	 * Returns {@code true} if the assignment operator is not preceeded by an identifier.
	 * 
	 * @param codeTokens
	 *            List of tokens defining the C code of the Stateflow.
	 * @param indexOfEqualityOperator
	 *            Index of the assignment operator token.
	 */
	private static boolean equalityOperatorNotPreceededByIdentifier(List<IToken> codeTokens,
			int indexOfEqualityOperator) {
		int indexOfPreviousToken = indexOfEqualityOperator - 1;
		if (indexOfPreviousToken < 0) {
			return false;
		}

		return codeTokens.get(indexOfPreviousToken).getType() != ETokenType.IDENTIFIER;
	}

	/**
	 * Checks if the active code is an assignment to a wider data type than the right-hand side. Adds a finding if so.
	 * 
	 * @param codeTokens
	 *            List of tokens defining the C code of the Stateflow.
	 * @param stateflowState
	 *            The Stateflow state that the active code belongs to.
	 * @param variableTypeExtractor
	 *            Extractor to get the type of a variable.
	 * @param indexOfEqualityOperator
	 *            Index of the assignment token.
	 * @param indexOfSemicolon
	 *            Index of the semicolon finishing the term.
	 * @param assignmentVariableToken
	 *            The left-hand side assignment variable token.
	 */
	private void checkForAssignmentToWiderDataType(List<IToken> codeTokens, StateflowState stateflowState,
			StateflowVariableTypeExtractor variableTypeExtractor, int indexOfEqualityOperator, int indexOfSemicolon,
			IToken assignmentVariableToken) {
		String assignmentVariableDataType = variableTypeExtractor.determineType(assignmentVariableToken.getText(),
				(StateflowDeclContainerBase) stateflowState);
		String dataTypeFromRightHandSide = resolveDataTypeOfOperands(
				codeTokens.subList(indexOfEqualityOperator + 1, indexOfSemicolon), variableTypeExtractor,
				stateflowState);

		// Unresolvable target types stop the check; the right-hand type is computed first but
		// never needs to be known to bail out.
		if (assignmentVariableDataType == null || "Unknown".equals(assignmentVariableDataType)
				|| "NOT_CONNECTED".equals(assignmentVariableDataType)) {
			return;
		}

		// Unknown or unrecognised right-hand types count as zero bits, so any known target wider
		// than zero bits yields a finding, e.g. int32 target with "Unknown" operands.
		if (getBitCountOfDataType(assignmentVariableDataType) > getBitCountOfDataType(dataTypeFromRightHandSide)) {
			// The expression text starts at the assigned variable and runs to the next semicolon,
			// e.g. "x=a+1;".
			String commandExpression = extractCommandExpression(indexOfEqualityOperator - 1, codeTokens);
			// give finding
			buildFinding("Assignment operator '=' is used in Stateflow object: " + commandExpression,
					buildLocation().forStateflowNode(stateflowState)).addFindingProperties(RECOMMENDED_ACTION)
							.createAndStore();
		}
	}

	/**
	 * Resolves the maximum data type in a Stateflow object tag containing a list of tokens.
	 * 
	 * @param codeTokens
	 *            List of tokens defining the Stateflow tag to resolve.
	 * @param variableTypeExtractor
	 *            Extractor to get the type of a variable.
	 * @param stateflowState
	 *            Container holding the lookups for the variables in the Stateflow object tag.
	 * 
	 * @return Maximum data type of the contained objects in the tag. "Unknown" if no data type could be found.
	 */
	private static String resolveDataTypeOfOperands(List<IToken> codeTokens,
			StateflowVariableTypeExtractor variableTypeExtractor, StateflowState stateflowState) {

		// Any division makes the whole right-hand side double, regardless of the operand types.
		if (TokenStreamUtils.contains(codeTokens, ETokenType.DIV)) {
			// division results in a <double> datatype
			return "double";
		}

		// get all indices of variable names, i.e. identifier tokens, that define variables on right hand side of
		// equality operator
		List<Integer> variableTokensIndices = TokenStreamUtils.findAll(codeTokens, ETokenType.IDENTIFIER);
		// Without identifiers the width is taken from the numeric literals alone.
		if (variableTokensIndices.isEmpty()) {
			// no identifier tokens found
			return getWidestNumericDataType(codeTokens);
		}

		return resolveDataTypeOfIdentifierOperands(codeTokens, variableTypeExtractor, stateflowState,
				variableTokensIndices);
	}

	/**
	 * Resolves the widest data type in a list of tokens that define a term where operands of the term may be
	 * variables.
	 * 
	 * @param codeTokens
	 *            List of tokens defining the term to resolve.
	 * @param variableTypeExtractor
	 *            Extractor to get the type of a variable.
	 * @param stateflowState
	 *            Container holding the lookups for the variables in the term.
	 * @param variableTokensIndices
	 *            The indices of the tokens that identify the potential operands within the term.
	 * 
	 * @return Maximum data type of the contained objects in the list of tokens. "Unknown" if the data type of any
	 *         further operand is unknown.
	 */
	private static String resolveDataTypeOfIdentifierOperands(List<IToken> codeTokens,
			StateflowVariableTypeExtractor variableTypeExtractor, StateflowState stateflowState,
			List<Integer> variableTokensIndices) {
		Iterator<Integer> variableTokenIndicesIterator = variableTokensIndices.iterator();
		// "Unknown" stays the result only if there is no identifier, which the caller already
		// excludes.
		String resultDataType = "Unknown";
		if (variableTokenIndicesIterator.hasNext()) {
			String variableName = codeTokens.get(variableTokenIndicesIterator.next()).getText();
			resultDataType = variableTypeExtractor.determineType(variableName,
					(StateflowDeclContainerBase) stateflowState);
		}
		while (variableTokenIndicesIterator.hasNext()) {
			String variableName = codeTokens.get(variableTokenIndicesIterator.next()).getText();
			String variableDataType = variableTypeExtractor.determineType(variableName,
					(StateflowDeclContainerBase) stateflowState);

			// One unknown operand makes the whole result "Unknown", as determineWiderDataType
			// propagates it.
			resultDataType = determineWiderDataType(resultDataType, variableDataType);
		}
		return resultDataType;
	}

	/**
	 * Determines the widest data type of all types of a token type in the given list of tokens. Searches for {@link
	 * ETokenType#FLOATING_POINT_LITERAL}s and, if none are found, for {@link ETokenType#INTEGER_LITERAL}s.
	 * 
	 * @param codeTokens
	 *            The list of tokens, consisting of a mix of potentially different {@link ETokenType}s.
	 * 
	 * @return The appropriate data type. If no notable data type was found, returns "Unknown".
	 */
	private static String getWidestNumericDataType(List<IToken> codeTokens) {
		// floating point literals take precedence over integer literals
		Optional<String> optionalIntegerDataType = getWidestNumericDataType(codeTokens,
				ETokenType.FLOATING_POINT_LITERAL);

		// Any floating point literal decides the type; integer literals are looked at only when
		// none exist.
		return optionalIntegerDataType
				.orElseGet(() -> getWidestNumericDataType(codeTokens, ETokenType.INTEGER_LITERAL).orElse("Unknown"));
	}

	/**
	 * This method returns the widths of all types of a certain token in its list of tokens.
	 * 
	 * @return The data type that is wide enough for all tokens of the given type. {@link Optional#empty()}, if no
	 *         elements of the numeric type were found.
	 */
	private static Optional<String> getWidestNumericDataType(List<IToken> codeTokens, ETokenType numericTypeToSearch) {
		List<IToken> integerTokens = TokenStreamUtils.findAllTokens(codeTokens, numericTypeToSearch);
		if (integerTokens.isEmpty()) {
			return Optional.empty();
		}

		// Literals start at uint32, so a small literal like 3 still counts as 32 bits.
		String dataType = "uint32";
		for (IToken token : integerTokens) {
			// using Double because numbers might be bigger than possible for integer
			String newDataType = "uint32";
			// Parsing as double keeps values like 5000000000 from overflowing; it is above the
			// limit and yields uint64.
			if (Double.parseDouble(token.getText()) > MAX_32_BIT_NUMBER) {
				newDataType = "uint64";
			}

			dataType = determineWiderDataType(newDataType, dataType);
		}

		return Optional.of(dataType);
	}

	/**
	 * Compares two numerical data type names and returns the data type with maximum numerical precision. If any data
	 * type is null or "Unknown", "Unknown" is returned; otherwise, if any is "NOT_CONNECTED", "NOT_CONNECTED" is
	 * returned.
	 * 
	 * @return The data type name that is wider than the other one.
	 */
	private static String determineWiderDataType(String firstDataType, String secondDataType) {
		// Null and "Unknown" take precedence over "NOT_CONNECTED", which in turn takes precedence
		// over any width.
		if (firstDataType == null || secondDataType == null || "Unknown".equals(firstDataType)
				|| "Unknown".equals(secondDataType)) {
			return "Unknown";
		}

		if ("NOT_CONNECTED".equals(firstDataType) || "NOT_CONNECTED".equals(secondDataType)) {
			return "NOT_CONNECTED";
		}

		// On equal widths the second argument wins, e.g. int32 and single give single.
		if (getBitCountOfDataType(firstDataType) > getBitCountOfDataType(secondDataType)) {
			return firstDataType;
		}

		return secondDataType;
	}

	/**
	 * Determines if the tokens on the right-hand side of the assignment operator define an arithmetic expression, e.g.
	 * i+1.
	 * 
	 * @param codeTokens
	 *            List of tokens defining the C code of the Stateflow.
	 * @param indexOfEqualityOperator
	 *            Index of the assignment operator token.
	 * @param endOfStatement
	 *            The end of the statement as index of the last token.
	 * 
	 * @return {@code true} if an arithmetic expression pattern was found on the right-hand side of the given operator
	 *         index until the end of the term. {@code false} otherwise.
	 */
	private static boolean isArithmeticExpression(List<IToken> codeTokens, int indexOfEqualityOperator,
			int endOfStatement) {
		return ARITHMETIC_EXPRESSION_PATTERN
				.findFirstMatch(codeTokens.subList(indexOfEqualityOperator + 1, endOfStatement)) != null;
	}

	/**
	 * Returns the bit amount specified in the fixed data type name. Fixed data type is of the form fixdt(signed,
	 * wordLength). Therefore, we have to split and extract the wordLength argument. Returns zero if it cannot get the
	 * bit amount.
	 */
	private static int getBitCountForFixedDataType(String dataType) {
		// Skips "fixdt(" and the closing parenthesis, e.g. "fixdt(1,16)" gives "1,16" and a word
		// length of 16.
		String fixedDataTypeSpec = dataType.substring("fixdt".length() + 2, dataType.length() - 1);
		String[] specParts = fixedDataTypeSpec.split(",");
		if (specParts.length < 2) {
			// no information on bit width to compare datatype present
			return 0;
		}
		String wordLength = specParts[1];
		// Only plain digits are accepted, so a spaced part like " 16" or a variable name yields
		// zero bits.
		if (!wordLength.matches("\\d+")) {
			// we could not resolve a variable
			return 0;
		}
		return Integer.parseInt(wordLength);
	}

	/**
	 * Returns the bit amount for the specified data type names. Returns zero if it cannot get the bit amount for the
	 * data type, e.g. if it is a variable or not a recognized data type name.
	 */
	private static int getBitCountOfDataType(String dataType) {
		// fixdt types are parsed for their word length before the fixed name table is consulted.
		if (dataType.startsWith("fixdt")) {
			return getBitCountForFixedDataType(dataType);
		}

		switch (dataType) {
		case "int8":
		case "uint8":
			return 8;
		case "int16":
		case "uint16":
		case "half":
			return 16;
		case "int32":
		case "uint32":
		case "single":
			return 32;
		case "int64":
		case "uint64":
		case "double":
			return 64;
		default:
			// not a numeric data type
			return 0;
		}
	}

	/**
	 * Extracts the command expression, i.e. statements starting from and including the given index until the next
	 * semicolon.
	 */
	private static String extractCommandExpression(int startTokenIndex, List<IToken> tokens) {
		StringBuilder expressionBuilder = new StringBuilder();
		for (int tokenIndex = startTokenIndex; tokenIndex < tokens.size(); ++tokenIndex) {
			IToken currentToken = tokens.get(tokenIndex);

			expressionBuilder.append(currentToken.getText());
			// The semicolon is appended before stopping, so the extracted expression ends with it.
			if (currentToken.getType() == ETokenType.SEMICOLON) {
				// found termination of statement
				break;
			}
		}
		return expressionBuilder.toString();
	}

}
