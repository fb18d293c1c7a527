package eu.galriro.check.framework.core.phase;

import java.util.Optional;

import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkPropagatedSignalLabels;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;

/**
 * The Simulink data of the current file, as prepared before checks and phases run on it: the model of a model file
 * ({@code .mdl}, {@code .slx}) with its resolved signal information, or the dictionary of a data dictionary file
 * ({@code .sldd}). Each value is empty for files of the other kind and for non-Simulink files.
 */
public interface ISimulinkContext {

	/** Returns the model of the current file, if it is a Simulink model file. */
	Optional<SimulinkModel> getSimulinkModelForModelFile();

	/** Returns the resolved output data types of the blocks of the current model file, if known. */
	Optional<SimulinkResolvedDataTypes> getSimulinkOutputDataTypesForModelFile();

	/** Returns the signal labels propagated through the blocks of the current model file, if known. */
	Optional<SimulinkPropagatedSignalLabels> getPropagatedSimulinkSignalLabelsForFile();

	/** Returns the dictionary of the current file, if it is a Simulink data dictionary file. */
	Optional<SimulinkDataDictionary> getSimulinkDataDictionaryForDictionaryFile();
}
