/*
 * Issue result that passes its connector ID up to V123ExternalAnalysisResultIssueLikeBase and
 * keeps the given issue list by reference.
 */
package com.melnevo.index.migration.v123_compile_commands;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Result object that contains issues
 *
 */
public class V123ExternalAnalysisResultIssues extends V123ExternalAnalysisResultIssueLikeBase<V123MelnevoIssue> {

    private static final long serialVersionUID = 1;

    private final List<V123MelnevoIssue> issues;

    /**
     * Constructor
     */
    public V123ExternalAnalysisResultIssues(List<V123MelnevoIssue> issues, String connectorId) {
        super(connectorId);
        this.issues = issues;
    }

    /** {@inheritDoc} */
    @Override
    public List<V123MelnevoIssue> getData() {
        // The constructor does not copy the list, so callers get it through
        // CollectionUtils.asUnmodifiable rather than as the stored reference itself.
        return CollectionUtils.asUnmodifiable(issues);
    }

}
