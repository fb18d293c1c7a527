package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkBusUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Checks Simulink model and block appearance settings against the values
 * expected by the Simulink Modeling Guidelines.
 *
 * Each non-default setting is reported in a separate finding.
 */
@Check(id = "cqse.maab.na_0004", languages = ELanguage.SIMULINK)
public class SimulinkModelAppearanceSettingsCheck extends CheckImplementationBase {

	/**
	 * Finding property
	 */
	private static final String RECOMMENDED_ACTION = "Recommended Action";

	@SuppressWarnings("deprecation")
	@CheckOption(name = "Ignored Block Types", multilineText = true, description = "Appearance of these block types is not checked. The given block types apply to the 'type' property"
			+ " of Simulink blocks or to the 'SourceType' property (for blocks of type 'Reference') See [Configuring Simulink Block Types](./documentation/howto/improving-analysis-results-for-simulink/#configuring-block-types-in-simulink-analyses).")
	private Set<String> blocksExcludedFromAppearanceSettingsCheck = new HashSet<String>();

	@Override
	public void execute() {
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			return;
		}

		// Model-wide display settings are checked only for non-library models; block settings are
		// checked for both.
		if (!model.isLibraryModel()) {
			checkModelSettings(model);
		}

		// Check block-level appearance settings.
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			if (isExcluded(block)) {
				continue;
			}

			// The empty branch keeps blocks of type "Model" out of the block checks, since
			// model-level settings are handled separately.
			if (block.isOfType("Model")) {
				// Models are getting checked by the checkModelSettings method.
			} else {
				checkBlockSettings(block);
			}
		}
	}

	private void checkModelSettings(SimulinkModel model) {
		checkModelViewOptions(model);
		checkModelBlockDisplayOptions(model);
		checkSignalDisplayOptions(model);
	}

	private void checkModelViewOptions(SimulinkModel model) {
		// The Model Browser setting is read from a nested parameter section rather than a
		// top-level parameter.
		String value = model.getParameter("ModelBrowserInfo", "Visible");
		checkDisplayOption(value, "0", "The Model Browser view is enabled",
				"Deselect Modeling > Environment > Model Browser.", true);
	}

	private void checkModelBlockDisplayOptions(SimulinkModel model) {
		String libraryLinkDisplayValue = model.getParameter("LibraryLinkDisplay");
		// Both "none" and "disabled" count as hidden; comparison ignores case. A missing value is
		// not treated as a default here and is reported.
		if (!"none".equalsIgnoreCase(libraryLinkDisplayValue) && !"disabled".equalsIgnoreCase(libraryLinkDisplayValue)) {
			buildFinding("Library Links are not hidden", buildLocation().forElement())
					.addFindingProperties(
							FindingPropertyList.singleton(RECOMMENDED_ACTION,
									"Select Debug > Information Overlays > Hide All Links."))
					.createAndStore();
		}

		checkDisplayOption(model.getParameter("ShowLinearizationAnnotations"), "on",
				"Option Linearization Indicators is disabled",
				"In context menu of the model, enable \"Other Displays\">\"Signals & Ports\">\"Linearization Indicators\"."
				,true);

		checkDisplayOption(model.getParameter("ShowModelReferenceBlockIO"), "off", "Option Ref. Model I/O Mismatch is enabled",
				"Disable Debug > Information Overlays > Ref. Model I/O Mismatch.", true);
		checkDisplayOption(model.getParameter("ShowModelReferenceBlockVersion"), "off", "Option Ref. Model Version is enabled",
				"Disable Debug > Information Overlays > Ref. Model Version.", true);

		checkDisplayOption(model.getParameter("SampleTimeColors"), "off", "Option Sample Time Colors is enabled",
				"Disable Debug > Information Overlays > Sample Time > Colors.", true);

		checkDisplayOption(model.getParameter("ShowDesignRanges"), "off", "Option Signal Data Ranges is enabled",
				"Disable Debug > Information Overlays > Signals > Signal Data Ranges.", true);

		checkDisplayOption(model.getParameter("System.ScreenColor"), "white", "Model Canvas Color is not white",
				"Click the model background and set Canvas Color to white.", true);
	}

	private void checkSignalDisplayOptions(SimulinkModel model) {
		checkDisplayOption(model.getParameter("ShowPortDataTypes"), "off",
				"Options Alias Data Types and/or Base Data Types are enabled",
				"In Debug > Information Overlays, disable Base Data Types and Alias Data Types.", true);

		checkDisplayOption(model.getParameter("ShowStorageClass"), "off", "Option Storage Class is enabled",
				"In context menu of the model, disable \"Other Displays\">\"Signals & Ports\">\"Storage Class\".", true);

		checkDisplayOption(model.getParameter("ShowLineDimensions"), "off", "Option Signal Dimensions is enabled",
				"In Debug > Information Overlays, disable Signal Dimensions.", true);

		checkDisplayOption(model.getParameter("ShowTestPointIcons"), "on", "Option for Log & Testpoint is disabled",
				"Enable TestPoint in Debug > Information Overlays.", true);

		checkDisplayOption(model.getParameter("ShowViewerIcons"), "on", "Option for Viewers is disabled",
				"Enable Logging & Viewers in Debug > Information Overlays.", true);

		// Passing false means a missing WideLines value is reported, because "on" is not the value
		// Simulink assumes when the parameter is absent.
		checkDisplayOption(model.getParameter("WideLines"), "on", "Option Nonscalar Signals is disabled",
				"Enable Debug > Information Overlays > Nonscalar Signals.", false);
	}

	/**
	 * expectedValueIsFactoryDefault tells whether an absent parameter already equals desiredValue;
	 * only then is null accepted without a finding.
	 */
	private void checkDisplayOption(String modelParameterValue, String desiredValue, String findingMessage, String recommendedAction, boolean expectedValueIsFactoryDefault) {
		if (expectedValueIsFactoryDefault && modelParameterValue == null) {
			// The value of the model parameter is not explicitly stored in the Simulink model (therefore it is the same as the default value that Simulink assumes) if:
			// - the user has not once explicitly changed the underlying setting (e.g. by clicking an option in the 'Information Overlay' menu) or
			// - the user has reverted the underlying setting to the default value (e.g. by re-clicking an option in the 'Information Overlay' menu that had already been clicked once)
			return;
		}

		// With null allowed through, equalsIgnoreCase(null) is false, so an absent non-default
		// setting yields a finding.
		if (!desiredValue.equalsIgnoreCase(modelParameterValue)) {
			buildFinding(findingMessage, buildLocation().forElement())
					.addFindingProperties(FindingPropertyList.singleton(RECOMMENDED_ACTION, recommendedAction))
					.createAndStore();
		}
	}

	/**
	 * Bus element ports are expected to have a black background; all other blocks black on white.
	 */
	private void checkBlockSettings(SimulinkBlock block) {
		// default color foreground and background for bus blocks
		if (SimulinkBusUtils.isBusElementPort(block)) {
			checkBlockSettings(block, "black", "black");
		} else {
			// default for normal blocks
			checkBlockSettings(block, "black", "white");
		}

		if (block.isOfType("SubSystem")) {
			// The canvas color of a subsystem is kept in its system section, not among the block
			// parameters.
			if (hasValueOtherThan(block.getSystemSectionParameter("ScreenColor"), "white")) {
				buildFinding("Subsystem uses non-standard Canvas Color", buildLocation().forSimulinkBlock(block))
						.addFindingProperties(
								FindingPropertyList.singleton(RECOMMENDED_ACTION,
										"Open the subsystem and set Canvas Color to white."))
						.createAndStore();
			}
		}
	}

	private void checkBlockSettings(SimulinkBlock block, String foregroundColor, String backgroundColor) {
		// All three settings produce at most one finding per block; the recommended action names
		// the colors expected for that block kind.
		if (hasValueOtherThan(block.getParameter("ForegroundColor"), foregroundColor)
				|| hasValueOtherThan(block.getParameter("BackgroundColor"), backgroundColor)
				|| hasValueOtherThan(block.getParameter("DropShadow"), "off")) {
			buildFinding("Block uses non-standard appearance settings", buildLocation().forSimulinkBlock(block))
					.addFindingProperties(
							FindingPropertyList.singleton(RECOMMENDED_ACTION, "Click the block and select Format. "
									+ "Set Background to " + backgroundColor + ", Foreground to " + foregroundColor
									+ ", and deselect Shadow."))
					.createAndStore();
		}
	}

	/**
	 * Convenience method for checking options.
	 */
	private static boolean hasValueOtherThan(String actualParameterValue, String expectedValue) {
		// An absent parameter is taken as the default and never reported; comparison ignores case,
		// so "White" matches "white".
		return actualParameterValue != null && !expectedValue.equalsIgnoreCase(actualParameterValue);
	}

	/**
	 * Util function to check if a block or subsystem is excluded from the check.
	 * SourceType is only considered if block is of type Reference.
	 */
	private boolean isExcluded(SimulinkBlock block) {
		// Uses the source type for Reference blocks, so exclusions written as library block types
		// also apply to linked instances.
		String blockType = SimulinkUtils.getTypeOrSourceType(block);
		return blocksExcludedFromAppearanceSettingsCheck.contains(blockType);
	}

}
