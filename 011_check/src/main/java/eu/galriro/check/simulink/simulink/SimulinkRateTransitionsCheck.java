package eu.galriro.check.simulink.simulink;

import com.google.common.collect.ImmutableSet;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Set;

import org.solmerio.lib.commons.collections.UnmodifiableCollection;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkSampleTimeUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Simulink check that checks for usages of certain blocks as rate transitions. */
@Check(id = "cqse.design.ReplaceZOHDelayByRTB", languages = ELanguage.SIMULINK)
public class SimulinkRateTransitionsCheck extends CheckImplementationBase {

	/** Finding message for this rule. */
	private static final String FINDING_MESSAGE = "{0} is used as rate transition";

	/** The recommended action for this rule. */
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList
			.singleton("Recommended Action", "Use a Rate Transition block instead.");

	/**
	 * The type of those blocks for which to detect usages as a rate transitions.
	 */
	private static final Set<String> BLOCK_TYPES = ImmutableSet.of("Delay", "UnitDelay", "ZeroOrderHold");

	@Override
	public void execute() {
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			return;
		}

		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			// The type test uses the plain block type, so Reference blocks are never considered
			// here.
			if (BLOCK_TYPES.contains(block.getType()) && isUsedAsRateTransition(block)) {
				context.buildFinding(MessageFormat.format(FINDING_MESSAGE, block.getName()),
						buildLocation().forSimulinkBlock(block)).addFindingProperties(RECOMMENDED_ACTION)
						.createAndStore();
			}
		}
	}

	/**
	 * Returns whether the given block is used as a rate transition.
	 */
	private static boolean isUsedAsRateTransition(SimulinkBlock block) {
		String currentSampleTime = block.getParameter("SampleTime");
		// "-1" means the sample time is inherited, so the block cannot change the rate.
		if (currentSampleTime == null || "-1".equals(currentSampleTime)) {
			// no explicit sample time, not a rate transition
			return false;
		}

		String srcSampleTime = getPreviousSampleTime(block);
		// Sample times are compared as strings: "0.1" and "0.10" count as different. An
		// undetermined source time (empty) never yields a finding.
		return !srcSampleTime.isEmpty() && !currentSampleTime.equals(srcSampleTime);
	}

	/**
	 * Returns the sample time of the block that precedes the given block, or an
	 * empty string if it cannot be determined.
	 */
	private static String getPreviousSampleTime(SimulinkBlock block) {
		UnmodifiableCollection<SimulinkInPort> inPorts = block.getInPorts();
		if (inPorts.isEmpty()) {
			return "";
		}

		// Only the first in port decides; the source blocks of further inputs are ignored.
		SimulinkBlock srcBlock = SimulinkUtils.getConnectedBlock(
				// take the first input only
				new ArrayList<>(inPorts).get(0));
		if (srcBlock == null) {
			return "";
		}

		// The source's inherited sample time is compared with this block's explicit one.
		return SimulinkSampleTimeUtils.getInheritedSampleTime(srcBlock);
	}
}
