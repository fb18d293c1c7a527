package com.melnevo.core.analysis.trigger;

import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.runtime.impl.worker.WorkerJobExecutor;
import com.melnevo.core.utils.TempFileFactory;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Context for information decided by server-side logic and shared to {@link IAnalysisStep}s.
 *
 * @see IAnalysisStep
 */
public class AnalysisStepContext {

	/**
	 * The name of the trigger type that the current {@link IAnalysisStep} belongs to.
	 */
	private final String triggerName;

	/** The commit the step was scheduled for, if any. */
	private final CommitDescriptor schedulingCommit;

	/** The ID of the project the step runs for. */
	private final PublicProjectId projectId;

	/**
	 * A Consumer allowing to communicate the {@link CommitDescriptor} of the output of a
	 * {@link ChangeRetrieverAnalysisStep}.
	 */
	private final Consumer<CommitDescriptor> outputCommitConsumer;

	/** Receives the {@link IPostTriggerAction}s the step requests, see {@link #addPostTriggerAction}. */
	private final Consumer<IPostTriggerAction> postTriggerActionConsumer;

	/** A factory for temporary files located in the temp directory of the step. */
	private final TempFileFactory tempFileFactory;
	/**
	 * Used by steps for profiling.
	 */
	private final IProfilingMonitor profilingMonitor;
	/**
	 * Package-private access; steps obtain it through MultiThreadedTriggerBase, which may replace
	 * it with a same-thread executor.
	 */
	private final IParallelTaskExecutor parallelTaskExecutor;
	private final ILockProvider lockProvider;

	public AnalysisStepContext(String triggerName, CommitDescriptor schedulingCommit, PublicProjectId projectId,
							   IProfilingMonitor profilingMonitor,
							   Consumer<CommitDescriptor> outputCommitConsumer,
							   Consumer<IPostTriggerAction> postTriggerActionConsumer, Path tempDir, IParallelTaskExecutor parallelTaskExecutor,
							   ILockProvider lockProvider) throws IOException {
		this.triggerName = triggerName;
		this.schedulingCommit = schedulingCommit;
		this.projectId = projectId;
		this.profilingMonitor = profilingMonitor;
		this.outputCommitConsumer = outputCommitConsumer;
		this.postTriggerActionConsumer = postTriggerActionConsumer;
		// The directory is created before the factory is built, so temp files can be placed in it
		// even if it did not exist yet.
		FileSystemUtils.ensureDirectoryExists(tempDir);
		this.tempFileFactory = new TempFileFactory(tempDir.toFile());
		this.parallelTaskExecutor = parallelTaskExecutor;
		this.lockProvider = lockProvider;
	}

	public String getTriggerName() {
		return triggerName;
	}

	public CommitDescriptor getSchedulingCommit() {
		return schedulingCommit;
	}

	/** Requests an action to be handled after the step was executed. */
	public void addPostTriggerAction(IPostTriggerAction action) {
		postTriggerActionConsumer.accept(action);
	}

	public IProfilingMonitor getProfilingMonitor() {
		return profilingMonitor;
	}

	/**
	 * Forwards the commit a change retriever produced, which may be null, to the consumer given at
	 * construction.
	 */
	public void consumeOutputCommit(CommitDescriptor commit) {
		outputCommitConsumer.accept(commit);
	}

	/** Returns a temporary file with the given prefix and suffix located in the temp directory of the step. */
	public CanonicalFile getTempFile(String prefix, String suffix) {
		return tempFileFactory.getTempFile(prefix, suffix);
	}

	public TempFileFactory getTempFileFactory() {
		return tempFileFactory;
	}

	/** The ID of the project the step runs for. */
	public PublicProjectId getProjectId() {
		return projectId;
	}

	IParallelTaskExecutor getParallelTaskExecutor() {
		return parallelTaskExecutor;
	}

	/** @return the lock provider. */
	public ILockProvider getLockProvider() {
		return lockProvider;
	}

	/**
	 * Sets additional information stored in the logging context that identifies the current job. This adds additional
	 * information to log messages in the log file to more easily identify this specific job.
	 */
	public void setLoggingContextInformation(String contextInformation) {
		WorkerJobExecutor.setAdditionalLog4jContext(contextInformation);
	}
}
