/*
 * Holds a country field value as a list of two-letter codes, joined by commas for getValue().
 */
package com.melnevo.index.issues.codebeamer.client.model.field_values;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

public class CountryFieldValue extends AbstractFieldValue {

    /**
     * @example DE
     */
    @JsonProperty("values")
    @Nullable List<String> listOfTwoLetterCountries;

    @Override
    public String getValue() {
        // Returns null when the list is absent; ["DE","FR"] gives "DE,FR".
        if (listOfTwoLetterCountries == null) {
            return null;
        }
        return String.join(",", listOfTwoLetterCountries);
    }
}
