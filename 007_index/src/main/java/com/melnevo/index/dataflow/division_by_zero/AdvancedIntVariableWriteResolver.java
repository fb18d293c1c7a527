package com.melnevo.index.dataflow.division_by_zero;

import com.melnevo.index.dataflow.ArithmeticExpressionTokenUtils;
import com.melnevo.index.dataflow.IntegerArithmeticExpressionEvaluator;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.VariableWrite;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Contains methods for resolving all unknown {@link VariableWrite}s of a {@link ControlFlowNode} to integer
 * expressions, if possible.
 */
public class AdvancedIntVariableWriteResolver {

	/**
	 * <p>
	 * Resolves {@link VariableWrite.EVariableWriteType#OTHER} assignments (with integer arithmetic expressions as right
	 * operands) as integer values for the {@link DivisionByZeroLattice}.
	 *
	 * @param assignment
	 * 		{@link VariableWrite} on which the analysis is run.
	 * @param node
	 * 		{@link ControlFlowNode} on which the analysis is run.
	 * @param statesByVariableName
	 * 		States used to lookup variable values
	 * @param writes
	 * 		all {@link VariableWrite}s within the {@link ControlFlowNode}; will get modified to contain only unresolved
	 * 		writes after this method returns
	 *
	 * @return The result of the evaluation of the {@link VariableWrite}'s {@link ControlFlowNode}'s tokens if the
	 * {@link VariableWrite} is an arithmetic expression and if all occurring variables values are known.
	 */
	public static Optional<Integer> resolveWrite(VariableWrite assignment, ControlFlowNode node,
			Map<String, DivisionByZeroLattice.DivByZeroAnalysisState> statesByVariableName,
			List<VariableWrite> writes) throws ArithmeticException {
		List<IToken> tokens = node.getTokens();
		// Only OTHER writes are handled here; other write types are resolved elsewhere, and an
		// empty node has nothing to evaluate.
		if (assignment.getType() != VariableWrite.EVariableWriteType.OTHER || tokens.isEmpty()) {
			return Optional.empty();
		}
		// Shift operators are combined from their token pieces first so that division detection
		// and the arithmetic checks see them as single operators.
		tokens = ArithmeticExpressionTokenUtils.generateShiftOperators(tokens);
		// The same map is passed as input and output, so divisors found to be zero are recorded in
		// the current states before evaluation is abandoned.
		if (containsDivByZero(tokens, statesByVariableName, statesByVariableName, node)
				|| !ArithmeticExpressionTokenUtils.allParenthesesAreBalanced(tokens)) {
			return Optional.empty();
		}
		if (AdvancedIntVariableWriteHeuristic.isArithmeticExpression(tokens)) {
			// For comma-separated declarations only the part naming the assigned variable is
			// evaluated, e.g. "a = 1, b = a / 2" resolved for b.
			if (TokenStreamUtils.contains(tokens, ETokenType.COMMA)) {
				tokens = extractRelevantTokens(assignment, tokens);
			}
			// Mutates tokens in place, so it must run on the list that will be evaluated.
			removeTypeInformation(assignment, node, tokens);
			Map<String, Integer> writesResolved = new HashMap<>();
			// Only variables whose value is known are passed; the evaluator can add or update
			// entries, which are written back as new value states for this node.
			Map<String, Integer> variableValues = transformStatesMap(statesByVariableName);
			Optional<Integer> value = IntegerArithmeticExpressionEvaluator.evaluateIntegerArithmeticExpression(tokens,
					variableValues, writesResolved);
			// Writes the evaluator resolved are removed from the caller's list so they are not
			// processed again as unknown.
			removeResolvedWrites(writes, writesResolved);
			insertResults(variableValues, statesByVariableName, node.getId());
			return value;
		} else if (shouldInDecrementsBeConsidered(assignment, statesByVariableName, tokens)) {
			return processInDecrementsInMethodCall(assignment, tokens, statesByVariableName, writes);
		}
		return Optional.empty();
	}

	/**
	 * Adds POSSIBLY ZERO/MOD_ZERO states to possible divisor variables by parsing their value from tokens.
	 */
	public static void addExpressionsCausingDivByZero(ControlFlowNode node,
			Map<String, DivisionByZeroLattice.DivByZeroAnalysisState> statesByVariableNameIn,
			Map<String, DivisionByZeroLattice.DivByZeroAnalysisState> statesByVariableNameOut) {
		containsDivByZero(node.getTokens(), statesByVariableNameIn, statesByVariableNameOut, node);
	}

	/**
	 * Adds POSSIBLY ZERO or MOD_ZERO values to possible divisors used in the provided arithmetic expression.
	 * <p>
	 * Generates a POSSIBLY ZERO value for every evaluated '/' operator and for every evaluated '%' operator a MOD_ZERO
	 * value is generated.
	 *
	 * @param tokens
	 * 		expression that contains the operator
	 * @param statesByVariableNameIn
	 * 		map of {@link VariableWrite} names and their states used to lookup variable values
	 * @param statesByVariableNameOut
	 * 		map of {@link VariableWrite} names and their states modified accordingly
	 * @param node
	 * 		{@link ControlFlowNode} the expression is contained in
	 *
	 * @return true if expression contains a possibly zero arithmetic expression; false otherwise
	 */
	private static boolean containsDivByZero(List<IToken> tokens,
			Map<String, DivisionByZeroLattice.DivByZeroAnalysisState> statesByVariableNameIn,
			Map<String, DivisionByZeroLattice.DivByZeroAnalysisState> statesByVariableNameOut, ControlFlowNode node) {
		List<List<IToken>> divisors = ArithmeticExpressionTokenUtils.getAllRightSideOperands(tokens,
				ITokenMatcher.anyOfType(ETokenType.DIV, ETokenType.DIVEQ));
		boolean containsDivByZero = addZeroDivisors(divisors, statesByVariableNameIn, statesByVariableNameOut,
				DivisionByZeroLattice.getDivByZeroState(), node);
		List<List<IToken>> moduloDivisors = ArithmeticExpressionTokenUtils.getAllRightSideOperands(tokens,
				ITokenMatcher.anyOfType(ETokenType.MOD, ETokenType.MODEQ));
		containsDivByZero |= addZeroDivisors(moduloDivisors, statesByVariableNameIn, statesByVariableNameOut,
				DivisionByZeroLattice.getModByZeroState(), node);
		return containsDivByZero;
	}

	/**
	 * Adds a given zero state to all operands of the operators.
	 *
	 * @param operands
	 * 		divisors of the division operators
	 * @param statesByVariableNameIn
	 * 		map of variable names and their states - is used to look up variable states in case the operand is a variable
	 * 		or a compound arithmetic expression including variables
	 * @param statesByVariableNameOut
	 * 		map of variable name and their states to which the given zero state is set
	 * @param zeroState
	 * 		zero state to be set
	 *
	 * @return true if any operand can be zero; false otherwise
	 */
	private static boolean addZeroDivisors(List<List<IToken>> operands,
			Map<String, DivisionByZeroLattice.DivByZeroAnalysisState> statesByVariableNameIn,
			Map<String, DivisionByZeroLattice.DivByZeroAnalysisState> statesByVariableNameOut,
			DivisionByZeroLattice.DivByZeroAnalysisState zeroState, ControlFlowNode node) {
		boolean containsZeroOperand = false;
		Map<String, Integer> variableValues = transformStatesMap(statesByVariableNameIn);
		for (List<IToken> operandTokens : operands) {
			// Operands that cannot be evaluated to an integer are skipped, not treated as possibly
			// zero.
			if (operandTokens.isEmpty() || !AdvancedIntVariableWriteHeuristic.isPureIntegerExpression(operandTokens)
					|| AdvancedIntVariableWriteHeuristic.containsMethodCalls(operandTokens)) {
				continue;
			}
			Optional<Integer> operandValue = IntegerArithmeticExpressionEvaluator.evaluateIntegerArithmeticExpression(
					operandTokens, variableValues);
			if (operandValue.isPresent() && operandValue.get() == 0) {
				containsZeroOperand = true;
				String operandText = TokenStreamTextUtils.concatTokenTexts(operandTokens, " ");
				// The key is the operand's token text joined with spaces, which may be a whole
				// expression rather than a variable name; it is also registered as a read so that
				// later steps look it up.
				statesByVariableNameOut.put(operandText, zeroState);
				node.getReadWriteInfo().getReads().add(operandText);
			}
		}
		return containsZeroOperand;
	}

	/**
	 * Pre-processes the {@param statesByVariableName} to a simple mapping of all known int variables and their int
	 * value.
	 */
	private static Map<String, Integer> transformStatesMap(
			Map<String, DivisionByZeroLattice.DivByZeroAnalysisState> statesByVariableName) {
		Map<String, Integer> transformedMap = new HashMap<>();
		for (Map.Entry<String, DivisionByZeroLattice.DivByZeroAnalysisState> variable : statesByVariableName.entrySet()) {
			// Variables in any state other than a known int value are left out, so expressions
			// using them cannot be evaluated.
			if (variable.getValue().getState() == DivisionByZeroLattice.EVariableState.INT_VALUE) {
				transformedMap.put(variable.getKey(), variable.getValue().getValue());
			}
		}
		return transformedMap;
	}

	/**
	 * Inserts the integer values they were resolved to ({@param variableValues} into the {@param statesByVariableName}.
	 */
	private static void insertResults(Map<String, Integer> variableValues,
			Map<String, DivisionByZeroLattice.DivByZeroAnalysisState> statesByVariableName, int nodeId) {
		for (Map.Entry<String, Integer> variable : variableValues.entrySet()) {
			statesByVariableName.put(variable.getKey(),
					DivisionByZeroLattice.getValueState(variable.getValue(), nodeId));
		}
	}

	/**
	 * Removes all resolved {@link VariableWrite}s from the given writes.
	 */
	private static void removeResolvedWrites(List<VariableWrite> writes, Map<String, Integer> writesResolved) {
		for (Map.Entry<String, Integer> entry : writesResolved.entrySet()) {
			removeResolvedWrite(writes, entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Removes up to times writes of the variable, the first ones in list order; when the count
	 * matches exactly, all are removed at once.
	 */
	private static void removeResolvedWrite(List<VariableWrite> writes, String variable, int times) {
		List<VariableWrite> writesOfVariable = writes.stream().filter((w) -> w.getChangedVariable().equals(variable))
				.toList();
		if (writesOfVariable.size() == times) {
			writes.removeAll(writesOfVariable);
		} else {
			for (int i = 0; i < times && i < writesOfVariable.size(); i++) {
				writes.remove(writesOfVariable.get(i));
			}
		}
	}

	/**
	 * Checks if {@param assignment} if it is an '++'/'--' ({@link VariableWrite.EVariableWriteType#OTHER}) where the
	 * variable to which it is assigned has an integer value (in {@param states}).
	 */
	private static boolean shouldInDecrementsBeConsidered(VariableWrite assignment,
			Map<String, DivisionByZeroLattice.DivByZeroAnalysisState> states, List<IToken> tokens) {
		String variable = assignment.getChangedVariable();
		var state = states.get(variable);
		return state != null && state.getState() == DivisionByZeroLattice.EVariableState.INT_VALUE
				&& ArithmeticExpressionTokenUtils.allParenthesesAreBalanced(tokens);
	}

	/**
	 * Processes in and de-crements in method calls with the assumption that the method might also have only uses (not
	 * _actual_ changes) of these.
	 * <p>
	 * Updates values of the variables accordingly; either increments or decrements the value of the variable.
	 */
	private static Optional<Integer> processInDecrementsInMethodCall(VariableWrite assignment, List<IToken> tokens,
			Map<String, DivisionByZeroLattice.DivByZeroAnalysisState> statesByVariableName,
			List<VariableWrite> writes) {
		String variable = assignment.getChangedVariable();
		var state = statesByVariableName.get(variable);
		// No null check here; the caller's shouldInDecrementsBeConsidered has already ensured the
		// state exists.
		if (state.getState() != DivisionByZeroLattice.EVariableState.INT_VALUE) {
			return Optional.empty();
		}
		List<Integer> preIncrements = TokenStreamUtils.allStartingIndicesOfTypeSequence(tokens, 0, tokens.size(),
				ETokenType.PLUSPLUS, ETokenType.IDENTIFIER).stream()
				.filter((i) -> tokens.get(i + 1).getText().equals(variable)).toList();
		List<Integer> postIncrements = TokenStreamUtils.allStartingIndicesOfTypeSequence(tokens, 0, tokens.size(),
				ETokenType.IDENTIFIER, ETokenType.PLUSPLUS).stream()
				.filter((i) -> tokens.get(i).getText().equals(variable)).toList();
		List<Integer> preDecrements = TokenStreamUtils.allStartingIndicesOfTypeSequence(tokens, 0, tokens.size(),
				ETokenType.MINUSMINUS, ETokenType.IDENTIFIER).stream()
				.filter((i) -> tokens.get(i + 1).getText().equals(variable)).toList();
		List<Integer> postDecrements = TokenStreamUtils.allStartingIndicesOfTypeSequence(tokens, 0, tokens.size(),
				ETokenType.IDENTIFIER, ETokenType.MINUSMINUS).stream()
				.filter((i) -> tokens.get(i).getText().equals(variable)).toList();
		int increments = preIncrements.size() + postIncrements.size();
		int decrements = preDecrements.size() + postDecrements.size();
		if (increments == 0 && decrements == 0) {
			return Optional.empty();
		}
		AdvancedIntVariableWriteResolver.removeResolvedWrite(writes, variable, increments + decrements);
		// Pre and post forms count the same because only the value after the whole statement
		// matters, e.g. value 5 with "f(i++, ++i)" gives 7.
		return Optional.of(state.getValue() + increments - decrements);
	}

	/**
	 * Extracts tokens relevant for the assignment.
	 */
	private static List<IToken> extractRelevantTokens(VariableWrite assignment, List<IToken> tokens) {
		List<List<IToken>> defitions = new ArrayList<>();
		int openParentheses = 0;
		List<IToken> currentSublist = new ArrayList<>();
		for (IToken token : tokens) {
			switch (token.getType()) {
			// Commas inside parentheses belong to calls or nested expressions and must not split
			// the declaration list.
			case LPAREN -> openParentheses++;
			case RPAREN -> openParentheses--;
			case COMMA -> {
				if (openParentheses == 0) {
					defitions.add(currentSublist);
					currentSublist = new ArrayList<>();
					continue;
				}
			}
			}
			currentSublist.add(token);
		}
		defitions.add(currentSublist);
		Optional<List<IToken>> definitionTokens = defitions.stream()
				.filter((definition) -> TokenStreamTextUtils.contains(definition, assignment.getChangedVariable()))
				.findFirst();
		// If no segment mentions the variable an empty list is returned, which the evaluator then
		// receives.
		return definitionTokens.orElseGet(ArrayList::new);
	}

	/**
	 * Removes type information for declarations.
	 */
	private static void removeTypeInformation(VariableWrite assignment, ControlFlowNode node, List<IToken> tokens) {
		// Only definitions carry a type to strip; plain assignments are left unchanged.
		if (!node.getReadWriteInfo().getDefinitions().contains(assignment)) {
			return;
		}
		int identifierTypeDefinitionIndex = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 0, ETokenType.IDENTIFIER,
				ETokenType.SCOPE, ETokenType.IDENTIFIER);
		if (identifierTypeDefinitionIndex != -1) {
			// Removing twice at the same index drops the qualifier and the scope operator, e.g.
			// "std :: size_t" becomes "size_t".
			tokens.remove(identifierTypeDefinitionIndex);
			tokens.remove(identifierTypeDefinitionIndex);
		}
		identifierTypeDefinitionIndex = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 0, ETokenType.IDENTIFIER,
				ETokenType.IDENTIFIER, ETokenType.EQ);
		if (identifierTypeDefinitionIndex != -1) {
			// Drops the type name in "type name =", leaving "name = ...".
			tokens.remove(identifierTypeDefinitionIndex);
		}
	}
}
