package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.io.Serializable;

/** Location for a finding. */
public class V48ElementLocation implements Serializable {

    /** Version for serialisation. */
    private static final long serialVersionUID = 1;

    /** The name or location of this element. */
    private String location;

    /** Path of the element. */
    private String uniformPath;

    /** Returns the location as string. */
    public String toLocationString() {
        // Returns the uniform path, not the location field, so two locations with the same path
        // give the same string.
        return uniformPath;
    }
}
