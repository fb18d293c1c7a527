/*
 * Copies the log entries for a newly processed commit from the content-pipeline log index into the
 * main log index. When the content-pipeline delta is non-empty, it reads the entries stored under
 * the changed key, stamps them with the scheduling commit, and passes them to the main index for
 * insertion.
 */
package com.melnevo.index.repository;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;

import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;

@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class RepositoryLogFileIndexSynchronizer extends ChangeProcessorAnalysisStep {

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected RepositoryLogFileIndex logFileIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected ContentPipelineRepositoryLogFileIndex contentLogFileIndex;

	@SuppressWarnings("unused")
	@DeltaSource(ContentPipelineRepositoryLogFileIndex.class)
	KeyDelta contentPipelineDelta;

	@Override
	public void execute() throws Exception {
		if (!contentPipelineDelta.isEmpty()) {
			// Exactly one changed key is expected, and only the first key of the delta is ever
			// read.
			CCSMAssert.isTrue(contentPipelineDelta.size() == 1, "We never expect to be passed more than 1 commit here.");
			List<RepositoryLogFileEntry> newValues = contentLogFileIndex.getEntriesByDeltaKey(
					contentPipelineDelta.getAddedOrChangedKeysAsBytes().get(0), getSchedulingCommit());
			// Stored entries for the same commit are kept, and new entries replace those with the
			// same path and commit type.
			logFileIndex.insertEntries(newValues);
		}
	}

}
