package com.melnevo.index.architecture;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.architecture.commons.EPolicyType;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * JSON-bound architecture policy. Every field except the tolerated dependencies is set only by
 * deserialization, so the getters may return null on a default-constructed instance.
 */
public class ArchitecturePolicyInfo {

    @JsonProperty("source")
    private String source;

    @JsonProperty("target")
    private String target;

    @JsonProperty("policyType")
    private EPolicyType policyType;

    @JsonProperty("points")
    private List<Point> points;

    @JsonProperty("toleratedDependencies")
    private final Collection<TypeDependencyInfo> toleratedDependencies;

    public ArchitecturePolicyInfo() {
        // Tolerated dependencies are the only field that is never null after construction.
        this.toleratedDependencies = new ArrayList<>();
    }

    /**
     * Returns the tolerated dependencies of an architecture policy
     */
    public Collection<TypeDependencyInfo> getToleratedDependencies() {
        return toleratedDependencies;
    }

    /**
     * Gets a list of {@link Point}s describing the edge points
     */
    public List<Point> getPoints() {
        return points;
    }

    /**
     * Gets the source component name
     */
    public String getSource() {
        return source;
    }

    /**
     * Gets the target component name
     */
    public String getTarget() {
        return target;
    }

    /**
     * Gets the policy type
     */
    public EPolicyType getPolicyType() {
        return policyType;
    }
}
