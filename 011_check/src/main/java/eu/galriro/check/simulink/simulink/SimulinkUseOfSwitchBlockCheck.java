package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.simulink.simulink.phases.SimulinkCheckFileReferencesResolver;
import eu.galriro.check.simulink.simulink.phases.SimulinkDataDictionaryLoadingPhase;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.simulink.builder.ISimulinkDataDictionaryEntry;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * This check detects usages of all {@code Switch} blocks which differ from the required "u2 ~= 0" condition and type of
 * the second port of {@code Switch} which is required to be a {@code boolean} based on the resolved model's ports data
 * types.
 */
@Check(id = "cqse.maab.jc_0141", languages = { ELanguage.SIMULINK })
public class SimulinkUseOfSwitchBlockCheck extends CheckImplementationBase {

	// Compared by exact string, so spacing matters: u2~=0 without spaces is reported even though
	// the message suggests that spelling.
	private static final String EXPECTED_CRITERIA_SETTING = "u2 ~= 0";
	private static final FindingPropertyList CRITERIA_RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action", "Use u2~=0 as block parameter.");

	private static final String CRITERIA_FINDING_MESSAGE = "Switch block parameter `Criteria for passing first input` shall be set to `u2~=0` but is %s";

	private static final String BOOLEAN_FINDING_MESSAGE = "Input type for the second port of the switch block shall be `boolean` but is %s";
	private static final FindingPropertyList BOOLEAN_RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action", "Set Boolean as data type of the control input.");

	@Override
	public void execute() {
		SimulinkModel simulinkModel = context.getSimulinkContext()
				.getSimulinkModelForModelFile().orElse(null);

		if (simulinkModel == null) {
			return;
		}

		SimulinkResolvedDataTypes resolvedDataTypes = context.getSimulinkContext()
				.getSimulinkOutputDataTypesForModelFile().orElse(null);

		if (resolvedDataTypes == null) {
			return;
		}

		List<SimulinkDataDictionary> dataDictionaries = new SimulinkCheckFileReferencesResolver(context)
				.getSimulinkDataDictionariesForModel(simulinkModel,
						context.accessPhaseResult(SimulinkDataDictionaryLoadingPhase.class));

		for (SimulinkBlock block : SimulinkUtils.listBlocksOfTypesDepthFirst(simulinkModel, Collections.singleton("Switch"), false, false)) {
			String criteria = block.getParameter("Criteria");
			// A missing Criteria parameter is null and also produces a finding.
			if (!EXPECTED_CRITERIA_SETTING.equals(criteria)) {
				buildFinding(String.format(CRITERIA_FINDING_MESSAGE, MarkupUtils.formatAsSourceCode(criteria)), buildLocation().forSimulinkBlock(block)).addFindingProperties(CRITERIA_RECOMMENDED_ACTION).createAndStore();
			}

			// Despite the name, this is the block feeding the second incoming line, i.e. the
			// control input.
			Optional<SimulinkBlock> switchCriteriaBlock = getPredecessorBlockAtFirstPort(block);
			if (switchCriteriaBlock.isEmpty()) {
				// The criteria check above has already run, so only the boolean type check is
				// skipped for such blocks.
				LogManager.getLogger().warn("Block " + block.getId() + " in " + context.getUniformPath() + " could not be checked. Seems to be a malformed switch block.");
				continue;
			}

			checkSecondPortInputType(resolvedDataTypes, block, switchCriteriaBlock.get(), dataDictionaries);
		}
	}

	/**
	 * Checks if the second port of the {@code Switch} has {@code boolean} data type. Otherwise checks whether the value
	 * of the feeding block is a {@code boolean} entry of the Simulink data dictionary.
	 */
	private void checkSecondPortInputType(SimulinkResolvedDataTypes resolvedDataTypes,
			SimulinkBlock block, SimulinkBlock switchCriteriaBlock, List<SimulinkDataDictionary> dataDictionaries) {
		String controlInputType = resolvedDataTypes.getInputDataType(block, "2");
		// Null means the type could not be resolved at all and is only logged; NOT_CONNECTED and
		// Unknown are skipped silently.
		if (controlInputType == null) {
			String blockLocation = context.buildLocation().forSimulinkBlock(switchCriteriaBlock).getQualifiedName();

			LogManager.getLogger().warn("Input type of block " + blockLocation
					+ " could not be resolved. Ignoring this block.");
			return;
		}

		if ("NOT_CONNECTED".equals(controlInputType)) {
			return;
		}

		if ("Unknown".equals(controlInputType)) {
			return;
		}

		// A non-boolean resolved type is still accepted when the feeding block's Value names a
		// boolean data dictionary entry.
		if (!"boolean".equals(controlInputType) && !secondPortFeedsFromBooleanDictionaryParameter(dataDictionaries,
				switchCriteriaBlock.getParameter("Value"))) {

			buildFinding(String.format(BOOLEAN_FINDING_MESSAGE, MarkupUtils.formatAsSourceCode(controlInputType)),
					buildLocation().forSimulinkBlock(block)).addFindingProperties(BOOLEAN_RECOMMENDED_ACTION)
							.createAndStore();
		}
	}

	/**
	 * Checks if the second port of the {@code Switch} is fed by a value which can be resolved in Simulink data
	 * dictionary and has {@code boolean} as data type.
	 */
	private static boolean secondPortFeedsFromBooleanDictionaryParameter(List<SimulinkDataDictionary> dataDictionaries,
			String switchCriteriaDictionaryEntryName) {
		// The first matching boolean entry in any dictionary wins; an entry of the same name with
		// another type elsewhere does not prevent acceptance.
		for (SimulinkDataDictionary dataDictionary : dataDictionaries) {
			for (ISimulinkDataDictionaryEntry entry : dataDictionary.getEntries()) {
				if (entry.getName().equals(switchCriteriaDictionaryEntryName) && "boolean".equals(entry.getDataType())) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns the predecessor block of the given block at its second incoming line. Will return an empty
	 * {@link Optional} if no such predecessor block exists.
	 */
	private static Optional<SimulinkBlock> getPredecessorBlockAtFirstPort(SimulinkBlock block) {
		List<SimulinkLine> inLines = block.getInLines();
		// At least two incoming lines are needed, since index 1 is the second line.
		if (inLines.size() <= 1) {
			return Optional.empty();
		}

		// Index 1 assumes the in lines are ordered by port, so that it is the line into the
		// control input.
		SimulinkLine firstInputLine = inLines.get(1);
		SimulinkOutPort sourcePort = firstInputLine.getSrcPort();
		if (sourcePort == null) {
			return Optional.empty();
		}

		return Optional.ofNullable(sourcePort.getBlock());
	}
}
