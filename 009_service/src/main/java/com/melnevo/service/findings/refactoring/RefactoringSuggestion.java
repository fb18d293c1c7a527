/*
 * Carries one suggested extract method range to the client: its start and end lines plus the names
 * of the variables the new method would take in and give back. One constructor is the Jackson
 * creator used for deserialization, and the other copies these values from an
 * ExtractMethodCandidate by delegating to it. Both parameter collections are copied into new
 * HashSets, so duplicate names collapse and the source order is not kept. The getters return those
 * internal sets themselves.
 */
package com.melnevo.service.findings.refactoring;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Class containing information about a refactoring suggestion.
 */
public class RefactoringSuggestion {

    /**
     * Each key is used both on its field and on the matching creator parameter, so serialized and
     * deserialized JSON share the same names.
     */
    private final static String START_LINE_PROPERTY = "startLine";
    private final static String END_LINE_PROPERTY = "endLine";
    private final static String INPUT_PARAMETERS_PROPERTY = "inputParameters";
    private final static String RETURN_PARAMETERS_PROPERTY = "returnParameters";

    @JsonProperty(START_LINE_PROPERTY)
    private final int startLine;

    @JsonProperty(END_LINE_PROPERTY)
    private final int endLine;

    @JsonProperty(INPUT_PARAMETERS_PROPERTY)
    private final Set<String> inputParameters;

    @JsonProperty(RETURN_PARAMETERS_PROPERTY)
    private final Set<String> returnParameters;

    @JsonCreator
    public RefactoringSuggestion(@JsonProperty(START_LINE_PROPERTY) int startLine,
                                 @JsonProperty(END_LINE_PROPERTY) int endLine,
                                 @JsonProperty(INPUT_PARAMETERS_PROPERTY) Collection<String> inputParameters,
                                 @JsonProperty(RETURN_PARAMETERS_PROPERTY) Collection<String> returnParameters) {
        this.startLine = startLine;
        this.endLine = endLine;
        // Copying detaches this object from the caller's collection; a null collection makes the
        // HashSet constructor throw NullPointerException.
        this.inputParameters = new HashSet<>(inputParameters);
        this.returnParameters = new HashSet<>(returnParameters);
    }

    public RefactoringSuggestion(ExtractMethodCandidate candidate) {
        this(candidate.getStartLine(), candidate.getEndLine(), candidate.getInputParameters(),
                candidate.getReturnParameters());
    }

    public int getStartLine() {
        return startLine;
    }

    public int getEndLine() {
        return endLine;
    }

    public Set<String> getInputParameters() {
        return inputParameters;
    }

    public Set<String> getReturnParameters() {
        return returnParameters;
    }
}
