/*
 * Builds the JSON body for a Jira issue update in the form {"fields": {...}}. The with-methods put
 * string values into one shared fields object, and putting a key again overwrites its earlier
 * value. build nests that object under "fields" and serializes the body.
 */
package com.melnevo.index.issues.jira;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.solmerio.lib.commons.string.StringUtils;

public class JiraIssueUpdatePayloadBuilder {

    private final ObjectMapper objectMapper = new ObjectMapper();

    private final ObjectNode payload = objectMapper.createObjectNode();
    private final ObjectNode issueFields = objectMapper.createObjectNode();

    public JsonNode getIssueFields() {
        return issueFields;
    }

    public JiraIssueUpdatePayloadBuilder withIssueDescription(String data) {
        issueFields.put("description", data);
        return this;
    }

    public JiraIssueUpdatePayloadBuilder withCustomField(String customFieldId, String data) {
        // A bare id gets the customfield_ prefix, so ids with and without it address the same key.
        issueFields.put(StringUtils.ensureStartsWith(customFieldId, "customfield_"), data);
        return this;
    }

    public String build() {
        payload.set("fields", issueFields);
        return payload.toString();
    }
}
