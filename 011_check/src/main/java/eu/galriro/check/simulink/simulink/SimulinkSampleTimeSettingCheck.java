/*
 * Reports blocks that have an explicit sample time other than '-1', or a sample time mode other
 * than "inherited". Exempt block types, listed Reference source types and atomic subsystems are
 * removed first by a shared predicate. Source blocks, which have outputs but no inputs, are never
 * reported.
 */
package eu.galriro.check.simulink.simulink;

import com.google.common.collect.Sets;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Simulink check that checks if blocks have sample timing set to '-1' e.g. in order to inherit it.
 */
@Check(id = "cqse.jmaab.jc_0641", languages = ELanguage.SIMULINK)
public class SimulinkSampleTimeSettingCheck extends CheckImplementationBase {

	/** Message that is used for the finding. */
	private static final String NO_SAMPLE_TIME_FINDING_MESSAGE = "The block does not have the sample time " +
			"set to '-1' ('inherited')";

	/** The recommended action for this rule. */
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList
			.singleton("Recommended Action", "Consider setting the sample time to '-1' ('inherited').");

	/** Those block types are useful if the outputs of that blocks are available
	 * in the root level, they are hardware blocks or have parameterized SampleTime
	 */
	private static final Set<String> BLOCK_TYPE_EXCEPTIONS = Sets.newHashSet("RandomNumber", "Sin", "Step",
			"UniformRandomNumber", "FromSpreadsheet", "DigitalClock", "FromWorkspace", "Constant", "FromFile",
			"DiscretePulseGenerator", "RateTransition", "Delay", "Inport", "SignalSpecification", "DiscreteIntegrator",
			"Memory", "UnitDelay", "Outport", "TriggerPort", "EnablePort");

	/**
	 * These entries are compared only with the source type of blocks of type "Reference", never
	 * with a plain block type.
	 */
	private static final Set<String> REFERENCE_TYPE_SOURCE_EXCEPTIONS = Sets.newHashSet("simulink/Sources/Repeating\\nSequence\\nStair",
			"Counter Limited", "Counter Free-Running", "Enumerated Constant", "SignalEditor",
			"simulink/Sources/Waveform\\nGenerator Limited", "Repeated Sequence Interpolated",
			"Function-Call Generator");

	/**
	 * The predicate returns true for blocks that stay in the check and false for the exempt ones.
	 */
	private static final Predicate<SimulinkBlock> EXCEPTIONS_FILTER = simulinkBlock -> {
		// The exemption applies to blocks whose own type is in the list above.
		boolean isException = BLOCK_TYPE_EXCEPTIONS.contains(simulinkBlock.getType());
		// The second exemption applies to Reference blocks whose source type is listed.
		boolean isReferenceException = simulinkBlock.isOfType("Reference") &&
				REFERENCE_TYPE_SOURCE_EXCEPTIONS.contains(simulinkBlock.getSourceType());
		// The third exemption applies only when a SubSystem has "TreatAsAtomicUnit" exactly "on";
		// a missing value or "off" keeps the subsystem in the check.
		boolean isSubSystemException = simulinkBlock.isOfType("SubSystem") &&
				"on".equals(simulinkBlock.getParameter("TreatAsAtomicUnit"));
		// A block is kept only when none of the three exemptions applies.
		return !isException && !isReferenceException && !isSubSystemException;
	};

	@Override
	public void execute() {
		// Without a model for the file, execute returns without findings.
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			return;
		}
		Collection<SimulinkBlock> simulinkBlocks = SimulinkUtils.listBlocksDepthFirst(model, false, false);
		// Collecting into a set drops the depth-first order, so findings are created in the set's
		// iteration order.
		simulinkBlocks = simulinkBlocks.stream().filter(EXCEPTIONS_FILTER).collect(Collectors.toSet());
		for (SimulinkBlock block: simulinkBlocks) {
			String sampleTime = block.getParameter("SampleTime");
			String sampleTimeMode = block.getParameter("SampleTimeMode");
			// A block with no in-ports and at least one out-port counts as a source and is never
			// reported.
			boolean isSourceBlock = block.getInPorts().size() == 0 && block.getOutPorts().size() > 0;
			// True when "SampleTime" is present and not "-1". For example "0.01" gives true, while
			// "-1" or a missing value gives false.
			boolean hasCorrectSampleTime = sampleTime != null && !"-1".equals(sampleTime);
			// True when "SampleTimeMode" is present and has any value other than "inherited".
			boolean hasCorrectSampleTimeMode = sampleTimeMode != null && !"inherited".equals(sampleTimeMode);
			// A non-source block is reported if either condition holds. For example, a block with
			// an in-port and "SampleTime" "0.1" gets a finding, while "-1" with mode "inherited"
			// does not.
			if (!isSourceBlock && (hasCorrectSampleTime || hasCorrectSampleTimeMode)) {
				context.buildFinding(NO_SAMPLE_TIME_FINDING_MESSAGE, buildLocation().forSimulinkBlock(block)).
						addFindingProperties(RECOMMENDED_ACTION).createAndStore();
			}
		}
	}

}
