/*
 * Holds one work item reference read from JSON, keeping only its integer id, which toString prints
 * as plain digits.
 */
package com.melnevo.index.repository.tfs.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AssociatedWorkItemDto {
    @JsonProperty("id")
    private int id;

    @Override
    public String toString() {
        return Integer.toString(id);
    }

    public int getId() {
        return id;
    }
}
