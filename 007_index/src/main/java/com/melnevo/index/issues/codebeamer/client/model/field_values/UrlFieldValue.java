/*
 * Holds a URL field value as the raw string, returned unchanged without validation.
 */
package com.melnevo.index.issues.codebeamer.client.model.field_values;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UrlFieldValue extends AbstractFieldValue {

    @JsonProperty("value")
    String url;

    /**
     * @return the URL
     */
    @Override
    public String getValue() {
        return url;
    }
}
