/*
 * Holds a decimal field value as a double, which can round fractions.
 */
package com.melnevo.index.issues.codebeamer.client.model.field_values;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DecimalFieldValue extends AbstractFieldValue {

    @JsonProperty("value")
    double value;

    @Override
    public String getValue() {
        // Double.toString is used, so 3 gives "3.0" and 2.5 gives "2.5".
        return String.valueOf(value);
    }
}
