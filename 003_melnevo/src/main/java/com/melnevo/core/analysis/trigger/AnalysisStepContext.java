package com.melnevo.core.analysis.trigger;

import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.runtime.impl.analysis.ISchedulingCommit;
import com.melnevo.core.runtime.impl.worker.WorkerJobExecutor;
import com.melnevo.core.utils.TempFileFactory;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Consumer;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.distribution.ILockProvider;

/** Provides analysis steps with access to runtime-related parts. */
public class AnalysisStepContext {

	private final TriggerId<?> triggerId;
	private final ISchedulingCommit schedulingCommit;
	private final PublicProjectId projectId;
	private final Consumer<IPostTriggerAction> postTriggerActionsConsumer;
	private final TempFileFactory tempFileFactory;
	private final IProfilingMonitor profilingMonitor;
	private final IParallelTaskExecutor parallelTaskExecutor;
	private final ILockProvider lockProvider;

	public AnalysisStepContext(TriggerId<?> triggerId, ISchedulingCommit schedulingCommit,
							   PublicProjectId projectId, IProfilingMonitor profilingMonitor,
							   Consumer<IPostTriggerAction> postTriggerActionsConsumer,
							   Path tempDir,
							   IParallelTaskExecutor parallelTaskExecutor,
							   ILockProvider lockProvider) throws IOException {
		this.triggerId = triggerId;
		this.schedulingCommit = schedulingCommit;
		this.projectId = projectId;
		this.profilingMonitor = profilingMonitor;
		this.postTriggerActionsConsumer = postTriggerActionsConsumer;
		// Builds the factory here so every temp file of one trigger execution lands under the
		// given directory; the constructor declares IOException for this setup.
		this.tempFileFactory = new TempFileFactory(tempDir.toFile());
		this.parallelTaskExecutor = parallelTaskExecutor;
		this.lockProvider = lockProvider;
	}

	public TriggerId<?> getTriggerId() {
		return triggerId;
	}

	/** Returns the commit at which this trigger was scheduled. */
	public ISchedulingCommit getSchedulingCommit() {
		return schedulingCommit;
	}

	/** Returns the profiling monitor. */
	public IProfilingMonitor getProfilingMonitor() {
		return profilingMonitor;
	}

	/**
	 * Adds an action to the list that should be executed after this trigger has finished successfully.
	 */
	public void addPostTriggerAction(IPostTriggerAction action) {
		// Rejects null eagerly so a bad action fails in the step that produced it rather than
		// later in the framework that executes the consumer's list.
		postTriggerActionsConsumer.accept(Objects.requireNonNull(action, "action"));
	}

	/** Returns a temp file factory that produces files linked to this trigger execution. */
	public TempFileFactory getTempFileFactory() {
		return tempFileFactory;
	}

	/** Returns the {@link PublicProjectId} of the project this trigger is associated with. */
	public PublicProjectId getProjectId() {
		return projectId;
	}

	/** Returns the {@link IParallelTaskExecutor} trigger code should use when it needs to run tasks in parallel. */
	/* package */ IParallelTaskExecutor getParallelTaskExecutor() {
		return parallelTaskExecutor;
	}

	public ILockProvider getLockProvider() {
		return lockProvider;
	}

	/**
	 * Sets a thread-bound Log4j context, so it affects log lines only of the calling thread.
	 */
	public void setLoggingContextInformation(String contextInformation) {
		WorkerJobExecutor.setAdditionalLog4jContext(contextInformation);
	}
}
