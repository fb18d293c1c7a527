/*
 * Persists the options of each suggestion job in a compressed, no-rollback project index keyed by
 * job ID, through a ValueIndex of serializable values. Callers store options with setJobOptions,
 * read them back either untyped or checked against an expected class, and remove them by ID.
 */
package com.melnevo.index.testimpact.suggestion;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Index to store jobs input data to compute the test suggestions, keyed by job ID.
 */
@Index(name = "test-suggestion-job-options", options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class TestSuggestionJobOptionsIndex implements IProjectIndex {

	private final ValueIndex<ITestSuggestionJobOptions> delegate;

	public TestSuggestionJobOptionsIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	public @Nullable ITestSuggestionJobOptions getJobOptionsFor(String jobId) throws StorageException {
		return delegate.getValue(jobId);
	}

	public void removeJobOptions(String jobId) throws StorageException {
		delegate.removeValue(jobId);
	}

	public void setJobOptions(String jobId, ITestSuggestionJobOptions options) throws StorageException {
		delegate.setValue(jobId, options);
	}

	// Returns null when nothing is stored for the ID; a stored value of another type, such as
	// change-based options requested as ChangeIndependentSuggestionJobOptions, throws
	// StorageException naming both classes instead of failing later with a ClassCastException at
	// the caller.
	public <O extends ITestSuggestionJobOptions> @Nullable O getJobOptionsFor(String jobId, Class<O> expectedOptionsClass) throws StorageException {
		ITestSuggestionJobOptions options = getJobOptionsFor(jobId);
		if (options == null) {
			return null;
		}

		if (expectedOptionsClass.isInstance(options)) {
			return expectedOptionsClass.cast(options);
		} else {
			throw new StorageException(
					"Job options for job " + jobId + " are of wrong type: " + options.getClass().getName() + " expected: " + expectedOptionsClass.getName());
		}
	}
}
