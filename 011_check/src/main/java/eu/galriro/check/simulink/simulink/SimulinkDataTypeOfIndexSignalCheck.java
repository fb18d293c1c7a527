package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * This check checks the following specification.
 * <p>
 * HISL_0022: Do not use floating-point expressions for indexing. This means
 * that the index variables in Stateflow and the data type of index signals in
 * other blocks of a Simulink model are not floating-point.
 */
@Check(id = "cqse.hism.hisl_0022", languages = ELanguage.SIMULINK)
public class SimulinkDataTypeOfIndexSignalCheck extends CheckImplementationBase {

	private static final Set<String> INDEX_SIGNAL_BLOCKS = Set.of("Assignment", "LookupNDDirect", "MultiPortSwitch",
			"Selector", "Interpolation_n-D");

	private static final String INDEX_SIGNAL_FINDING_MESSAGE = "Inappropriate data type for index signals";
	private static final String INDEX_VARIABLE_FINDING_MESSAGE = "Inappropriate data type for index variables";

	private static final FindingPropertyList INDEX_SIGNAL_RECOMMENDED_ACTION = FindingPropertyList.singleton(
			"Recommended Action", "Consider changing the data type of index signals to an integer or enum.");
	private static final FindingPropertyList INDEX_VARIABLE_RECOMMENDED_ACTION = FindingPropertyList.singleton(
			"Recommended Action", "Consider changing the data type of index variables to an integer or enum.");

	@Override
	public void execute() {
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			return;
		}

		// Chart index variables are checked before resolved data types are loaded, so they are
		// reported even when no resolved types are available.
		for (StateflowChart chart : StateflowUtils.getStateflowChartsFromModel(model, false)) {
			checkIndexVariablesOfChart(chart, model);
		}

		SimulinkResolvedDataTypes resolvedDataTypes = context.getSimulinkContext()
				.getSimulinkOutputDataTypesForModelFile().orElse(null);
		// Block index signals need resolved port data types; without them only the Stateflow part
		// of the check runs.
		if (resolvedDataTypes == null) {
			return;
		}

		for (SimulinkBlock block : SimulinkUtils.listBlocksOfTypesDepthFirst(model, INDEX_SIGNAL_BLOCKS, false,
				false)) {
			this.checkIndexSignalsOfBlockPorts(block, resolvedDataTypes);
		}
	}

	/**
	 * Checks the labels of all transitions and nodes of a C action language
	 * {@code chart} for array accesses with floating-point index variables.
	 */
	private void checkIndexVariablesOfChart(StateflowChart chart, SimulinkModel model) {
		// Only C action language charts are scanned, since labels are tokenized with the C++
		// scanner.
		if (!StateflowUtils.hasActionLanguageC(chart)) {
			return;
		}

		// check the labels of all transitions
		for (StateflowTransition transition : StateflowUtils.getAllTransitionsAsSet(chart, false)) {
			String label = transition.getLabel();
			if (labelContainsViolatingIndexVariable(chart, label, model)) {
				context.buildFinding(INDEX_VARIABLE_FINDING_MESSAGE,
						buildLocation().forStateflowTransition(transition))
						.addFindingProperties(INDEX_VARIABLE_RECOMMENDED_ACTION).createAndStore();
			}
		}

		// check labelString of all nodes
		for (StateflowNodeBase node : StateflowUtils.listNodesRecursively(chart, false)) {
			// Nodes without a labelString are skipped.
			String label = node.getParameter("labelString");
			if (label != null && labelContainsViolatingIndexVariable(chart, label, model)) {
				context.buildFinding(INDEX_VARIABLE_FINDING_MESSAGE, buildLocation().forStateflowNode(node))
						.addFindingProperties(INDEX_VARIABLE_RECOMMENDED_ACTION).createAndStore();
			}
		}
	}

	/**
	 * Search the {@code label} for array access and if the data type of indices in
	 * the access is floating-point return true.
	 *
	 * @param label The label that should be searched.
	 * @return True if a violation exists in the label false if not.
	 */
	private static boolean labelContainsViolatingIndexVariable(@NonNull StateflowChart chart,
			@Nullable String label, @NonNull SimulinkModel model) {
		if (label == null) {
			return false;
		}
		// collect all data types for index operations
		Set<String> indexVariableDataTypes = new HashSet<>();

		// Labels are scanned as C++ source; only accesses of the exact form "[identifier]" are
		// detected, so expressions like a[i+1] are ignored.
		List<IToken> tokens = ScannerUtils.getTokens(label, ELanguage.CPP, model.getUniformPath());

		List<Integer> arrayAccessIndices = TokenStreamUtils.allStartingIndicesOfTypeSequence(tokens, 0,
				tokens.size() - 1, ETokenType.LBRACK, ETokenType.IDENTIFIER, ETokenType.RBRACK);

		for (Integer index : arrayAccessIndices) {
			// Identifiers that are not chart data have no data type and are ignored.
			StateflowUtils.getDataTypeOfDataName(chart, tokens.get(index + 1).getText())
					.ifPresent(indexVariableDataTypes::add);
		}

		return containsViolatingDataType(indexVariableDataTypes);
	}

	/**
	 * Check if the index input ports of {@code block} have any data type for
	 * floating point values on any of the index input ports, or if an index signal
	 * is missing. If this is the case a finding will be created.
	 *
	 * @param block The current block that should be analysed.
	 */
	private void checkIndexSignalsOfBlockPorts(SimulinkBlock block, SimulinkResolvedDataTypes resolvedDataTypes) {
		Set<String> indexPorts = getIndexSignalPortNumbers(block);
		Set<String> indexInputDataTypes = resolvedDataTypes.getInputDataTypes(block, indexPorts);
		// A block is reported if any index port is unconnected or any resolved index input type is
		// floating-point.
		if (missingIndexSignal(block, indexPorts) || containsViolatingDataType(indexInputDataTypes)) {
			context.buildFinding(INDEX_SIGNAL_FINDING_MESSAGE, buildLocation().forSimulinkBlock(block))
					.addFindingProperties(INDEX_SIGNAL_RECOMMENDED_ACTION).createAndStore();
		}
	}

	/**
	 * Return {@code true} if {@code block} has at least one missing index signal.
	 */
	private static boolean missingIndexSignal(SimulinkBlock block, Set<String> signalIndexPortIndex) {
		return signalIndexPortIndex.stream().map(block::getInPort)
				.anyMatch(inPort -> SimulinkUtils.getConnectedBlock(inPort) == null);
	}

	/**
	 * Returns true if a floating-point data type is found in the list
	 * <code>dataTypes</code>.
	 */
	private static boolean containsViolatingDataType(Set<String> dataTypes) {
		for (String dataType : dataTypes) {
			if (SimulinkDataTypeUtils.isFloatingPointDataType(dataType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns numbers of index port numbers of {@code block}.
	 *
	 * @param block to get the index ports from.
	 * @return the numbers of the index signal ports.
	 */
	private static Set<String> getIndexSignalPortNumbers(SimulinkBlock block) {
		String blockType = block.getType();
		switch (blockType) {
		case "MultiPortSwitch":
			return Set.of("1");
		case "Selector", "Assignment":
			// The index port is assumed to be the last input port, e.g. 3 inputs give port "3".
			if (!block.getParameter("IndexOptions").contains("port")) {
				return Collections.emptySet();
			}
			return Set.of(String.valueOf(block.getInPorts().size()));
		case "LookupNDDirect":
			return getIndexSignalPortNumbersForDirectLookup(block);
		case "Interpolation_n-D":
			// With RequireIndexFractionAsBus "on", no index ports are returned and only
			// connectivity of none is checked.
			if ("on".equals(block.getParameter("RequireIndexFractionAsBus"))) {
				return Collections.emptySet();
			}
			return getIndexSignalPortNumbersForInterpolation(block);
		default:
			return CollectionUtils.emptySet();
		}

	}

	/**
	 * Returns index port numbers of direct lookup block.
	 *
	 * @param block to get the index ports from.
	 */
	private static Set<String> getIndexSignalPortNumbersForDirectLookup(SimulinkBlock block) {
		int relevantInPorts = block.getInPorts().size();

		// With the table as input, the last port carries the table and is excluded; e.g. 3 ports
		// with TableIsInput "on" give index ports "1" and "2".
		if ("on".equals(block.getParameter("TableIsInput"))) {
			relevantInPorts--;
		}

		Set<String> indexSignalPortNumbers = new HashSet<>();
		while (relevantInPorts > 0) {
			indexSignalPortNumbers.add(Integer.toString(relevantInPorts--));
		}

		return indexSignalPortNumbers;
	}

	/**
	 * Returns numbers of index port numbers of interpolation block.
	 *
	 * @param block to get the number of index ports from
	 * @return numbers of index ports
	 */
	private static Set<String> getIndexSignalPortNumbersForInterpolation(SimulinkBlock block) {
		int tableDimensions = Integer.parseInt(block.getParameter("NumberOfTableDimensions"));
		int subTableDimensions = Integer.parseInt(block.getParameter("NumSelectionDims"));

		Set<String> indexSignalPortNumbers = new HashSet<>();

		// Index and fraction ports alternate, so index ports are the odd numbers; e.g. 3 table
		// dimensions with 1 selection dimension give ports "1" and "3".
		for (int i = 0; i < (tableDimensions - subTableDimensions); i++) {
			// port numbers are one-based
			indexSignalPortNumbers.add(Integer.toString(i * 2 + 1));
		}

		return indexSignalPortNumbers;
	}
}
