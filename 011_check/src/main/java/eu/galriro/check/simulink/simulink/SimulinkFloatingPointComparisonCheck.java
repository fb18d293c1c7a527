/*
 * Flags every RelationalOperator block whose Operator parameter is "==" or "~=" and whose resolved
 * input data types include a floating-point type, reporting one finding per such block with a
 * recommended action to compare against bounds instead. Both the model and the resolved output
 * data types of the model file are needed; if either is absent the check reports nothing. Blocks
 * come from a depth-first listing, and their input types are read from the resolved type table
 * rather than from block parameters.
 */
package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Comparison of floating-point types should be performed with a tolerance or ULP.
 */
@Check(id = "cqse.jmaab.jc_0800", languages = { ELanguage.SIMULINK })
public class SimulinkFloatingPointComparisonCheck extends CheckImplementationBase {

	/** The finding property */
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended action",
			"Compare floating-point values to lower and upper bounds instead");

	/** The finding message */
	private static final String FINDING_MESSAGE = "Equivalence comparison of floating-point data";

	/** The relational operators that are not allowed */
	private static final Set<String> EQUIVALENCE_OPERATORS = Set.of("==", "~=");

	@Override
	public void execute() {
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			return;
		}

		// Input types are looked up per block in this table, so without it floating-point inputs
		// cannot be recognized and the check stops.
		SimulinkResolvedDataTypes resolvedDatatypes = context.getSimulinkContext().getSimulinkOutputDataTypesForModelFile()
				.orElse(null);
		if (resolvedDatatypes == null) {
			return;
		}

		for (SimulinkBlock block : SimulinkUtils.listBlocksOfTypesDepthFirst(model, Set.of("RelationalOperator"),
				false, false)) {
			String parameter = block.getParameter("Operator");
			// The null test matters because a set from Set.of throws on contains(null); other
			// operators such as "<=" are ignored.
			if (parameter != null && EQUIVALENCE_OPERATORS.contains(parameter)) {
				Set<String> inputDataTypes = resolvedDatatypes.getInputDataTypes(block);
				// One floating-point input is enough, so a block with one double input and one
				// integer input is still reported.
				if (inputDataTypes.stream().anyMatch(SimulinkDataTypeUtils::isFloatingPointDataType)) {
					buildFinding(FINDING_MESSAGE, buildLocation().forSimulinkBlock(block))
						.addFindingProperties(RECOMMENDED_ACTION)
						.createAndStore();
				}
			}
		}
	}
}
