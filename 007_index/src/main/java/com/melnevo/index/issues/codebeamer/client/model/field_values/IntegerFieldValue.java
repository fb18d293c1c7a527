/*
 * Holds an integer field value. A missing JSON value leaves 0, which gives "0".
 */
package com.melnevo.index.issues.codebeamer.client.model.field_values;

import com.fasterxml.jackson.annotation.JsonProperty;

public class IntegerFieldValue extends AbstractFieldValue {

    @JsonProperty("value")
    int value;

    @Override
    public String getValue() {
        return String.valueOf(value);
    }
}
