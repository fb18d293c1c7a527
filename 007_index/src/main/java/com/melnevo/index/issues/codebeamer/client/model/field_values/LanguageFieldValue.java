/*
 * Holds a language field value as a list of language codes, joined by commas for getValue().
 */
package com.melnevo.index.issues.codebeamer.client.model.field_values;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class LanguageFieldValue extends AbstractFieldValue {

    /**
     * @example de
     */
    @JsonProperty("values")
    List<String> listOfLanguageCodes;

    @Override
    public String getValue() {
        // Returns null when "values" is absent; ["de","en"] gives "de,en".
        if (listOfLanguageCodes == null) {
            return null;
        }
        return String.join(",", listOfLanguageCodes);
    }
}
