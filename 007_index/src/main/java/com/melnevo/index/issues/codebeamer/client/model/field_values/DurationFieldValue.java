/*
 * Holds a duration field value in milliseconds as an int, rendered as a plain decimal number.
 */
package com.melnevo.index.issues.codebeamer.client.model.field_values;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DurationFieldValue extends AbstractFieldValue {

    @JsonProperty("value")
    int durationInMs;

    @Override
    public String getValue() {
        return String.valueOf(durationInMs);
    }
}
