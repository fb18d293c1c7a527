/*
 * Reports Stateflow data declared directly on the machine whose declared scope is local, constant
 * or parameter, with each scope kind switchable by its own option. When the duplicate option is
 * set, it then visits each chart, collects the names of the chart's local-scope data and reports
 * every node of that chart declaring local-scope data under one of those names. Both passes read
 * the same model and machine and end early if either is absent.
 */
package eu.galriro.check.simulink.stateflow;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowData;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;

@Check(id = "cqse.jmaab.db_0125", languages = { ELanguage.SIMULINK })
public class SimulinkLocalDataOnMachineLevelCheck extends CheckImplementationBase {

	// Each of the four options defaults to true, so every test runs unless switched off in the
	// check configuration.
	@CheckOption(name = "Check for Stateflow data with Local scope at machine level", description = "If set, Simulink models are checked for Stateflow data at machine level declared with Scope as Local.")
	private boolean checkStateFlowDataWithLocalScope = true;

	@CheckOption(name = "Check for Stateflow data with Parameter scope at machine level", description = "If set, Simulink models are checked for Stateflow data at machine level declared with Scope as Parameter.")
	private boolean checkStateFlowDataWithParameterScope = true;

	@CheckOption(name = "Check for Stateflow data with Constant scope at machine level", description = "If set, Simulink models are checked for Stateflow data at machine level declared with Scope as Constant.")
	private boolean checkStateFlowDataWithConstantScope = true;

	@CheckOption(name = "Check for duplicate Stateflow data names with Local scope at machine level", description = "If set, Simulink models are checked for duplicate Stateflow data at machine level declared with Scope as Local.")
	private boolean checkDuplicateStateFlowDataWithLocalScope = true;

	// Compared with the declared "scope" parameter of each data object using equals, so matching
	// is exact and case-sensitive.
	private static final String LOCAL_DATA_SCOPE = "LOCAL_DATA";
	private static final String CONSTANT_DATA_SCOPE = "CONSTANT_DATA";
	private static final String PARAMETER_DATA_SCOPE = "PARAMETER_DATA";

	/** Static part of recommended action finding property. */
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
			"Search in Model Explorer for data objects whose local, constant or parameter scope is defined at the machine level and redefine it at a lower level such as the chart level or below.");

	// Used only for duplicate findings; machine-level findings carry RECOMMENDED_ACTION instead.
	private static final FindingPropertyList RECOMMENDED_ACTION_DUPLICATE_LOCAL_DATA = FindingPropertyList
			.singleton("Recommended Action", "Rename or remove one of the duplicate local data objects");

	@Override
	public void execute() {
		// A model that cannot be resolved yields no findings rather than an error.
		SimulinkModel currentModel = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (currentModel == null) {
			return;
		}

		StateflowMachine machine = currentModel.getStateflowMachine();
		// Without a Stateflow machine there are no data objects or charts to inspect.
		if (machine == null) {
			return;
		}

		// one finding per machine-level data object with local, constant or parameter scope
		UnmodifiableSet<StateflowData> dataObjects = machine.getData();
		for (StateflowData dataObject : dataObjects) {
			String scope = dataObject.getDeclaredParameter("scope");
			// Because && binds tighter than ||, each option gates only its own scope test; e.g.
			// with the constant option off, a CONSTANT_DATA object is skipped while a LOCAL_DATA
			// object is still reported.
			if (checkStateFlowDataWithLocalScope && isLocalScope(scope)
					|| checkStateFlowDataWithConstantScope && isConstantScope(scope)
					|| checkStateFlowDataWithParameterScope && isParameterScope(scope)) {
				// The finding is placed on the whole model, one per matching data object.
				buildFinding("The data object " + MarkupUtils.formatAsSourceCode(dataObject.getName())
						+ " shall not exist at the machine level because it has a local scope",
						buildLocation().forSimulinkBlock(currentModel)).addFindingProperties(RECOMMENDED_ACTION)
						.createAndStore();
			}
		}
		// check for duplicate data names with local scope
		if (checkDuplicateStateFlowDataWithLocalScope) {
			// Runs after the machine-level loop and does not depend on its results.
			machine.getCharts().forEach(this::checkForDuplicateDataInChart);
		}
	}

	private void checkForDuplicateDataInChart(StateflowChart stateflowChart) {
		// Stores names only, so two chart-level objects sharing a name count as one entry.
		Set<String> dataWithLocalScope = new HashSet<>();
		// collect the names of all data with scope = "LOCAL_DATA" in the current chart
		for (StateflowData stateflowData : stateflowChart.getData()) {
			String scope = stateflowData.getDeclaredParameter("scope");
			if (isLocalScope(scope)) {
				dataWithLocalScope.add(stateflowData.getName());
			}
		}
		// check whether some child nodes declare a duplicate variable
		for (StateflowNodeBase stateflowNode : stateflowChart.getNodes()) {
			// Each node is compared with the chart's names only, not with other nodes, so two
			// nodes sharing a name without a chart-level declaration produce no finding; a node
			// gets one finding per matching data object.
			for (StateflowData stateflowData : stateflowNode.getData()) {
				String scope = stateflowData.getDeclaredParameter("scope");
				String dataObjectName = stateflowData.getName();
				if (isLocalScope(scope) && dataWithLocalScope.contains(dataObjectName)) {
					buildFinding("Data object " + MarkupUtils.formatAsSourceCode(dataObjectName)
							+ " duplicates another data object in the parent Stateflow block",
							buildLocation().forStateflowNode(stateflowNode))
									.addFindingProperties(RECOMMENDED_ACTION_DUPLICATE_LOCAL_DATA).createAndStore();
				}
			}
		}
	}

	/** Checks whether the given declared parameter {@code scope} represents a local scope. */
	private static boolean isLocalScope(String scope) {
		// A null or empty scope never counts as local.
		return !StringUtils.isEmpty(scope) && LOCAL_DATA_SCOPE.equals(scope);
	}

	/** Checks whether the given declared parameter {@code scope} represents a constant scope. */
	private static boolean isConstantScope(String scope) {
		// A null or empty scope never counts as constant.
		return !StringUtils.isEmpty(scope) && CONSTANT_DATA_SCOPE.equals(scope);
	}

	/** Checks whether the given declared parameter {@code scope} represents a parameter scope. */
	private static boolean isParameterScope(String scope) {
		// A null or empty scope never counts as parameter.
		return !StringUtils.isEmpty(scope) && PARAMETER_DATA_SCOPE.equals(scope);
	}

}
