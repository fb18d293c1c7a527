/*
 * Holds the outcome of a change-based test selection: the selected test executions that cover the
 * change, the related test implementations with their scoring details, and the terms taken from
 * the change. The fields are final. The collections are stored and returned as passed in, without
 * copies.
 */
package com.melnevo.index.testimpact.suggestion.change_based;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testimpact.SelectedTest;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * This class represents the result of a change based test selection algorithm.
 */
@IndexValueClass
public class ChangeBasedTestSelection implements Serializable {

    /**
     * This is the Java serialization version tag for stored selections.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The JSON keys here match those in the constructor, so a selection reads back into the same
     * fields it was written from.
     */
    @JsonProperty("coveringTestExecutions")
    private final List<SelectedTest> coveringTestExecutions;
    @JsonProperty("relatedTestImplementations")
    private final List<TestScoringDetails> relatedTestImplementations;
    @JsonProperty("changeTerms")
    private final Set<String> changeTerms;

    @JsonCreator
    public ChangeBasedTestSelection(
            @JsonProperty("coveringTestExecutions") List<SelectedTest> coveringTestExecutions,
            @JsonProperty("relatedTestImplementations") List<TestScoringDetails> relatedTestImplementations,
            @JsonProperty("changeTerms") Set<String> changeTerms) {
        // All three collections must be non-null. Empty collections are accepted.
        CCSMAssert.isNotNull(coveringTestExecutions);
        CCSMAssert.isNotNull(relatedTestImplementations);
        CCSMAssert.isNotNull(changeTerms);
        this.coveringTestExecutions = coveringTestExecutions;
        this.relatedTestImplementations = relatedTestImplementations;
        this.changeTerms = changeTerms;
    }

    /**
     * Returns the same list instance that was passed to the constructor.
     */
    public List<SelectedTest> getCoveringTestExecutions() {
        return coveringTestExecutions;
    }

    public List<TestScoringDetails> getRelatedTestImplementations() {
        return relatedTestImplementations;
    }

    public Set<String> getChangeTerms() {
        return changeTerms;
    }
}
