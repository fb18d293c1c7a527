/*
 * Loads the data dictionary of each Simulink file into a container keyed by that file's uniform
 * path, with the dictionary carried as additional information. The resolver reads these containers
 * by dictionary uniform path and unwraps each with getAdditionalInformation to collect the
 * dictionaries relevant to a model. createValue builds a container again from a path and a
 * dictionary.
 */
package eu.galriro.check.simulink.simulink.phases;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;

/**
 * Phase for loading Simulink data dictionary files (.sldd) and storing them as {@link SimulinkDataDictionary} objects.
 */
public class SimulinkDataDictionaryLoadingPhase implements
        IGlobalExtractionPhase<SimulinkDataDictionaryLoadingPhase.DataDictionaryContainer, SimulinkDataDictionary> {

    public EnumSet<ELanguage> getLanguages() {
        return EnumSet.of(ELanguage.SIMULINK);
    }

    public boolean needsAccessByValue() {
        return false;
    }

    public EnumSet<ECheckParameter> getRequiredContextParameters() {
        /* Treat data dictionaries as non-hidden files */
        return EnumSet.of(ECheckParameter.RUN_ON_HIDDEN_ELEMENTS);
    }

    /**
     * Yields at most one container per file, and an empty list when the file context gives no
     * dictionary, so such files add nothing to the phase result.
     */
    public List<DataDictionaryContainer> extract(ITokenElementContext fileContext) throws CheckException {
        Optional<SimulinkDataDictionary> dictionary = fileContext.getSimulinkContext()
                .getSimulinkDataDictionaryForDictionaryFile();
        if (dictionary.isPresent()) {
            // The container is keyed by this file's own path, which the resolver's dictionary
            // lookups pass in as the key.
            String uniformPath = fileContext.getUniformPath();
            return Collections.singletonList(new DataDictionaryContainer(uniformPath, dictionary.get()));
        }

        return Collections.emptyList();
    }

    @Override
    public DataDictionaryContainer createValue(String uniformPath, String value,
            SimulinkDataDictionary additionalInformation) {
        // The value string is not used, because a container is fully defined by its path and
        // dictionary.
        return new DataDictionaryContainer(uniformPath, additionalInformation);
    }

    /** Value object for storing the extracted data dictionaries. */
    @IndexValueClass
    public static class DataDictionaryContainer implements IExtractedValue<SimulinkDataDictionary> {
        /** Uniform path of the dictionary file containing this data dictionary */
        private final String uniformPath;
        /** The extracted dictionary. */
        private final SimulinkDataDictionary dictionary;

        /** Constructor. */
        public DataDictionaryContainer(String uniformPath, SimulinkDataDictionary dictionary) {
            this.uniformPath = uniformPath;
            this.dictionary = dictionary;
        }

        public String getUniformPath() {
            return uniformPath;
        }

        public String getValue() {
            return "";
        }

        @Override
        public SimulinkDataDictionary getAdditionalInformation() {
            // The resolver takes this object as the dictionary itself, so it must be the instance
            // loaded for this path.
            return dictionary;
        }
    }

}
