package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Checks for Lookup Table Dynamic and n-D Lookup Table blocks whether the
 * following parameters are set to the following accepted values:
 * 
 * <li>Lookup Table Dynamic: Lookup method is set to Interpolation-Use End Values
 * <li>n-D Lookup Table: Interpolation method is set to Linear point-slope or
 * Linear Lagrange
 * <li>n-D Lookup Table: Extrapolation method is set to Clip
 * <li>n-D Lookup Table: Use last table value for inputs at or above last
 * breakpoint is set to on
 */
@Check(id = "cqse.jmaab.jc_0626", languages = { ELanguage.SIMULINK })
public class SimulinkLookupTableBlockParametersCheck extends CheckImplementationBase {

	/** Finding property */
	private static final FindingPropertyList RECOMMENDED_ACTION_LOOKUP_TABLE_DYNAMIC = FindingPropertyList
			.singleton("Recommended Action",
					"Set the Lookup Table Dynamic block's parameter 'Lookup Method' to 'Interpolation - Use end Values'.");

	/** Finding property */
	private static final FindingPropertyList RECOMMENDED_ACTION_LOOKUP_TABLE_ND_INTERPOLATION = FindingPropertyList
			.singleton("Recommended Action",
					"Set the n-D Lookup Table block's parameter 'Interpolation Method' to 'Linear point-slope' or 'Linear Lagrange'.");

	/** Finding property */
	private static final FindingPropertyList RECOMMENDED_ACTION_LOOKUP_TABLE_ND_EXTRAPOLATION = FindingPropertyList
			.singleton("Recommended Action",
					"Set the n-D Lookup Table block's parameter 'Extrapolation Method' to 'Clip'.");

	/** Finding property */
	private static final FindingPropertyList RECOMMENDED_ACTION_LOOKUP_TABLE_ND_USE_LAST_TABLE_VALUE = FindingPropertyList
			.singleton("Recommended Action",
					"Select the n-D Lookup Table block's parameter 'Use last table value for inputs at or above last breakpoint'.");

	/** {@inheritDoc} */
	@Override
	public void execute() {
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			return;
		}

		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			String typeOrSourceType = SimulinkUtils.getTypeOrSourceType(block);

			// The type or SourceType is used so that library references to these lookup blocks are
			// checked like the blocks themselves.
			if ("Lookup Table Dynamic".equals(typeOrSourceType)) {
				checkParameter(block, "Lookup Table Dynamic block", "LookUpMeth", Set.of("Interpolation-Use End Values"),
						"Lookup method", RECOMMENDED_ACTION_LOOKUP_TABLE_DYNAMIC);
			} else if ("Lookup_n-D".equals(typeOrSourceType)) {
				// The three n-D parameters are checked independently, so one block can yield up to
				// three findings.
				checkParameter(block, "n-D Lookup Table block", "InterpMethod", Set.of("Linear point-slope", "Linear Lagrange"),
						"Interpolation method", RECOMMENDED_ACTION_LOOKUP_TABLE_ND_INTERPOLATION);

				checkParameter(block, "n-D Lookup Table block", "ExtrapMethod", Set.of("Clip"), "Extrapolation method",
						RECOMMENDED_ACTION_LOOKUP_TABLE_ND_EXTRAPOLATION);

				checkParameter(block, "n-D Lookup Table block", "UseLastTableValue", Set.of("on"),
						"Use last table value for inputs at or above last breakpoint",
						RECOMMENDED_ACTION_LOOKUP_TABLE_ND_USE_LAST_TABLE_VALUE);
			}
		}
	}

	/** Creates a finding if the parameter is set to a value that is not accepted. */
	private void checkParameter(SimulinkBlock block, String blockTypeReadable,  String parameter,
			Set<String> acceptedValues, String paramReadableName, FindingPropertyList recommendedAction) {
		String parameterValue = block.getParameter(parameter);
		// An empty or absent parameter value produces no finding, so blocks relying on an unset
		// parameter are not reported.
		if (StringUtils.isEmpty(parameterValue)) {
			return;
		}

		// Matching is exact and case-sensitive; for example "clip" instead of "Clip" is reported
		// as a wrong extrapolation method.
		if (!acceptedValues.contains(parameterValue)) {
			buildFinding(
							blockTypeReadable + " parameter " + MarkupUtils.formatAsSourceCode(paramReadableName)
									+ " is set to " + MarkupUtils.formatAsSourceCode(parameterValue),
							buildLocation().forSimulinkBlock(block))
					.addFindingProperties(recommendedAction).createAndStore();
		}
	}
}
