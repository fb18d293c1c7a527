/*
 * Holds a boolean field value. getValue() renders it as "true" or "false", and a missing JSON
 * value leaves the default false.
 */
package com.melnevo.index.issues.codebeamer.client.model.field_values;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BoolFieldValue extends AbstractFieldValue {

    @JsonProperty("value")
    boolean value;

    @Override
    public String getValue() {
        return String.valueOf(value);
    }
}
