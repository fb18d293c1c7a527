package com.melnevo.core.analysis.configuration.model.option;

import java.util.Objects;

import org.solmerio.lib.commons.string.StringUtils;

/** A connection to an SAP system. */
public class SapSystemConnection {

    private final String connectionIdentifier;

    /** Constructor. */
    public SapSystemConnection(String connectionIdentifier) {
        this.connectionIdentifier = connectionIdentifier;
    }

    /** The connection identifier. */
    public String getConnectionIdentifier() {
        return connectionIdentifier;
    }

    /**
     * @return Returns true, if the connectionIdentifier is null or empty. False otherwise.
     */
    public boolean isEmpty() {
        return StringUtils.isEmpty(connectionIdentifier);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Comparing classes rather than using instanceof keeps equals symmetric if subclasses
        // exist.
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        SapSystemConnection that = (SapSystemConnection) other;
        // Two connections with null identifiers are equal, and both count as empty.
        return Objects.equals(connectionIdentifier, that.connectionIdentifier);
    }

    @Override
    public int hashCode() {
        return Objects.hash(connectionIdentifier);
    }
}
