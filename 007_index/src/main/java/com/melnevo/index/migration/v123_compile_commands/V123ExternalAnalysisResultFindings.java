package com.melnevo.index.migration.v123_compile_commands;

import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48IndexFinding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Result object that contains a new list of IndexFindings
 *
 */
public class V123ExternalAnalysisResultFindings extends V123ExternalAnalysisResult<List<V48IndexFinding>> {
    private static final long serialVersionUID = 1;


    private List<V48IndexFinding> findings;

    /** Findings that are deleted by this analysis result. */
    private List<V48IndexFinding> deletedFindings;

    /**
     * Constructor
     *
     * @param findings
     *            the implied deleted findings are empty.
     */
    public V123ExternalAnalysisResultFindings(List<V48IndexFinding> findings) {
        this(findings, Collections.<V48IndexFinding> emptyList());
    }

    /**
     * Constructor
     */
    public V123ExternalAnalysisResultFindings(List<V48IndexFinding> findings,
                                              List<V48IndexFinding> deletedFindings) {
        // Both lists are copied before sorting, so the caller's lists are never reordered; a null
        // argument fails here.
        this.findings = new ArrayList<>(findings);
        this.deletedFindings = new ArrayList<>(deletedFindings);

        // Sorting by a stable comparator gives a deterministic order for equal sets of findings.
        this.findings.sort(V48IndexFinding.STABLE_INDEX_FINDING_COMPARATOR);
        this.deletedFindings.sort(V48IndexFinding.STABLE_INDEX_FINDING_COMPARATOR);
    }

    @Override
    public List<V48IndexFinding> getData() {
        // Callers receive a read-only view and cannot change the stored findings.
        return CollectionUtils.asUnmodifiable(findings);
    }

    /**
     * Returns the deleted findings that are part of this analysis result. For backwards compatibility the returned list is
     * never null.
     */
    public List<V48IndexFinding> getDeletedFindings() {
        // Objects deserialized from data without this field have it null, so an empty list is
        // returned instead.
        if (deletedFindings == null) {
            // field may not have been set (thus be null)
            return Collections.emptyList();
        }

        return deletedFindings;
    }
}
