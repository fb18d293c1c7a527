/*
 * Stores test suggestion job runs, keyed by job id, in a ValueIndex built over the given store.
 * The index is named "test-suggestion-jobs" and uses the NO_ROLLBACK storage option. Runs with any
 * summary type share one index. Reads come in an untyped form and in a typed form that checks the
 * runtime class of the stored summary before casting.
 */
package com.melnevo.index.testimpact.suggestion;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.Nullable;

/**
 * An index for persisting test suggestion jobs runs.
 * <p>
 * Note: This index is named: "test-suggestion-jobs"
 */
@Index(name = "test-suggestion-jobs", options = EStorageOption.NO_ROLLBACK)
public class TestSuggestionJobsIndex implements IProjectIndex {

	/**
	 * The wildcard type lets runs with different summary types sit in one index.
	 */
	private final ValueIndex<TestSuggestionJobRun<?>> delegate;

	public TestSuggestionJobsIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Looks up the run and returns null when none exists. Otherwise it checks the summary's class
	 * before handing back the run under the caller's type S.
	 */
	public <S extends ITestSuggestionJobResultSummary> @Nullable TestSuggestionJobRun<S> getJobWithId(String jobId, Class<S> expectedSummaryClass) throws StorageException {
		var job = delegate.getValue(jobId);
		if (job == null) {
			return null;
		}
		// The check uses exact class equality, so a subclass of the expected class is rejected. A
		// run without a summary passes for any expected class. For example, if FooSummary is
		// expected and the stored run holds a BarSummary, the exception names both classes.
		if (job.getResultSummary().isPresent() && !job.getResultSummary().get().getClass().equals(expectedSummaryClass)) {
			throw new StorageException("Job " + jobId + " has wrong result summary type: " +
					job.getResultSummary().get().getClass().getName() + " expected: " + expectedSummaryClass.getName());
		}
		// Generic types are erased, so the cast itself checks nothing at runtime, and the class
		// comparison above is the only guard.
		@SuppressWarnings("unchecked") // checked above dynamically
		var result = (TestSuggestionJobRun<S>) job;
		return result;
	}

	/**
	 * Returns the stored run without any summary type check, or null when the id is unknown.
	 */
	public @Nullable TestSuggestionJobRun<?> getJobWithId(String jobId) throws StorageException {
		return delegate.getValue(jobId);
	}

	public void setJob(String jobId, TestSuggestionJobRun<?> testMinimizationJobRun) throws StorageException {
		delegate.setValue(jobId, testMinimizationJobRun);
	}

	public void removeJob(String jobId) throws StorageException {
		delegate.removeValue(jobId);
	}

	/**
	 * Returns every stored entry as a pair of job id and run.
	 */
	public PairList<String, TestSuggestionJobRun<?>> getAllJobs() throws StorageException {
		return delegate.getAllEntries();
	}
}
