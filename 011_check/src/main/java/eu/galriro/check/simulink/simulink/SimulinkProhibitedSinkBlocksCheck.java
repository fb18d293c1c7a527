/*
 * Reports each block whose type, or source type for Reference blocks, is in a configurable list of
 * prohibited sink types. The check walks every block of the model depth-first and stores at most
 * one finding per block. Blocks whose type cannot be resolved are skipped.
 */
package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Simulink check that checks if prohibited Simulink sinks blocks are used e.g.
 * Stop, ToFile, ToWorkspace, etc.
 */
@Check(id = "cqse.maab.hd_0001", languages = ELanguage.SIMULINK)
public class SimulinkProhibitedSinkBlocksCheck extends CheckImplementationBase {

	/**
	 * The prohibited blocks types.
	 */
	@CheckOption(name = "prohibited sink block types", description = "The block types that shall not be used. The given types apply to the 'type' property of simulink blocks or to the 'SourceType' property (for blocks of type Reference). See [Configuring Simulink Block Types](./documentation/howto/improving-analysis-results-for-simulink/#configuring-block-types-in-simulink-analyses).", multilineText = true)
	private List<String> prohibitedBlockTypes = Arrays.asList("Stop", "ToFile", "ToWorkspace");

	/**
	 * The same recommendation is attached to every finding of this check.
	 */
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action", "Remove sink blocks from the model.");

	@Override
	public void execute() {
		// Without a model for the file, execute returns without findings.
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null)
			return;

		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			// Resolves the block type, or the source type for Reference blocks; the result is null
			// when neither can be found.
			String typeOrSourceType = SimulinkUtils.getTypeOrSourceType(block);
			// A null type is skipped before the lookup. The match against the list is exact and
			// case-sensitive, so "stop" does not match "Stop".
			if ((typeOrSourceType == null) || !prohibitedBlockTypes.contains(typeOrSourceType)) {
				continue;
			}

			// The message names the matched type, for example "Don't use prohibited sink block
			// type ToFile".
			buildFinding("Don't use prohibited sink block type " + typeOrSourceType,
					buildLocation().forSimulinkBlock(block)).addFindingProperties(RECOMMENDED_ACTION).createAndStore();
		}
	}

}
