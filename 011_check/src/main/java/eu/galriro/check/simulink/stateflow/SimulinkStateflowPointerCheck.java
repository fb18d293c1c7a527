package eu.galriro.check.simulink.stateflow;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;
import java.util.Optional;

import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.util.StateflowUtils;

/** This check implements the MAAB rule jm_0011 (Forbid use of pointers). */
@Check(id = "cqse.maab.jm_0011", languages = { ELanguage.SIMULINK })
public class SimulinkStateflowPointerCheck extends CheckImplementationBase {

	/** The normal finding message */
	private static final String FINDINGS_MESSAGE = "Use of pointer operation in Stateflow chart";

	/** The normal finding property for recommended action */
	private static final FindingPropertyList RECOMMENDED_ACTION_MODIFY = FindingPropertyList.singleton("Recommended Action",
			"Modify the chart to remove the dependency on pointer operations.");

	@Override
	public void execute() {
		@SuppressWarnings("OptionalGetWithoutIsPresent")
		Optional<SimulinkModel> optionalSimulinkModel = context.getSimulinkContext().getSimulinkModelForModelFile();
		if (optionalSimulinkModel.isEmpty()) {
			return;
		}
		SimulinkModel model = optionalSimulinkModel.get();
		StateflowMachine machine = model.getStateflowMachine();
		if (machine == null) {
			return;
		}

		for (StateflowChart chart : machine.getCharts(false)) {
			// Only charts that use C as the action language are tokenized, because the pointer
			// detection relies on the C++ scanner.
			if (!StateflowUtils.hasActionLanguageC(chart)) {
				/* only check C charts */
				continue;
			}
			checkElementsOfStateflowChart(chart);
		}
	}

	/**
	 * Checks the states, entry/during/exit actions and transitions of the stateflow chart if pointer or address-of
	 * usage exist. Creates a finding for each occurrence.
	 */
	private void checkElementsOfStateflowChart(StateflowChart chart) {
		// Checks states of a stateflow chart
		for (StateflowNodeBase node : StateflowUtils.listNodesRecursively(chart, false)) {
			// Each node yields at most one finding, however many pointer uses its label contains.
			String labelString = node.getParameter("labelString");
			if (checkPointerAndAddressOfUsage(labelString)) {
				this.buildFinding(FINDINGS_MESSAGE, buildLocation().forStateflowNode(node)).addFindingProperties(RECOMMENDED_ACTION_MODIFY)
						.createAndStore();
			}
		}

		// Checks transitions of a stateflow chart
		for (StateflowTransition transition : StateflowUtils.getAllTransitions(chart, false)) {
			if (checkPointerAndAddressOfUsage(transition.getLabel())) {
				this.buildFinding(FINDINGS_MESSAGE, buildLocation().forStateflowTransition(transition))
						.addFindingProperties(RECOMMENDED_ACTION_MODIFY).createAndStore();
			}
		}
	}

	/** Returns true if the given {@code cFragment} contains usages of pointers or address-of operators. */
	private boolean checkPointerAndAddressOfUsage(String cFragment) {
		if (cFragment == null) {
			return false;
		}
		// The label is scanned as C++ because the check runs only on charts that use C action
		// language.
		List<IToken> tokens = ScannerUtils.getTokens(cFragment, ELanguage.CPP, context.getUniformPath());

		return LanguageFeatureParser.CPP.containsPointerOperator(tokens) || LanguageFeatureParser.CPP.containsAddressOfUsage(tokens);
	}

}
