package eu.galriro.check.simulink.naming_conventions;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.simulink.ESimulinkNameCheckType;
import eu.galriro.check.simulink.SimulinkNameChecker;

import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.datahandler.simulink.SimulinkBlockNameUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Checks Simulink basic block names according to JMAAB rule JC-0231.
 */
@Check(id = "cqse.jmaab.jc_0231", languages = ELanguage.SIMULINK)
public class SimulinkBlockNamesCheck extends CheckImplementationBase {

	/** Option to specify whether non-alphanumeric characters in basic block names are disallowed. */
	@CheckOption(name = "Disallow non-alphanumeric characters in basic block names",
			description = "If set, basic block names that do not consist of single-byte alphanumeric characters (a-z, A-Z, 0-9) are disallowed.")
	private boolean disallowNonAlphanumericCharacters = true;

	/** Option to specify whether basic block names starting with digits are disallowed. */
	@CheckOption(name = "Disallow leading numbers in basic block names",
			description = "If set, basic block names starting with digits are disallowed.")
	private boolean disallowStartWithNumbers = true;

	/** Option to specify whether basic block names with consecutive underscores are disallowed. */
	@CheckOption(name = "Disallow consecutive underscores in basic block names",
			description = "If set, basic block names with consecutive underscores (e.g. '__') are disallowed.")
	private boolean disallowConsecutiveUnderscores = true;

	/** Option to specify whether basic block names starting with underscores are disallowed. */
	@CheckOption(name = "Disallow leading underscores in basic block names",
			description = "If set, basic block names starting with underscores are disallowed.")
	private boolean disallowStartWithUnderscore = true;

	/** Option to specify whether basic block names ending with underscores are disallowed. */
	@CheckOption(name = "Disallow trailing underscores in basic block names",
			description = "If set, basic block names ending with underscores are disallowed.")
	private boolean disallowEndWithUnderscore = true;

	/** Option to specify whether reserved MATLAB keywords are disallowed for basic block names. */
	@CheckOption(name = "Disallow basic block names as reserved MATLAB keywords",
			description = "If set, basic block names matching reserved MATLAB keywords are disallowed.")
	private boolean disallowReservedMatlabKeyword = true;

	/** Option to specify whether MATLAB function names are disallowed for basic block names. */
	@CheckOption(name = "Disallow basic block names as MATLAB function names",
			description = "If set, basic block names matching MATLAB function names are disallowed.")
	private boolean disallowReservedMatlabFunctionName = false;

	/** Option to specify a list of whitelisted basic block names. */
	@CheckOption(name = "Whitelisted basic block names",
			description = "List of all basic block names that are explicitly allowed, separated by a comma. These names are ignored by this check.")
	private String whitelistedNames = "";

	/** Option to specify whether hidden block names are ignored. */
	@CheckOption(name = "Ignore hidden block names",
			description = "If set, hidden block names are not checked.")
	private boolean ignoreHiddenBlockNames = false;

	/** The recommended action used for names containing non-alphanumeric characters. */
	private static final FindingPropertyList RECOMMENDED_ACTION_ALPHANUMERIC_CHARACTERS = FindingPropertyList.singleton("Recommended Action",
			"Remove all non-alphanumeric characters from the block name.");

	/** The recommended action used for name starting with a number. */
	private static final FindingPropertyList RECOMMENDED_ACTION_NO_NUMBERS_AT_START = FindingPropertyList.singleton("Recommended Action",
			"Remove numbers at the start of the block name.");

	/** The recommended action used for name with multiple consecutive underscores. */
	private static final FindingPropertyList RECOMMENDED_ACTION_CONSECUTIVE_UNDERSCORES = FindingPropertyList.singleton("Recommended Action",
			"Remove all consecutive underscores from the block name.");

	/** The recommended action used for name starting with or ending with an underscore. */
	private static final FindingPropertyList RECOMMENDED_ACTION_NO_UNDERSCORES_AT_START_OR_END = FindingPropertyList.singleton("Recommended Action",
			"Remove all underscores at the start and end of the block name.");

	/** The recommended action used for name containing a Matlab function name. */
	private static final FindingPropertyList RECOMMENDED_ACTION_MATLAB_FUNCTION = FindingPropertyList.singleton("Recommended Action",
			"Change the block name so that it is not  a MATLAB function name.");

	/** The recommended action used for name containing a reserved Matlab keyword. */
	private static final FindingPropertyList RECOMMENDED_ACTION_RESERVED_KEYWORD= FindingPropertyList.singleton("Recommended Action",
			"Change the block name so that it is not a restricted MATLAB keyword.");

	/** Performs the check logic for this check. */
	@Override
	public void execute() {
		// A missing model means there are no blocks to check.
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			return;
		}

		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {

			// Ports, subsystems, library explorer names and the model root are excluded; see
			// ignoreBlock.
			if (ignoreBlock(block)) {
				continue;
			}

			// The plain block name is checked, while the pretty name is used only in messages.
			String blockName = block.getName();

			// Create name check types set from configurations
			Set<ESimulinkNameCheckType> typesToCheck = SimulinkNameChecker.createTypesToCheckSetFromConfigurations(
					disallowNonAlphanumericCharacters, disallowStartWithNumbers, disallowConsecutiveUnderscores,
					disallowStartWithUnderscore, disallowEndWithUnderscore, disallowReservedMatlabKeyword,
					disallowReservedMatlabFunctionName);

			// Perform actual check logic
			List<ESimulinkNameCheckType> failedChecks = SimulinkNameChecker.checkName(blockName, typesToCheck,
					whitelistedNames);

			// Create findings for checks that have failed
			for (ESimulinkNameCheckType failedCheck : failedChecks) {
				// Each failed check produces its own finding with the recommended action for that
				// rule.
				createFindingFromNameCheckType(block, failedCheck);
			}
		}
	}

	/**
	 * Creates a finding for the given failed block name check.
	 *
	 * @param block The Simulink block.
	 * @param failedCheckType The type of failed Simulink name check.
	 */
	private void createFindingFromNameCheckType(SimulinkBlock block, ESimulinkNameCheckType failedCheckType) {
		// The pretty name is formatted as source code markup for display in the message.
		String prettyBlockName = MarkupUtils.formatAsSourceCode(block.getNamePretty());
		switch (failedCheckType) {
		case ALPHANUMERIC_CHARACTER_USAGE:
			String uncompliantCharactersFindingMessage = "Block " + prettyBlockName + " shall contain only letters, digits and underscores";
			buildFinding(uncompliantCharactersFindingMessage, buildLocation().forSimulinkBlock(block))
					.addFindingProperties(RECOMMENDED_ACTION_ALPHANUMERIC_CHARACTERS).createAndStore();
			break;
		case NAME_STARTS_WITH_NUMBER:
			String digitStartFindingMessage = "Block " + prettyBlockName + " shall not start with a digit";
			buildFinding(digitStartFindingMessage, buildLocation().forSimulinkBlock(block))
					.addFindingProperties(RECOMMENDED_ACTION_NO_NUMBERS_AT_START).createAndStore();
			break;
		case CONSECUTIVE_UNDERSCORES_USAGE:
			String consecutiveUnderscoreFindingMessage = "Block " + prettyBlockName + " shall not have consecutive underscores";
			buildFinding(consecutiveUnderscoreFindingMessage, buildLocation().forSimulinkBlock(block))
					.addFindingProperties(RECOMMENDED_ACTION_CONSECUTIVE_UNDERSCORES).createAndStore();
			break;
		case NAME_STARTS_WITH_UNDERSCORE:
			String startUnderscoreFindingMessage = "Block " + prettyBlockName + " shall not start with an underscore";
			// Leading and trailing underscore findings share one recommended action that covers
			// both ends of the name.
			buildFinding(startUnderscoreFindingMessage, buildLocation().forSimulinkBlock(block))
					.addFindingProperties(RECOMMENDED_ACTION_NO_UNDERSCORES_AT_START_OR_END).createAndStore();
			break;
		case NAME_ENDS_WITH_UNDERSCORE:
			String endUnderscoreFindingMessage = "Block " + prettyBlockName + " shall not end with an underscore";
			buildFinding(endUnderscoreFindingMessage, buildLocation().forSimulinkBlock(block))
					.addFindingProperties(RECOMMENDED_ACTION_NO_UNDERSCORES_AT_START_OR_END).createAndStore();
			break;
		case NAME_IS_MATLAB_FUNCTION_NAME:
			String matlabFunctionNameFindingMessage = "Block " + prettyBlockName + " shall not be a MATLAB function name";
			buildFinding(matlabFunctionNameFindingMessage, buildLocation().forSimulinkBlock(block)).addFindingProperties(RECOMMENDED_ACTION_MATLAB_FUNCTION)
					.createAndStore();
			break;
		case NAME_IS_RESERVED_MATLAB_KEYWORD:
			String matlabReservedKeywordFindingMessage = "Block " + prettyBlockName + " shall not be a reserved MATLAB keyword";
			buildFinding(matlabReservedKeywordFindingMessage, buildLocation().forSimulinkBlock(block)).addFindingProperties(RECOMMENDED_ACTION_RESERVED_KEYWORD)
					.createAndStore();
			break;
		// Check types not listed above produce no finding.
		default:
			// intentionally left blank
			break;
		}
	}

	/**
	 * Checks whether to ignore a block.
	 * @param block the block in question.
	 * @return whether this block should be excluded from name checking.
	 */
	private boolean ignoreBlock(SimulinkBlock block) {
		// A block counts as a subsystem either by its own type or by its source type, so both are
		// tested.
		return SimulinkUtils.isInport(block) || SimulinkUtils.isOutport(block) || block.isOfType("SubSystem")
				|| block.isOfSourceType("SubSystem") || SimulinkBlockNameUtils.hasNameUsedByLibraryExplorer(block)
				|| (ignoreHiddenBlockNames && !block.hasVisibleName())
				// A block without parent is ignored when its name is "$bdroot" or equals the model's name.
				|| (block.getParent() == null && ("$bdroot".equals(block.getName()) || block.getName().equals(block.getModel().getName())));
	}

}
