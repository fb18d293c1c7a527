/*
 * Reports block parameters whose expressions contain a calculation instead of a plain value or
 * variable reference. The static map lists, for each block type, the parameter names to inspect.
 * execute visits the blocks of those types in the model. For each parameter present, it scans the
 * value as MATLAB tokens, drops trailing EOL tokens and any token whose text is a known MATLAB
 * function name, then accepts the value if one token remains, if no identifier remains, or if the
 * tokens form a dotted field access. Every other parameter value becomes a finding on its block.
 */
package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.simulink.SimulinkNameChecker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Check for SIL that requires verifying whether a block parameter is tunable, i.e. it only uses parameters or defines a
 * variable.
 */
@Check(id = "cqse.maab.db_0110", languages = { ELanguage.SIMULINK })
public class SimulinkEnsureBlockParametersAreTunableCheck extends CheckImplementationBase {

	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
			"Move the calculation outside the block. For example, perform it in a series of Simulink blocks or precompute it as a new variable.");

	/** Matches field accesses in the shape of {@code var.<field.<field...>>}. */
	private static final TokenPattern FIELD_ACCESS_PATTERN = new TokenPattern()
			.sequence(ETokenType.IDENTIFIER)
			.repeated(ETokenType.DOT, ETokenType.IDENTIFIER);

	// Block type names must match block.getType() exactly; the key set also selects which blocks
	// are visited.
	private static final Map<String, List<String>> RELEVANT_PARAMETERS_PER_TARGET_BLOCK = new HashMap<>();

	/* Keys are block types, values are relevant block parameter names for that block type. */
	static {
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("Relay",
				List.of("OnSwitchValue", "OffOutputValue", "OnOutputValue", "OffSwitchValue"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("StateSpace",
				List.of("A", "B", "C", "D", "InitialCondition", "AbsoluteTolerance"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("Memory", List.of("InitialCondition", "StateName"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("Constant", List.of("Value"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("Bias", List.of("Bias"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("HitCross", List.of("HitCrossingOffset"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("InitialCondition", List.of("Value"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("Reference", List.of("OutputWordLength", "NumDataPoints", "const"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("TransportDelay",
				List.of("InitialOutput", "PadeOrder", "DelayTime", "BufferSize"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("Quantizer", List.of("QuantizationInterval"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("Integrator", List.of("InitialCondition", "AbsoluteTolerance"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("RateLimiter",
				List.of("InitialCondition", "FallingSlewLimit", "RisingSlewLimit"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("Saturate", List.of("UpperLimit", "LowerLimit"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("UnitDelay", List.of("InitialCondition", "SampleTime"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("RealImagToComplex", List.of("ConstantPart"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("Backlash", List.of("BacklashWidth"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("PermuteDimensions", List.of("Order"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("Lookup_n-D",
				Arrays.asList("BreakpointsForDimension1", "BreakpointsForDimension2", "BreakpointsForDimension3", "Table"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("Switch", List.of("Threshold"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("DiscreteIntegrator",
				List.of("InitialCondition", "LowerSaturationLimit", "gainval", "UpperSaturationLimit", "SampleTime"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("Derivative", List.of("CoefficientInTFapproximation"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("DeadZone", List.of("UpperValue", "LowerValue"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("Gain", List.of("Gain"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("CombinatorialLogic", List.of("TruthTable"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("RateTransition", List.of("InitialCondition", "OutPortSampleTime"));
		RELEVANT_PARAMETERS_PER_TARGET_BLOCK.put("VariableTransportDelay",
				List.of("InitialOutput", "PadeOrder", "MaximumPoints", "AbsoluteTolerance", "MaximumDelay"));
	}

	@Override
	public void execute() {
		SimulinkModel model = this.context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);

		if (model == null) {
			return;
		}

		// Tokens whose text is in this set are removed before the shape test, so they do not count
		// toward the token total.
		Set<String> allMatlabFunctionNames = SimulinkNameChecker.MATLAB_FUNCTION_NAMES;

		for (SimulinkBlock block : SimulinkUtils.listBlocksOfTypesDepthFirst(model,
				RELEVANT_PARAMETERS_PER_TARGET_BLOCK.keySet(), false, false)) {
			// The list is looked up by the block's type, and the blocks themselves were listed by
			// this map's keys.
			for (String relevantParameterName : RELEVANT_PARAMETERS_PER_TARGET_BLOCK.get(block.getType())) {

				String parameterValue = block.getParameter(relevantParameterName);
				// A parameter the block does not define is skipped.
				if (parameterValue == null) {
					continue;
				}

				// Trailing EOL tokens from the scanner are removed, so a value such as "K" leaves
				// exactly one token.
				List<IToken> tokens = TokenStreamUtils.removeAtEnd(ScannerUtils.getTokens(parameterValue,
						ELanguage.MATLAB, context.getUniformPath()), ETokenType.EOL);

				tokens = CollectionUtils.filter(tokens, token -> !allMatlabFunctionNames.contains(token.getText()));

				// block parameter must be a literal, a function call or match the field access pattern
				if (tokens.size() == 1 ||
						!TokenStreamUtils.contains(tokens, ETokenType.IDENTIFIER) ||
						FIELD_ACCESS_PATTERN.matchFully(tokens) != null) {
					continue;
				}

				// One finding is created per offending parameter, so a block with several
				// calculated parameters gets several findings.
				buildFinding("Block parameter " + MarkupUtils.formatAsSourceCode(relevantParameterName)
						+ " must be tunable", this.buildLocation().forSimulinkBlock(block))
								.addFindingProperties(RECOMMENDED_ACTION).createAndStore();
			}
		}
	}
}
