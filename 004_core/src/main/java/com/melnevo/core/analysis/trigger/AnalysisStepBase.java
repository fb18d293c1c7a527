package com.melnevo.core.analysis.trigger;

import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.utils.TempFileFactory;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.jetbrains.annotations.TestOnly;

/**
 * Base class for the different kinds of {@link IAnalysisStep}s.
 *
 * <p>
 * Steps are split into two categories:
 * <ul>
 *   <li><b>Change Retrievers</b> ({@link ChangeRetrieverAnalysisStep}): These steps retrieve changes and report the
 *       commit they produced.</li>
 *   <li><b>Change Processors</b> ({@link ChangeProcessorAnalysisStep}): These steps process the changes of the commit
 *       they were scheduled for.</li>
 * </ul>
 *
 * @see IAnalysisStep
 * @see IPreAnnouncingAnalysisStep
 */
public abstract sealed class AnalysisStepBase extends MultiThreadedTriggerBase permits ChangeProcessorAnalysisStep, ChangeRetrieverAnalysisStep,
		ChangePersisterAnalysisStep, ChangeSynchronizerAnalysisStep {

	/** The ID of the project this step runs for. */
	protected PublicProjectId getProjectId() {
		// The context is set by init, so this and the other accessors fail with a
		// NullPointerException if called before init.
		return context.getProjectId();
	}

	/** Returns a new temporary directory whose name starts with the given prefix. */
	protected static TemporaryDirectory getTempDirectory(String prefix) throws IOException {
		return FileSystemUtils.getTemporaryDirectory(prefix);
	}

	/** A factory for temporary files located in the temp directory of this step. */
	protected TempFileFactory getTempFileFactory() {
		return context.getTempFileFactory();
	}

	/** Returns the lock provider to use to synchronize. */
	protected ILockProvider getLockProvider() {
		return context.getLockProvider();
	}

	/** Returns the profiling monitor of this step. */
	public IProfilingMonitor getProfilingMonitor() {
		return context.getProfilingMonitor();
	}

	/**
	 * Processes all inputs at once for tests. The batch size is ignored and we always fall back to a single batch.
	 */
	@TestOnly
	public static <T> void executeAtOnceForTesting(List<T> inputs, ConsumerWithException<List<T>, StorageException> batchProcessor, int ignoredBatchSize) throws StorageException {

		if (inputs.isEmpty()) {
			return;
		}

		batchProcessor.accept(inputs);
	}
}
