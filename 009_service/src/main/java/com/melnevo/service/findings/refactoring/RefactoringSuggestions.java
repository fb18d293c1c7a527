/*
 * Wraps the list of refactoring suggestions for one method together with the start and end lines
 * of that method, for JSON output. The list is copied into a new ArrayList, which keeps the
 * caller's order, best-first when built by the suggestions service. Only the list has a getter;
 * the two line fields are still written to JSON through their field annotations.
 */
package com.melnevo.service.findings.refactoring;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Class containing all refactoring suggestions and further information
 */
public class RefactoringSuggestions {

    private final static String REFACTORING_SUGGESTIONS_PROPERTY = "refactoringSuggestions";
    private final static String METHOD_START_LINE_PROPERTY = "methodStartLine";
    private final static String METHOD_END_LINE_PROPERTY = "methodEndLine";

    @JsonProperty(REFACTORING_SUGGESTIONS_PROPERTY)
    private final List<RefactoringSuggestion> refactoringSuggestions;

    @JsonProperty(METHOD_START_LINE_PROPERTY)
    private final int methodStartLine;

    @JsonProperty(METHOD_END_LINE_PROPERTY)
    private final int methodEndLine;

    @JsonCreator
    public RefactoringSuggestions(@JsonProperty(REFACTORING_SUGGESTIONS_PROPERTY) Collection<RefactoringSuggestion> refactoringSuggestions,
                                  @JsonProperty(METHOD_START_LINE_PROPERTY) int methodStartLine,
                                  @JsonProperty(METHOD_END_LINE_PROPERTY) int methodEndLine) {
        // Copying means later changes to the caller's collection do not affect this object, though
        // the getter returns this internal list.
        this.refactoringSuggestions = new ArrayList<>(refactoringSuggestions);
        this.methodStartLine = methodStartLine;
        this.methodEndLine = methodEndLine;
    }

    public List<RefactoringSuggestion> getRefactoringSuggestions() {
        return refactoringSuggestions;
    }

}
