/*
 * Holds a colour field value as the hex code string the server sends, returned unchanged.
 */
package com.melnevo.index.issues.codebeamer.client.model.field_values;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ColorFieldValue extends AbstractFieldValue {

    /**
     * @example #abcabc
     */
    @JsonProperty("value")
    String hexColorCode;

    @Override
    public String getValue() {
        return hexColorCode;
    }
}
