/*
 * Groups the two kinds of merge-request impact, direct spec item reference diffs and
 * component-based deltas, into one serializable index value and counts them together. The
 * no-argument constructor is the Jackson creator. Both fields start as empty lists, so a property
 * absent from the JSON keeps its empty default and adds 0 to size().
 */
package com.melnevo.index.requirements_tracing.merge_request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Holds a list of spec items that were either directly referenced in the merge request via a tracelink
 * (see {@link SpecItemReferenceDiff}) or impacted via a code change in a component (see {@link
 * ArchitectureComponentSpecItemDelta}).
 */
@IndexValueClass
public class ImpactedSpecItemsDelta implements Serializable {
    private static final long serialVersionUID = 1L;

    @JsonProperty("specItemReferenceDiffs")
    private List<SpecItemReferenceDiff> specItemReferenceDiffs = Collections.emptyList();

    @JsonProperty("architectureComponentImpactedItems")
    private List<ArchitectureComponentSpecItemDelta> architectureComponentImpactedItems = Collections.emptyList();

    @JsonCreator
    public ImpactedSpecItemsDelta() {
        // used by deserialization
    }

    /**
     * The lists are stored as given; size() reads both of them, so neither may be null.
     */
    public ImpactedSpecItemsDelta(
            List<SpecItemReferenceDiff> specItemReferenceDiffs,
            List<ArchitectureComponentSpecItemDelta> architectureComponentImpactedItems) {
        this.specItemReferenceDiffs = specItemReferenceDiffs;
        this.architectureComponentImpactedItems = architectureComponentImpactedItems;
    }

    public List<SpecItemReferenceDiff> getSpecItemReferenceDiffs() {
        return specItemReferenceDiffs;
    }

    /**
     * Counts distinct spec item ids among the reference diffs, then adds each component delta's
     * number of distinct type infos. Example: diffs for ids A, A and B give 2, and two components
     * with 1 and 2 type infos add 3, for a total of 5. Nothing is deduplicated across the two
     * parts or between components.
     */
    public int size() {
        int deltaSize = (int) specItemReferenceDiffs.stream()
                .map(SpecItemReferenceDiff::getSpecItemId).distinct().count();
        deltaSize += architectureComponentImpactedItems.stream()
                .mapToInt(architectureComponentImpactedItem ->
                        architectureComponentImpactedItem.getMatchedSpecItemTypeInfos().size()
                ).sum();
        return deltaSize;
    }

}
