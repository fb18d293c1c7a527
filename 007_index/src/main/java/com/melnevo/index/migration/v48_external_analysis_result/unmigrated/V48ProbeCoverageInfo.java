package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.io.Serializable;
import java.util.ArrayList;

/** Contains probe-based coverage information. */
public class V48ProbeCoverageInfo implements Serializable {
    /**
     * The probe list holds both statement and decision probes through their common base type.
     */
    private static final long serialVersionUID = 1L;

    /** List of coverage probes found in the file */
    private ArrayList<V48CoverageProbeBase> probes;

    /** Whether the result was uploaded by the client */
    private boolean uploaded;
}
