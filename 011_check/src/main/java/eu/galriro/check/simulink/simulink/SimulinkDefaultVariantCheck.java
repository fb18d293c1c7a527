/*
 * Reports Simulink variant blocks that lack a "(default)" variant. One depth-first pass over the
 * model sends VariantSource and VariantSink blocks to one test and variant subsystems to another.
 * For sources and sinks, the control values come from SimulinkVariantConditionCheck. For
 * subsystems, they are the VariantControl parameters of child SubSystem and ModelReference blocks.
 * A subsystem without a default still passes when AllowZeroVariantControls is "on" and every
 * outport is set to emit a constant when unconnected. Otherwise it gets one of two findings, each
 * with a different recommended action.
 */
package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;

import java.text.MessageFormat;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Check for reporting blocks without a default variant (_jmaab/na_0036_).
 */
@Check(id = "cqse.jmaab.na_0036",
        languages = ELanguage.SIMULINK)
public class SimulinkDefaultVariantCheck extends CheckImplementationBase {
	private static final String FINDING_MESSAGE = "The variant subsystem has no default variant";
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
                "Add a variant with the Variant Control Expression " + MarkupUtils.formatAsSourceCode("(default)"));

    private static final String FINDING_MESSAGE_ZERO_ACTIVE_VARIANT_CONTORLS = "Requirements for zero active variant controls are not fulfilled";
    /**
     * Used only when zero active variants are allowed but some outport is not configured for that
     * case. The steps mirror the three outport parameters tested in
     * satisfiesConditionsForZeroActiveVariants.
     */
    private static final FindingPropertyList RECOMMENDED_ACTION_VARIANT_SUBSYSTEM = FindingPropertyList.singleton(
                    "Recommended Action",
                    "Do the following to set the active variant as the default variant:"
                            + "\n1. Enable the option `Allow zero active variant controls` on the subsystem"
                            + "\n2. For each outport of the Variant subsystem,\n"
                            + "\t\t2.1. Enable the option `Specify output when source is unconnected`\n"
                            + "\t\t2.2. Provide a valid value for parameter `Constant value`\n"
                            + "\t\t2.3. Set parameter `Output Data type` to `Inherit: auto`");


	@Override
	public void execute() {
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			return;
		}

		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
            // Because of the else-if, each block goes through at most one of the two tests, and
            // source/sink types are tried first.
            if (block.isOfType("VariantSource") || block.isOfType("VariantSink")) {
                checkVariantSourceAndSinkBlocks(model, block);
            } else if (SimulinkUtils.isVariantSubsystem(block)) {
                checkVariantSubsystem(block);
			}
		}
	}

    private void checkVariantSourceAndSinkBlocks(SimulinkModel model, SimulinkBlock block) {
        Set<String> variantControlValues = Set.of(
                SimulinkVariantConditionCheck.getVariantControlValuesFromVariantSinkOrSourceBlock(model, block));

		// Membership is an exact string match, so "(default)" must appear verbatim among the
		// control values.
		if (variantControlValues.contains("(default)")) {
			return;
		}

        buildFinding(FINDING_MESSAGE, buildLocation().forSimulinkBlock(block)).addFindingProperties(RECOMMENDED_ACTION)
                .createAndStore();
    }

    private void checkVariantSubsystem(SimulinkBlock subsystem) {
        // Only direct child SubSystem and ModelReference blocks count as variant choices. Their
        // VariantControl values are collected into a set, so duplicates collapse.
        Set<String> variantControlValues = subsystem.getSubBlocks().stream()
                .filter(block -> (block.isOfType("SubSystem") || block.isOfType("ModelReference")))
				.map(block -> block.getParameter("VariantControl")).collect(Collectors.toSet());

		if (variantControlValues.contains("(default)")) {
			return;
		}

        String allowZeroActiveVariantControls = subsystem.getParameter("AllowZeroVariantControls");

        // Any value other than exactly "on", including a missing parameter, means zero active
        // variants are not allowed. In that case the plain missing-default finding is raised.
        if (!"on".equals(allowZeroActiveVariantControls)) {
            buildFinding(FINDING_MESSAGE, buildLocation().forSimulinkBlock(subsystem))
                    .addFindingProperties(RECOMMENDED_ACTION).createAndStore();
        } else if (!satisfiesConditionsForZeroActiveVariants(subsystem)) {
            String message = MessageFormat.format(FINDING_MESSAGE_ZERO_ACTIVE_VARIANT_CONTORLS,
                    MarkupUtils.formatAsSourceCode(subsystem.getName()));
            // Reached only when zero active variants are allowed but at least one outport fails
            // the unconnected-output settings.
            buildFinding(message, buildLocation().forSimulinkBlock(subsystem))
                    .addFindingProperties(RECOMMENDED_ACTION_VARIANT_SUBSYSTEM).createAndStore();

        }
    }

    /**
     * Checks whether all outports of the subsystem are configured for the case that no variant is active.
     */
    private static boolean satisfiesConditionsForZeroActiveVariants(SimulinkBlock subsystem) {
        // Only direct children are scanned, and non-outport blocks are skipped. A subsystem with
        // no outports therefore satisfies the conditions and gets no finding.
        for (SimulinkBlock block : subsystem.getSubBlocks()) {
            if (!SimulinkUtils.isOutport(block)) {
                continue;
            }

            String outportWhenSourceIsUnconnected = block.getParameter("OutputWhenUnConnected");
            String outportConstantValue = block.getParameter("OutputWhenUnconnectedValue");
            String outportDataType = block.getParameter("OutDataTypeStr");

            // Each outport must pass all three tests: OutputWhenUnConnected exactly "on", a
            // non-empty constant value, and data type exactly "Inherit: auto". For example, an
            // outport with data type "double" fails, and the first failing outport ends the scan
            // with false.
            if (!"on".equals(outportWhenSourceIsUnconnected) || StringUtils.isEmpty(outportConstantValue)
                    || !"Inherit: auto".equals(outportDataType)) {
                return false;
            }
        }

        return true;
    }
}
