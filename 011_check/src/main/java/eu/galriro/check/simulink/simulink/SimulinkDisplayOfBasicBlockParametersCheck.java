package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Check for detection of missing values for parameters displayed on Simulink block annotations (_maab/db_0140_).
 */
@Check(id = "cqse.maab.db_0140",
        languages = ELanguage.SIMULINK)
public class SimulinkDisplayOfBasicBlockParametersCheck extends CheckImplementationBase {

    /** This value in combination with parameter in {@link #INHERITED_PARAMETERS} represents an inherited value */
    private static final String INHERITED_VALUE = "-1";

    /**
     * Parameters of blocks for which the value {@link #INHERITED_VALUE} represents an inherited value.
     */
    private static final Set<String> INHERITED_PARAMETERS = Set.of("SystemSampleTime", "SampleTime", "PortDimensions",
            "Dimensions");

    /**
     * Looked up next to this class on the classpath, so the file must be packaged in the same
     * package.
     */
    private static final String FILE_CONTAINING_DEFAULT_PARAMETERS_TO_CHECK = "db_0140-default-parameters-to-check.txt";

    /** Must be initialized before the default mapping is loaded, as loading may log errors. */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Each line of the resource is one "Type: Param Param" entry; the list is empty if the file
     * cannot be read.
     */
    private static final List<String> DEFAULT_BLOCK_TO_TYPE_PARAMETERS_MAP = loadDefaultMapping();

    /** Block type to parameter names mapping from the configuration */
    @CheckOption(name = "Default parameters by block type", multilineText = true, description = "List of block types with corresponding parameter names that must be displayed "
            + "with block annotations (if configured with non-default values)."
            + "Expected format of this option is a comma separated list of block type to parameter names mapping."
            + "Each mapping contains the block type, a colon, and the parameter names separated by space."
            + " Example: \"UnitDelay: InitialCondition SampleTime, DiscreteTransferFcn: SampleTime\"."
            + " See [Configuring Simulink Block Types](./documentation/howto/improving-analysis-results-for-simulink/#configuring-block-types-in-simulink-analyses).")
    private List<String> blockTypeToParameters = new ArrayList<>(DEFAULT_BLOCK_TO_TYPE_PARAMETERS_MAP);

    /**
     * Definition of pattern by block type name and parameter name, for which the default value given in the model is to
     * be ignored
     */
    private static final Map<String, Pattern> OVERRIDE_DEFAULT_PARAMETER_VALUES = CollectionUtils.asMap(
            // Switch Block
            Pair.createPair("Switch: InputSameDT", Pattern.compile("off")),
            Pair.createPair("Switch: Criteria", Pattern.compile("u2 > Threshold")),

            // Lookup_n-D
            Pair.createPair("Lookup_n-D: RndMeth", Pattern.compile("Simplest")),

            // DataTypeConversion
            Pair.createPair("DataTypeConversion: RndMeth", Pattern.compile("Floor")),

            // Delay Block
            Pair.createPair("Delay: InitialCondition", Pattern.compile("0[.0]*")),

            // Concatenate Block
            Pair.createPair("Concatenate: Mode", Pattern.compile("Vector|Multidimensional array")),

            // Random Number Block
            Pair.createPair("RandomNumber: SampleTime", Pattern.compile("0\\.1")),

            // RateLimiter Block
            Pair.createPair("RateLimiter: SampleTimeMode", Pattern.compile("inherited")),

            // TriggerPort Block
            Pair.createPair("TriggerPort: StatesWhenEnabling", Pattern.compile("held")),

            // Uniform Random Number
            Pair.createPair("UniformRandomNumber: SampleTime", Pattern.compile("0\\.1")),

            // Variable transport delay
            Pair.createPair("VariableTransportDelay: MaximumDelay", Pattern.compile("10")),
            Pair.createPair("VariableTransportDelay: VariableDelayType", Pattern.compile("Variable transport delay")));

    /** Block parameters to check by block type */
    private Map<String, Set<String>> parametersToCheck;

    /**
     * Runs once before execute, so option values are parsed once instead of once per model.
     */
    @Override
    public void initialize() {
        // Parse block type to parameter mapping
        parametersToCheck = new HashMap<>();
        for (String typeDefinition : blockTypeToParameters) {
            // Splits only at the first colon; e.g. "UnitDelay: InitialCondition SampleTime" gives
            // key "UnitDelay" and the set {InitialCondition, SampleTime}.
            String[] parts = typeDefinition.split(":", 2);
            // Lines without a colon, such as blank lines, are logged and skipped.
            if (parts.length > 1) {
                // Set.of throws on duplicate parameter names within one entry, and a later entry
                // for the same type replaces an earlier one.
                parametersToCheck.put(parts[0], Set.of(parts[1].trim().split(" +")));
            } else {
                LOGGER.warn("Could not determine parameter names of block type for input: " + typeDefinition);
            }
        }
    }

    /** Reads the mapping from the classpath resource file */
    private static List<String> loadDefaultMapping() {
        Class<?> checkClass = SimulinkDisplayOfBasicBlockParametersCheck.class;
        try (InputStream in = checkClass.getResourceAsStream(FILE_CONTAINING_DEFAULT_PARAMETERS_TO_CHECK)) {
            if (in == null) {
                LOGGER.error("Could not read file " + FILE_CONTAINING_DEFAULT_PARAMETERS_TO_CHECK
                        + " to retrieve default block to parameter names mapping. " + checkClass.getSimpleName()
                        + " won't use them during evaluation.");
                return Collections.emptyList();
            }
            String content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Splitting on "\n" only keeps a trailing "\r" from CRLF files on the last parameter
            // name.
            return Arrays.asList(content.split("\n"));
        } catch (IOException e) {
            LOGGER.error("Could not read file " + FILE_CONTAINING_DEFAULT_PARAMETERS_TO_CHECK
                    + " to retrieve default block to parameter names mapping. " + checkClass.getSimpleName()
                    + " won't use them during evaluation.", e);
            return Collections.emptyList();
        }
    }

    @Override
    public void execute() {
        SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
        // With no configured mapping there is nothing to compare, so the walk is skipped.
        if (model == null || parametersToCheck.isEmpty()) {
            return;
        }

        for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
            // Blocks of type "Model" are always excluded, even if a mapping lists them.
            if ("Model".equals(block.getType()) || !parametersToCheck.containsKey(block.getType())) {
                // Ignore model blocks and blocks of other types
                continue;
            }

            Set<String> expectedParameters = parametersToCheck.get(block.getType());
            checkBlockDisplaysParameters(block, expectedParameters);
        }
    }

    /**
     * Checks that block displays parameter values with its annotation format string if the parameters are set with
     * nondefault values
     */
    private void checkBlockDisplaysParameters(SimulinkBlock block, Set<String> expectedParameters) {
        // Only the block's own declared format string counts, not an inherited one.
        String attributesFormatValue = block.getDeclaredParameter("AttributesFormatString");
        for (String parameter : expectedParameters) {
            // A parameter needs no display if it is default, inherited, or referenced as "%<Name>"
            // in the format string.
            if (isDefaultValue(block, parameter) || isInheritedValue(block, parameter)
                    || (null != attributesFormatValue && attributesFormatValue.contains("%<" + parameter + ">"))) {
                continue;
            }

            createFinding(block, parameter);
        }
    }

    /** Creates a finding after checking the parameter */
    private void createFinding(SimulinkBlock block, String parameter) {
        String actualValue = block.getParameter(parameter);
        String defaultValue = getDefaultValueForDisplay(block, parameter);

        String message = "Block uses parameter " + MarkupUtils.formatAsSourceCode(parameter)
                + " but fails to display the nondefault value";
        String recommendedActionMessage = "Display the nondefault value of the parameter "
                + MarkupUtils.formatAsSourceCode(parameter) + " using the Block Annotation pane of the"
                + " Block Properties dialog box.";

        FindingPropertyList properties = new FindingPropertyList();
        properties.addProperty("Recommended Action", recommendedActionMessage);
        properties.addProperty("Default value", defaultValue);
        properties.addProperty("Actual value", actualValue);

        buildFinding(message, buildLocation().forSimulinkBlock(block)).addFindingProperties(properties)
                .createAndStore();
    }

    /**
     * Returns a default value for the block and parameter pair to display within a Finding. If no default value could
     * be returned returns an empty string instead
     */
    private static String getDefaultValueForDisplay(SimulinkBlock block, String parameter) {
        // The Concatenate dimension default depends on Mode, so it is resolved before the override
        // table; an unknown mode shows as "".
        if (block.isOfType("Concatenate") && parameter.equals("ConcatenateDimension")) {
            return getDefaultDimensionOfConcatenateBlock(block).orElse("");
        }

        Pattern overrideDefault = OVERRIDE_DEFAULT_PARAMETER_VALUES.get(block.getType() + ": " + parameter);
        if (overrideDefault != null) {
            // The regex source is shown as the default, e.g. "Vector|Multidimensional array" for
            // Concatenate Mode.
            return overrideDefault.pattern();
        }

        return block.getModel().getTypeBlockDefaultParameter(block.getType(), parameter);
    }

    /** Returns whether the given parameter of the given block is set to the default value */
    private static boolean isDefaultValue(SimulinkBlock block, String parameter) {
        String actualValue = block.getParameter(parameter);
        // A missing value is treated as default so no finding is raised.
        if (actualValue == null) {
            // Actual value unknown, assume default
            return true;
        }

        // An override pattern must match the whole value; for Delay, "0[.0]*" accepts "0", "0.0"
        // and "0.00".
        Pattern overrideDefault = OVERRIDE_DEFAULT_PARAMETER_VALUES.get(block.getType() + ": " + parameter);
        if (overrideDefault != null) {
            return overrideDefault.matcher(actualValue).matches();
        }

        String defaultValue = block.getModel().getTypeBlockDefaultParameter(block.getType(), parameter);

        // The default value derived from the Mode parameter takes precedence over the type block default
        if (block.isOfType("Concatenate") && parameter.equals("ConcatenateDimension")) {
            Optional<String> defaultDimension = getDefaultDimensionOfConcatenateBlock(block);
            // An unknown Concatenate mode counts as default, so no finding is raised.
            if (defaultDimension.isEmpty()) {
                return true;
            }
            defaultValue = defaultDimension.get();
        }

        // A type without a known default never yields a finding; the comparison is exact string
        // equality.
        return null == defaultValue || defaultValue.equals(actualValue);
    }

    /**
     * Retrieves the default dimension parameter of the given {@link SimulinkBlock} if it is a concatenate block.
     *
     * @return the whole number as string or {@link Optional#empty()} if the dimension could not be determined (e.g. when the block
     *         is not ConcatenateBlock or the mode could not be determined).
     */
    private static Optional<String> getDefaultDimensionOfConcatenateBlock(SimulinkBlock block) {
        String mode = block.getParameter("Mode");
        // Vector mode gives dimension "1" and Multidimensional array gives "2"; any other mode is
        // logged and gives empty.
        if ("Vector".equals(mode)) {
            return Optional.of("1");
        } else if ("Multidimensional array".equals(mode)) {
            return Optional.of("2");
        } else {
            LOGGER.warn(MarkupUtils.formatAsSourceCode(block.buildQualifiedName())
                    + " is a Concatenate block but does not use \"Vector\" or \"Multidimensional array\" mode."
                    + " Skipping this block.");
            return Optional.empty();
        }
    }

    /**
     * Returns whether the given parameter of the given block is set to the inherited value. This is only the case if
     * the parameter is in {@link #INHERITED_PARAMETERS} and the value is {@link #INHERITED_VALUE}.
     */
    private static boolean isInheritedValue(SimulinkBlock block, String parameter) {
        String actualValue = block.getParameter(parameter);
        // Both conditions are required; "-1" on any other parameter is not treated as inherited.
        return INHERITED_PARAMETERS.contains(parameter) && INHERITED_VALUE.equals(actualValue);
    }

}
