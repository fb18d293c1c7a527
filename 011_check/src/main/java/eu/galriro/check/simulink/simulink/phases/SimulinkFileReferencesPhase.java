/*
 * Extracts file references from Simulink files for the SIMULINK language only, and requires the
 * RUN_ON_HIDDEN_ELEMENTS context parameter. extract asks the file's Simulink context for a data
 * dictionary first and for a model only if there is none, then hands the result to
 * SimulinkPhaseUtils. createValue turns a stored value string back into a SimulinkFileReference
 * for the given uniform path.
 */
package eu.galriro.check.simulink.simulink.phases;

import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.simulink.simulink.utils.SimulinkPhaseUtils;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Extraction phase for Simulink-based file references
 */
public class SimulinkFileReferencesPhase implements IGlobalExtractionPhase<SimulinkFileReference, String> {

	/** {@inheritDoc}. */
	@Override
	public boolean needsAccessByValue() {
		return true;
	}

	/** {@inheritDoc}. */
	@Override
	public EnumSet<ELanguage> getLanguages() {
		return EnumSet.of(ELanguage.SIMULINK);
	}

	/** {@inheritDoc}. */
	@Override
	public EnumSet<ECheckParameter> getRequiredContextParameters() {
		return EnumSet.of(ECheckParameter.RUN_ON_HIDDEN_ELEMENTS);
	}

	/** {@inheritDoc}. */
	@Override
	public List<SimulinkFileReference> extract(ITokenElementContext fileContext) {
		Optional<SimulinkDataDictionary> dataDictionary = fileContext.getSimulinkContext()
				.getSimulinkDataDictionaryForDictionaryFile();

		// A file that yields a data dictionary is handled only as a dictionary, and its model
		// lookup is never reached.
		if (dataDictionary.isPresent()) {
			return SimulinkPhaseUtils.extractReferencesForDataDictionary(dataDictionary.get());
		}

		Optional<SimulinkModel> model = fileContext.getSimulinkContext().getSimulinkModelForModelFile();
		if (model.isPresent()) {
			return SimulinkPhaseUtils.extractReferencesForModel(model.get());
		}

		// Files that are neither a dictionary nor a model contribute no references instead of
		// failing.
		return Collections.emptyList();
	}

	/** {@inheritDoc}. */
	@Override
	public SimulinkFileReference createValue(String uniformPath, String value, String additionalInformation) {
		// additionalInformation is ignored, so the referenced item is rebuilt from the value
		// string alone, which must be in the form ReferencedItem.fromStorageString reads.
		return SimulinkFileReference.reference(uniformPath, ReferencedItem.fromStorageString(value));
	}

}
