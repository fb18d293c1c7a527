package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.util.Comparator;

/** Representation of a finding. */
public class V48IndexFinding extends V48DetachedFinding {

    /** Version for serialisation. */
    private static final long serialVersionUID = 1;

    /**
     * Separator that separates category and group name in
     * {@link V48IndexFinding#getTypeId()}.
     */
    public static final String TYPE_ID_SEPARATOR = "/";

    /**
     * A comparator that compares findings in a stable way and takes the following
     * fields into account: <br>
     * Location + Type + message.
     */
    public static final Comparator<V48IndexFinding> STABLE_INDEX_FINDING_COMPARATOR = Comparator
            .<V48IndexFinding, String>comparing(V48DetachedFinding::getLocationString).thenComparing(V48IndexFinding::getTypeId)
            .thenComparing(V48DetachedFinding::getMessage);

    /** The timestamp of the analysis this finding is found in. */
    private long analysisTimestamp;

    /** See {@link #getTypeId()} */
    private String typeId;

    /**
     * Internal method to compute the {@link #getTypeId()}.
     */
    private String determineTypeId() {
        // For category "A" and group "B" this gives "A/B".
        return makeFindingTypeId(getCategoryName(), getGroupName());
    }

    /**
     * Constructs a finding's type id from the category and the group names.
     * <p>
     * Prefer using {@link #getTypeId()} if you already have a finding.
     */
    public static String makeFindingTypeId(String category, String group) {
        // A null category or group is kept as the text "null", for example "null/B".
        return category + TYPE_ID_SEPARATOR + group;
    }

    /** Returns the {@link #analysisTimestamp}. */
    public long getAnalysisTimestamp() {
        return analysisTimestamp;
    }

    /** Sets the {@link #analysisTimestamp}. */
    public void setAnalysisTimestamp(long timestamp) {
        this.analysisTimestamp = timestamp;
    }

    /**
     * The type id consists of the concatenation of category and group names
     * (separated by a slash) and is used to identify the finding type.
     */
    public String getTypeId() {
        // Returns the stored field, which may differ from determineTypeId() if the names changed
        // after it was set.
        return typeId;
    }

}
