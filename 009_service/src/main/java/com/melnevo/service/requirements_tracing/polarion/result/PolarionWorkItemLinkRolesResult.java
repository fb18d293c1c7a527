package com.melnevo.service.requirements_tracing.polarion.result;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.model.ExternalToolIssueFieldResultBase;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;

import java.util.Collections;
import java.util.List;

/**
 * A class to represent link role results whereby either an error
 * occurred when accessing polarion via its web service or the link roles retrieved from
 * polarion.
 */
public class PolarionWorkItemLinkRolesResult extends ExternalToolIssueFieldResultBase {
    /**
     * Serialized under this name, so the JSON key differs from the getter name and stays stable if
     * the getter is renamed.
     */
    @JsonProperty("linkRoles")
    private final List<PolarionWorkItemLinkRole> linkRoles;

    /**
     * Error occurred.
     */
    public PolarionWorkItemLinkRolesResult(String errorMessage) {
        super(errorMessage);
        // An empty list rather than null, so callers can iterate the roles without a null check
        // after a failure.
        this.linkRoles = Collections.emptyList();
    }

    /**
     * Successfully retrieved.
     */
    public PolarionWorkItemLinkRolesResult(List<PolarionWorkItemLinkRole> linkRoles) {
        // An empty error message marks the result as successful.
        super("");
        this.linkRoles = linkRoles;
    }

    /**
     * All-args constructor used for Json deserialization.
     */
    @JsonCreator
    public PolarionWorkItemLinkRolesResult(
            @JsonProperty("errorMessage") String errorMessage,
            @JsonProperty("linkRoles") List<PolarionWorkItemLinkRole> linkRoles) {
        // Unlike the other constructors, this keeps whatever the JSON supplied, so the list may be
        // null if the key was absent.
        super(errorMessage);
        this.linkRoles = linkRoles;
    }

    /**
     * @return {@link PolarionWorkItemLinkRole}s retrieved from the Polarion
     * tool instance.
     */
    public List<PolarionWorkItemLinkRole> getPolarionWorkItemLinkRoles() {
        return this.linkRoles;
    }
}
