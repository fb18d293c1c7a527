package eu.galriro.check.simulink.matlab;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;

import java.text.MessageFormat;
import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.collections.UnmodifiableCollection;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowData;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * Input/ output port signals in MATLAB Function blocks should be explicitly typed and not inherit the type from
 * connected blocks.
 */
@Check(id = "cqse.maab.na_0034", languages = ELanguage.SIMULINK)
public class SimulinkMatlabFunctionBlockInOutPutSettingsCheck extends CheckImplementationBase {

    /**
     * These name/value pairs are matched exactly against the raw port parameters, so a change in
     * spelling or case stops the finding from firing.
     */
    private static final String PARAM_FUNCTION_BLOCK_PORT_COMPLEXITY = "props.complexity";
    private static final String VALUE_FUNCTION_BLOCK_PORT_COMPLEXITY = "SF_COMPLEX_INHERITED";

    private static final String PARAM_FUNCTION_BLOCK_PORT_SIZE = "props.array.size";
    /**
     * Size is compared as a string, so "-1" matches but " -1" or "-1.0" do not.
     */
    private static final String VALUE_FUNCTION_BLOCK_PORT_SIZE = "-1";

    private static final String PARAM_FUNCTION_BLOCK_PORT_DATATYPE = "dataType";
    private static final String VALUE_FUNCTION_BLOCK_PORT_DATATYPE = "Inherit: Same as Simulink";

    private static final String PARAM_FUNCTION_BLOCK_PORT_SCOPE = "scope";
    /**
     * Scope only selects the wording of the message; ports with any other scope are still checked
     * for all three settings.
     */
    private static final String VALUE_FUNCTION_BLOCK_PORT_INPUT_SCOPE = "INPUT_DATA";
    private static final String VALUE_FUNCTION_BLOCK_PORT_OUTPUT_SCOPE = "OUTPUT_DATA";

    private static final FindingPropertyList RECOMMENDED_ACTION_COMPLEXITY = FindingPropertyList
            .singleton("Recommended Action",
                    "Change the port complexity from `Inherited` to either `on` or `off");

    private static final FindingPropertyList RECOMMENDED_ACTION_DATATYPE = FindingPropertyList
            .singleton("Recommended Action",
                    "Change the port data type to something other than `Inherit: Same as Simulink`");

    private static final FindingPropertyList RECOMMENDED_ACTION_SIZE = FindingPropertyList
            .singleton("Recommended Action",
                    "Change the port size to something other than `-1` (inherit).");

    /**
     * Reports one finding per inherited setting, so a port inheriting complexity, type and size
     * yields three findings on the same block.
     */
    @Override
    public void execute() {
        Optional<SimulinkModel> optionalModel = context.getSimulinkContext().getSimulinkModelForModelFile();
        // Without a model for this file there is nothing to inspect and no finding is produced.
        if (optionalModel.isEmpty()) {
            return;
        }

        // Every block of the model is listed and filtered below, since the listing itself does not
        // restrict to MATLAB Function blocks.
        List<SimulinkBlock> functionBlocks = SimulinkUtils.listBlocksDepthFirst(optionalModel.get(), false, false);

        for (SimulinkBlock block : functionBlocks) {
            if (!StateflowUtils.isMatlabFunctionBlock(block)) {
                continue;
            }

            /*
             * Now we found a new MATLAB Function block. Let's check for all their ports
             */
            UnmodifiableCollection<StateflowData> functionBlockPorts = ((StateflowBlock) block).getChart()
                    .getData();

            // Every chart data entry is checked, not only inputs and outputs, so locals or
            // parameters carrying inherited values also produce findings.
            for (StateflowData functionBlockPort : functionBlockPorts) {
                checkInOutSettings(block, functionBlockPort);
            }
        }
    }

    /**
     * Check the input/output port settings for inherited values.
     * 
     * @param block
     *            MATLAB Function block to check
     * @param functionBlockPort
     *            the input or output port of the MATLAB Function block
     */
    private void checkInOutSettings(SimulinkBlock block, StateflowData functionBlockPort) {
        // provide better feedback whether input or output port is detected
        String portType = "Port";
        // Falls back to the generic "Port" label when the scope is missing or neither input nor
        // output.
        if (isInputPort(functionBlockPort)) {
            portType = "Input port";
        } else if (isOutputPort(functionBlockPort)) {
            portType = "Output port";
        }

        // The three checks are independent rather than else-if, so all inherited settings of one
        // port are reported.
        if (inOutputPortHasInheritedComplexity(functionBlockPort)) {
            buildFinding(MessageFormat.format("{0}: {1} has value for parameter Complexity as an inherited type",
                    portType, MarkupUtils.formatAsSourceCode(functionBlockPort.getName())),
                    buildLocation().forSimulinkBlock(block))
                            .addFindingProperties(RECOMMENDED_ACTION_COMPLEXITY).createAndStore();
        }

        if (inOutputPortHasInheritedDataType(functionBlockPort)) {
            buildFinding(MessageFormat.format("{0}: {1} has value for parameter Data Type as an inherited type",
                    portType, MarkupUtils.formatAsSourceCode(functionBlockPort.getName())),
                    buildLocation().forSimulinkBlock(block))
                            .addFindingProperties(RECOMMENDED_ACTION_DATATYPE).createAndStore();
        }

        if (inOutputPortHasInheritedSize(functionBlockPort)) {
            buildFinding(MessageFormat.format("{0}: {1} has value for parameter Size as an inherited type",
                    portType, MarkupUtils.formatAsSourceCode(functionBlockPort.getName())),
                    buildLocation().forSimulinkBlock(block))
                            .addFindingProperties(RECOMMENDED_ACTION_SIZE).createAndStore();
        }
    }

    /**
     * Returns true if parameter complexity of the given functionBlockPort model element has value `Inherited`.
     * 
     * @param functionBlockPort
     *            the model element to check
     */
    private static boolean inOutputPortHasInheritedComplexity(StateflowData functionBlockPort) {
        String complexity = functionBlockPort.getParameter(PARAM_FUNCTION_BLOCK_PORT_COMPLEXITY);
        // A missing or empty parameter counts as not inherited, which also keeps the equals call
        // away from null.
        return !StringUtils.isEmpty(complexity)
                && complexity.equals(VALUE_FUNCTION_BLOCK_PORT_COMPLEXITY);

    }

    /**
     * Returns true if parameter datatype of the given functionBlockPort model element has value `Inherit: Same as
     * Simulink`.
     * 
     * @param functionBlockPort
     *            the model element to check
     */
    private static boolean inOutputPortHasInheritedDataType(StateflowData functionBlockPort) {
        String dataType = functionBlockPort.getParameter(PARAM_FUNCTION_BLOCK_PORT_DATATYPE);
        return !StringUtils.isEmpty(dataType)
                && dataType.equals(VALUE_FUNCTION_BLOCK_PORT_DATATYPE);
    }

    /**
     * Returns true if parameter size of the given functionBlockPort model element has value `-1` (inherit).
     * 
     * @param functionBlockPort
     *            the model element to check
     */
    private static boolean inOutputPortHasInheritedSize(StateflowData functionBlockPort) {
        String size = functionBlockPort.getParameter(PARAM_FUNCTION_BLOCK_PORT_SIZE);
        return !StringUtils.isEmpty(size)
                && size.equals(VALUE_FUNCTION_BLOCK_PORT_SIZE);
    }

    /**
     * Returns true if parameter scope of the given functionBlockPort model element has value `INPUT_DATA`.
     * 
     * @param functionBlockPort
     *            the model element to check
     */
    private static boolean isInputPort(StateflowData functionBlockPort) {
        String scope = functionBlockPort.getParameter(PARAM_FUNCTION_BLOCK_PORT_SCOPE);
        return !StringUtils.isEmpty(scope)
                && scope.equals(VALUE_FUNCTION_BLOCK_PORT_INPUT_SCOPE);
    }

    /**
     * Returns true if parameter scope of the given functionBlockPort model element has value `OUTPUT_DATA`.
     * 
     * @param functionBlockPort
     *            the model element to check
     */
    private static boolean isOutputPort(StateflowData functionBlockPort) {
        String scope = functionBlockPort.getParameter(PARAM_FUNCTION_BLOCK_PORT_SCOPE);
        return !StringUtils.isEmpty(scope)
                && scope.equals(VALUE_FUNCTION_BLOCK_PORT_OUTPUT_SCOPE);
    }
}
