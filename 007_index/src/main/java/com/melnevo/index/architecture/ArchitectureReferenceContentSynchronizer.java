/*
 * Keeps the architecture reference index in step with content changes to architecture files. Keys
 * of the content delta are first filtered down to architecture files. Deleted architectures lose
 * their findings, orphan findings, assessments and reference entries. Added or changed ones get
 * the scheduling commit's timestamp as their change time.
 */
package com.melnevo.index.architecture;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.findings.FindingsIndex;
import com.melnevo.index.resource.TokenElementIndex;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Updates the {@link ArchitectureReferenceIndex} whenever an architecture document is added, changed or deleted. For
 * deleted architectures, also removes their findings and assessments.
 */
@AnalysisStep(hints = {EAnalysisStepParameter.MERGE_INPUT_DELTAS})
public class ArchitectureReferenceContentSynchronizer extends ChangeProcessorAnalysisStep {

    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private ArchitectureReferenceIndex architectureIndex;

    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private ArchitectureAssessmentIndex assessmentIndex;

    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private FindingsIndex findingsIndex;

    @DeltaSource(value = TokenElementIndex.class, indexName = "content")
    private KeyDelta contentDelta;

    @Override
    public void execute() throws StorageException {
        List<String> deletedArchitectures = filterKeys(contentDelta.getDeletedKeysAsStrings());
        if (!deletedArchitectures.isEmpty()) {
            // Findings are removed from the partitions named after the architecture paths and, at
            // those paths, from the "architecture-orphans" partition; the reference entries are
            // removed last, after the data that depends on them.
            findingsIndex.removeFindingsForPartitions(deletedArchitectures);
            findingsIndex.removeFindingsForPartitionsAndPaths("architecture-orphans", deletedArchitectures);
            assessmentIndex.removeAssessments(deletedArchitectures);
            architectureIndex.removeArchitectures(deletedArchitectures);
        }

        PairList<String, Long> values = new PairList<>();
        // Every added or changed architecture gets the same timestamp, that of the commit this
        // step is scheduled for. They are written in one batch, and the write is skipped when the
        // list is empty.
        for (String key : filterKeys(contentDelta.getAddedOrChangedKeysAsStrings())) {
            values.add(key, getSchedulingCommit().getTimestamp());
        }
        if (!values.isEmpty()) {
            architectureIndex.setArchitecturesAndChanges(values);
        }
    }

    private static List<String> filterKeys(List<String> keys) {
        return CollectionUtils.filter(keys, UniformPathUtils::isArchitectureFile);
    }
}
