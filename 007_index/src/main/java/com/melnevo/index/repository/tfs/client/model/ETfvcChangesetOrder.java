/*
 * Defines the two sort orders for changeset ids. Jackson writes each one as "id desc" or "id asc"
 * through its JsonProperty name, and toString returns the same text from the constructor argument.
 */
package com.melnevo.index.repository.tfs.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum ETfvcChangesetOrder {
    /**
     * Descending sort of ids.
     */
    @JsonProperty(ETfvcChangesetOrder.ID_DESC)
    DESCENDING("id desc"),

    /**
     * Ascending sort of ids.
     */
    @JsonProperty(ETfvcChangesetOrder.ID_ASC)
    ASCENDING("id asc");

    private final String value;

    /**
     * These compile-time constants let the annotations above refer to them, and they must stay
     * equal to the constructor strings.
     */
    private static final String ID_ASC = "id asc";
    private static final String ID_DESC = "id desc";

    ETfvcChangesetOrder(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
