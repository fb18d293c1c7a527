package eu.galriro.check.simulink.simulink.utils;

import eu.galriro.check.framework.core.ICheckContext;
import eu.galriro.check.simulink.simulink.phases.SimulinkCheckFileReferencesResolver;
import eu.galriro.check.simulink.simulink.phases.SimulinkDataDictionaryLoadingPhase;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.solmerio.lib.simulink.builder.SimulinkConfigSet;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkObject;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Reads model configuration parameters of models whose configuration set is kept outside the model:
 * a configuration reference object in the model names ({@code SourceName}) a configuration set
 * stored in a data dictionary of the model. Checks using this need the data dictionary loading and
 * file reference phases.
 */
public class ExternalConfigSetUtils {

	/** The parameter of a configuration reference naming the referenced configuration set. */
	private static final String SOURCE_NAME_PARAMETER = "SourceName";

	private ExternalConfigSetUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the configuration set the model references, looked up in the data dictionaries
	 * relevant for the model; empty if the model references none or it is not found.
	 */
	public static Optional<SimulinkConfigSet> getExternalConfigSet(SimulinkModel model, ICheckContext context) {
		Optional<String> configSetName = model.getObjects().stream()
				.map((SimulinkObject object) -> object.getParameter(SOURCE_NAME_PARAMETER)).filter(Objects::nonNull)
				.findFirst();
		if (configSetName.isEmpty()) {
			return Optional.empty();
		}
		List<SimulinkDataDictionary> dictionaries = new SimulinkCheckFileReferencesResolver(context)
				.getSimulinkDataDictionariesForModel(model,
						context.accessPhaseResult(SimulinkDataDictionaryLoadingPhase.class));
		return SimulinkUtils.findDataDictionaryEntry(dictionaries, configSetName.get(), SimulinkConfigSet.class);
	}

	/**
	 * Returns the value of the configuration parameter: from the external configuration set if there
	 * is one, otherwise from the model itself.
	 */
	public static Optional<String> getParameter(SimulinkModel model, @Nullable SimulinkConfigSet externalConfigSet,
			String name) {
		if (externalConfigSet != null) {
			return Optional.ofNullable(externalConfigSet.getParameter(name));
		}
		return Optional.ofNullable(model.getParameter(name));
	}
}
