package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.io.Serializable;

/**
 * Represents a configuration of a decision probe.
 */
public class V48DecisionProbeConfiguration implements Serializable {

    /**
     * Keeps the serialized form stable, so the field names and types here must not change.
     */
    private static final long serialVersionUID = 1L;

    /** Number of times this configuration was executed */
    private int executionCount;

    /** Textual description of the conditions */
    private String description;

    /** Whether the assessed condition was true */
    private boolean decisionValue;
}
