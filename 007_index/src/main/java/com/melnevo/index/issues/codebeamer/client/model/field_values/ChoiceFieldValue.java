/*
 * Holds the selected options of a choice field as references and renders them as the referenced
 * names joined by commas.
 */
package com.melnevo.index.issues.codebeamer.client.model.field_values;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.codebeamer.client.model.references.AbstractReference;

import java.util.List;

public class ChoiceFieldValue extends AbstractFieldValue {

    @JsonProperty("values")
    List<AbstractReference> listOfSelectedValues;

    @Override
    public String getValue() {
        // Returns null rather than an empty string when "values" is absent. An empty list gives
        // "".
        if (listOfSelectedValues == null) {
            return null;
        }
        // Only the names are kept, so options A and B give "A,B", and any comma inside a name
        // cannot be told apart from the separator.
        List<String> strings = listOfSelectedValues.stream().map(AbstractReference::getName).toList();
        return String.join(",", strings);
    }
}
