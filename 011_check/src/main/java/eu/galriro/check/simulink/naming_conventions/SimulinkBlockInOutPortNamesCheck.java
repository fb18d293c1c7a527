package eu.galriro.check.simulink.naming_conventions;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.simulink.ESimulinkNameCheckType;
import eu.galriro.check.simulink.SimulinkNameChecker;

import java.text.MessageFormat;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkBusUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** JMAAB rule JC-0211:
 * Simulink inport and outport names must not contain digits at the start,
 * must not contain consecutive underscores,
 * and must not contain underscores at end and start. */
@Check(id = "cqse.jmaab.jc_0211", languages = {ELanguage.SIMULINK })
public class SimulinkBlockInOutPortNamesCheck extends CheckImplementationBase {

	/** The recommended action for incorrect names. */
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
			"Modify the inport or outport block name so that it does not start "
					+ "with a digit or an underscore, end with an underscore, "
					+ "have more than one consecutive underscore or consist of either "
					+ "a restricted keyword or MATLAB function name.");

	/** Option to specify whether non-alphanumeric characters in inport and outport names are disallowed. */
	@CheckOption(name = "Disallow non-alphanumeric characters in inport and outport names",
			description = "If set, inport and outport names that do not consist of single-byte alphanumeric characters (a-z, A-Z, 0-9) are disallowed.")
	private boolean disallowNonAlphanumericCharacters = true;

	/** Option to specify whether inport and outport names starting with digits are disallowed. */
	@CheckOption(name = "Disallow leading numbers in inport and outport names",
			description = "If set, inport and outport names starting with digits are disallowed.")
	private boolean disallowStartWithNumbers = true;

	/** Option to specify whether inport and outport names with consecutive underscores are disallowed. */
	@CheckOption(name = "Disallow consecutive underscores in inport and outport names",
			description = "If set, inport and outport names with consecutive underscores (e.g. '__') are disallowed.")
	private boolean disallowConsecutiveUnderscores = true;

	/** Option to specify whether inport and outport names starting with underscores are disallowed. */
	@CheckOption(name = "Disallow leading underscores in inport and outport names",
			description = "If set, inport and outport names starting with underscores are disallowed.")
	private boolean disallowStartWithUnderscore = true;

	/** Option to specify whether inport and outport names ending with underscores are disallowed. */
	@CheckOption(name = "Disallow trailing underscores in inport and outport names",
			description = "If set, inport and outport names ending with underscores are disallowed.")
	private boolean disallowEndWithUnderscore = true;

	/** Option to specify whether reserved MATLAB keywords are disallowed for inport and outport names. */
	@CheckOption(name = "Disallow reserved MATLAB keywords in inport and outport names",
			description = "If set, inport and outport names matching reserved MATLAB keywords are disallowed.")
	private boolean disallowReservedMatlabKeyword = true;

	/** Option to specify whether MATLAB function names are disallowed for inport and outport names. */
	@CheckOption(name = "Disallow MATLAB function names in inport and outport names",
			description = "If set, inport and outport names matching MATLAB function names are disallowed.")
	private boolean disallowMatlabFunctionName = false;

	/** Option to specify a list of whitelisted inport and outport names. */
	@CheckOption(name = "Whitelisted inport and outport names",
			description = "List of all inport and outport names that are explicitly allowed, separated by a comma. These names are ignored by this check.")
	private String whitelistedNames = "";

	/** Performs the check logic for this check. */
	@Override
	public void execute() {
		// Without a Simulink model for the current file there is nothing to check, so the check
		// ends without findings.
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			return;
		}

		// Every block in the model is visited depth first, so ports inside nested subsystems are
		// checked as well as top-level ones.
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			// The block type is read before filtering so the finding messages can name it, e.g.
			// "Inport block ..." or "Outport block ...".
			String blockType = block.getType();

			// Only inport and outport blocks are checked here; every other block type is left to
			// the basic block name check.
			if (!SimulinkUtils.isInport(block) && !SimulinkUtils.isOutport(block)) {
				continue;
			}

			String portName;
			// For a bus element port the checked name is the interface port name from
			// "InterfaceData.PortName", not the block name, because that is the name the port is
			// shown under.
			if (SimulinkBusUtils.isBusElementPort(block)) {
				portName = block.getParameter("InterfaceData.PortName");
			} else {
				portName = block.getName();
			}

			// Create name check types set from configurations
			Set<ESimulinkNameCheckType> typesToCheck = SimulinkNameChecker.createTypesToCheckSetFromConfigurations(
					disallowNonAlphanumericCharacters, disallowStartWithNumbers, disallowConsecutiveUnderscores,
					disallowStartWithUnderscore, disallowEndWithUnderscore, disallowReservedMatlabKeyword,
					disallowMatlabFunctionName);

			// Perform actual check logic
			List<ESimulinkNameCheckType> failedChecks = SimulinkNameChecker.checkName(portName, typesToCheck,
					whitelistedNames);

			// Create findings for checks that have failed
			for (ESimulinkNameCheckType failedCheck : failedChecks) {
				// One failed name check yields one finding, so a single name can get several
				// findings, e.g. "_1a_" fails the leading underscore and trailing underscore
				// checks.
				createFindingFromNameCheckType(block, blockType, failedCheck);
			}
		}
	}

	/**
	 * Creates a finding for the given failed block name check.
	 *
	 * @param block The Simulink block.
	 * @param blockType The Simulink block type.
	 * @param failedCheckType The type of failed Simulink name check.
	 */
	private void createFindingFromNameCheckType(SimulinkBlock block, String blockType,
			ESimulinkNameCheckType failedCheckType) {
		// The pretty name is wrapped as source code markup so that it stands out in the finding
		// message.
		String prettyBlockName = MarkupUtils.formatAsSourceCode(block.getNamePretty());
		// Placeholders are the block type, the formatted block name and the rule text, e.g.
		// "Inport block `x_` shall not end with an underscore".
		String findingMessageFormat = "{0} block {1} {2}";

		switch (failedCheckType) {
		case ALPHANUMERIC_CHARACTER_USAGE:
			// All findings of this check share one recommended action, since it covers every
			// naming rule at once.
			String uncompliantCharactersFindingMessage = MessageFormat.format(findingMessageFormat,
					blockType, prettyBlockName, "shall contain only letters, digits and underscores");
			buildFinding(uncompliantCharactersFindingMessage, buildLocation().forSimulinkBlock(block))
					.addFindingProperties(RECOMMENDED_ACTION).createAndStore();
			break;
		case NAME_STARTS_WITH_NUMBER:
			String digitStartFindingMessage = MessageFormat.format(findingMessageFormat, blockType, prettyBlockName,
					"shall not start with a digit");
			buildFinding(digitStartFindingMessage, buildLocation().forSimulinkBlock(block))
					.addFindingProperties(RECOMMENDED_ACTION).createAndStore();
			break;
		case CONSECUTIVE_UNDERSCORES_USAGE:
			String consecutiveUnderscoreFindingMessage = MessageFormat.format(findingMessageFormat,
					blockType, prettyBlockName, "shall not have consecutive underscores");
			buildFinding(consecutiveUnderscoreFindingMessage, buildLocation().forSimulinkBlock(block))
					.addFindingProperties(RECOMMENDED_ACTION).createAndStore();
			break;
		case NAME_STARTS_WITH_UNDERSCORE:
			String startUnderscoreFindingMessage = MessageFormat.format(findingMessageFormat,
					blockType, prettyBlockName, "shall not start with an underscore");
			buildFinding(startUnderscoreFindingMessage, buildLocation().forSimulinkBlock(block))
					.addFindingProperties(RECOMMENDED_ACTION).createAndStore();
			break;
		case NAME_ENDS_WITH_UNDERSCORE:
			String endUnderscoreFindingMessage = MessageFormat.format(findingMessageFormat,
					blockType, prettyBlockName, "shall not end with an underscore");
			buildFinding(endUnderscoreFindingMessage, buildLocation().forSimulinkBlock(block))
					.addFindingProperties(RECOMMENDED_ACTION).createAndStore();
			break;
		// Unlike the cases above, the MATLAB function and keyword messages do not use the format
		// string and say "Block" rather than the block type.
		case NAME_IS_MATLAB_FUNCTION_NAME:
			String matlabFunctionNameFindingMessage = "Block " + prettyBlockName
					+ " shall not be merely a MATLAB function name";
			buildFinding(matlabFunctionNameFindingMessage, buildLocation().forSimulinkBlock(block))
					.addFindingProperties(RECOMMENDED_ACTION).createAndStore();
			break;
		case NAME_IS_RESERVED_MATLAB_KEYWORD:
			String matlabReservedKeywordFindingMessage = "Block " + prettyBlockName
					+ " shall not be merely a reserved MATLAB keyword";
			buildFinding(matlabReservedKeywordFindingMessage, buildLocation().forSimulinkBlock(block))
					.addFindingProperties(RECOMMENDED_ACTION).createAndStore();
			break;
		// Any check type not listed above creates no finding.
		default:
			// Intentionally left blank.
			break;
		}
	}

}
