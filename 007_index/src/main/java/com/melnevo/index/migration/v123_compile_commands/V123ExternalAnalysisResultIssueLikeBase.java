package com.melnevo.index.migration.v123_compile_commands;

import java.util.List;

/**
 * Base class for external results that contain a list of Melnevo-issues
 *
 *
 */
public abstract class V123ExternalAnalysisResultIssueLikeBase<T extends V123MelnevoIssue> extends V123ExternalAnalysisResult<List<T>> {

    private static final long serialVersionUID = 1;

    /**
     * Stored for the subclasses, but not read in this class.
     */
    private String connectorId;

    /**
     * Constructor
     */
    protected V123ExternalAnalysisResultIssueLikeBase(String connectorId) {
        this.connectorId = connectorId;
    }

}
