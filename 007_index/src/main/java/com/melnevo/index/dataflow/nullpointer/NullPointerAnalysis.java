package com.melnevo.index.dataflow.nullpointer;

import com.google.common.collect.ImmutableMap;
import com.melnevo.index.dataflow.DataFlowGraph;
import com.melnevo.index.dataflow.DataflowAnalysisResult;
import com.melnevo.index.dataflow.EDirection;
import com.melnevo.index.dataflow.IDataFlowGraph;
import com.melnevo.index.dataflow.IDataflowFindingsCreator;
import com.melnevo.index.dataflow.ILattice;
import com.melnevo.index.dataflow.PathSensitiveAnalysisState;
import com.melnevo.index.dataflow.PathSensitiveDataflowAnalysisBase;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.VariableWrite;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.dataflow.nullpointer.NullPointerLattice.ENullness;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A semantic dataflow analysis that determines whether a value of a variable at a certain program point may be null.
 */
public class NullPointerAnalysis extends PathSensitiveDataflowAnalysisBase<ENullness> {

	/** Functions whose result is treated as a null value in C and C++. */
	private static final Set<String> C_AND_CPP_NULL_POINTER_RETURNING_FUNCTIONS = CollectionUtils
			.asHashSet("malloc");

	/**
	 * Calls to these Java methods with a single identifier argument mark that variable as NON_NULL
	 * for the rest of the analysis.
	 */
	private static final Set<String> JAVA_NON_NULL_ASSERTIONS = CollectionUtils
			.asHashSet("requireNonNull", "checkNotNull");

	/**
	 * C# methods whose single identifier argument is marked NON_NULL; matched by name only, so
	 * IsNullOrEmpty(x) is treated like an assertion.
	 */
	private static final Set<String> CS_NON_NULL_ASSERTIONS = CollectionUtils
			.asHashSet("IsNullOrWhiteSpace", "IsNullOrEmpty", "IsNotNull");

	@Override
	public EDirection getDirection() {
		return EDirection.FORWARD;
	}

	@Override
	protected ILattice<ENullness> getLattice() {
		return NullPointerLattice.INSTANCE;
	}

	@Override
	public IDataflowFindingsCreator<DataflowAnalysisResult<String, ENullness>> createFindingsCreator(
			List<IFalsePositiveFilter> filters) {
		// A fresh finding-creation analysis runs per element, so its findings list never carries
		// over between elements.
		return (element, result, fileEntities, offsetTransformer, rawLineOffsetConverter) -> {
			NullPointerFindingCreationAnalysis findingDuplicationAnalysis = new NullPointerFindingCreationAnalysis(
					result, fileEntities, filters);
			findingDuplicationAnalysis.analyze(element, controlFlowGraph, filters, fileEntities,
					rawLineOffsetConverter);
			return ListMap.of(element.getUniformPath(), findingDuplicationAnalysis.findings);
		};
	}

	@Override
	protected IDataFlowGraph createDataFlowGraph(ControlFlowGraph controlFlowGraph) {
		return new DataFlowGraph(controlFlowGraph);
	}

	@Override
	protected ImmutableMap<String, ENullness> transformValues(ControlFlowNode block,
			PathSensitiveAnalysisState<ENullness> state) {
		ImmutableMap<String, ENullness> previousState = state.getValueState();
		Map<String, ENullness> changedNullnessValues = new HashMap<>();

		// Later writes in the same block see earlier changes through changedNullnessValues, so "a
		// = null; b = a;" gives b NULL.
		for (VariableWrite assignment : block.getReadWriteInfo().getAllWrites()) {
			if (assignment.isWriteToDereferencedAddress()) {
				// writes through dereferenced addresses do not change the nullness of the variable
				continue;
			}

			ENullness previousNullnessOfAssignedVariable = previousState.get(assignment.getChangedVariable());

			Optional<ENullness> newNullnessOfAssignedVariable = processAssignmentValueNullness(previousState,
					changedNullnessValues, assignment, block);

			// An absent result or an unchanged value leaves the variable out of the change map,
			// keeping it empty when nothing moves.
			if (newNullnessOfAssignedVariable.isPresent()
					&& previousNullnessOfAssignedVariable != newNullnessOfAssignedVariable.get()) {
				changedNullnessValues.put(assignment.getChangedVariable(), newNullnessOfAssignedVariable.get());
			}
		}

		// Assertions are applied after all writes, so an asserted variable ends the block NON_NULL
		// even if it was also written there.
		for (Pair<String, ENullness> newNullnessValue : processNullAssertionStatements(block)) {
			ENullness previousNullnessOfAssignedVariable = previousState
					.get(newNullnessValue.getFirst());
			if (newNullnessValue.getSecond() != previousNullnessOfAssignedVariable) {
				changedNullnessValues.put(newNullnessValue.getFirst(), newNullnessValue.getSecond());
			}
		}

		// Returning the same instance avoids building a new map when the block changes nothing.
		if (changedNullnessValues.isEmpty()) {
			return previousState;
		}

		ImmutableMap.Builder<String, ENullness> builder = ImmutableMap.builderWithExpectedSize(previousState.size());
		builder.putAll(previousState);
		builder.putAll(changedNullnessValues);
		// buildKeepingLast lets changed values override the copied previous entries; a plain build
		// would throw on the duplicate keys.
		return builder.buildKeepingLast();
	}

	/**
	 * Processes a single assignment if its value should have a special impact on the nullness values.
	 *
	 * This method checks for multiple cases: - Assigning an empty value or a value is NON_NULL. - Assigning a value
	 * which we cannot identify as a known or unknown literal. Here we need to do some finer analysis since this could
	 * be a literal or a function call. - In case the right hand side is just a variable, we need to ensure that we look
	 * up the possible changed value in a map of values changed in the same statement.
	 *
	 * The method returns an empty optional for unhandled assignment types or an optional containing the ENullness
	 * otherwise.
	 */
	private Optional<ENullness> processAssignmentValueNullness(
			Map<String, ENullness> previousState,
			Map<String, ENullness> changedNullnessValuesInCurrentStatement,
			VariableWrite assignment, ControlFlowNode block) throws AssertionError {
		// EMPTY counts as NON_NULL like VALUE; only explicit NULL writes yield NULL directly.
		switch (assignment.getType()) {
			case EMPTY:
			case VALUE:
				return Optional.of(ENullness.NON_NULL);
			case NULL:
				return Optional.of(ENullness.NULL);
			case OTHER:
				return Optional.of(getNullnessValueOfAssignedValue(assignment, block));
			case VARIABLE:
				String valueVariable = assignment.getValueVariable();
				// check whether we might have a value changed in the same statement
				if (changedNullnessValuesInCurrentStatement.containsKey(valueVariable)) {
					return Optional.of(changedNullnessValuesInCurrentStatement.get(valueVariable));
				}
				// May yield null if the source variable has no entry in the previous state;
				// Optional.of then throws.
				return Optional.of(previousState.get(valueVariable));
			default:
				// Unreachable for known types; the empty result makes the caller skip the write if
				// the assertion does not throw.
				CCSMAssert.fail("Unhandled assignment type " + assignment.getType());
				return Optional.empty();
		}
	}

	private ENullness getNullnessValueOfAssignedValue(VariableWrite assignment, ControlFlowNode block) {
		// Outside C and C++ every unclassified right-hand side is conservatively MAYBE_NULL.
		if (element.getLanguage() != ELanguage.CPP && element.getLanguage() != ELanguage.C) {
			return ENullness.MAYBE_NULL;
		}

		List<IToken> nodeTokens = block.getTokens();
		// Only simple "identifier =" patterns are found, so compound assignments or member targets
		// fall through to MAYBE_NULL.
		List<Integer> assignmentIndices = TokenStreamUtils.allStartingIndicesOfTypeSequence(nodeTokens, 0,
				nodeTokens.size(),
				new ETokenType[] { ETokenType.IDENTIFIER, ETokenType.EQ });

		for (Integer assignmentIndex : assignmentIndices) {
			if (!nodeTokens.get(assignmentIndex).getText().equals(assignment.getChangedVariable())) {
				continue;
			}

			// Skips an "x =" at the very end of the tokens, where no value follows.
			if (nodeTokens.size() <= assignmentIndex + 2) {
				continue;
			}

			// The value starts two tokens after the identifier, skipping the '=' token.
			List<IToken> assignmentValueTokens = nodeTokens.subList(assignmentIndex + 2, nodeTokens.size());

			if (TokenStreamUtils.startsWith(assignmentValueTokens, ETokenType.AND)) {
				// taking the address of something never yields null
				return ENullness.NON_NULL;
			}

			// A top-level call to one of the listed functions, e.g. "p = malloc(n);", is treated
			// as NULL so every dereference is reported.
			if (NullPointerFindingsCreationUtils.isFunctionCallTo(assignmentValueTokens,
					C_AND_CPP_NULL_POINTER_RETURNING_FUNCTIONS)) {
				return ENullness.NULL;
			}

			// The first matching assignment decides; later assignments to the same variable in the
			// node are not examined.
			return ENullness.MAYBE_NULL;
		}
		return ENullness.MAYBE_NULL;
	}

	private PairList<String, ENullness> processNullAssertionStatements(ControlFlowNode block) {
		if (element.getLanguage() == ELanguage.JAVA) {
			return processNullAssertionMethod(block, JAVA_NON_NULL_ASSERTIONS);
		}
		if (element.getLanguage() == ELanguage.CS) {
			return processNullAssertionMethod(block, CS_NON_NULL_ASSERTIONS);
		}

		// only Java and C# null assertions are considered
		return PairList.emptyPairList();
	}

	/**
	 * Detects whether a call to one of the given null assertion methods exists.
	 *
	 * If so, the nullness value is assumed to be NON_NULL.
	 */
	private PairList<String, ENullness> processNullAssertionMethod(ControlFlowNode block,
			Set<String> nullAssertionFunctionNames) {
		PairList<String, ENullness> changedNullnessValues = new PairList<>();

		// Matches only calls of the form name(identifier); calls with several arguments or
		// expressions are ignored.
		for (int i : TokenStreamUtils.firstTokenOfTypeSequences(block.getTokens(), 0,
				ETokenType.IDENTIFIER, ETokenType.LPAREN, ETokenType.IDENTIFIER, ETokenType.RPAREN)) {
			if (!nullAssertionFunctionNames.contains(block.getTokens().get(i).getText())) {
				continue;
			}

			// Index i + 2 is the identifier inside the parentheses of the matched four-token
			// sequence.
			String variable = block.getTokens().get(i + 2).getText();

			// if we can find the variable which is asserted to be non-null in the list of all defined variables,
			// we assume that we can change its nullness value to NON_NULL
			if (controlFlowGraph.getDefinedVariables().contains(variable)) {
				changedNullnessValues.add(variable, ENullness.NON_NULL);
			}
		}
		return changedNullnessValues;
	}
}
