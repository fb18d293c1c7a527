/*
 * Jackson-serializable record that carries one SonarLint finding's message, rule key and optional
 * position between the analysis service and the server. fromFinding reads the six values through
 * the finding's getters, and asFinding passes them back to the SonarLintFinding constructor in the
 * same order.
 */
package com.melnevo.index.findings.sonarlint.independent_analysis;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.findings.sonarlint.SonarLintFinding;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The four position components are boxed and nullable, so an absent position stays null on the
 * wire instead of becoming 0.
 */
public record SonarLintFindingTransport(
        @JsonProperty(MESSAGE_PROPERTY_NAME) String message,
        @JsonProperty(RULE_KEY_PROPERTY_NAME) String ruleKey,
        @JsonProperty(START_LINE_PROPERTY_NAME) @Nullable Integer startLine,
        @JsonProperty(START_LINE_OFFSET_PROPERTY_NAME) @Nullable Integer startLineOffset,
        @JsonProperty(END_LINE_PROPERTY_NAME) @Nullable Integer endLine,
        @JsonProperty(END_LINE_OFFSET_PROPERTY_NAME) @Nullable Integer endLineOffset
) implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * These strings, not the component names, set the JSON keys, so changing one of them changes
     * the wire format that both sides must agree on.
     */
    private static final String MESSAGE_PROPERTY_NAME = "message";
    private static final String RULE_KEY_PROPERTY_NAME = "ruleKey";
    private static final String START_LINE_PROPERTY_NAME = "startLine";
    private static final String START_LINE_OFFSET_PROPERTY_NAME = "startLineOffset";
    private static final String END_LINE_PROPERTY_NAME = "endLine";
    private static final String END_LINE_OFFSET_PROPERTY_NAME = "endLineOffset";

    public static SonarLintFindingTransport fromFinding(SonarLintFinding finding) {
        return new SonarLintFindingTransport(
                finding.getMessage(),
                finding.getRuleKey(),
                finding.getStartLine(),
                finding.getStartLineOffset(),
                finding.getEndLine(),
                finding.getEndLineOffset());
    }

    public SonarLintFinding asFinding() {
        return new SonarLintFinding(
                message,
                ruleKey,
                startLine,
                startLineOffset,
                endLine,
                endLineOffset
        );
    }
}
