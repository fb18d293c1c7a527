/*
 * Checks every DiscreteIntegrator block in the model for bounded output. A block whose 'Limit
 * output' is not on gets one finding and is not examined further; otherwise its lower and upper
 * saturation limits are checked separately. A numeric limit passes and an infinity literal is
 * reported. Any other text is treated as a name and resolved through the model workspace, then the
 * data dictionaries obtained from SimulinkDataDictionaryLoadingPhase, then the model's objects. A
 * resolved entry is reported when its value is infinite or its data type is not 'auto', so one
 * block can collect several findings.
 */
package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.simulink.simulink.phases.SimulinkCheckFileReferencesResolver;
import eu.galriro.check.simulink.simulink.phases.SimulinkDataDictionaryLoadingPhase;
import eu.galriro.check.simulink.simulink.phases.SimulinkFileReferencesPhase;
import eu.galriro.check.simulink.simulink.phases.SimulinkModelBlockIdListingPhase;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.math.NumberUtils;
import org.solmerio.lib.simulink.builder.ISimulinkDataDictionaryEntry;
import org.solmerio.lib.simulink.builder.MatlabVariable;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.builder.SimulinkParameter;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkObject;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Checks that the Discrete-Time Integrator block in a model is used properly.
 * The Saturation limits must be set in order to avoid issues with overflow/underflow.
 * Data type Autoscaling must be enabled for the Saturation limit parameters.
 */
@Check(id = "cqse.maab.jc_0627", languages = ELanguage.SIMULINK, phases = {
		SimulinkDataDictionaryLoadingPhase.class,
		SimulinkFileReferencesPhase.class,
		SimulinkModelBlockIdListingPhase.class})
public class SimulinkUsageOfDiscreteTimeIntegratorBlocksCheck extends CheckImplementationBase {

	private static final String NO_SATURATION_LIMITS_FINDING_MESSAGE = "The block does not have any Saturation limits set";

	private static final FindingPropertyList NO_SATURATION_RECOMMENDED_ACTION = FindingPropertyList
			.singleton("Recommended Action",
					"Consider setting the Saturation limits by enabling the 'Limit output' checkbox.");

	// Used for the finding raised when a resolved limit's data type is not 'auto'.
	private static final FindingPropertyList MISSING_SATURATION_LIMIT_RECOMMENDED_ACTION = FindingPropertyList
			.singleton("Recommended Action",
					"Consider setting the data type of Saturation limit parameters to 'auto'.");

	private static final FindingPropertyList INF_SATURATION_LIMIT_RECOMMENDED_ACTION = FindingPropertyList
			.singleton("Recommended Action", "Consider setting the Saturation limit to a finite value");

	/** These values correspond to infinity in MatLab/Simulink. */
	private static final Set<String> INFINITY_VALUES = Set.of("inf", "-inf", "Infinity", "-Infinity");

	@Override
	public void execute() {
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			// We should always find a model here, but let's avoid the NPE.
			return;
		}

		// Computed once per model before the block loop, since every limit lookup searches the
		// same list of dictionaries.
		List<SimulinkDataDictionary> dictionaries = new SimulinkCheckFileReferencesResolver(context)
				.getSimulinkDataDictionariesForModel(model,
						context.accessPhaseResult(SimulinkDataDictionaryLoadingPhase.class));

		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			if (!block.isOfType("DiscreteIntegrator")) {
				continue;
			}

			if (!hasSaturationLimit(block)) {
				buildFinding(NO_SATURATION_LIMITS_FINDING_MESSAGE, buildLocation().forSimulinkBlock(block))
						.addFindingProperties(NO_SATURATION_RECOMMENDED_ACTION).createAndStore();
				// Without output limiting the limit parameters are not examined, so such a block
				// gets exactly this one finding.
				continue;
			}

			checkBlock(model, block, dictionaries);
		}
	}

	/**
	 * Checks if the 'Limit output' block parameter is enabled.
	 */
	private static boolean hasSaturationLimit(SimulinkBlock block) {
		String limitOutput = block.getParameter("LimitOutput");
		// Any value other than exactly 'on', including a missing parameter, counts as no limit.
		return "on".equals(limitOutput);
	}

	private void checkBlock(SimulinkModel model, SimulinkBlock block, List<SimulinkDataDictionary> dictionaries) {
		// isLower selects the wording and the infinity sign used in the findings for each side.
		checkSaturationLimit(model, block, dictionaries, "LowerSaturationLimit", true);
		checkSaturationLimit(model, block, dictionaries, "UpperSaturationLimit", false);
	}

	private void checkSaturationLimit(SimulinkModel model, SimulinkBlock block, List<SimulinkDataDictionary> dictionaries, String parameterName, boolean isLower) {
		String saturationLimit = block.getParameter(parameterName);
		// A null limit is ignored and a parsable literal such as '-10' or '2.5' is accepted; only
		// non-numeric text continues, so 'inf' is reported directly while 'Lmax' is looked up as
		// an object.
		if (saturationLimit != null && !NumberUtils.isParsable(saturationLimit)) {
			// Only if the limit is not a finite number we need to check further
			if (isInfinite(saturationLimit)) {
				createInfiniteLimitFinding(block, isLower);
			} else {
				checkSaturationLimitObject(model, block, saturationLimit, dictionaries, isLower);
			}
		}
	}

	private static boolean isInfinite(String saturationLimit) {
		// Set.of(...).contains(null) throws, so null is handled explicitly
		return saturationLimit != null && INFINITY_VALUES.contains(saturationLimit);
	}

	private void checkSaturationLimitObject(SimulinkModel model, SimulinkBlock block,
			String objectName, List<SimulinkDataDictionary> dictionaries, boolean isLower) {
		// A null result, when the name is found nowhere, produces no finding.
		Object object = getObject(model, objectName, dictionaries);

		if (object instanceof SimulinkParameter simulinkParameter) {
			// For parameters the value and the data type are tested independently, so one limit
			// can produce two findings.
			if (isInfinite(simulinkParameter.value)){
				createInfiniteLimitFinding(block, isLower);
			}
			if (hasIncorrectType(simulinkParameter.getDataType())) {
				createWrongDataTypeFinding(block, isLower);
			}
		} else if (object instanceof MatlabVariable matlabVariable && isInfinite(matlabVariable.value)) {
			createInfiniteLimitFinding(block, isLower);
		} else if (object instanceof SimulinkObject simulinkObject) {
			// For plain model objects the data type is read from their 'type' parameter.
			if (hasIncorrectType(simulinkObject.getParameter("type"))) {
				createWrongDataTypeFinding(block, isLower);
			}
		}
	}

	/** Gets the Object from either the modelWorkspace, the dataDictionary or the model's objects, or returns null. */
	private static Object getObject(SimulinkModel model, String objectName,
			List<SimulinkDataDictionary> dictionaries) {

		// Every character outside A-Z, a-z and 0-9 is removed before lookup, so a negated
		// reference '-Lmax' is searched as 'Lmax'.
		objectName = objectName.replaceAll("[^A-Za-z0-9]", "");
		// Sources are tried in order and the first match wins: model workspace, then the data
		// dictionaries, then the model objects compared by exact name.
		Optional<ISimulinkDataDictionaryEntry> entry = model.modelWorkspace.findEntry(objectName);

		if (entry.isPresent()) {
			return entry.get();
		}

		entry = SimulinkUtils.findDataDictionaryEntry(dictionaries, objectName);

		if (entry.isPresent()) {
			return entry.get();
		}

		for(SimulinkObject object : model.getObjects()) {
			if (objectName.equals(object.getName())) {
				return object;
			}
		}

		return null;
	}

	private static boolean hasIncorrectType(String dataType) {
		// Anything but exactly 'auto', including null when no type is set, counts as incorrect.
		return !"auto".equals(dataType);
	}

	private void createInfiniteLimitFinding(SimulinkBlock block, boolean isLower) {
		String part = isLower ? "lower" : "upper";
		// The reported value depends only on the side: the lower limit is shown as '-inf' and the
		// upper as 'inf', whichever infinity spelling was found.
		String value = isLower ? "-inf" : "inf";
		String findingMessage = String.format("The %s Saturation limit is set to '%s'", part, value);

		buildFinding(findingMessage, buildLocation().forSimulinkBlock(block))
				.addFindingProperties(INF_SATURATION_LIMIT_RECOMMENDED_ACTION).createAndStore();
	}

	private void createWrongDataTypeFinding(SimulinkBlock block, boolean isLower) {
		String part = isLower ? "lower" : "upper";
		String findingMessage = String.format("The block does not have the recommended %s Saturation limit set", part);

		buildFinding(findingMessage, buildLocation().forSimulinkBlock(block))
				.addFindingProperties(MISSING_SATURATION_LIMIT_RECOMMENDED_ACTION).createAndStore();
	}
}
