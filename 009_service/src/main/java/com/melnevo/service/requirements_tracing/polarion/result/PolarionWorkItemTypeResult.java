package com.melnevo.service.requirements_tracing.polarion.result;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.model.ExternalToolIssueFieldResultBase;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemType;

import java.util.Collections;
import java.util.List;

/**
 * A class to represent work item type results whereby either an error occurred
 * when accessing polarion via its web service or the workItemTypes retrieved from
 * polarion.
 */
public class PolarionWorkItemTypeResult extends ExternalToolIssueFieldResultBase {

    /**
     * The JSON key is fixed here, independent of any accessor name.
     */
    @JsonProperty("workItemTypes")
    private final List<PolarionWorkItemType> workItemTypes;

    /**
     * Error occurred.
     */
    public PolarionWorkItemTypeResult(String errorMessage) {
        super(errorMessage);
        // An empty list on failure keeps consumers free of null checks.
        this.workItemTypes = Collections.emptyList();
    }

    /**
     * Successfully retrieved.
     */
    public PolarionWorkItemTypeResult(List<PolarionWorkItemType> workItemTypes) {
        // An empty error message marks success.
        super("");
        this.workItemTypes = workItemTypes;
    }

    /**
     * All-args constructor used for json deserialization.
     */
    @JsonCreator
    public PolarionWorkItemTypeResult(@JsonProperty("errorMessage") String errorMessage,
                                      @JsonProperty("workItemTypes") List<PolarionWorkItemType> workItemTypes) {
        super(errorMessage);
        // Taken as deserialized; a missing key leaves the list null.
        this.workItemTypes = workItemTypes;
    }
}
