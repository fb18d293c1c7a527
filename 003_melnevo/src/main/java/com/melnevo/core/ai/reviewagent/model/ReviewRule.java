package com.melnevo.core.ai.reviewagent.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.jspecify.annotations.NullMarked;

/**
 * A review rule is part of a {@link ReviewAgent}. It contains a textual prompt that describes what the
 * review agent/AI finding is supposed to find/report, or how it is supposed to review a piece of code.
 */
@NullMarked
public record ReviewRule(@JsonProperty String prompt) implements Serializable {
    /**
     * Changing this breaks reading of previously serialized rules.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Annotating the accessor keeps Jackson using the same property name as the constructor.
     */
    @JsonProperty
    public String prompt() {
        return prompt;
    }
}
