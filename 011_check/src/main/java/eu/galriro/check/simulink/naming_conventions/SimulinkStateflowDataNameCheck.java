/*
 * Applies configurable naming rules to the data names declared on each Stateflow chart in a model.
 * execute walks all blocks depth-first and hands every Stateflow block's chart to
 * checkStateflowChart. That method asks SimulinkNameChecker which rules each data name fails,
 * using the rule set built from the boolean options and the comma-separated whitelist. Every
 * failed rule becomes a finding with a rule-specific message, placed at the Stateflow block and
 * carrying RECOMMENDED_ACTION.
 */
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
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * Unlike the length checks here, this check declares no phases and reads nothing but the model of
 * the current file.
 */
@Check(id = "cqse.jmaab.jc_0795", languages = { ELanguage.SIMULINK })
public class SimulinkStateflowDataNameCheck extends CheckImplementationBase {

	/** {@link FindingPropertyList} used to show a recommended action. */
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList
			.singleton("Recommended Action", "Modify the data name so that it does not use underscores "
					+ "at the beginning or the end, contain consecutive underscores "
					+ "or consist merely of a Matlab keyword.");

	/** {@link CheckOption} for option disallowNonAlphanumericCharacters. */
	@CheckOption(name = "Disallow non-alphanumeric characters in stateflow data names", description = "If set, stateflow "
			+ "data names that do not consist of single-byte alphanumeric characters (a-z, A-Z, 0-9) are disallowed.")
	private boolean disallowNonAlphanumericCharacters = true;
	/** {@link CheckOption} for option disallowStartWithNumbers. */
	@CheckOption(name = "Disallow leading numbers in stateflow data names", description = "If set, "
			+ "stateflow data names starting with digits are disallowed.")
	private boolean disallowStartWithNumbers = true;

	/** {@link CheckOption} for option disallowConsecutiveUnderscores. */
	@CheckOption(name = "Disallow consecutive underscores in stateflow data names", description = "If set, "
			+ "stateflow data names with consecutive underscores (e.g. '__') are disallowed.")
	private boolean disallowConsecutiveUnderscores = true;

	/** {@link CheckOption} for option disallowStartWithUnderscore. */
	@CheckOption(name = "Disallow leading underscores in stateflow data names", description = "If set, "
			+ "stateflow data names starting with underscores are disallowed.")
	private boolean disallowStartWithUnderscore = true;

	/** {@link CheckOption} for option disallowEndWithUnderscore. */
	@CheckOption(name = "Disallow trailing underscores in stateflow data names", description = "If set, "
			+ "stateflow data names ending with underscores are disallowed.")
	private boolean disallowEndWithUnderscore = true;

	/** {@link CheckOption} for option disallowReservedMatlabKeyword. */
	@CheckOption(name = "Disallow stateflow data names as reserved MATLAB keywords", description = "If set, "
			+ "stateflow data names matching reserved MATLAB keywords are disallowed.")
	private boolean disallowReservedMatlabKeyword = true;

	/** {@link CheckOption} for option disallowMatlabFunctionName. */
	@CheckOption(name = "Disallow stateflow data names as MATLAB function names", description = "If set, "
			+ "stateflow data names matching MATLAB function names are disallowed.")
	private boolean disallowMatlabFunctionName = false;

	/** {@link CheckOption} for option whitelistedNames */
	@CheckOption(name = "Whitelisted stateflow data names", description = "List of all stateflow data names that"
			+ " are explicitly allowed, separated by a comma. These names are ignored by this check.")
	private String whitelistedNames = "";

	@Override
	public void execute() {
		Optional<SimulinkModel> optionalSimulinkModel = context.getSimulinkContext().getSimulinkModelForModelFile();

		// A file without a model, such as a data dictionary, ends the check with no findings.
		if (optionalSimulinkModel.isEmpty()) {
			return;
		}

		SimulinkModel model = optionalSimulinkModel.get();

		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			// Blocks that are not Stateflow blocks are skipped. Each Stateflow block contributes
			// exactly one chart.
			if (block instanceof StateflowBlock) {
				StateflowBlock stateflowBlock = (StateflowBlock) block;
				StateflowChart chart = stateflowBlock.getChart();

				checkStateflowChart(chart, stateflowBlock);
			}
		}

	}

	/** Checks the given Stateflow Chart. */
	private void checkStateflowChart(StateflowChart chart, StateflowBlock block) {
		// Only data declared on the chart itself is read here, not data declared on states inside
		// it. A name listed twice is checked twice and can produce duplicate findings.
		List<String> dataNames = StateflowUtils.extractDataNames(chart.getData());
		for (String dataName : dataNames) {
			// The rule set depends only on the option fields, so it is the same for every name in
			// the run. Turning an option off removes its rule and so removes its findings.
			Set<ESimulinkNameCheckType> typesToCheck = SimulinkNameChecker.createTypesToCheckSetFromConfigurations(
					disallowNonAlphanumericCharacters, disallowStartWithNumbers, disallowConsecutiveUnderscores,
					disallowStartWithUnderscore, disallowEndWithUnderscore, disallowReservedMatlabKeyword,
					disallowMatlabFunctionName);
			// The whitelist string is passed unchanged, so splitting it and matching names happens
			// inside checkName. One name can fail several rules, for example a name that starts
			// with an underscore and also contains a double underscore, giving two findings.
			List<ESimulinkNameCheckType> failedChecks = SimulinkNameChecker.checkName(dataName, typesToCheck,
					whitelistedNames);
			for (ESimulinkNameCheckType failedCheck : failedChecks) {
				// Each failed rule yields its own finding, all located at the enclosing block
				// rather than at the data item.
				createFindingFromNameCheckType(dataName, failedCheck, block);
			}
		}
	}

	/**
	 * Creates a finding for the given dataName from the given nameCheckType if the
	 * name failed the check.
	 */
	private void createFindingFromNameCheckType(String dataName, ESimulinkNameCheckType failedCheckType,
			SimulinkBlock block) {
		// The name is formatted once and reused, so every message shows it in the same source-code
		// style.
		String formattedDataName = MarkupUtils.formatAsSourceCode(dataName);
		// Only the five rule types listed below create a finding. Any other type returned by
		// checkName reaches default and is silently dropped.
		switch (failedCheckType) {
		case CONSECUTIVE_UNDERSCORES_USAGE:
			// MessageFormat replaces {0} with the formatted name. Each case differs only in its
			// sentence; the location and RECOMMENDED_ACTION are identical.
			buildFinding(MessageFormat.format("Stateflow chart data name {0} shall not contain consecutive underscores",
					formattedDataName), buildLocation().forSimulinkBlock(block))
					.addFindingProperties(RECOMMENDED_ACTION).createAndStore();
			break;
		case NAME_STARTS_WITH_UNDERSCORE:
			buildFinding(MessageFormat.format("Stateflow chart data name {0} shall not start with an underscore",
					formattedDataName), buildLocation().forSimulinkBlock(block))
					.addFindingProperties(RECOMMENDED_ACTION).createAndStore();
			break;
		case NAME_ENDS_WITH_UNDERSCORE:
			buildFinding(MessageFormat.format("Stateflow chart data name {0} shall not end with an underscore",
					formattedDataName), buildLocation().forSimulinkBlock(block))
					.addFindingProperties(RECOMMENDED_ACTION).createAndStore();
			break;
		case NAME_IS_RESERVED_MATLAB_KEYWORD:
			buildFinding(MessageFormat.format("Stateflow chart data name {0} shall not be a reserved MATLAB keyword",
					formattedDataName), buildLocation().forSimulinkBlock(block))
					.addFindingProperties(RECOMMENDED_ACTION).createAndStore();
			break;
		// This type can only be reported when disallowMatlabFunctionName is enabled, because that
		// option defaults to false.
		case NAME_IS_MATLAB_FUNCTION_NAME:
			buildFinding(MessageFormat.format("Stateflow chart data name {0} shall not be a MATLAB function name",
					formattedDataName), buildLocation().forSimulinkBlock(block))
					.addFindingProperties(RECOMMENDED_ACTION).createAndStore();
			break;
		// Reached for types without a message here, so those failures leave no trace in the
		// results.
		default:
			break;
		}
	}

}
