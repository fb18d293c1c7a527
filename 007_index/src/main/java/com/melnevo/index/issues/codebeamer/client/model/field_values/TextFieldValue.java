/*
 * Holds a plain text field value and returns it unchanged, null if absent.
 */
package com.melnevo.index.issues.codebeamer.client.model.field_values;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TextFieldValue extends AbstractFieldValue {

    @JsonProperty("value")
    String value;

    @Override
    public String getValue() {
        return value;
    }
}
