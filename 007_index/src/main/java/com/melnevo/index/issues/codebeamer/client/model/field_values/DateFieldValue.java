/*
 * Holds a date field value as the unparsed timestamp string, returned unchanged, so any time zone
 * offset stays embedded in the text.
 */
package com.melnevo.index.issues.codebeamer.client.model.field_values;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DateFieldValue extends AbstractFieldValue {

    /**
     * @example 2019-12-31T23:59:59+0100
     */
    @JsonProperty("value")
    String dateString;

    @Override
    public String getValue() {
        return dateString;
    }
}
