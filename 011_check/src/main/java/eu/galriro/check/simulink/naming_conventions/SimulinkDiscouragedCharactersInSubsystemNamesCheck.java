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

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Detects subsystem names that match conventions that are not recommended, such as starting with underscores or digits.
 */
@Check(id = "cqse.maab.jc_0201", languages = ELanguage.SIMULINK)
public class SimulinkDiscouragedCharactersInSubsystemNamesCheck extends CheckImplementationBase {

	/** Finding properties for various finding types */
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
			"Modify the Subsystem block name so that it does not start with a digit or an underscore, end with an underscore, "
					+ "have more than one consecutive underscore or consist of either a restricted keyword or MATLAB function name.");

	private static final String FINDING_MESSAGE_INVALID_CHARACTERS = "Subsystem name shall contain only letters, digits, and underscores";
	private static final String FINDING_MESSAGE_STARTS_WITH_DIGIT = "Subsystem name starts with a digit";
	private static final String FINDING_MESSAGE_STARTS_WITH_UNDERSCORE = "Subsystem name starts with an underscore";
	private static final String FINDING_MESSAGE_ENDS_WITH_UNDERSCORE = "Subsystem name ends with an underscore";
	private static final String FINDING_MESSAGE_CONTAINS_CONSECUTIVE_UNDERSCORES = "Subsystem name contains consecutive underscores";
	private static final String FINDING_MESSAGE_RESERVED_KEYWORD = "Subsystem name is a reserved MATLAB keyword";
	private static final String FINDING_MESSAGE_FUNCTION_NAME = "Subsystem name is a MATLAB function name";

	/** Configurations: what kind of characters are allowed */
	@CheckOption(name = "Disallow non-alphanumeric characters in subsystem names", description = "If set, subsystem names that do not consist of single-byte alphanumeric characters (a-z, A-Z, 0-9) are disallowed.")
	private boolean disallowNonAlphanumericCharacters = true;

	@CheckOption(name = "Disallow leading numbers in subsystem names", description = "If set, subsystem names starting with digits are disallowed.")
	private boolean disallowStartWithNumbers = true;

	@CheckOption(name = "Disallow consecutive underscores in subsystem names", description = "If set, subsystem names with consecutive underscores (e.g. '__') are disallowed.")
	private boolean disallowConsecutiveUnderscores = true;

	@CheckOption(name = "Disallow leading underscores in subsystem names", description = "If set, subsystem names starting with underscores are disallowed.")
	private boolean disallowStartWithUnderscore = true;

	@CheckOption(name = "Disallow trailing underscores in subsystem names", description = "If set, subsystem names ending with underscores are disallowed.")
	private boolean disallowEndWithUnderscore = true;

	@CheckOption(name = "Disallow subsystem names as reserved MATLAB keywords", description = "If set, subsystem names matching reserved MATLAB keywords are disallowed.")
	private boolean disallowReservedMatlabKeyword = true;

	@CheckOption(name = "Disallow subsystem names as MATLAB function names", description = "If set, subsystem names matching MATLAB function names are disallowed.")
	private boolean disallowMatlabFunctionName = true;

	/** Configurations: list of whitelisted names */
	@CheckOption(name = "Whitelisted subsystem names", description = "List of all subsystem names that are explicitly allowed, separated by a comma. These names are ignored by this check. "
			+ "Can be used to allow the usage of certain reserved keywords")
	private String whitelistedNames = "";

	/** Configurations: check rules related to virtual subsystems and hidden names */
	@CheckOption(name = "Check virtual subsystems", description = "If set, virtual subsystems are also being checked.")
	private boolean checkVirtual = true;

	/**
	 * Defaults to false, so hidden subsystem names are checked unless this option is set.
	 */
	@CheckOption(name = "Ignore hidden subsystem names", description = "If set, hidden subsystem names are not checked.")
	private boolean ignoreHiddenSubsystemNames = false;

	@Override
	public void execute() {
		// Without a Simulink model for this file, the check returns without creating findings.
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			return;
		}

		// Blocks are visited depth first. Each block not ignored is checked once.
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			// Non-subsystems are filtered here, before any name check, so only subsystem blocks
			// can produce findings.
			if (ignoreBlock(block)) {
				continue;
			}
			// A subsystem with a default name still reaches this call but is skipped inside it.
			checkIfNameIsValid(block);
		}
	}

	/**
	 * Determines whether the given block name is valid
	 */
	private void checkIfNameIsValid(SimulinkBlock block) {
		// If block has a default name, there is no need to check it
		if (block.hasDefaultName()) {
			// A default-named subsystem produces no findings, even if the default name would fail
			// a rule.
			return;
		}

		// Determine which checks are configured
		Set<ESimulinkNameCheckType> typesToCheck = SimulinkNameChecker.createTypesToCheckSetFromConfigurations(
				disallowNonAlphanumericCharacters, disallowStartWithNumbers, disallowConsecutiveUnderscores,
				disallowStartWithUnderscore, disallowEndWithUnderscore, disallowReservedMatlabKeyword,
				disallowMatlabFunctionName);

		// Check the name of whether or not there are any errors
		List<ESimulinkNameCheckType> failedChecks = SimulinkNameChecker.checkName(block.getName(), typesToCheck,
				whitelistedNames);

		for (ESimulinkNameCheckType failedCheck : failedChecks) {
			createFindingFromNameCheckType(block, failedCheck);
		}
	}

	/**
	 * Translate a failed name check into a finding for the given block.
	 */
	private void createFindingFromNameCheckType(SimulinkBlock block, ESimulinkNameCheckType failedCheckType) {
		// Every case attaches the same RECOMMENDED_ACTION text. Only the message tells the failure
		// types apart.
		switch (failedCheckType) {
		case ALPHANUMERIC_CHARACTER_USAGE:
			buildFinding(FINDING_MESSAGE_INVALID_CHARACTERS, buildLocation().forSimulinkBlock(block))
					.addFindingProperties(RECOMMENDED_ACTION).createAndStore();
			break;
		case NAME_STARTS_WITH_NUMBER:
			buildFinding(FINDING_MESSAGE_STARTS_WITH_DIGIT, buildLocation().forSimulinkBlock(block))
					.addFindingProperties(RECOMMENDED_ACTION).createAndStore();
			break;
		case CONSECUTIVE_UNDERSCORES_USAGE:
			buildFinding(FINDING_MESSAGE_CONTAINS_CONSECUTIVE_UNDERSCORES, buildLocation().forSimulinkBlock(block))
					.addFindingProperties(RECOMMENDED_ACTION).createAndStore();
			break;
		case NAME_STARTS_WITH_UNDERSCORE:
			buildFinding(FINDING_MESSAGE_STARTS_WITH_UNDERSCORE, buildLocation().forSimulinkBlock(block))
					.addFindingProperties(RECOMMENDED_ACTION).createAndStore();
			break;
		case NAME_ENDS_WITH_UNDERSCORE:
			buildFinding(FINDING_MESSAGE_ENDS_WITH_UNDERSCORE, buildLocation().forSimulinkBlock(block))
					.addFindingProperties(RECOMMENDED_ACTION).createAndStore();
			break;
		case NAME_IS_MATLAB_FUNCTION_NAME:
			buildFinding(FINDING_MESSAGE_FUNCTION_NAME, buildLocation().forSimulinkBlock(block))
					.addFindingProperties(RECOMMENDED_ACTION).createAndStore();
			break;
		case NAME_IS_RESERVED_MATLAB_KEYWORD:
			buildFinding(FINDING_MESSAGE_RESERVED_KEYWORD, buildLocation().forSimulinkBlock(block))
					.addFindingProperties(RECOMMENDED_ACTION).createAndStore();
			break;
		}
	}

	/**
	 * Determines whether a given block should be ignored; a block is ignored if one of the following holds:
	 * 
	 * <ul>
	 * <li>the block is neither of type nor of source type SubSystem</li>
	 * <li>the block is a virtual subsystem and the check is configured not to check virtual subsystems</li>
	 * <li>the block name is hidden and the check is configured to ignore hidden names</li>
	 * </ul>
	 */
	private boolean ignoreBlock(SimulinkBlock block) {
		// A block counts as a subsystem if either its type or its source type is SubSystem. The
		// virtual and hidden-name filters then apply only when their options allow them.
		return (!block.isOfSourceType("SubSystem") && !block.isOfType("SubSystem"))
				|| (!checkVirtual && !SimulinkUtils.isNonVirtualSubsystem(block))
				|| (ignoreHiddenSubsystemNames && !block.hasVisibleName());
	}
}
