/*
 * Checks that a standalone Simulink model raises four numeric-error diagnostics to "error": Inf or
 * NaN block output, division by a singular matrix, wrap on overflow and saturate on overflow.
 * Library models and subsystem files are skipped. An optional external configuration set is
 * resolved once, then passed with the model to ExternalConfigSetUtils for every parameter lookup.
 * The phases named in the @Check annotation are declared for this check. A missing or non-"error"
 * value yields a model-level finding, so one model can get up to four findings.
 */
package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.simulink.simulink.phases.SimulinkDataDictionaryLoadingPhase;
import eu.galriro.check.simulink.simulink.phases.SimulinkFileReferencesPhase;
import eu.galriro.check.simulink.simulink.phases.SimulinkModelBlockIdListingPhase;
import eu.galriro.check.simulink.simulink.utils.ExternalConfigSetUtils;

import org.solmerio.lib.simulink.builder.SimulinkConfigSet;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Check for detection of incorrect calculation results of simulink models (_maab/jc_0806_).
 */
@Check(id = "cqse.maab.jc_0806",
        languages = ELanguage.SIMULINK,
        phases = { SimulinkDataDictionaryLoadingPhase.class, SimulinkFileReferencesPhase.class,
                SimulinkModelBlockIdListingPhase.class})
public class SimulinkDetectingIncorrectCalculationResultsCheck extends CheckImplementationBase {

    // Each diagnostic has a message and a matching recommended action. Each pair is used by
    // exactly one of the four tests in execute.
    private static final String DIVISION_BY_SINGULAR_MATRIX_FINDING_MESSAGE = "The configuration parameter \"Division by singular matrix\" is not set to \"error\"";
    private static final FindingPropertyList RECOMMENDED_ACTION_DIVISION_BY_SINGULAR_MATRIX = FindingPropertyList
            .singleton("Recommended Action",
                    "Set the configuration parameter \"Division by singular matrix\" to \"error\"");
    private static final String INF_OR_NAN_BLOCK_OUTPUT_FINDING_MESSAGE = "The configuration parameter \"Inf or NaN block output\" is not set to \"error\"";
    private static final FindingPropertyList RECOMMENDED_ACTION_INF_OR_NAN_BLOCK_OUTPUT = FindingPropertyList
            .singleton("Recommended Action",
                    "Set the configuration parameter \"Inf or NaN block output\" to \"error\"");

    private static final String NO_SATURATION_LIMITS_FINDING_MESSAGE = "The configuration parameter \"Wrap on overflow\" is not set to \"error\"";
    private static final FindingPropertyList RECOMMENDED_ACTION_WRAP_ON_OVERFLOW = FindingPropertyList
            .singleton("Recommended Action",
                    "Set the configuration parameter \"Wrap on overflow\" to \"error\"");

    private static final String SATURATE_ON_WORKFLOW_FINDING_MESSAGE = "The configuration parameter \"Saturate on overflow\" is not set to \"error\"";
    private static final FindingPropertyList RECOMMENDED_ACTION_SATURATE_ON_WORKFLOW = FindingPropertyList
            .singleton("Recommended Action", "Set the configuration parameter \"Saturate on overflow\" to \"error\"");

    @Override
    public void execute() {

        SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
        // Only standalone models are judged; library and subsystem files end the check without
        // findings.
        if (model == null || model.isLibraryModel() || model.isSubsystem()) {
            return;
        }

        // Resolved once and shared by all four lookups below. It is null when no external
        // configuration set is found, and null is then what getParameter receives alongside the
        // model.
        SimulinkConfigSet externalConfigSet = ExternalConfigSetUtils.getExternalConfigSet(model, context).orElse(null);

        // Check if "Inf or NaN block output" is not set to "error"
        if (ExternalConfigSetUtils.getParameter(model, externalConfigSet, "SignalInfNanChecking")
                .filter(value -> "error".equalsIgnoreCase(value)).isEmpty()) {
            // Reached when the parameter is absent (an empty Optional) or its value is anything
            // but "error" in any letter case. For example, "ERROR" passes but "warning" is
            // reported.
            buildFinding(INF_OR_NAN_BLOCK_OUTPUT_FINDING_MESSAGE, buildLocation().forElement())
                    .addFindingProperties(RECOMMENDED_ACTION_INF_OR_NAN_BLOCK_OUTPUT).createAndStore();
        }

        // Check if "Division by singular matrix" is not set to "error"
        if (ExternalConfigSetUtils.getParameter(model, externalConfigSet, "CheckMatrixSingularityMsg")
                .filter(value -> "error".equalsIgnoreCase(value)).isEmpty()) {
            // The location is the model element rather than a block, since these settings apply to
            // the model as a whole.
            buildFinding(DIVISION_BY_SINGULAR_MATRIX_FINDING_MESSAGE,
                    buildLocation().forElement()).addFindingProperties(RECOMMENDED_ACTION_DIVISION_BY_SINGULAR_MATRIX)
                            .createAndStore();
        }

        // Check if "Wrap on overflow" is not set to "error"
        if (ExternalConfigSetUtils.getParameter(model, externalConfigSet, "IntegerOverflowMsg")
                .filter(value -> "error".equalsIgnoreCase(value)).isEmpty()) {
            // The message names "Wrap on overflow", matching the IntegerOverflowMsg parameter read
            // above.
            buildFinding(NO_SATURATION_LIMITS_FINDING_MESSAGE, buildLocation().forElement())
                    .addFindingProperties(RECOMMENDED_ACTION_WRAP_ON_OVERFLOW).createAndStore();
        }

        // Check if "Saturate on overflow" is not set to "error"
        if (ExternalConfigSetUtils.getParameter(model, externalConfigSet, "IntegerSaturationMsg")
                .filter(value -> "error".equalsIgnoreCase(value)).isEmpty()) {
            // This is the last of four independent tests. Each runs regardless of earlier
            // findings, so their order only fixes the order in which findings are stored.
            buildFinding(SATURATE_ON_WORKFLOW_FINDING_MESSAGE, buildLocation().forElement())
                    .addFindingProperties(RECOMMENDED_ACTION_SATURATE_ON_WORKFLOW).createAndStore();
        }
    }

}
