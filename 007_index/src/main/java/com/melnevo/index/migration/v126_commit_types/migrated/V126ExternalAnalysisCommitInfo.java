package com.melnevo.index.migration.v126_commit_types.migrated;

import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitAssociatedObjectBase;
import com.melnevo.index.migration.v101_testdetails.migrated.V101ExternalAnalysisCommitInfo;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48KeyDelta;

import java.io.Serializable;
import java.util.Set;

/**
 * Contains information about what type of results where contained in the commit
 */
public class V126ExternalAnalysisCommitInfo extends MigrateV42CommitAssociatedObjectBase implements Serializable {

    /** Version for serialization. */
    private final static long serialVersionUID = 1;

    /** Optional name of the user who uploaded the result (may be null). */
    private final String username;

    /** Optional message describing the result (may be null). */
    private final String message;

    /** The partition. (aka variant of analyses) */
    private final String partition;

    /** Identification of session this upload corresponds to */
    private final String sessionId;

    /** The storage keys of external result file entries contained in the analysis result of this key. */
    private final V48KeyDelta fileDelta;

    /** The upload timestamp */
    private final long uploadTimestamp;

    /** What types of results are on the commit. */
    private final Set<V126EExternalAnalysisResultType> types;

    /**
     * Creates a new instance from migrated commit info.
     *
     * @param commitInfo The original commit information
     * @param types  What types of results are on the commit.
     */
    public V126ExternalAnalysisCommitInfo(V101ExternalAnalysisCommitInfo commitInfo, Set<V126EExternalAnalysisResultType> types) {
        // All fields are copied from the V101 info, so only types is new compared to the old
        // layout.
        super(commitInfo.commit);
        this.username = commitInfo.username;
        this.message = commitInfo.message;
        this.partition = commitInfo.partition;
        this.sessionId = commitInfo.sessionId;
        this.fileDelta = commitInfo.fileDelta;
        // The field names and types must stay as they are, because they are part of the serialized
        // V126 layout.
        this.uploadTimestamp = commitInfo.uploadTimestamp;
        // The set is stored by reference and not copied, so the caller must not change it
        // afterwards.
        this.types = types;
    }
}
