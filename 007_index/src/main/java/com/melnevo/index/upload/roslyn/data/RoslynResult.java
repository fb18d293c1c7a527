/*
 * Jackson-bound record of one Roslyn result: rule id, message, level and locations. The message
 * field goes through RoslynMessageDeserializer, so both the string and object message forms load.
 */
package com.melnevo.index.upload.roslyn.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A result produced by an analysis tool. A result describes a single issue to the user.
 */
public class RoslynResult {

    @JsonProperty("ruleId")
    private String ruleId;

    @JsonProperty("message")
    @JsonDeserialize(using = RoslynMessageDeserializer.class)
    private RoslynMessage message;

    /**
     * Has no setter; Jackson fills the private field directly through the annotation.
     */
    @JsonProperty("level")
    private String level;

    /**
     * Stays null when the JSON has no "locations" key, and getLocations returns it unchanged, so
     * callers must handle null.
     */
    @JsonProperty("locations")
    private @Nullable List<RoslynLocation> locations;

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public RoslynMessage getMessage() {
        return message;
    }

    public void setMessage(RoslynMessage message) {
        this.message = message;
    }

    public String getLevel() {
        return level;
    }

    public List<RoslynLocation> getLocations() {
        return locations;
    }

    public void setLocations(List<RoslynLocation> locations) {
        this.locations = locations;
    }

    @Override
    public String toString() {
        // For text "Unused variable" and rule "CS0168", this prints "Unused variable (CS0168)".
        return message + " (" + ruleId + ")";
    }
}
