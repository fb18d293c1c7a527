/*
 * Prunes the upload state index of entries at or before the job's scheduling commit, and declares
 * that index as the single store it writes.
 */
package com.melnevo.index.architecture.external;

import com.melnevo.core.runtime.impl.rollback.PostRevisionAnalysisTriggerBase;

import java.util.Collections;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Removes entries from {@link ArchitectureUploadAnalysisStateIndex} that are at or before the scheduling commit.
 */
public class ArchitectureUploadStateCleanupTrigger extends PostRevisionAnalysisTriggerBase {
	@Override
	public void execute() throws StorageException {
		ArchitectureUploadAnalysisStateIndex stateIndex = openIndexInProject(ArchitectureUploadAnalysisStateIndex.class);
		// Entries at exactly the scheduling commit's timestamp are removed as well.
		stateIndex.removeAllEntriesBeforeOrAt(jobDescriptor.getSchedulingCommit());
	}

	@Override
	public Set<String> getTransitiveWriteStores() {
		return Collections.singleton(ArchitectureUploadAnalysisStateIndex.INDEX_NAME);
	}

	@Override
	public boolean canCauseSchedulingConflicts() {
		return false;
	}
}
