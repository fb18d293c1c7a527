package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Coverage information about fully covered, partially covered, and uncovered lines of a method, file, or folder.
 */
public class V48LineCoverageInfo implements Serializable {

    /** Version for serialization. */
    private static final long serialVersionUID = 1L;

    /** 1-based line numbers of fully covered lines, i.e. lines with coverage count {@code > 0}. */
    private final Set<Integer> fullyCoveredLines = new HashSet<>();

    /** 1-based line numbers of partially covered lines, i.e. lines whose branch coverage is not 100 percent. */
    private final Set<Integer> partiallyCoveredLines = new HashSet<>();

    /** 1-based line numbers of uncovered lines, i.e. lines with a coverage count of {@code 0}. */
    private final Set<Integer> uncoveredLines = new HashSet<>();

    /** Whether this method is accurately analyzed or if we encountered an error when processing the coverage */
    private boolean isMethodAccurate = false;

    /** Timestamp of the coverage information. */
    private long timestamp;
}
