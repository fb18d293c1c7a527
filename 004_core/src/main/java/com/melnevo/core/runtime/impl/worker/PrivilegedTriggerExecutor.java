/*
 * Runs a named privileged trigger for a scheduled job and exposes its outcome through the trigger
 * executor interface. The constructor resolves the trigger by name and starts from the job's
 * scheduling commit. Execute initializes the trigger implementation with an analysis step context,
 * runs it against the critical system state index inside the caller's wrapper, and stores the
 * result and the captured log events. The context gives the trigger two callbacks: one replaces
 * the commit reported by getCommit, and the other adds to the post trigger actions set that is
 * also passed to the execution. Input deltas and written virtual stores are always empty.
 */
package com.melnevo.core.runtime.impl.worker;

import com.melnevo.core.analysis.IIndexDelta;
import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.analysis.trigger.AnalysisStepContext;
import com.melnevo.core.analysis.trigger.IAnalysisStep;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.CriticalSystemStateIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.impl.analysis.trigger.PrivilegedTrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.SequencedSet;
import java.util.function.Function;

import org.apache.logging.log4j.core.LogEvent;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.logging.MelnevoLogAppender;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.lang.SilentAutoClosable;

/**
 * Specialised executor for privileged triggers. This executor reuses the {@link PrivilegedTriggerBase} implementation
 * and executes it without a trigger description. Additionally, this executor has no input deltas and doesn't write any
 * virtual store.
 */
class PrivilegedTriggerExecutor implements ITriggerExecutor {

	private final ScheduledJob scheduledJob;
	private final IndexLayer indexLayer;
	private final ILockProvider lockProvider;
	private final InstanceConfiguration instanceConfiguration;
	private final Path tempDirectory;
	private final IParallelTaskExecutor parallelTaskExecutor;
	private final IProfilingMonitor profilingMonitor;

	private final PrivilegedTrigger trigger;
	/**
	 * Empty until execute runs, then replaced by the events captured during it, even when
	 * execution throws.
	 */
	private UnmodifiableList<LogEvent> logEvents = CollectionUtils.emptyList();
	/**
	 * Null until execute completes without throwing.
	 */
	private TriggerExecutionResultWrapper result;
	/**
	 * Starts as the job's scheduling commit, which may be null, and the trigger may replace it
	 * through the context's commit callback.
	 */
	private CommitDescriptor commit;
	/** The post trigger actions the trigger requested, in the order of the requests. */
	private final SequencedSet<IPostTriggerAction> postTriggerActions = new LinkedHashSet<>();

	public PrivilegedTriggerExecutor(ScheduledJob scheduledJob, IndexLayer indexLayer, ILockProvider lockProvider,
									 InstanceConfiguration instanceConfiguration, Path tempDirectory, IParallelTaskExecutor parallelTaskExecutor,
									 IProfilingMonitor profilingMonitor) throws TriggerCompilationException {
		this.scheduledJob = scheduledJob;
		this.indexLayer = indexLayer;
		this.lockProvider = lockProvider;
		this.instanceConfiguration = instanceConfiguration;
		this.tempDirectory = tempDirectory;
		this.parallelTaskExecutor = parallelTaskExecutor;
		this.profilingMonitor = profilingMonitor;
		commit = scheduledJob.getSchedulingCommit();
		// Throws TriggerCompilationException if no trigger can be created for the job's trigger
		// name, so no executor is built for it.
		trigger = PrivilegedTrigger.createTrigger(scheduledJob.getTriggerName());
	}

	@Override
	public UnmodifiableList<IIndexDelta> getInputDeltas() {
		return CollectionUtils.emptyList();
	}

	@Override
	public TriggerExecutionResultWrapper getExecutionResult() {
		// Execute must have been called first and must have finished without throwing.
		if (result == null) {
			throw new IllegalStateException("No result computed yet");
		}
		return result;
	}

	@Override
	public UnmodifiableList<LogEvent> getLoggingEvents() {
		return logEvents;
	}

	@Override
	public Optional<CommitDescriptor> getCommit() {
		// Empty when the job had no scheduling commit and the trigger never set one.
		return Optional.ofNullable(commit);
	}

	@Override
	public PrivilegedTrigger getTrigger() {
		return trigger;
	}

	@Override
	public Map<String, Long> getWrittenVirtualStoreNameToId() {
		return Collections.emptyMap();
	}

	/** Execute the privileged trigger */
	public void execute(Function<IAnalysisStep, SilentAutoClosable> wrapper)
			throws StorageException, IOException {
		PrivilegedTriggerBase runtimeDelegate = trigger.getTriggerImplementation();
		// createContext runs here and may throw IOException before anything has executed; the
		// job's retry count is passed through unchanged.
		runtimeDelegate.init(scheduledJob.getJob(), indexLayer, lockProvider,
				instanceConfiguration, createContext(),
				scheduledJob.getRetryCount());

		// Initialized right before the run so that the finally block can collect the events logged
		// during it.
		MelnevoLogAppender.init();
		// The wrapper receives the initialized delegate, and its returned closable is closed after
		// execution whether or not it throws.
		try (SilentAutoClosable ignoredCleanup = wrapper.apply(runtimeDelegate)) {
			// Privileged triggers access no rate-limited remote resource.
			result = TriggerExecutionResultWrapper.of(AnalysisTriggerExecutorBase.executeAndHandleExceptions(
					runtimeDelegate, indexLayer.openGlobalIndex(CriticalSystemStateIndex.class), postTriggerActions,
					null));
		} finally {
			// Collected in finally so log events are available even when execution throws.
			logEvents = MelnevoLogAppender.getLogEvents();
		}
	}

	/**
	 * Target of the context's commit callback.
	 */
	private void setOutputCommit(CommitDescriptor commit) {
		this.commit = commit;
	}

	private @NonNull AnalysisStepContext createContext() throws IOException {
		// Uses the job's scheduling commit, not the current commit field, as the context's commit.
		return new AnalysisStepContext(scheduledJob.getTriggerName(), scheduledJob.getSchedulingCommit(),
				scheduledJob.getJob().getPublicProjectId(),
				profilingMonitor, this::setOutputCommit, postTriggerActions::add, tempDirectory,
				parallelTaskExecutor, lockProvider);
	}
}
