package eu.galriro.check.simulink.stateflow;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowData;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * Checks if an identifier of a data object is unique among all other data objects in the current chart.
 */
@Check(id = "cqse.hism.hisl_0061", languages = { ELanguage.SIMULINK })
public class SimulinkStateflowUniqueIdentifierCheck extends CheckImplementationBase {
	
	/** Constant representing the recommended action. */
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
			"Use an identifier which is unique across all scopes of a Stateflow chart.");
	
	/** {@inheritDoc} */
	@Override
	public void execute() {
		// Without a model for the file there is nothing to check, so the check ends quietly and
		// reports nothing.
		SimulinkModel simulinkModel = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (simulinkModel == null) {
			return;
		}
		for(SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(simulinkModel, false, false)) {
			if (block instanceof StateflowBlock) {
				StateflowBlock stateflowBlock = (StateflowBlock) block;
				StateflowChart chart = stateflowBlock.getChart();
				checkStateflowChart(chart);
			}
		}
	}

	/**
	 * Checks whether an identifier occurs exactly once in a Stateflow chart. If a variable is found multiple times
	 * a finding is generated for each occurrence.
	 */
	private void checkStateflowChart(StateflowChart chart) {
		// Each name maps to every node that declares it, one entry per declaration, so one node
		// declaring the same name twice also counts as a duplicate.
		ListMap<String, StateflowNodeBase> identifierSetWithNode = new ListMap<>();
		for (StateflowNodeBase node : StateflowUtils.listNodesRecursively(chart, false)) {
			for (StateflowData dataDeclaredInNode : node.getData()) {
				String name = dataDeclaredInNode.getName();
				// Data with no name cannot clash with anything, so it is left out.
				if (name == null) {
					continue;
				}
				identifierSetWithNode.add(name, node);
			}
		}
		for(String variableName : identifierSetWithNode.getKeys()) {
			List<StateflowNodeBase> declaringNodes = identifierSetWithNode.getCollection(variableName);
			// A name declared only once is unique; every other name yields one finding for each
			// declaring node.
			if (declaringNodes.size() == 1) {
				continue;
			}
			declaringNodes.forEach(node -> createFindingFor(variableName, node));
		}
	}
	
	/** Creates and stores a finding for a given identifier at the given node location. */
	private void createFindingFor(String variableName, StateflowNodeBase node) {
		// The finding is placed at the declaring node, so each scope holding the duplicate gets
		// its own finding.
		context.buildFinding("Identifier " + variableName + " was declared in multiple scopes in chart",
				context.buildLocation().forStateflowNode(node))
		   .addFindingProperties(RECOMMENDED_ACTION)
		   .createAndStore();
	}
}
