/*
 * For every block visited depth-first, reads the layout orientation and requires NameLocation
 * "right" for UP and DOWN and "bottom" for every other orientation. A block whose name is hidden
 * is skipped while ignoreHiddenBlockNames is true. Each mismatch yields one finding whose message
 * and recommended action are formatted with the required placement phrase. A block with no
 * NameLocation value is never reported.
 */
package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.text.MessageFormat;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.datahandler.EOrientation;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * This Check ensures that block names are shown to the right of the block for
 * block orientations 'DOWN' and 'UP', and below the block for all other
 * orientations.
 */
@Check(id = "cqse.maab.db_0142", languages = ELanguage.SIMULINK)
public class SimulinkBlockNamesPositionCheck extends CheckImplementationBase {

	/**
	 * Slot {0} receives the placement phrase, "right of" or "below", as passed to
	 * checkNameLocation.
	 */
	private static final String RECOMMENDED_ACTION_MESSAGE = "Adjust the position of the block name so that it appears {0} the block.";

	// @formatter:off
	@CheckOption(name = "Ignore hidden block names", description =  "If set, hidden block names are not checked.")
	private boolean ignoreHiddenBlockNames = true;
	// @formatter:on

	@Override
	public void execute() {
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			return;
		}

		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {

			// With the default of true, blocks whose names are hidden are skipped; set to false,
			// they are checked as well.
			if (ignoreHiddenBlockNames && !block.hasVisibleName()) {
				continue;
			}

			EOrientation orientation = block.obtainBlockLayoutData().getOrientation();
			// For example, a LEFT or RIGHT orientation falls to the else branch and must use
			// "bottom", with the phrase "below".
			if (EOrientation.DOWN == orientation || EOrientation.UP == orientation) {
				checkNameLocation(block, "right", "right of");
			} else {
				checkNameLocation(block, "bottom", "below");
			}
		}

	}

	private void checkNameLocation(SimulinkBlock block, String allowedNameLocation, String messageText) {
		// The comparison is case-sensitive, and a null NameLocation produces no finding.
		String nameLocation = block.getParameter("NameLocation");
		if (null != nameLocation && !allowedNameLocation.equals(nameLocation)) {

			// The orientation is read again only to word the message, as the lowercased enum name;
			// for example UP becomes "up".
			String orientation = block.obtainBlockLayoutData().getOrientation().toString().toLowerCase();
			// For an UP block this gives "Block name must be shown right of the block since the
			// orientation of the block is `up`".
			String message = MessageFormat.format(
					"Block name must be shown {0} the block since the orientation of the block is `{1}`", messageText,
					orientation);
			FindingPropertyList recommendedAction = FindingPropertyList.singleton("Recommended Action",
					MessageFormat.format(RECOMMENDED_ACTION_MESSAGE, messageText));

			buildFinding(message, buildLocation().forSimulinkBlock(block))
					.addFindingProperties(recommendedAction)
					.createAndStore();
		}
	}
}
