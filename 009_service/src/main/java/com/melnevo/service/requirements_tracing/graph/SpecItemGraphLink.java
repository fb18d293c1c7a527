package com.melnevo.service.requirements_tracing.graph;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Describes one link between two spec items by source id, target id and role, serialized as
 * source, target and role. Equality ignores direction, so a link and its reverse with the same
 * role count as one, which SpecItemGraph relies on to drop duplicates.
 */
public class SpecItemGraphLink {

    private static final String SOURCE_PROPERTY = "source";
    private static final String TARGET_PROPERTY = "target";
    private static final String ROLE_PROPERTY = "role";

    @JsonProperty(SOURCE_PROPERTY)
    private final String source;
    @JsonProperty(TARGET_PROPERTY)
    private final String target;
    @JsonProperty(ROLE_PROPERTY)
    private final String role;

    @JsonCreator
    public SpecItemGraphLink(@JsonProperty(SOURCE_PROPERTY) String source, @JsonProperty(TARGET_PROPERTY) String target,
                             @JsonProperty(ROLE_PROPERTY) String role) {
        this.source = source;
        this.target = target;
        this.role = role;
    }

    @Override
    public int hashCode() {
        // Multiplying the two hashes makes swapping source and target give the same hash, as
        // equals requires; a null end hashes to 0.
        return Objects.hash(Objects.hashCode(source) * Objects.hashCode(target), role);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SpecItemGraphLink other)) {
            return false;
        }
        return (
                (Objects.equals(source, other.source) && Objects.equals(target, other.target) || Objects.equals(source, other.target) && Objects.equals(target, other.source)) &&
                        Objects.equals(role, other.role)
        );
    }

}
