package com.melnevo.core.analysis.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 *  Helper class for mapping analysis configuration errors across multiple code scopes.
 *  <p>
 *      A value description represents a unique configuration property in an analysis profile. This can be
 *      a global option or a group specific one (<code>group/option</code>).
 *  </p>
 */
public class CodeScopeValidationViolation {

    /**
     * These names are shared by the field annotations and the constructor parameters, so
     * serialization and deserialization keep the same JSON keys.
     */
    private static final String VALUE_DESCRIPTION_PROPERTY = "valueDescription";
    private static final String VALUE_BY_PROFILE_PROPERTY = "valueByProfile";

    @JsonProperty(VALUE_DESCRIPTION_PROPERTY)
    private String valueDescription;

    /**
     * Keyed by analysis profile name. A null value means the profile has no value set for this
     * global option.
     */
    @JsonProperty(VALUE_BY_PROFILE_PROPERTY)
    private Map<String, @Nullable String> valueByProfile;

    /**
     * Creates a new validation violation for multiple code scopes.
     *
     * @param valueDescription Unique description for the configuration values. E.g. {name} or {group}/{option}
     * @param valueByProfile   Map of analysis profile values
     */
    public CodeScopeValidationViolation(@JsonProperty(VALUE_DESCRIPTION_PROPERTY) String valueDescription,
                                        @JsonProperty(VALUE_BY_PROFILE_PROPERTY) Map<String, String> valueByProfile) {
        this.valueDescription = valueDescription;
        this.valueByProfile = valueByProfile;
    }

    public String getValueDescription() {
        return valueDescription;
    }

    /**
     * Returns the stored map itself, so callers see and share any changes to it.
     */
    public Map<String, String> getValueByProfile() {
        return valueByProfile;
    }
}
