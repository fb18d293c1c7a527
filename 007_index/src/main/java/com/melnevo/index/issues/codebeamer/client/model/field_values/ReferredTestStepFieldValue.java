/*
 * Holds a field that points at a step of a test case; the description sits in value, and
 * getValue() builds a combined identifier instead.
 */
package com.melnevo.index.issues.codebeamer.client.model.field_values;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ReferredTestStepFieldValue extends AbstractFieldValue {

    @JsonProperty("referredStepId")
    String referredStepId;

    @JsonProperty("referredTestCaseId")
    int referredTestCaseId;

    /**
     * This contains the description.
     */
    @JsonProperty("value")
    String value;

    @Override
    public String getValue() {
        // The result is test case ID, '#', step ID; 42 and "s1" give "42#s1", and a missing step
        // ID gives "42#null".
        return referredTestCaseId + "#" + referredStepId;
    }
}
