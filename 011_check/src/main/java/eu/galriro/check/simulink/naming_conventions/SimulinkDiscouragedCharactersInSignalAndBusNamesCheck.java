/*
 * Reports Simulink signal lines whose names break configurable naming rules. execute walks the
 * lines that the model of the current model file returns from getContainedLinesRecursively(false,
 * false). It skips unnamed lines and BusSelector outputs whose names start with "<", and hands
 * each remaining name to checkIfNameIsValid. That method turns the seven boolean options into a
 * set of rule types and lets SimulinkNameChecker.checkName test the name against them and the
 * whitelist. Each failed rule type then goes to createFindingFromNameCheckType, which stores one
 * finding at the line with a message and recommended action picked for that type.
 */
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
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkOutPort;

/**
 * Detects signal and bus names that contain discouraged characters.
 */
@Check(id = "cqse.jmaab.jc_0222", languages = ELanguage.SIMULINK)
public class SimulinkDiscouragedCharactersInSignalAndBusNamesCheck extends CheckImplementationBase {

	/**
	 * Configurations: what kind of characters are allowed
	 */
	@CheckOption(name = "Disallow non-alphanumeric characters in signal and bus names", description = "If set, signal and bus names that do not consist of single-byte alphanumeric characters (a-z, A-Z, 0-9) are disallowed.")
	private boolean disallowNonAlphanumericCharacters = true;

	/**
	 * Like the other six flags, this one only takes effect through its position in the argument
	 * list that checkIfNameIsValid passes to
	 * SimulinkNameChecker.createTypesToCheckSetFromConfigurations.
	 */
	@CheckOption(name = "Disallow leading numbers in signal and bus names", description = "If set, signal and bus names starting with digits are disallowed.")
	private boolean disallowStartWithNumbers = true;

	@CheckOption(name = "Disallow consecutive underscores in signal and bus names", description = "If set, signal and bus names with consecutive underscores (e.g. '__') are disallowed.")
	private boolean disallowConsecutiveUnderscores = true;

	@CheckOption(name = "Disallow leading underscores in signal and bus names", description = "If set, signal and bus names starting with underscores are disallowed.")
	private boolean disallowStartWithUnderscore = true;

	@CheckOption(name = "Disallow trailing underscores in signal and bus names", description = "If set, signal and bus names ending with underscores are disallowed.")
	private boolean disallowEndWithUnderscore = true;

	@CheckOption(name = "Disallow signal and bus names as reserved MATLAB keywords", description = "If set, signal and bus names matching reserved MATLAB keywords are disallowed.")
	private boolean disallowReservedMatlabKeyword = true;

	@CheckOption(name = "Disallow signal and bus names as MATLAB function names", description = "If set, signal and bus names matching MATLAB function names are disallowed.")
	private boolean disallowMatlabFunctionName = true;

	/**
	 * Configurations: list of whitelisted names
	 */
	@CheckOption(name = "Whitelisted signal and bus names", description = "List of all signal and bus names that are explicitly allowed, separated by a comma. "
			+ "These names are ignored by this check.")
	private String whitelistedNames = "";

	/** Finding properties for various finding types */
	private static final String FINDING_MESSAGE_ALPHANUMERIC_CHARACTER_USAGE = "Signal or bus name name shall contain only letters, digits, and underscores";
	/**
	 * Each recommended action is a single-entry property list under the key "Recommended Action",
	 * built once and attached to every finding of its rule type.
	 */
	private static final FindingPropertyList RECOMMENDED_ACTION_ALPHANUMERIC_CHARACTER_USAGE = FindingPropertyList
			.singleton("Recommended Action",
					"Adjust the signal or bus name to only contain alphanumeric characters and underscores.");

	private static final String FINDING_MESSAGE_STARTS_WITH_NUMBER = "Signal or bus name name starts with a digit";
	private static final String FINDING_MESSAGE_STARTS_WITH_UNDERSCORE = "Signal or bus name starts with an underscore";
	/**
	 * Shared by the leading-digit and leading-underscore findings, so changing this text changes
	 * both.
	 */
	private static final FindingPropertyList RECOMMENDED_ACTION_STARTS_WITH = FindingPropertyList.singleton(
			"Recommended Action", "Adjust the signal or bus name to only use alphabetic characters at the beginning.");

	private static final String FINDING_MESSAGE_ENDS_WITH_UNDERSCORE = "Signal or bus name ends with an underscore";
	private static final FindingPropertyList RECOMMENDED_ACTION_ENDS_WITH_UNDERSCORE = FindingPropertyList
			.singleton("Recommended Action", "Adjust the signal or bus name to not end with an underscore.");

	private static final String FINDING_MESSAGE_CONTAINS_CONSECUTIVE_UNDERSCORES = "Signal or bus name contains consecutive underscores";
	private static final FindingPropertyList RECOMMENDED_ACTION_CONTAINS_CONSECUTIVE_UNDERSCORES = FindingPropertyList
			.singleton("Recommended Action", "Adjust the signal or bus name to not use consecutive underscores.");

	private static final String FINDING_MESSAGE_RESERVED_KEYWORD = "Signal or bus name is a reserved MATLAB keyword";
	private static final String FINDING_MESSAGE_FUNCTION_NAME = "Signal or bus name is a MATLAB function name";
	/**
	 * Kept separate from the function-name action so each of the two findings gets its own advice
	 * text.
	 */
	private static final FindingPropertyList RECOMMENDED_ACTION_RESERVED_KEYWORD = FindingPropertyList.singleton(
			"Recommended Action", "Adjust the signal or bus name to not use a reserved keyword as the parameter name.");
	private static final FindingPropertyList RECOMMENDED_ACTION_FUNCTION_NAME = FindingPropertyList.singleton(
			"Recommended Action", "Adjust the signal or bus name to not use a MATLAB function name as the parameter name.");

	@Override
	public void execute() {
		// If there is no model for the file, ifPresent skips the body and the check reports
		// nothing.
		context.getSimulinkContext().getSimulinkModelForModelFile().ifPresent(model -> {
			for (SimulinkLine line : model.getContainedLinesRecursively(false, false)) {
				// Ignored lines are dropped before their name is read, so their names are never
				// checked, whatever the options say.
				if (isIgnoredLine(line)) {
					continue;
				}

				// A line without a name yields an empty Optional and is skipped; only named lines
				// can produce findings.
				line.getName().ifPresent(name -> checkIfNameIsValid(line, name));
			}
		});
	}

	/**
	 * Ignore lines coming from a bus selector block whose name starts with "&lt;".
	 */
	private static boolean isIgnoredLine(SimulinkLine line) {
		SimulinkOutPort srcPort = line.getSrcPort();

		// A line with no source port cannot come from a BusSelector, so it is checked normally.
		if (srcPort == null) {
			return false;
		}

		SimulinkBlock srcBlock = srcPort.getBlock();
		// Both conditions must hold: a BusSelector output named "<speed>" is skipped, while one
		// named "speed" is checked. Calling equals on the literal keeps a null block type from
		// throwing; it just gives false.
		return "BusSelector".equals(srcBlock.getType()) && line.getName().filter(n -> n.startsWith("<")).isPresent();
	}

	/**
	 * The set of rule types is rebuilt from the option fields on every call, one call per named
	 * line. The seven flags go in by position and are all boolean, so swapping two arguments still
	 * compiles and maps an option to the wrong rule.
	 */
	private void checkIfNameIsValid(SimulinkLine line, String name) {
		// Determine which checks are configured
		Set<ESimulinkNameCheckType> typesToCheck = SimulinkNameChecker.createTypesToCheckSetFromConfigurations(
				disallowNonAlphanumericCharacters, disallowStartWithNumbers, disallowConsecutiveUnderscores,
				disallowStartWithUnderscore, disallowEndWithUnderscore, disallowReservedMatlabKeyword,
				disallowMatlabFunctionName);

		// Check the name of whether or not there are any errors
		List<ESimulinkNameCheckType> failedChecks = SimulinkNameChecker.checkName(name, typesToCheck, whitelistedNames);

		// Each entry in the list becomes its own finding, so if checkName reports both a leading
		// and a trailing underscore for one name, that line gets two findings.
		for (ESimulinkNameCheckType failedCheck : failedChecks) {
			createFindingFromNameCheckType(failedCheck, line);
		}
	}

	/**
	 * Translate a failed name check into a finding for the given line.
	 */
	private void createFindingFromNameCheckType(ESimulinkNameCheckType checkType, SimulinkLine line) {
		// The switch has no default branch: a rule type not named in a case produces no finding.
		switch (checkType) {
		case ALPHANUMERIC_CHARACTER_USAGE:
			// Every case locates the finding at the whole line via forSimulinkLine and stores it
			// at once with createAndStore.
			buildFinding(FINDING_MESSAGE_ALPHANUMERIC_CHARACTER_USAGE, buildLocation().forSimulinkLine(line))
					.addFindingProperties(RECOMMENDED_ACTION_ALPHANUMERIC_CHARACTER_USAGE).createAndStore();
			break;
		case NAME_STARTS_WITH_NUMBER:
			buildFinding(FINDING_MESSAGE_STARTS_WITH_NUMBER, buildLocation().forSimulinkLine(line))
					.addFindingProperties(RECOMMENDED_ACTION_STARTS_WITH).createAndStore();
			break;
		// Reuses the leading-digit recommended action, since both ask for a letter at the start.
		case NAME_STARTS_WITH_UNDERSCORE:
			buildFinding(FINDING_MESSAGE_STARTS_WITH_UNDERSCORE, buildLocation().forSimulinkLine(line))
					.addFindingProperties(RECOMMENDED_ACTION_STARTS_WITH).createAndStore();
			break;
		case NAME_ENDS_WITH_UNDERSCORE:
			buildFinding(FINDING_MESSAGE_ENDS_WITH_UNDERSCORE, buildLocation().forSimulinkLine(line))
					.addFindingProperties(RECOMMENDED_ACTION_ENDS_WITH_UNDERSCORE).createAndStore();
			break;
		case CONSECUTIVE_UNDERSCORES_USAGE:
			buildFinding(FINDING_MESSAGE_CONTAINS_CONSECUTIVE_UNDERSCORES, buildLocation().forSimulinkLine(line))
					.addFindingProperties(RECOMMENDED_ACTION_CONTAINS_CONSECUTIVE_UNDERSCORES).createAndStore();
			break;
		// Function-name and keyword failures each have their own message and recommended action.
		case NAME_IS_MATLAB_FUNCTION_NAME:
			buildFinding(FINDING_MESSAGE_FUNCTION_NAME, buildLocation().forSimulinkLine(line))
					.addFindingProperties(RECOMMENDED_ACTION_FUNCTION_NAME).createAndStore();
			break;
		case NAME_IS_RESERVED_MATLAB_KEYWORD:
			buildFinding(FINDING_MESSAGE_RESERVED_KEYWORD, buildLocation().forSimulinkLine(line))
					.addFindingProperties(RECOMMENDED_ACTION_RESERVED_KEYWORD).createAndStore();
			break;
		}
	}

}
