/*
 * Runs one privileged trigger for a scheduled job inside newly activated operation and analysis
 * CDI scopes. execute loads the trigger class by name and obtains an instance from the CDI
 * container. It gives that instance a write-tracking decorator for its index layer and initialises
 * it with the job, lock provider, configuration and an analysis step context. It then runs the
 * trigger through AnalysisTriggerExecutorBase under the caller's wrapper. Post trigger actions
 * registered through the context collect in one ordered set, and the result carries the log events
 * and the names of stores that were written to.
 */
package com.melnevo.core.runtime.impl.worker;

import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.analysis.trigger.AnalysisStepContext;
import com.melnevo.core.analysis.trigger.IAnalysisStep;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.cdi.AnalysisScoped;
import com.melnevo.core.cdi.OperationScoped;
import com.melnevo.core.cdi.ScopedSeContainer;
import com.melnevo.core.cdi.scope.CustomScopeContext;
import com.melnevo.core.cdi.scope.CustomScopedParallelTaskExecutor;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.CriticalSystemStateIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.SequencedSet;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.engine.core.logging.MelnevoLogAppender;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStorageSystemProviderDecorator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStorageSystemProviderBase;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.lang.SilentAutoClosable;
import org.jspecify.annotations.NonNull;

/** Executes {@link PrivilegedTriggerBase}. */
final class PrivilegedTriggerExecutor {

	private final ScheduledJob scheduledJob;

	/**
	 * Index Layer for loading configuration and storing results.
	 */
	private final IndexLayer indexLayer;

	/**
	 * Lock provider to create locks during trigger execution.
	 */
	private final ILockProvider lockProvider;

	/**
	 * Encapsulated configuration of an Melnevo instance.
	 */
	private final InstanceConfiguration instanceConfiguration;

	/**
	 * A temporary directory.
	 */
	private final Path tempDirectory;

	/**
	 * Parallel task executor to execute analysis steps concurrently.
	 */
	private final IParallelTaskExecutor parallelTaskExecutor;

	/**
	 * Profiling monitor used for telemetry
	 */
	private final IProfilingMonitor profilingMonitor;

	/**
	 * The CDI container to create instances from
	 */
	private final ScopedSeContainer cdiContainer;

	/**
	 * Post trigger actions collected during the trigger execution.
	 */
	private final SequencedSet<IPostTriggerAction> postTriggerActions = new LinkedHashSet<>();

	/**
	 * Constructor.
	 */
	public PrivilegedTriggerExecutor(ScheduledJob scheduledJob, IndexLayer indexLayer, ILockProvider lockProvider,
									 InstanceConfiguration instanceConfiguration, Path tempDirectory,
									 IParallelTaskExecutor parallelTaskExecutor, IProfilingMonitor profilingMonitor,
									 ScopedSeContainer cdiContainer) {
		// The constructor only stores references and checks none of them; a null argument shows up
		// only when execute uses it.
		this.scheduledJob = scheduledJob;
		this.indexLayer = indexLayer;
		this.lockProvider = lockProvider;
		this.instanceConfiguration = instanceConfiguration;
		this.tempDirectory = tempDirectory;
		this.parallelTaskExecutor = parallelTaskExecutor;
		this.profilingMonitor = profilingMonitor;
		this.cdiContainer = cdiContainer;
	}

	/**
	 * Execute the trigger.
	 *
	 * @param wrapper a wrapper for setting up necessary state like a subject before calling the trigger.
	 */
	public TriggerExecutionResult execute(Function<IAnalysisStep, SilentAutoClosable> wrapper)
			throws StorageException, IOException, TriggerCompilationException {
		// A new decorator is created per call, so only stores opened during this execution are
		// tracked. It is read after the trigger has finished.
		WriteTrackingStorageSystemProviderDecorator writeTrackingDecorator = new WriteTrackingStorageSystemProviderDecorator();
		// try-with-resources closes in reverse order: first the trigger holder, then the analysis
		// scope, then the operation scope. The instance is therefore released while its scopes are
		// still active.
		try (SilentAutoClosable ignoredOperationScope = CustomScopeContext.activate(cdiContainer, OperationScoped.class);
			 SilentAutoClosable ignoredAnalysisScope = CustomScopeContext.activate(cdiContainer, AnalysisScoped.class);
			 InstanceHolder<? extends PrivilegedTriggerBase> holder = createTriggerInstance()) {
			// The first get creates the trigger instance here, inside both active scopes.
			PrivilegedTriggerBase runtimeDelegate = holder.get();
			// Decoration comes before init and execution, so stores the trigger opens afterwards
			// go through the tracking decorator.
			runtimeDelegate.decorateIndexLayer(writeTrackingDecorator);
			// createContext may throw IOException or StorageException here, before any trigger
			// code has run.
			runtimeDelegate.init(scheduledJob.getJob(), lockProvider, instanceConfiguration, createContext(), scheduledJob.getRetryCount());

			MelnevoLogAppender.init();
			// The wrapper's closable is closed only after the result is built, so whatever state
			// it set up stays in place for the whole execution.
			try (SilentAutoClosable ignoredCleanup = wrapper.apply(runtimeDelegate)) {
				// The same postTriggerActions set that the context adds to is passed in, so every
				// action ends up in one insertion-ordered set.
				ITriggerExecutionResultState executionResultState = AnalysisTriggerExecutorBase
						.executeAndHandleExceptions(runtimeDelegate, indexLayer.openGlobalIndex(CriticalSystemStateIndex.class), postTriggerActions, scheduledJob.getJob().getRemoteResource());

				// The three maps are empty for privileged triggers. The mutated store names are
				// read only after the trigger has returned.
				return new TriggerExecutionResult(
						executionResultState,
						MelnevoLogAppender.getLogEvents(),
						Collections.emptyMap(),
						Collections.emptyMap(),
						Collections.emptyMap(),
						writeTrackingDecorator.getMutatedWriteStores()
				);
			}
		}
	}

	/**
	 * Create an instance of the trigger.
	 *
	 * @return the instance that must be closed as part of the current operation or analysis.
	 */
	private InstanceHolder<? extends PrivilegedTriggerBase> createTriggerInstance() throws TriggerCompilationException {
		String triggerName = scheduledJob.getTriggerName();
		try {
			// The class is loaded and initialised through the calling thread's context class
			// loader. A name not visible there fails with ClassNotFoundException, which is
			// reported as TriggerCompilationException.
			Class<?> triggerClass = Class.forName(triggerName, true, Thread.currentThread().getContextClassLoader());
			// A class that exists but does not extend PrivilegedTriggerBase is rejected before the
			// CDI container is asked for an instance.
			if (!PrivilegedTriggerBase.class.isAssignableFrom(triggerClass)) {
				throw new TriggerCompilationException("Trigger class %s is not of type %s".formatted(triggerClass, PrivilegedTriggerBase.class));
			}
			Class<? extends PrivilegedTriggerBase> subclass = triggerClass.asSubclass(PrivilegedTriggerBase.class);
			// The handle is wrapped without creating the instance; creation waits for the first
			// holder.get. Closing the holder closes the handle.
			return InstanceHolder.of(cdiContainer.select(subclass).getHandle());
		} catch (ClassNotFoundException e) {
			throw new TriggerCompilationException(e);
		}
	}

	/**
	 * Create analysis step context.
	 */
	private @NonNull AnalysisStepContext createContext() throws IOException, StorageException {
		// The public project id is resolved from the job's internal id on each call.
		// postTriggerActions::add lets the trigger register actions into this executor's set.
		return new AnalysisStepContext(
				scheduledJob.getTriggerName(),
				scheduledJob.getSchedulingCommit(),
				indexLayer.resolveToPrimaryPublicProjectId(scheduledJob.getJob().getInternalProjectId()),
				profilingMonitor,
				postTriggerActions::add,
				tempDirectory,
				CustomScopedParallelTaskExecutor.wrap(parallelTaskExecutor),
				lockProvider
		);
	}

	/**
	 * Tracks all {@link IStore}'s registered through it and provides {@link #getMutatedWriteStores()} with the names of
	 * the stores that have had a write operation since their creation.
	 */
	static final class WriteTrackingStorageSystemProviderDecorator implements IStorageSystemProviderDecorator {

		/**
		 * PairList allows duplicate names, so a store name wrapped twice is tracked twice. That
		 * name counts as mutated if either store had a write. register and getMutatedWriteStores
		 * synchronize on the decorator, so stores opened from parallel tasks can register safely
		 * while results are read.
		 */
		private final PairList<String, IWriteTrackingStore> trackedStores = new PairList<>();

		@Override
		public IStorageSystemProvider decorate(IStorageSystemProvider mainStorageSystemProvider) {
			return new DelegatingStorageSystemProviderBase(mainStorageSystemProvider) {
				// Every store the provider hands out is wrapped and registered, whether or not it
				// is ever written. Only hadWrite decides later whether its name is reported.
				protected IStore wrapStore(IStore store, String storeName, String storageSystemName) {
					WriteTrackingStore tracking = new WriteTrackingStore(store);
					WriteTrackingStorageSystemProviderDecorator.this.register(storeName, tracking);
					return tracking;
				}
			};
		}

		private synchronized void register(String storeName, IWriteTrackingStore store) {
			trackedStores.add(storeName, store);
		}

		/** Names of the tracked stores that have had a write operation. */
		synchronized Set<String> getMutatedWriteStores() {
			// Set.copyOf drops duplicate names and returns an unmodifiable snapshot, so writes
			// made after this call are not reflected.
			return Set.copyOf(trackedStores.filter((s, store) -> store.hadWrite()).getFirstList());
		}

	}
}
