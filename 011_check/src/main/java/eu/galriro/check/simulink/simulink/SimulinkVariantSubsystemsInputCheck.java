/*
 * Looks for SubSystem blocks whose Variant parameter is exactly "on". For each SubSystem or
 * ModelReference choice directly inside one, it compares the choice's inport and outport counts
 * with those of the variant block and stores a finding on the choice when they differ. initialize
 * builds the recommended-action text once from the options, so it has to run before execute. The
 * options can tolerate an outport mismatch and can switch off the subsystem or model choices.
 */
package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * This check verifies that each Subsystem or Model that is selectable either in a Variant Model Reference or Variant
 * Model Subsystem (Variant Chooser (Selector)) has the same number of in-/outports as the selector.
 */
@Check(id = "cqse.jmaab.na_0020", languages = ELanguage.SIMULINK)
public class SimulinkVariantSubsystemsInputCheck extends CheckImplementationBase {

	@CheckOption(name = "Allow a different number of outports", description = "Allows a different number of outports for a choice of a Variant Subsystem or Model if all outports have checked the parameter 'Specify output when unconnected'")
	private boolean allowDifferentCountOfOutports = false;

	@CheckOption(name = "Check number of ports of variant subsystems", description = "Check the number of in-/outports of Variant Subsystems and its children")
	private boolean checkVariantSubsystems = true;

	@CheckOption(name = "Check number of ports of variant models", description = "Check the number of in-/outports of Variant Models and its children")
	private boolean checkVariantModels = true;

	private FindingPropertyList recommendedAction;

	private static final String FINDING_MESSAGE_VARIANT_SUBSYSTEM = "Subsystem %s shall have the same number of %s as its Variant Subsystem";

	private static final String FINDING_MESSAGE_VARIANT_MODEL = "Referenced Model %s shall have the same number of %s as its Variant Model";

	@Override
	public void initialize() {
		String ports = "in-/outports";
		// With the outport option on, the recommended action mentions only inports for every
		// finding, including ones whose message says "in-/outports".
		if (allowDifferentCountOfOutports) {
			ports = "inports";
		}
		recommendedAction = FindingPropertyList.singleton("Recommended Action",
				"Adjust the number of " + ports + " such that they are the same as of their variant block");
	}

	@Override
	public void execute() {
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null)
			return;

		List<SimulinkBlock> variantSubsystems = SimulinkUtils.listBlocksOfTypesDepthFirst(model,
				Set.of("SubSystem"), false, false);

		for (SimulinkBlock variantSubsystem : variantSubsystems) {
			String variantParam = variantSubsystem.getParameter("Variant");
			// The null test comes first because blocks without a Variant parameter return null.
			// Any value other than "on" also skips the block.
			if (variantParam != null && variantParam.equals("on")) {

				checkVariantSubsystem(variantSubsystem);
			}
		}
	}

	/**
	 * Check each SubSystem / Model Reference that is within the given Variant Subsystem block
	 */
	private void checkVariantSubsystem(SimulinkBlock variantSubsystem) {
		for (SimulinkBlock block : variantSubsystem.getSubBlocks()) {
			// A SubSystem choice with checkVariantSubsystems off falls through to the
			// ModelReference test, which fails, so that choice is skipped.
			if (checkVariantSubsystems && block.isOfType("SubSystem")) {
				checkVariantSystem(variantSubsystem, block, FINDING_MESSAGE_VARIANT_SUBSYSTEM);
			} else if (checkVariantModels && block.isOfType("ModelReference")) {
				checkVariantSystem(variantSubsystem, block, FINDING_MESSAGE_VARIANT_MODEL);
			}
		}
	}

	private void checkVariantSystem(SimulinkBlock variantSystem, SimulinkBlock choices, String message) {

		// Example: a choice with 2 inports under a variant block with 3 gives inportsDiffer true,
		// whatever the outport counts are.
		boolean inportsDiffer = choices.getInPorts().size() != variantSystem.getInPorts().size();
		boolean outportsDiffer = choices.getOutPorts().size() != variantSystem.getOutPorts().size();
		String ports = "in-/outports";
		// Example: outports are 1 against 2, the option is on and every Outport inside the variant
		// block has OutputWhenUnConnected "on". The outport difference is then dropped, and a
		// finding still follows if the inports differ, worded with "inports".
		if (outportsDiffer && allowDifferentCountOfOutports
				&& outportParametersAreSet(variantSystem)) {
			outportsDiffer = false;
			ports = "inports";
		}

		if (inportsDiffer || outportsDiffer) {
			// Only the local parameter is reassigned, so the shared format constant stays intact
			// for the next choice.
			message = String.format(message, MarkupUtils.formatAsSourceCode(choices.getNamePretty()), ports);

			buildFinding(message,
					buildLocation().forSimulinkBlock(choices))
							.addFindingProperties(recommendedAction).createAndStore();
		}
	}

	/** Check whether all outports in the subsystem/model have the parameter 'OutputWhenUnConnected' set to on. */
	private static boolean outportParametersAreSet(SimulinkBlock variantSubsystem) {
		// The Outport blocks are taken from the variant block passed in, not from the choice.
		// allMatch on an empty stream returns true, so a variant block with no Outport sub-blocks
		// counts as set.
		return variantSubsystem.getSubBlocks().stream()
				.filter(block -> block.isOfType("Outport"))
				.allMatch(block -> block.getParameter("OutputWhenUnConnected").equals("on"));
	}
}
