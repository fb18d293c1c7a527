/*
 * Reports every Stateflow chart block whose chart does not have strong data typing enabled.
 * `execute` walks all blocks of the current model file depth first and keeps the SubSystem blocks
 * that are Stateflow blocks. For each one it reads the typing parameter from the chart and reports
 * the block unless the value is "1".
 */
package eu.galriro.check.simulink.stateflow;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * This check examines whether only strong typing is possible in charts. Only
 * charts where strong typing is not enabled will result in findings.
 */
@Check(id = "cqse.jmaab.db_0122", languages = ELanguage.SIMULINK)
public class SimulinkStrongTypingInChartsCheck extends CheckImplementationBase {

	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
			"Enable the *Use Strong Data Typing with Simulink I/O* option for this chart.");

	/**
	 * Chart parameter whose value "1" counts as strong typing enabled.
	 */
	private static final String STRONG_TYPING_OPTION_NAME = "disableImplicitCasting";
	
	@Override
	public void execute() {
		SimulinkModel model = (SimulinkModel) context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);

		if(model == null) {
			return;
		}
		
		for(SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			// The `instanceof` test guards the cast on the next line, and the block must also
			// report the SubSystem type.
			if (block.isOfType("SubSystem") && block instanceof StateflowBlock) {
				StateflowChart chart = ((StateflowBlock) block).getChart();
				String strongTypingOptionValue = chart.getParameter(STRONG_TYPING_OPTION_NAME);

				// With the constant on the left, a null value does not throw and is treated as not
				// enabled, so it also produces a finding.
				if (!"1".equals(strongTypingOptionValue)) {
					buildFinding("Stateflow chart without strong data typing", buildLocation().forSimulinkBlock(block))
							.addFindingProperties(RECOMMENDED_ACTION).createAndStore();
				}
			}
		}
	}
}
