/*
 * Builds one analysis step for a named trigger, fills its annotated members with opened indices,
 * branching layers, input deltas and parsed parameters, runs it under cross-project locks and
 * turns the outcome into a TriggerExecutionResult. Control runs from execute through instantiation
 * and context init, then injection (project indices, global indices, branching layers, deltas,
 * parameters), post-injection methods, locking, execution with exception mapping, and finally
 * collection of output deltas from the recording stores. The caches openIndexes and
 * openedPreviousIndexes make each store name open at most once per executor instance.
 * schedulingCommit decides which history every branched index reads and writes, and a step can
 * overwrite it through its context with an output commit. Subclasses supply the temp directory,
 * the input deltas, virtual stores and the ids of written virtual stores.
 */
package com.melnevo.core.runtime.impl.worker;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IDeltaTranslatingIndex;
import com.melnevo.core.analysis.IIndexDelta;
import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.analysis.trigger.AnalysisStepContext;
import com.melnevo.core.analysis.trigger.IAnalysisStep;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.analysis.trigger.IPostTriggerAction.ApplyRateLimiting;
import com.melnevo.core.analysis.trigger.IPostTriggerAction.RequestRollback;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.index.CommitResolver;
import com.melnevo.core.index.CriticalSystemStateIndex;
import com.melnevo.core.index.CriticalSystemStateIndex.CriticalSystemStatus;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.runtime.api.rollback.RollbackRequest;
import com.melnevo.core.runtime.impl.analysis.RateLimitableResource;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepBranchingLayerAccess;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepDeltaSource;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepGlobalIndexAccess;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepIndexAccessBase;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepParameter;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepPostInjectionMethod;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepIndexAccess;
import com.melnevo.core.runtime.impl.analysis.trigger.AnalysisTrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.ETriggerType;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.scheduling.TriggerCache;
import com.melnevo.core.runtime.impl.worker.ITriggerExecutionResultState.FailedBadly;
import com.melnevo.core.runtime.impl.worker.ITriggerExecutionResultState.RescheduleRequested;
import com.melnevo.core.runtime.impl.worker.ITriggerExecutionResultState.RunSuccessfully;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SequencedSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LogEvent;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.cancel.RateLimitedAccessException;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.core.logging.MelnevoLogAppender;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.IStoreDecorator;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.StoreWithAbbreviationSupport;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.IStorageAbbreviator;
import org.solmerio.engine.persistence.store.util.ReadOnlyStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.lang.SilentAutoClosable;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * In this class the correct instantiation, input provisioning and execution of {@link AnalysisStepBase}s happens.
 */
public abstract class AnalysisTriggerExecutorBase {

	/*
	 * This ordering of index access modes defines in which order the index accesses are injected. It has to contain
	 * all access modes.
	 */
	private static final List<EIndexAccessMode> ORDERED_ACCESS_MODES = List.of(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY,
			EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY, EIndexAccessMode.READ_WRITE, EIndexAccessMode.READ_ONLY);
	/**
	 * Matched against the simple class name of a thrown error in handleFatalExecutionError, so any
	 * class with this simple name counts, whatever its package.
	 */
	public static final String REPOSITORY_NEEDS_RESCHEDULE_EXCEPTION_NAME = "RepositoryNeedsRescheduleException";

	/**
	 * Contains the name of the trigger to execute.
	 */
	private final String triggerName;

	/** The project on which the trigger should be executed */
	private final InternalProjectId projectId;

	/** The description of the trigger */
	private final TriggerDescription triggerDescription;

	/** Reference to the parallel task executor so analysis steps can use it. */
	private final IParallelTaskExecutor parallelTaskExecutor;

	/** Reference to the lock provider for cross cluster locks. */
	private final ILockProvider lockProvider;

	/**
	 * The trigger instance.
	 */
	private AnalysisTrigger trigger;

	/**
	 * The commit the trigger is executed for (with its parents, if known); after the execution, the output commit a
	 * step handed back through {@link AnalysisStepContext#consumeOutputCommit(CommitDescriptor)}.
	 */
	private @Nullable CommitDescriptor schedulingCommit;

	/** The result of the last execution, null before {@link #execute} ran. */
	private @Nullable TriggerExecutionResult executionResult;

	/**
	 * The {@link RecordingStore}s created by the store decorators, paired with the names of their stores.
	 */
	final PairList<String, RecordingStore> recordingStores = new PairList<>();

	/** Indices opened for the current version, by store name. */
	private final Map<String, IStorageIndex> openIndexes = new HashMap<>();

	/** Cache for previous indices to avoid multiple opening. */
	private final Map<String, List<IStorageIndex>> openedPreviousIndexes = new HashMap<>();

	/** Deltas that are used as inputs. */
	private final Map<String, IIndexDelta> inputDeltas = new HashMap<>();

	/** The profiling monitor */
	private IProfilingMonitor profilingMonitor;

	/**
	 * Resolves commits for the branching layers of the opened stores.
	 */
	private final CommitResolver commitResolver = new CommitResolver();

	/**
	 * Names of stores for which the writes are recorded to obtain output deltas.
	 */
	private final Set<String> requiredDeltas = new HashSet<>();

	/** Side effects of the trigger execution that need to be applied by some layer higher up in the stack. */
	private final SequencedSet<IPostTriggerAction> postTriggerActions = new LinkedHashSet<>();

	/**
	 * Whether the trigger is executed in test mode.
	 */
	private boolean testMode = false;

	/**
	 * Only stores references; schedulingCommit and profilingMonitor stay null until setCommit and
	 * setProfilingMonitor are called, and both must be set before execute because the step context
	 * captures them during instantiation.
	 */
	protected AnalysisTriggerExecutorBase(String triggerName, InternalProjectId projectId, TriggerDescription triggerDescription,
										  IParallelTaskExecutor parallelTaskExecutor, ILockProvider lockProvider) {
		this.triggerName = triggerName;
		this.projectId = projectId;
		this.triggerDescription = triggerDescription;
		this.parallelTaskExecutor = parallelTaskExecutor;
		this.lockProvider = lockProvider;
	}

	/**
	 * Must be called before execute: the recording decorator is chosen when an index is opened, so
	 * names added later record nothing. In test mode, if no names were added, all write stores of
	 * the trigger are used instead.
	 */
	protected void addExpectedDeltas(Collection<String> storeNames) {
		requiredDeltas.addAll(storeNames);
	}


	static {
		// Runs at class load, after ORDERED_ACCESS_MODES is initialized: removing every listed
		// mode from all enum constants must leave nothing, so a new access mode that is not placed
		// in the ordering trips the assertion as soon as the class is used.
		List<EIndexAccessMode> accessModes = new ArrayList<>(Arrays.asList(EIndexAccessMode.values()));
		accessModes.removeAll(ORDERED_ACCESS_MODES);
		CCSMAssert.isTrue(accessModes.isEmpty(), () -> "Unexpected index access mode(s): %s".formatted(accessModes));
	}

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Executes the trigger execution with test mode turned on and returns the result.
	 */
	@TestOnly
	public TriggerExecutionResult executeInTestMode(TriggerCache triggerCache, ProjectStorageSystem projectStorageSystem,
													GlobalStorageSystem globalStorageSystem) throws StorageException, TriggerCompilationException {
		// The flag stays set on this instance; the run uses a lock support that takes no locks and
		// a wrapper whose closable does nothing.
		testMode = true;
		return execute(triggerCache, projectStorageSystem,
				globalStorageSystem, new NonLockingLockSupport(), block -> SilentAutoClosable.empty());
	}

	/**
	 * Executes the trigger and returns the result.
	 */
	public TriggerExecutionResult execute(TriggerCache triggerCache, ProjectStorageSystem projectStorageSystem,
										  GlobalStorageSystem globalStorageSystem, ICrossProjectLockSupport lockSupport,
										  Function<IAnalysisStep, SilentAutoClosable> stepExecutionWrapper)
			throws StorageException, TriggerCompilationException {
		// Every injection and open method below reads the trigger field, so it has to be loaded
		// first; the cache result is cast to AnalysisTrigger.
		trigger = (AnalysisTrigger) triggerCache.getTrigger(triggerName, ETriggerType.BLOCK, projectId);
		// Only fills in deltas when none were requested explicitly, so explicit addExpectedDeltas
		// calls take precedence even in test mode.
		if (this.requiredDeltas.isEmpty() && this.testMode) {
			// Ensure that all write stores of the trigger are recorded in test mode
			this.requiredDeltas.addAll(trigger.getWriteStores());
		}
		// Order matters: the step is created and initialized first, then injected, and
		// post-injection methods run last so they can see every injected member.
		AnalysisStepBase instance = createAnalysisStepInstanceForCurrentTrigger(globalStorageSystem);
		injectAnalysisStepParameters(projectStorageSystem, globalStorageSystem, lockSupport, instance);
		invokePostInjectionMethods(instance);

		// Set up right before the step runs; the events it collects are read back into the result
		// below.
		MelnevoLogAppender.init();
		// Resources of a try-with-resources are closed before the finally block runs, so the
		// wrapper's closable is closed while the locks are still held, and unlock follows.
		try (SilentAutoClosable ignoredCleanup = stepExecutionWrapper.apply(instance)) {
			// The locks taken here are the ones collected by collectNeededLocks while the indices
			// were opened during injection, which is why injection precedes locking.
			lockSupport.lock();
			// Passed on so an out-of-memory failure can be recorded as a critical system status.
			CriticalSystemStateIndex criticalSystemStateIndex = globalStorageSystem.openGlobalIndex(CriticalSystemStateIndex.class);
			ITriggerExecutionResultState executionResultState = executeAndHandleExceptions(instance,
					criticalSystemStateIndex, postTriggerActions, trigger.getRemoteResource());
			// Output deltas are computed only now, after the step has written through its
			// recording stores; if that computation throws a StorageException, the finally block
			// still releases the locks.
			executionResult = new TriggerExecutionResult(executionResultState, MelnevoLogAppender.getLogEvents(),
					inputDeltas, getOutputDeltas(), getWrittenVirtualStoreNameToId());
			return executionResult;
		} finally {
			lockSupport.unlock();
		}
	}

	private @NonNull AnalysisStepBase createAnalysisStepInstanceForCurrentTrigger(
			GlobalStorageSystem globalStorageSystem)
			throws TriggerCompilationException, StorageException {
		// The step class comes from the loaded trigger; asSubclass checks again that it extends
		// AnalysisStepBase before it is instantiated.
		Class<? extends AnalysisStepBase> stepClass = trigger.getAnalysisStepClass();
		PublicProjectId publicId = lookupPublicId(this.projectId, globalStorageSystem);
		return createAnalysisStepInstanceForCurrentTrigger(stepClass.asSubclass(AnalysisStepBase.class), publicId);
	}

	/**
	 * A null project id yields a null public id, which is handed on to the step context unchanged.
	 */
	private static @Nullable PublicProjectId lookupPublicId(InternalProjectId projectId, GlobalStorageSystem globalStorageSystem)
			throws StorageException {
		if (projectId == null) {
			return null;
		}

		// Resolves the internal id through the global ProjectIndex and takes the project's primary
		// public id.
		return globalStorageSystem.openGlobalIndex(ProjectIndex.class).resolveProject(projectId).getPrimaryPublicId();
	}

	/**
	 * Creates and inits an instance of an {@link AnalysisStepBase} for the current trigger.
	 */
	private AnalysisStepBase createAnalysisStepInstanceForCurrentTrigger(Class<? extends AnalysisStepBase> blockClass,
																		 PublicProjectId publicProjectId) throws TriggerCompilationException {
		// getConstructor finds only a public no-argument constructor; every reflection failure,
		// and any IOException raised during init (for example while obtaining the temp dir), is
		// turned into a TriggerCompilationException that carries the original message.
		try {
			AnalysisStepBase instance = blockClass.getConstructor().newInstance();
			initAnalysisStepInstance(instance, publicProjectId);
			return instance;
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException | IOException e) {
			throw new TriggerCompilationException("Could not create instance of block " + blockClass + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Executes the necessary initialization methods of the {@link AnalysisStepBase}.
	 */
	protected void initAnalysisStepInstance(AnalysisStepBase instance, PublicProjectId publicProjectId)
			throws TriggerCompilationException, IOException {
		// The context receives this::setCommit, so a step handing back an output commit overwrites
		// schedulingCommit, and postTriggerActions::add, so actions a step queues land in the same
		// set that a successful result later carries. schedulingCommit and profilingMonitor are
		// read at this moment, not later.
		instance.init(new AnalysisStepContext(triggerName, schedulingCommit,
				publicProjectId, profilingMonitor, this::setCommit, postTriggerActions::add,
				getTempDir(), parallelTaskExecutor, lockProvider));
	}

	/**
	 * Injection order is project indices, global indices, branching layers, deltas, then trigger
	 * parameters; any lock requirements are collected along the way for execute to acquire.
	 */
	private void injectAnalysisStepParameters(ProjectStorageSystem projectStorageSystem,
											  GlobalStorageSystem globalStorageSystem, ICrossProjectLockSupport crossProjectLockSupport, AnalysisStepBase instance)
			throws StorageException, TriggerCompilationException, AssertionError {
		// First, open the project indices, then the global indices
		injectAnalysisStepIndices(projectStorageSystem, crossProjectLockSupport, instance);
		// Global accesses follow the same mode ordering, but openGlobalIndex accepts only
		// READ_ONLY and READ_WRITE; any other mode raises an AssertionError naming the index.
		for (EIndexAccessMode accessMode : ORDERED_ACCESS_MODES) {
			for (AnalysisStepGlobalIndexAccess globalIndexAccess : trigger.getAnalysisStepInitializer().getGlobalIndexAccesses()
					.getOrDefault(accessMode, Collections.emptyList())) {
				globalIndexAccess.setValue(instance, openGlobalIndex(globalIndexAccess, globalStorageSystem, crossProjectLockSupport));
			}
		}

		// Inject branching layers
		for (AnalysisStepBranchingLayerAccess branchingLayerAccess : trigger.getAnalysisStepInitializer().getBranchingLayerAccesses()) {
			// Branching layers are not cached, so every access opens a new layer on the store.
			branchingLayerAccess.setValue(instance,
					openBranchingLayer(branchingLayerAccess, projectStorageSystem, crossProjectLockSupport));
		}

		// Inject deltas
		for (AnalysisStepDeltaSource source : trigger.getAnalysisStepInitializer().getDeltaSources()) {
			// Store names go through the trigger's renaming before use, so input deltas are keyed
			// by the renamed name; two sources with the same name overwrite the map entry, yet
			// each source still gets its delta set.
			String indexName = trigger.renameStoreName(source.getIndexName());
			IIndexDelta delta = getDeltaForIndex(indexName, source.getIndexClass());
			inputDeltas.put(indexName, delta);
			source.setDelta(instance, delta);
		}

		// Parameters are injected last, after all storage access has been set up.
		injectTriggerParameters(instance);
	}

	private void injectAnalysisStepIndices(ProjectStorageSystem projectStorageSystem,
										   ICrossProjectLockSupport crossProjectLockSupport, AnalysisStepBase instance)
			throws StorageException, TriggerCompilationException {
		// Processed in ORDERED_ACCESS_MODES order, which matters because openIndexPlain caches by
		// store name regardless of mode: if a store is accessed both READ_WRITE and READ_ONLY, the
		// READ_WRITE index is opened first (possibly recording) and the same instance is then
		// injected for the read-only access.
		Map<EIndexAccessMode, List<AnalysisStepIndexAccess>> indexAccesses =
				trigger.getAnalysisStepInitializer().getIndexAccesses();
		for (EIndexAccessMode accessMode : ORDERED_ACCESS_MODES) {
			for (AnalysisStepIndexAccess indexAccess : indexAccesses
					.getOrDefault(accessMode, Collections.emptyList())) {
				indexAccess.setValue(instance,
						openProjectIndex(indexAccess, projectStorageSystem, crossProjectLockSupport));
			}
		}
	}

	/**
	 * The cache is keyed by parameter name only, so when two annotations share a name, the value
	 * parsed by the first one is reused for the second, even if a null was parsed, since
	 * containsKey still reports it.
	 */
	private void injectTriggerParameters(AnalysisStepBase instance) throws TriggerCompilationException {
		// Cache parsed parameter values if they're used on multiple annotations within the step
		Map<String, Object> parameterValueCache = new HashMap<>();

		for (AnalysisStepParameter parameter : trigger.getAnalysisStepInitializer().getAnalysisStepParameters()) {
			String parameterName = parameter.getName();
			Optional<TriggerDescription.Parameter<String>> value = triggerDescription.getTriggerParameters()
					.getParameter(parameterName);
			// A missing value is skipped only for optional parameters; a missing required one
			// aborts the run with a TriggerCompilationException before the step ever executes.
			if (value.isEmpty()) {
				if (parameter.isOptional()) {
					continue;
				}
				throw new TriggerCompilationException("Expected parameter for " + parameter);
			}
			if (!parameterValueCache.containsKey(parameterName)) {
				parameterValueCache.put(parameterName, parameter.parseValue(value.get()));
			}
			parameter.setValue(instance, parameterValueCache.get(parameterName));
		}
	}

	/**
	 * Runs in the initializer's order once all injection is done, so these methods may rely on
	 * injected fields and parameters.
	 */
	private void invokePostInjectionMethods(AnalysisStepBase instance) {
		for (AnalysisStepPostInjectionMethod method : trigger.getAnalysisStepInitializer().getPostInjectionMethods()) {
			method.invoke(instance);
		}
	}

	/**
	 * Maps every outcome of the step to a result state: success carries the queued post-trigger
	 * actions; the two reschedule exceptions give a RescheduleRequested and drop the queued
	 * actions; cancellation counts as success with an empty action set; any other Throwable,
	 * errors included, goes to handleFatalExecutionError. The finally block only logs a warning
	 * when the step reports it was canceled.
	 */
	static ITriggerExecutionResultState executeAndHandleExceptions(IAnalysisStep step,
																   CriticalSystemStateIndex criticalSystemStateIndex,
																   SequencedSet<IPostTriggerAction> postTriggerActions,
																   @Nullable RateLimitableResource remoteResource) {
		try {
			step.execute();
			return new RunSuccessfully(postTriggerActions);
		} catch (RateLimitedAccessException e) {
			LOGGER.atInfo().withThrowable(e).log(e.getMessage());
			// The exception carries milliseconds since the epoch, which is converted to the
			// earliest instant for the reschedule.
			Instant earliestReschedule = Instant.ofEpochMilli(e.earliestNextScheduleTimestamp);
			// Without a remote resource there is nothing to rate-limit, so only the reschedule is
			// requested; otherwise an ApplyRateLimiting action for that resource and instant is
			// attached.
			if (remoteResource == null) {
				// Without a known remote resource, no rate limiting can be applied
				LOGGER.warn("Trigger {} had a rate-limited access to a remote resource, but no such resource was specified",
						step.getClass().getSimpleName());
				return new RescheduleRequested(earliestReschedule);
			}
			return new RescheduleRequested(earliestReschedule, CollectionUtils.sequencedSet(
					new ApplyRateLimiting(remoteResource, earliestReschedule)));
		} catch (RescheduleRequestedException e) {
			LOGGER.atInfo().withThrowable(e).log(e.getMessage());
			return new RescheduleRequested(Instant.ofEpochMilli(e.earliestNextScheduleTimestamp));
		} catch (ExecutionCanceledException e) {
			// Cancellation is not treated as a failure, but any actions the step queued before
			// being canceled are discarded.
			return new RunSuccessfully(CollectionUtils.sequencedSet());
		} catch (Throwable t) {
			return handleFatalExecutionError(step, t, postTriggerActions, criticalSystemStateIndex);
		} finally {
			if (step.isCanceled()) {
				LOGGER.warn("Execution was canceled");
			}
		}
	}

	/**
	 * A failure to persist the status is only logged, so the error handling of the original
	 * failure continues.
	 */
	private static void setOutOfMemoryStatus(CriticalSystemStateIndex criticalSystemStateIndex) {
		try {
			criticalSystemStateIndex.setStatus(CriticalSystemStatus.createOutOfMemoryStatus());
		} catch (StorageException storageException) {
			LOGGER.error("Error writing critical system status: " + storageException.getMessage(), storageException);
		}
	}

	/**
	 * Checks happen in a fixed order: the out-of-memory status is recorded first whatever follows;
	 * a direct rollback exception wins next; then rescheduling on error; then the
	 * reschedule-by-name case; everything else is a bad failure.
	 */
	private static @NonNull ITriggerExecutionResultState handleFatalExecutionError(IAnalysisStep step, Throwable t,
																				   SequencedSet<IPostTriggerAction> postTriggerActions,
																				   CriticalSystemStateIndex criticalSystemStateIndex) {
		if (didOutOfMemoryErrorOccur(t)) {
			setOutOfMemoryStatus(criticalSystemStateIndex);
		}

		// Only a RepositoryNeedsRollbackException thrown directly is honored; it yields success
		// with a single RequestRollback action, and any actions the step queued are dropped.
		if (t instanceof RepositoryNeedsRollbackException rollbackException) {
			LOGGER.error("Execution failed, requested reschedule: {}", t.getMessage(), t);
			return new RunSuccessfully(CollectionUtils.sequencedSet(
					new RequestRollback(new RollbackRequest(
							rollbackException.getRollbackToAsSchedulingHints(),
							rollbackException.getMessage(),
							rollbackException.getRollbackId()))));
		}

		// Warn if a RepositoryNeedsRollbackException is wrapped inside another exception, since the rollback is
		// not scheduled in that case
		Throwable cause = t.getCause();
		// Walks the whole cause chain and logs once for every wrapped rollback exception found,
		// while the rollback itself is not requested.
		while (cause != null) {
			if (cause instanceof RepositoryNeedsRollbackException) {
				LOGGER.atError().withThrowable(t).log(
						"Another exception wrapped a RepositoryNeedsRollbackException — "
								+ "the rollback will NOT be scheduled. This is likely a bug.");
			}
			cause = cause.getCause();
		}

		if (step.shouldRescheduleOnError()) {
			LOGGER.error("Execution failed, requested reschedule: " + t.getMessage(), t);
			// Instant.EPOCH as the earliest schedule time sets no lower bound, so the trigger may
			// run again at once.
			return new RescheduleRequested(Instant.EPOCH);
		}

		// Only reached when the step is not reschedulable on error; the run then counts as
		// successful and keeps the actions it queued.
		if (t.getClass().getSimpleName().equals(REPOSITORY_NEEDS_RESCHEDULE_EXCEPTION_NAME)) {
			LOGGER.warn("Trigger requested a reschedule, but is not reschedulable. For periodic triggers, this just means they will run again in their regular intervals instead of being immediately rescheduled: "
					+ t.getMessage(), t);
			return new RunSuccessfully(postTriggerActions);
		}

		// Anything not matched above is treated as fatal and stored in the FailedBadly state.
		LOGGER.fatal("Execution failed badly: " + t.getMessage(), t);
		return new FailedBadly(t);
	}

	/**
	 * Detects an OutOfMemoryError only when it is the throwable itself, or one level inside an
	 * ExecutionException as its cause or a suppressed exception; for example, ExecutionException →
	 * RuntimeException → OutOfMemoryError yields false.
	 */
	private static boolean didOutOfMemoryErrorOccur(Throwable t) {
		return t instanceof OutOfMemoryError ||
				(t instanceof ExecutionException && (t.getCause() instanceof OutOfMemoryError ||
						Stream.of(t.getSuppressed()).anyMatch(s -> s instanceof OutOfMemoryError)));
	}

	private IBranchingLayer openBranchingLayer(AnalysisStepBranchingLayerAccess branchingLayerAccess,
											   SchemaAwareStorageSystem schemaAwareStorageSystem,
											   ICrossProjectLockSupport crossProjectLockSupport)
			throws StorageException, TriggerCompilationException {
		// Fails with a TriggerCompilationException when the renamed store has no schema entry or
		// is virtual, since a branching layer needs a real store underneath.
		String storeName = trigger.renameStoreName(branchingLayerAccess.getIndexName());
		IndexSchema schema = schemaAwareStorageSystem.getSchema();
		SchemaEntry schemaEntry = schema.getEntry(storeName);

		if (schemaEntry == null) {
			throw new TriggerCompilationException("Could not find entry for store " + storeName + " in the schema!");
		}

		if (schemaEntry.usesOption(EStorageOption.VIRTUAL)) {
			throw new TriggerCompilationException(
					"Can not access branching layer for store " + storeName + " as it is marked virtual!");
		}

		IStore rawStore = schemaAwareStorageSystem.openStore(storeName);
		// we also need to apply store options (like abbreviation)
		// here, since the branching layer sits on top of the store
		IStore store = IndexSchema.applyStoreOptions(schemaEntry, rawStore, true, null, schemaAwareStorageSystem,
				null);

		// Locks are collected on the store after options are applied, the same store the branching
		// layer is built on.
		crossProjectLockSupport.collectNeededLocks(schemaEntry, store);

		return IBranchingLayer.create(store, schemaEntry);
	}

	/**
	 * Opens a global index that is either used for write access or for explicitly read-only access.
	 */
	private Object openGlobalIndex(AnalysisStepGlobalIndexAccess indexAccess,
								   GlobalStorageSystem globalStorageSystem, ICrossProjectLockSupport crossProjectLockSupport)
			throws StorageException {
		// AssertionErrors raised while opening, including the one for an unsupported mode, are
		// rethrown with the index name and mode attached.
		try {
			return switch (indexAccess.getAccessMode()) {
				case READ_ONLY, READ_WRITE -> openIndexPlain(indexAccess, globalStorageSystem, crossProjectLockSupport);
				default -> CCSMAssert.fail("Access mode not supported for global storage system.");
			};
		} catch (AssertionError e) {
			throw errorWithIndexAccessInfo(e, indexAccess);
		}
	}

	/**
	 * Opens a project index according to its access mode.
	 */
	private Object openProjectIndex(AnalysisStepIndexAccess indexAccess,
									ProjectStorageSystem projectStorageSystem, ICrossProjectLockSupport crossProjectLockSupport)
			throws StorageException, TriggerCompilationException {
		// Current-version modes go through the shared openIndexPlain cache; both previous-revision
		// modes go through openPreviousIndex and its own cache.
		try {
			return switch (indexAccess.getAccessMode()) {
				case READ_ONLY, READ_WRITE ->
						openIndexPlain(indexAccess, projectStorageSystem, crossProjectLockSupport);
				case PREVIOUS_REVISION_READ_ONLY -> {
					List<IStorageIndex> indices = openPreviousIndex(indexAccess, projectStorageSystem, crossProjectLockSupport);
					// With no scheduling commit the list is empty and null is injected; otherwise
					// the first index of the list, the one for the first parent, is used.
					yield indices.isEmpty() && schedulingCommit == null ? null : indices.getFirst();
				}
				// A new ArrayList gives the step a mutable list of its own, separate from the
				// cached one.
				case ALL_PARENT_REVISIONS_READ_ONLY ->
						new ArrayList<>(openPreviousIndex(indexAccess, projectStorageSystem, crossProjectLockSupport));
			};
		} catch (AssertionError e) {
			throw errorWithIndexAccessInfo(e, indexAccess);
		}
	}

	/**
	 * The original error is kept as the cause, so the message from CCSMAssert is still visible.
	 */
	private static @NonNull AssertionError errorWithIndexAccessInfo(AssertionError assertionError,
																	AnalysisStepIndexAccessBase indexAccess) {
		return new AssertionError("Could not open index " + indexAccess.getIndexName() + " in mode "
				+ indexAccess.getAccessMode(), assertionError);
	}

	/**
	 * Opens a plain or branched index to access the current version.
	 */
	private IStorageIndex openIndexPlain(AnalysisStepIndexAccessBase indexAccess,
										 SchemaAwareStorageSystem schemaAwareStorageSystem, ICrossProjectLockSupport crossProjectLockSupport)
			throws StorageException {
		// The first access to a store name decides what the cached index is; later accesses with
		// another mode get the same instance back, whatever their mode.
		IndexSchema schema = schemaAwareStorageSystem.getSchema();
		String storeName = trigger.renameStoreName(indexAccess.getIndexName());
		// Each store is opened only once
		if (openIndexes.containsKey(storeName)) {
			return openIndexes.get(storeName);
		}
		// Only READ_ONLY counts as read-only here; READ_WRITE indices get either the recording
		// decorator or none.
		boolean readOnly = indexAccess.getAccessMode() == EIndexAccessMode.READ_ONLY;
		SchemaEntry<?> schemaEntry = schema.getEntry(storeName);
		IStoreDecorator decorator;
		boolean virtual = schemaEntry.usesOption(EStorageOption.VIRTUAL);
		decorator = getDecoratorToApply(storeName, readOnly, virtual);

		IStorageIndex index;
		// Branched stores need a scheduling commit. A read-write access always gets a history
		// access, while a read-only access whose commit cannot be resolved falls back to an index
		// over an empty in-memory store.
		if (schemaEntry.usesOption(EStorageOption.BRANCHED)) {
			CCSMAssert.isFalse(schedulingCommit == null,
					"Expected valid commit for accessing branched store " + storeName + " but was null");
			Optional<HistoryAccessOption> historyAccess =
					determineHistoryAccess(storeName, schemaEntry, readOnly, schemaAwareStorageSystem);
			if (historyAccess.isPresent()) {
				index = schemaAwareStorageSystem.openIndex(schemaEntry.createIndexClass(), storeName, historyAccess.get(),
						virtualStoreName -> openVirtualStore(virtualStoreName, readOnly), decorator);
			} else {
				index = createIndexForCommit(null, storeName, schemaEntry.createIndexClass(), schemaAwareStorageSystem, decorator);
			}
		} else {
			/* If the current analysis step reads from a virtual store that has been written by a previous analysis
			 * step, we get the written data and open the store. */
			index = schemaAwareStorageSystem.openIndex(schemaEntry.createIndexClass(), storeName, null,
					virtualStoreName -> openVirtualStore(virtualStoreName, readOnly), decorator);
		}
		// Locks are collected for every newly opened index and are only acquired later in execute.
		crossProjectLockSupport.collectNeededLocks(schemaEntry, index);

		// The dynamic name is set before caching; the cached and the returned instance are the
		// same object.
		openIndexes.put(storeName, setDynamicName(index, storeName));

		return index;
	}



	/**
	 * Previous-revision indices are cached per renamed store name, separately from current-version
	 * indices, so the same store can be read both at the current and at the previous revision.
	 */
	private List<IStorageIndex> openPreviousIndex(AnalysisStepIndexAccess indexAccess,
												  ProjectStorageSystem projectStorageSystem, ICrossProjectLockSupport crossProjectLockSupport)
			throws StorageException, TriggerCompilationException {
		IndexSchema schema = projectStorageSystem.getSchema();
		String storeName = trigger.renameStoreName(indexAccess.getIndexName());
		// Each store is opened only once
		if (openedPreviousIndexes.containsKey(storeName)) {
			return openedPreviousIndexes.get(storeName);
		}

		SchemaEntry<?> schemaEntry = schema.getEntry(storeName);
		if (schemaEntry.usesOption(EStorageOption.VIRTUAL)) {
			throw new TriggerCompilationException("Can not open previous version of store " + storeName
					+ " as this is marked as virtual!");
		}

		// Previous revisions exist only for branched stores; a virtual store is rejected with a
		// TriggerCompilationException before this assertion is reached.
		CCSMAssert.isTrue(schemaEntry.usesOption(EStorageOption.BRANCHED), "Expected branched store!");

		IBranchingLayer branchingLayer = projectStorageSystem.openBranchingLayer(storeName,
				schemaEntry.createIndexClass());
		List<IStorageIndex> result = openPreviousIndexesForAnalysisStep(projectStorageSystem, storeName, branchingLayer, schemaEntry.createIndexClass());
		// Locks are collected on the raw store opened by name, not on the historical indices
		// themselves.
		crossProjectLockSupport.collectNeededLocks(schemaEntry, projectStorageSystem.openStore(storeName));
		result.forEach(index -> setDynamicName(index, storeName));

		openedPreviousIndexes.put(storeName, result);
		return result;
	}

	/**
	 * Tells an index with a dynamic name (accessed by name, {@link com.melnevo.core.analysis.IndexAccess.Named}, or by
	 * a placeholder renamed for this trigger, {@link com.melnevo.core.analysis.IndexAccess.Dynamic}) the store name it
	 * was opened on.
	 */
	private static IStorageIndex setDynamicName(IStorageIndex index, String storeName) {
		// Indices without a dynamic name are returned untouched; the method always returns its
		// argument, which lets callers use it inline.
		if (index instanceof IProjectIndexWithDynamicName dynamicNameIndex) {
			dynamicNameIndex.setName(storeName);
		}
		return index;
	}

	private List<IStorageIndex> openPreviousIndexesForAnalysisStep(ProjectStorageSystem projectStorageSystem,
																   String storeName, IBranchingLayer branchingLayer, Class<? extends IStorageIndex> indexClass)
			throws StorageException {
		// Without a scheduling commit no previous revision can be determined, so callers get an
		// empty list.
		if (schedulingCommit == null) {
			return Collections.emptyList();
		}
		// A store that is not read for all parents gets one index at the resolved first parent;
		// when there is no parent or it cannot be resolved, that index sits on an empty in-memory
		// store. Otherwise there is one index per parent, in parent order.
		if (!trigger.isReadOnlyPreviousAllParentsStore(storeName)) {
			return List.of(createIndexForCommit(
					commitResolver.resolveCommit(getParentCommit(), branchingLayer, projectStorageSystem).orElse(null),
					storeName, indexClass, projectStorageSystem, null));
		} else {
			return CollectionUtils.mapWithException(getParentCommits(), parentCommit -> createIndexForCommit(
					commitResolver.resolveCommit(parentCommit, branchingLayer, projectStorageSystem).orElse(null), storeName,
					indexClass, projectStorageSystem, null));
		}
	}

	/**
	 * Determines the history access for the given entry if it is branched.
	 */
	private Optional<HistoryAccessOption> determineHistoryAccess(String storeName, SchemaEntry<?> schemaEntry,
																 boolean readOnly, SchemaAwareStorageSystem schemaAwareStorageSystem) throws AssertionError, StorageException {
		// Branched history needs a ProjectStorageSystem; a global storage system trips this
		// assertion. A new branching layer is opened for each call.
		CCSMAssert.isInstanceOf(schemaAwareStorageSystem, ProjectStorageSystem.class);
		IBranchingLayer branchingLayer = schemaAwareStorageSystem.openBranchingLayer(storeName,
				schemaEntry.createIndexClass());
		return determineBranchedHistoryAccess(readOnly, (ProjectStorageSystem) schemaAwareStorageSystem, branchingLayer);
	}

	private Optional<HistoryAccessOption> determineBranchedHistoryAccess(boolean readOnly,
																		 ProjectStorageSystem projectStorageSystem, IBranchingLayer branchingLayer)
			throws AssertionError, StorageException {
		// The read-only case may return empty when the commit does not resolve, leaving the caller
		// to fall back; the read-write case always returns a value.
		if (readOnly) {
			Optional<HistoryAccessOption> historyAccess = determineBranchedReadOnlyHistoryAccess(
					projectStorageSystem, branchingLayer);
			return historyAccess;
		} else {
			HistoryAccessOption historyAccess = determineBranchedReadWriteHistoryAccess(
					projectStorageSystem, branchingLayer);
			return Optional.of(historyAccess);
		}
	}

	/**
	 * Determine the {@link HistoryAccessOption} of an opened read-only index, which reads at the resolved scheduling
	 * commit.
	 */
	private Optional<HistoryAccessOption> determineBranchedReadOnlyHistoryAccess(ProjectStorageSystem projectStorageSystem,
																				 IBranchingLayer branchingLayer) throws StorageException {
		// The scheduling commit is resolved against the store's branching layer, and the index
		// then reads at the resolved branch and timestamp.
		Optional<CommitDescriptor> resolvedCommit = commitResolver.resolveCommit(new CommitDescriptor(schedulingCommit),
				branchingLayer, projectStorageSystem);

		return resolvedCommit.isPresent()
				? Optional.of(HistoryAccessOption.readTimestamp(resolvedCommit.get().getBranchName(),
				resolvedCommit.get().getTimestamp()))
				: Optional.empty();
	}

	private @NonNull HistoryAccessOption determineBranchedReadWriteHistoryAccess(
			ProjectStorageSystem projectStorageSystem, IBranchingLayer branchingLayer) throws StorageException {

		// schedulingCommit is non-null here because openIndexPlain asserts it for branched stores;
		// writes go to its branch and timestamp while reads see the head.
		HistoryAccessOption historyAccess = HistoryAccessOption.readHeadWriteTimestamp(
				schedulingCommit.getBranchName(), schedulingCommit.getTimestamp());
		Optional<CommitDescriptor> parentCommit = commitResolver.resolveCommit(getParentCommit(), branchingLayer,
				projectStorageSystem);
		// The explicit parent is set only when the first parent resolves; for a root commit or an
		// unresolved parent the access option is left as created.
		if (parentCommit.isPresent()) {
			historyAccess.setExplicitParentCommit(parentCommit.get().getBranchName(),
					parentCommit.get().getTimestamp());
		}
		return historyAccess;
	}

	private List<CommitDescriptor> getParentCommits() {
		// The assertion message names an arbitrary store from the trigger's read-only-previous
		// stores, not necessarily the one being opened.
		CCSMAssert.isFalse(schedulingCommit == null, "Expected valid commit for accessing branched store "
				+ CollectionUtils.getAny(trigger.getReadOnlyPreviousStores()) + " but was null");
		// A commit without known parents (not a ParentedCommitDescriptor) is read as a root commit.
		if (schedulingCommit instanceof ParentedCommitDescriptor parentedCommit) {
			return parentedCommit.getParentCommits();
		}
		return Collections.emptyList();
	}

	private CommitDescriptor getParentCommit() {
		List<CommitDescriptor> parentCommits = getParentCommits();
		// A root commit yields null, so callers treat it as having no parent.
		if (parentCommits.isEmpty()) {
			return null;
		}
		return parentCommits.getFirst();
	}

	private static IStorageIndex createIndexForCommit(CommitDescriptor commit, String storeName,
													  Class<? extends IStorageIndex> indexClass, SchemaAwareStorageSystem schemaAwareStorageSystem,
													  @Nullable IStoreDecorator decorator) throws StorageException {
		// A null commit means there is no revision to read, so the index is backed by an empty
		// in-memory store instead of a historical one.
		if (commit == null) {
			return createIndexForNullCommit(storeName, indexClass, schemaAwareStorageSystem, decorator);
		} else {
			HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(commit.getBranchName(),
					commit.getTimestamp());
			return schemaAwareStorageSystem.openIndex(indexClass, storeName, historyAccess, decorator);
		}
	}

	private static IStorageIndex createIndexForNullCommit(String storeName, Class<? extends IStorageIndex> indexClass,
														  SchemaAwareStorageSystem schemaAwareStorageSystem, @Nullable IStoreDecorator decorator)
			throws StorageException {

		// The decorator wraps the in-memory store first and abbreviation support wraps that
		// result, matching the schema's ABBREVIATE_STRINGS option. The index class must offer a
		// public constructor taking an IStore, and any failure becomes a StorageException naming
		// the store and class.
		try {
			IStore store = new InMemoryStore();
			if (decorator != null) {
				store = decorator.decorate(store);
			}
			if (schemaAwareStorageSystem.getSchema().getEntry(storeName).usesOption(EStorageOption.ABBREVIATE_STRINGS)) {
				IStorageAbbreviator abbreviator = schemaAwareStorageSystem.getAbbreviator();
				store = new StoreWithAbbreviationSupport(store, abbreviator);
			}

			return indexClass.getConstructor(IStore.class).newInstance(store);
		} catch (Exception e) {
			throw new StorageException(
					"Failed to create index for " + storeName + " (index class " + indexClass + ")", e);
		}
	}

	/**
	 * Called while the step context is built, so implementations must be ready before execute
	 * runs.
	 */
	protected abstract Path getTempDir();

	/**
	 * Called once per delta source during injection, with the renamed index name.
	 */
	protected abstract IIndexDelta getDeltaForIndex(String indexName, Class<? extends IStorageIndex> indexClass)
			throws StorageException;

	/**
	 * Passed as a callback to openIndex, so it is called only when the storage system needs a
	 * virtual store.
	 */
	protected abstract IStore openVirtualStore(String storeName, boolean readOnly) throws StorageException;

	/**
	 * Read when the execution result is assembled, after the step has run.
	 */
	protected abstract Map<String, Long> getWrittenVirtualStoreNameToId();


	/**
	 * Read-only wins: a READ_ONLY access never records, even when its store was requested in
	 * requiredDeltas. Returns null when no wrapping is needed.
	 */
	private IStoreDecorator getDecoratorToApply(String storeName, boolean readOnly, boolean virtual) {
		IStoreDecorator decorator;
		if (readOnly) {
			decorator = ReadOnlyStore::new;
		} else if (requiredDeltas.contains(storeName)) {
			// Each time the decorator is applied it adds a new RecordingStore to recordingStores
			// under the store name; getOutputDeltas later reads these pairs.
			decorator = store -> {
				RecordingStore recordingStore = new RecordingStore(store, virtual);
				recordingStores.add(storeName, recordingStore);
				return recordingStore;
			};
		} else {
			decorator = null;
		}
		return decorator;
	}

	/**
	 * Visits recording stores in the order they were created. Empty key deltas and deltas that
	 * resolve to empty are skipped, so stores without effective writes produce no entry. If a
	 * store name was recorded twice, the later entry replaces the earlier in the map.
	 */
	private Map<String, List<IIndexDelta>> getOutputDeltas() throws StorageException {
		int maxDeltaSize = trigger.getMaxOutputDeltaSize();
		Map<String, List<IIndexDelta>> outputDeltas = new HashMap<>();

		for (int i = 0; i < recordingStores.size(); i++) {
			KeyDelta keyDelta = recordingStores.getSecond(i).obtainDelta();
			if (!keyDelta.isEmpty()) {
				String storeName = recordingStores.getFirst(i);

				// The delta is resolved through the current-version index cached for that store,
				// which lets a translating index turn raw key changes into its own delta type.
				IIndexDelta resolvedDelta = resolveDelta(openIndexes.get(storeName), keyDelta, storeName);
				if (!resolvedDelta.isEmpty()) {
					List<IIndexDelta> indexDeltas = new ArrayList<>();
					for (IIndexDelta delta : splitDeltaIfNecessary(resolvedDelta, maxDeltaSize)) {
						CCSMAssert.isFalse(delta.isEmpty(), "Obtained empty delta");
						// Each split piece must be non-empty and of the resolved delta's class or
						// a subclass of it.
						CCSMAssert.isTrue(resolvedDelta.getClass().isAssignableFrom(delta.getClass()),
								() -> "Obtained delta of a different type, expected %s but got %s".formatted(
										resolvedDelta.getClass(), delta.getClass()));
						indexDeltas.add(delta);
					}
					outputDeltas.put(storeName, indexDeltas);
				}
			}
		}
		return outputDeltas;
	}

	private static IIndexDelta resolveDelta(IStorageIndex index, KeyDelta keyDelta, String storeName)
			throws StorageException {
		// Indices that translate deltas must return a non-null delta that is not a KeyDelta; all
		// other indices pass the raw key delta through unchanged.
		if (index instanceof IDeltaTranslatingIndex<?>) {
			IDeltaTranslatingIndex<?> deltaTranslatingIndex = (IDeltaTranslatingIndex<?>) index;
			IIndexDelta resolvedDelta = deltaTranslatingIndex.resolveDelta(keyDelta);
			CCSMAssert.isNotNull(resolvedDelta,
					() -> "Index %s (%s) resolved the delta to null. Should be empty instead.".formatted(storeName,
							index.getClass()));
			CCSMAssert.isFalse(resolvedDelta instanceof KeyDelta,
					() -> "Index %s (%s) illegally created %s".formatted(storeName, index.getClass(), KeyDelta.class));

			return resolvedDelta;
		} else {
			return keyDelta;
		}
	}

	private static List<? extends IIndexDelta> splitDeltaIfNecessary(IIndexDelta baseDelta, int maxDeltaSize) {
		// Only a delta strictly larger than the limit is split; for example, with a limit of 100 a
		// delta of size 100 stays a single piece, while one of size 250 is handed to split(100).
		if (baseDelta.size() > maxDeltaSize) {
			return baseDelta.split(maxDeltaSize);
		} else {
			return List.of(baseDelta);
		}
	}

	/** Sets the commit the trigger is executed for, or, from a step, the output commit. */
	protected void setCommit(@Nullable CommitDescriptor commit) {
		// Used by subclasses to set the input commit before execute, and by a step's context to
		// hand back its output commit, each call replacing the previous value.
		this.schedulingCommit = commit;
	}

	/** The commit the trigger is executed for, or after the execution, the output commit; empty if none. */
	public Optional<CommitDescriptor> getCommit() {
		// Before execution this reports the input commit; after a step set an output commit it
		// reports that commit instead.
		return Optional.ofNullable(schedulingCommit);
	}

	/** The trigger, available once {@link #execute} has started. */
	public AnalysisTrigger getTrigger() {
		// Null until execute has loaded the trigger from the cache.
		return trigger;
	}

	/** The indices opened for the current version, by store name. */
	UnmodifiableMap<String, IStorageIndex> getOpenIndexes() {
		// A read-only view over the live map, so it reflects indices opened after the call.
		return CollectionUtils.asUnmodifiable(openIndexes);
	}

	/** The input deltas injected into the step. */
	public UnmodifiableList<IIndexDelta> getInputDeltas() {
		// Values are copied in HashMap order, without their store names.
		return CollectionUtils.asUnmodifiable(new ArrayList<>(inputDeltas.values()));
	}

	/** The messages logged during the execution; empty before {@link #execute} ran. */
	public UnmodifiableList<LogEvent> getLoggingEvents() {
		// Safe to call at any time; before execute it returns an empty list instead of failing.
		if (executionResult == null) {
			return CollectionUtils.emptyList();
		}
		return CollectionUtils.asUnmodifiable(executionResult.loggingEvents());
	}

	/** The result of the execution, with the post trigger actions it requested. */
	public TriggerExecutionResultWrapper getExecutionResult() {
		// Throws before execute has produced a result; the wrapper is built from the state only,
		// not from the logs or deltas.
		if (executionResult == null) {
			throw new IllegalStateException("No result computed yet");
		}
		return TriggerExecutionResultWrapper.of(executionResult.state());
	}

	/**
	 * Separate from the projectId field passed to the constructor, which is the id execute uses
	 * for trigger lookup.
	 */
	protected abstract InternalProjectId getProjectId();

	/**
	 * Sets a profiling monitor
	 */
	public void setProfilingMonitor(IProfilingMonitor profilingMonitor) {
		// Must be called before execute to reach the step, because the monitor is passed into the
		// step context when the step is created.
		this.profilingMonitor = profilingMonitor;
	}
}
