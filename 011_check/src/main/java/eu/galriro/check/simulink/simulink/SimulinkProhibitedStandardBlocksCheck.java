/*
 * Reports every block whose type, or source type for Reference blocks, is in a configurable list
 * of prohibited standard types. Blocks whose "TimeDomain" parameter equals "Discrete-time" are
 * exempt. execute copies the list into a set once per run, then walks all blocks depth-first. It
 * stores at most one finding per matching block.
 */
package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Simulink check that checks if prohibited Simulink standard blocks are used
 * e.g. a Ramp block, etc.
 */
@Check(id = "cqse.maab.jm_0001", languages = ELanguage.SIMULINK)
public class SimulinkProhibitedStandardBlocksCheck extends CheckImplementationBase {

	/**
	 * The non recommended blocks types.
	 */
	@CheckOption(name = "prohibited block types", description = "The block types that shall not be used. The given types apply to the 'type' property of simulink blocks or to the 'SourceType' property (for blocks of type Reference) with 'TimeDomain' parameter is not set to Discrete-time. See [Configuring Simulink Block Types](./documentation/howto/improving-analysis-results-for-simulink/#configuring-block-types-in-simulink-analyses).", multilineText = true)
	private List<String> prohibitedBlockTypes = Arrays.asList("AlgebraicConstraint", "Band-Limited White Noise.",
			"Checks_Gradient", "Checks_Resolution", "Checks_SGap", "Checks_SMax", "Checks_SMin", "Checks_SRange",
			"Clock", "ComplexToMagnitudeAngle", "ComplexToRealImag", "Counter Free-Running", "Counter Limited", "Demux",
			"Derivative", "DescriptorStateSpace", "Difference", "DigitalClock", "DiscretePulseGenerator",
			"Environment Controller", "EntityTransportDelay", "FirstOrderHold", "FromWorkspace",
			"GotoTagVisibility", "HitCross", "HitCross", "InitialCondition", "Integrator", "Integrator",
			"MATLABFcn", "MagnitudeAngleToComplex", "ManualSwitch", "ManualSwitch", "PID 1dof", "PID 2dof", "Polyval",
			"Probe", "Ramp", "RandomNumber", "RealImagToComplex", "SecondOrderIntegrator", "SecondOrderIntegrator",
			"SignalEditor", "SignalGenerator", "Sin", "Slider Gain", "StateSpace", "Step", "Stop",
			"Timed Linearization", "TransferFcn", "TransportDelay", "Triggered Linearization", "UniformRandomNumber",
			"VariableTransportDelay", "VariableTransportDelay", "WaveformGenerator", "ZeroPole", "chirp");

	/**
	 * The same recommendation is attached to every finding of this check.
	 */
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
			"Replace with equivalent blocks discretized in the s-domain (use the Discretizing library)");

	@Override
	public void execute() {
		// Without a model for the file, execute returns without findings.
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			return;
		}

		// Copying into a HashSet gives constant-time lookups for the long list and merges repeated
		// entries. Changes made to the option after this line have no effect on the current run.
		Set<String> prohibitedBlockTypesSet = new HashSet<>(prohibitedBlockTypes);
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			// only blocks with TimeDomain != Discrete-time
			if (Objects.equals(block.getParameter("TimeDomain"), "Discrete-time")) {
				// Only the exact value "Discrete-time" exempts a block; any other spelling or
				// value keeps it in the check.
				continue;
			}
			// Resolves the block type, or the source type for Reference blocks; the result is null
			// when neither can be found.
			String typeOrSourceType = SimulinkUtils.getTypeOrSourceType(block);
			// A block whose type cannot be resolved is skipped, because it cannot match any listed
			// type.
			if (typeOrSourceType == null) {
				continue;
			}
			// The match is exact, so the configured entries must be spelled exactly like the block
			// types, including any spaces and case.
			if (prohibitedBlockTypesSet.contains(typeOrSourceType)) {
				buildFinding("Don't use prohibited block type " + typeOrSourceType,
						buildLocation().forSimulinkBlock(block)).addFindingProperties(RECOMMENDED_ACTION)
						.createAndStore();
			}
		}
	}

}
