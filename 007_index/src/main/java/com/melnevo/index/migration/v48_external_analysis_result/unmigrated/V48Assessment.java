package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.io.Serializable;

/**
 * Class to store frequency distributions of qualitative assessments (red,
 * yellow, green, etc.).
 *
 */
public class V48Assessment implements Serializable {

    /**
     * The serialized form of this class must stay unchanged, so keep this UID, the class name and
     * the field names and types as they are.
     */
    private static final long serialVersionUID = 1L;

    /** Maps traffic light colors to count. */
    private int[] mapping;
}
