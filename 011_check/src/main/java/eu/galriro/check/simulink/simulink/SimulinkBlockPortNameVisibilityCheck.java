/*
 * Visits every block depth-first and skips those whose source type is configured as excluded.
 * SubSystem and Reference blocks go to the port-label test, and Inport and Outport blocks go to
 * the port-block-name test. The portNamesMustBeVisible option sets the expected state for both
 * tests. For a subsystem, the ShowPortLabels parameter is combined with the ShowName of each
 * user-visible, non-bus-element port block directly inside it, and blocks with
 * SourceProductBaseCode "SL" are skipped. Each failing block yields one finding whose recommended
 * action names what to adjust.
 */
package eu.galriro.check.simulink.simulink;

import com.google.common.collect.ImmutableSet;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkElementBase;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkBusUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * This check evaluates whether block port names and subsystem port labels are
 * always visible or always hidden.
 */
@Check(id = "cqse.maab.na_0005", languages = ELanguage.SIMULINK)
public class SimulinkBlockPortNameVisibilityCheck extends CheckImplementationBase {

	// @formatter:off
	@CheckOption(name = "Blocks must have visible port names", description = "If true, all block port names must be visible. Otherwise, "
			+ "all block port names must be hidden.")
	private boolean portNamesMustBeVisible = true;

	/**
	 * Empty by default, so no block is excluded unless this is configured; entries are matched
	 * exactly against getSourceType.
	 */
	@CheckOption(name = "Excluded source types", description = "A list of source types that are excluded from the check.", multilineText = true)
	private Set<String> excludedSourceTypes = new HashSet<>();
	// @formatter:on

	private static final FindingPropertyList RECOMMENDED_ACTION_PORT_BLOCKS = FindingPropertyList
			.singleton("Recommended Action", "Adjust the visibility of the port name.");
	private static final FindingPropertyList RECOMMENDED_ACTION_SUBSYSTEM_PORT_LABELS = FindingPropertyList
			.singleton("Recommended Action", "Adjust the 'Show port labels' parameter of the subsystem.");
	private static final FindingPropertyList RECOMMENDED_ACTION_SUBSYSTEM_PORT_BLOCKS = FindingPropertyList
			.singleton("Recommended Action", "Adjust the visibility of all port names in the subsystem.");

	/**
	 * Any ShowPortLabels value in this set counts as visible labels; any other non-null value
	 * counts as hidden.
	 */
	private static final Set<String> PARAMETERS_FOR_VISIBLE_PORT_NAMES = ImmutableSet.of("FromPortIcon",
			"FromPortBlockName", "on", "SignalName");
	private static final Set<String> TYPES_WITH_PORT_LABELS = ImmutableSet.of("SubSystem", "Reference");

	@Override
	public void execute() {
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			return;
		}

		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {

			String sourceType = block.getSourceType();
			// A block without a source type is never excluded.
			if (sourceType != null && excludedSourceTypes.contains(sourceType)) {
				continue;
			}

			// The type test comes first, so a SubSystem or Reference block takes only the
			// port-label branch.
			if (TYPES_WITH_PORT_LABELS.contains(block.getType())) {
				checkVisibilityOfSubsystemPortLabels(block);
			} else if (SimulinkUtils.isInport(block) || SimulinkUtils.isOutport(block)) {
				checkVisibilityOfPortBlockNames(block);
			}
		}
	}

	/**
	 * Checks whether the port names of a subsystem (or, more precisely, the port
	 * names of its port blocks) comply with the 'portNamesMustBeVisible' setting.
	 */
	private void checkVisibilityOfSubsystemPortLabels(SimulinkBlock block) {

		// Blocks whose SourceProductBaseCode is "SL" are skipped without a finding.
		if (isStandardLibraryBlock(block)) {
			return;
		}

		// Both values are computed up front, although some branches below read only one of them.
		boolean portLabelsVisible = portLabelsAreVisible(block);
		boolean visibilityOfAllPortNamesCorrect = visibilityOfAllPortNamesCorrect(block);
		QualifiedNameLocation findingLocation = buildLocation().forSimulinkBlock(block);

		// In visible mode, hidden labels are reported first, and only with visible labels are the
		// inner port names judged, so at most one finding results.
		if (portNamesMustBeVisible) {
			if (!portLabelsVisible) {
				buildFinding("Subsystem port labels shall be visible", findingLocation)
						.addFindingProperties(RECOMMENDED_ACTION_SUBSYSTEM_PORT_LABELS)
						.createAndStore();
			} else if (!visibilityOfAllPortNamesCorrect) {
				buildFinding("All port names in the subsystem shall be visible", findingLocation)
						.addFindingProperties(RECOMMENDED_ACTION_SUBSYSTEM_PORT_BLOCKS)
						.createAndStore();
			}
		} else if (block.isOfType("SubSystem") && block.getDeclaredParameter("SFBlockType") == null) {
			if (portLabelsVisible && !visibilityOfAllPortNamesCorrect) {
				buildFinding("Subsystem port labels shall be hidden", findingLocation)
						.addFindingProperties(RECOMMENDED_ACTION_SUBSYSTEM_PORT_LABELS)
						.createAndStore();
			}
		} else if (portLabelsVisible) {
			buildFinding("Subsystem port labels shall be hidden", findingLocation)
					.addFindingProperties(RECOMMENDED_ACTION_SUBSYSTEM_PORT_LABELS)
					.createAndStore();
		}

	}

	/**
	 * Checks whether the port name of a port block complies with the
	 * 'portNamesMustBeVisible' setting.
	 */
	private void checkVisibilityOfPortBlockNames(SimulinkBlock block) {
		// Bus element ports are exempt only in visible mode; in hidden mode their names are still
		// checked.
		if (SimulinkBusUtils.isBusElementPort(block) && portNamesMustBeVisible) {
			return;
		}

		// For example, in hidden mode a port block with a visible name yields "Port block names
		// shall be hidden".
		if (block.hasVisibleName() != portNamesMustBeVisible) {
			String chosenVisibility = portNamesMustBeVisible ? "visible" : "hidden";
			buildFinding("Port block names shall be " + chosenVisibility, buildLocation().forSimulinkBlock(block))
					.addFindingProperties(RECOMMENDED_ACTION_PORT_BLOCKS)
					.createAndStore();
		}
	}

	/** Returns {@code true} if the port labels of the subsystem are visible. */
	private static boolean portLabelsAreVisible(SimulinkBlock block) {
		// A missing ShowPortLabels parameter (null) counts as visible.
		String portNameVisibility = block.getParameter("ShowPortLabels");
		return portNameVisibility == null || PARAMETERS_FOR_VISIBLE_PORT_NAMES.contains(portNameVisibility);
	}

	/**
	 * Returns {@code true} if all port names (of the inports and outports) of the
	 * specified subsystem comply with the 'portNamesMustBeVisible' setting.
	 */
	private boolean visibilityOfAllPortNamesCorrect(SimulinkBlock block) {
		// Only direct sub-blocks are examined, not deeper ones, and a subsystem with no qualifying
		// port blocks returns true.
		for (SimulinkBlock subBlock : block.getSubBlocks()) {

			if (!SimulinkUtils.isUserVisible(subBlock)) {
				continue;
			}

			if (!SimulinkUtils.isInport(subBlock) && !SimulinkUtils.isOutport(subBlock)) {
				continue;
			}

			// block port names of bus element ports do not matter
			if (SimulinkBusUtils.isBusElementPort(subBlock)) {
				continue;
			}

			// if the port name is NOT(!) hidden then the port name is visible
			boolean nameIsHidden = "off".equals(subBlock.getParameter("ShowName"));
			// In visible mode only a name that is explicitly "off" fails. In hidden mode any other
			// value fails, including a null ShowName.
			if (nameIsHidden == portNamesMustBeVisible) {
				return false;
			}
		}

		return true;
	}

	private static boolean isStandardLibraryBlock(SimulinkElementBase block) {
		// The literal comes first, so a null parameter returns false rather than throwing.
		return "SL".equals(block.getParameter("SourceProductBaseCode"));
	}

}
