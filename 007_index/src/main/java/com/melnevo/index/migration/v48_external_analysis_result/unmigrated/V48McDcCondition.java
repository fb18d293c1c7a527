package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.io.Serializable;

/**
 * Represents the data collected about a condition of a MC/DC decision probe.
 */
public class V48McDcCondition implements Serializable {

    /**
     * Keeps the serialized form of stored conditions stable.
     */
    private static final long serialVersionUID = 1L;

    /** Textual description of the condition */
    private String description;

    /** Whether this condition was fulfilled when assessing the decision */
    private boolean fulfilled;
}
