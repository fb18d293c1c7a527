package com.melnevo.service.testimpact.test_suggestion.job_processing;

import com.melnevo.core.ai.AiModelResolutionException;
import com.melnevo.index.testimpact.suggestion.ITestSuggestionJobOptions;
import com.melnevo.index.testimpact.suggestion.ITestSuggestionJobResultSummary;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobRun;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Processes a test suggestion job.
 */
public sealed interface ITestSuggestionJobProcessor<O extends ITestSuggestionJobOptions, S extends ITestSuggestionJobResultSummary>
		permits ChangeBasedSuggestionJobProcessor, ChangeIndependentSuggestionJobProcessor,
		EmbeddingClusteringSuggestionJobProcessor {

	/**
	 * Processes a single job and returns its result summary.
	 */
	S process(TestSuggestionJobRun<?> job, O options) throws StorageException, AiModelResolutionException, InterruptedException;
}
