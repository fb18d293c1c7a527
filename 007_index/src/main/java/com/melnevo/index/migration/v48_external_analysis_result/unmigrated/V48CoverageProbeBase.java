package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.io.Serializable;

/**
 * Base class for all probes.
 */
public abstract class V48CoverageProbeBase implements Serializable {

    /**
     * Subclasses are stored through this base type, so the UID and the field must stay unchanged
     * for them to read back.
     */
    private static final long serialVersionUID = 1L;

    /** 1-based start line of this probe */
    int line;

}
