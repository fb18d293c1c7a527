/*
 * Immutable Jira project name and key, bound from JSON properties.
 */
package com.melnevo.index.issues.jira.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public record JiraProject(@JsonProperty("name") String name, @JsonProperty("key") String key) {
}
