/*
 * Runs one configured analysis step against project and global storage and packages what it did
 * into a TriggerExecutionResult. execute looks up the compiled trigger, creates the step bean
 * inside operation and analysis CDI scopes, and opens and injects every index, branching layer,
 * input delta and parameter the trigger declares. It then locks the stores collected during
 * opening, runs the step and turns its outcome or exception into a result state. Opened indexes
 * are cached per store name, and writable stores are wrapped so that written keys and output
 * deltas can be reported afterwards. Subclasses supply the temp directory, input deltas, virtual
 * stores and virtual store IDs for their environment.
 */
package com.melnevo.core.runtime.impl.worker;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IDeltaTranslatingIndex;
import com.melnevo.core.analysis.IIndexDelta;
import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.analysis.trigger.AnalysisStepContext;
import com.melnevo.core.analysis.trigger.IAnalysisStep;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.cdi.AnalysisScoped;
import com.melnevo.core.cdi.OperationScoped;
import com.melnevo.core.cdi.ScopedSeContainer;
import com.melnevo.core.cdi.scope.CustomScopeContext;
import com.melnevo.core.cdi.scope.CustomScopedParallelTaskExecutor;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.index.CommitResolver;
import com.melnevo.core.index.CriticalSystemStateIndex;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.runtime.api.rollback.RollbackRequest;
import com.melnevo.core.runtime.impl.analysis.ISchedulingCommit;
import com.melnevo.core.runtime.impl.analysis.RateLimitableResource;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepBranchingLayerAccess;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepDeltaSource;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepGlobalIndexAccess;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepIndexAccessBase;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepParameter;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepPostInjectionMethod;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepProjectIndexAccess;
import com.melnevo.core.runtime.impl.analysis.trigger.AnalysisTrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.scheduling.TriggerCache;

import java.io.IOException;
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
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.cancel.RateLimitedAccessException;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.core.logging.MelnevoLogAppender;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.distribution.ILockProvider;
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
import org.solmerio.lib.commons.error.ExceptionUtils;
import org.solmerio.lib.commons.lang.SilentAutoClosable;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Contains the base functionality of executing a trigger. Subclasses provide the parts that differ between the
 * execution environments.
 */
public abstract class AnalysisTriggerExecutorBase {

    /**
     * Shared by the static helpers, which have no instance state to log through.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /** The access modes to consider in order. */
    private static final List<EIndexAccessMode> ORDERED_ACCESS_MODES = List.of(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY, EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY, EIndexAccessMode.READ_WRITE, EIndexAccessMode.READ_ONLY);

    static {
        // Copies every enum constant into a mutable list so the ordered ones can be removed and
        // any constant left over detected.
        List<EIndexAccessMode> accessModes = new ArrayList<>(Arrays.asList(EIndexAccessMode.values()));
        accessModes.removeAll(ORDERED_ACCESS_MODES);
        // Fails class initialization when a new access mode is added to the enum but not to the
        // ordered list, since the injection loops only visit the listed modes.
        CCSMAssert.isTrue(accessModes.isEmpty(), () -> "Unexpected index access mode(s): " + ("%s").formatted(accessModes));
    }

    /** ID of the trigger to execute. */
    private final TriggerId<? extends AnalysisStepBase> triggerId;

    /** ID of the project the trigger is executed on. */
    private final InternalProjectId projectId;

    /** Trigger description from configuration. */
    private final TriggerDescription triggerDescription;

    /** Parallel task executor for executing tasks with internal parallelization. */
    private final IParallelTaskExecutor parallelTaskExecutor;

    /**
     * Handed to each step through its AnalysisStepContext; the executor itself does not call it.
     */
    private final ILockProvider lockProvider;

    /**
     * Set by execute from the trigger cache; every open, inject and result method reads it, so
     * none of them may run before execute.
     */
    private AnalysisTrigger trigger;

    /**
     * The scheduling commit. Corresponds to the commit which triggered the analysis. Can be {@code null}.
     */
    private final @Nullable ParentedCommitDescriptor schedulingCommit;

    /** {@link RecordingStore}s by store name. */
    private final PairList<String, RecordingStore> recordingStores = new PairList<>();

    /** {@link IWriteTrackingStore}s by store name. */
    private final PairList<String, IWriteTrackingStore> writeStores = new PairList<>();

    /** Open indexes by name. */
    private final Map<String, IStorageIndex> openIndexes = new HashMap<>();

    /** Previous indexes by name. */
    private final Map<String, List<IStorageIndex>> openedPreviousIndexes = new HashMap<>();

    /** Input deltas by store name. */
    private final Map<String, IIndexDelta> inputDeltas = new HashMap<>();

    /** Monitor passed to the analysis step for profiling information. */
    private IProfilingMonitor profilingMonitor;

    /** Cache for commit resolution */
    private final CommitResolver commitResolver = new CommitResolver();

    /** Stores with an expected (supported) delta. */
    private final Set<String> requiredDeltas = new HashSet<>();

    /**
     * Filled by the step through the add callback in its context. Insertion order is kept and
     * equal actions are stored once; on success the whole set is handed to the result state.
     */
    private final SequencedSet<IPostTriggerAction> postTriggerActions = new LinkedHashSet<>();

    /**
     * Enables trigger test mode, in which any output store is treated as if it had been requested to be recorded.
     */
    private boolean testMode = false;

    /**
     * Used both to activate the custom scopes and to select the step bean, so the bean is created
     * while those scopes are active.
     */
    private final ScopedSeContainer cdiContainer;

    /**
     * Only stores its arguments; no storage is touched until execute runs.
     */
    protected AnalysisTriggerExecutorBase(TriggerId<? extends AnalysisStepBase> triggerId,
                                          InternalProjectId projectId, @Nullable ParentedCommitDescriptor schedulingCommit,
                                          TriggerDescription triggerDescription, IParallelTaskExecutor parallelTaskExecutor, ILockProvider lockProvider,
                                          ScopedSeContainer cdiContainer) {
        this.triggerId = triggerId;
        this.projectId = projectId;
        this.schedulingCommit = schedulingCommit;
        this.triggerDescription = triggerDescription;
        this.parallelTaskExecutor = parallelTaskExecutor;
        this.lockProvider = lockProvider;
        this.cdiContainer = cdiContainer;
    }

    /** Registers the given stores as stores for which a delta is expected. */
    protected void addExpectedDeltas(Collection<String> storeNames) {
        // If we expect a delta, we also need a recording store
        requiredDeltas.addAll(storeNames);
    }

    /**
     * Convenience method for executing a trigger in test mode and not requiring cross-project locking.
     */
    @TestOnly
    public TriggerExecutionResult executeInTestMode(TriggerCache triggerCache,
                                                    ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem)
            throws StorageException, TriggerCompilationException {
        // Must be set before execute, because execute checks it to decide whether to register all
        // write stores for recording.
        testMode = true;
        // The non-locking support and the wrapper that returns an empty closable mean neither
        // cross-project locks nor extra step setup happen in test mode.
        return execute(triggerCache, projectStorageSystem, globalStorageSystem, new NonLockingLockSupport(), ignore -> SilentAutoClosable.empty());
    }

    /**
     * Selects an analysis step trigger from the given trigger cache and executes it.
     */
    public TriggerExecutionResult
    execute(
            TriggerCache triggerCache,
            ProjectStorageSystem projectStorageSystem,
            GlobalStorageSystem globalStorageSystem,
            ICrossProjectLockSupport lockSupport,
            Function<IAnalysisStep, SilentAutoClosable> stepExecutionWrapper) throws StorageException, TriggerCompilationException {
        // First fetch the trigger from the cache
        trigger = (AnalysisTrigger) triggerCache.getTrigger(triggerId, projectId);

        // Only fills in deltas when a caller registered none, so explicit addExpectedDeltas calls
        // still win in test mode. Registering every write store makes each one get a
        // RecordingStore and so report output deltas.
        if (requiredDeltas.isEmpty() && testMode) {
            // If we are testing a trigger, we do not really need to know which output stores a trigger uses
            requiredDeltas.addAll(trigger.getWriteStores());
        }

        // Prepares the log event capture whose events are read back into the result after the step
        // has run.
        MelnevoLogAppender.init();

        // Resources close in reverse order: the step instance is released first, then the analysis
        // scope, then the operation scope, so the bean is disposed while its scopes are still
        // active.
        try (
                SilentAutoClosable onOperationExit = CustomScopeContext.activate(cdiContainer, OperationScoped.class);
                SilentAutoClosable onAnalysisExit = CustomScopeContext.activate(cdiContainer, AnalysisScoped.class);
                InstanceHolder<? extends AnalysisStepBase> analysisStep = createAnalysisStepInstanceForCurrentTrigger(
                        globalStorageSystem)) {
            // All injection below works on this single instance; the holder only controls its
            // release.
            AnalysisStepBase instance = analysisStep.get();

            // Opening indexes here also registers the needed locks with lockSupport, which is why
            // lock() is only called afterwards.
            injectAnalysisStepParameters(projectStorageSystem, globalStorageSystem, lockSupport, instance);
            // Runs only after every field has been injected, so these methods can rely on injected
            // indexes and parameters.
            invokePostInjectionMethods(instance);
            // The caller's wrapper stays open for locking, execution and result building, and is
            // closed after the finally block has unlocked.
            try (var ignoredCleanup = stepExecutionWrapper.apply(instance)) {
                // Takes the locks gathered through collectNeededLocks while stores were opened
                // during injection.
                lockSupport.lock();
                // Opened before the step runs so an out-of-memory failure can still be recorded in
                // it without opening anything afterwards.
                CriticalSystemStateIndex criticalSystemStateIndex =
                        globalStorageSystem.openGlobalIndex(CriticalSystemStateIndex.class);
                // Turns every outcome, including errors, into a result state, so result building
                // below still runs after a failing step.
                ITriggerExecutionResultState executionResultState = executeAndHandleExceptions(instance,
                        criticalSystemStateIndex, postTriggerActions, trigger.getRemoteResource());
                // Output deltas and mutated stores are read from the wrappers installed while
                // opening stores, and this happens while the locks are still held.
                return new TriggerExecutionResult(executionResultState, MelnevoLogAppender.getLogEvents(),
                        inputDeltas, getOutputDeltas(), getWrittenVirtualStoreNameToId(), getMutatedWriteStores());
            } finally {
                // Runs on every path out of the inner try, including when lock() or result
                // building throws.
                lockSupport.unlock();
            }
        }
    }

    /**
     * asSubclass checks the type at run time; the unchecked cast only restores the generic type.
     */
    @SuppressWarnings("unchecked")
    private InstanceHolder<? extends AnalysisStepBase> createAnalysisStepInstanceForCurrentTrigger(
            GlobalStorageSystem globalStorageSystem) throws TriggerCompilationException, StorageException {
        Class<? extends AnalysisStepBase> stepClass = trigger.getAnalysisStepClass();
        // Looked up before the instance is created so the public ID can go into the step's
        // context.
        PublicProjectId publicId = lookupPublicId(projectId, globalStorageSystem);
        return createAnalysisStepInstanceForCurrentTrigger((Class<? extends AnalysisStepBase>) stepClass.asSubclass(
                AnalysisStepBase.class), publicId);
    }

    /**
     * Returns null for a null internal ID without opening the project index; otherwise it asks the
     * global project index for the primary public ID.
     */
    private static @Nullable PublicProjectId lookupPublicId(InternalProjectId projectId,
                                                            GlobalStorageSystem globalStorageSystem)
            throws StorageException {
        if (projectId == null) {
            return null;
        }
        ProjectIndex projectIndex = globalStorageSystem.openGlobalIndex(ProjectIndex.class);
        return projectIndex.resolveProject(projectId).getPrimaryPublicId();
    }

    /**
     * Creates an analysis step instance by instantiating the given {@code blockClass}.
     */
    private <T extends AnalysisStepBase> InstanceHolder<T> createAnalysisStepInstanceForCurrentTrigger(
            Class<T> blockClass,
            PublicProjectId publicProjectId) throws TriggerCompilationException {
        // IllegalStateException, IOException and reflective failures from bean creation or init
        // all surface as TriggerCompilationException naming the step class.
        try {
            InstanceHolder<T> instance = createInstance(blockClass);
            initAnalysisStepInstance(instance.get(), publicProjectId);
            return instance;
        } catch (IllegalStateException | IOException | ReflectiveOperationException e) {
            throw new TriggerCompilationException("Could not create instance of block " + blockClass + ": " + e.getMessage(), e);
        }
    }

    private <T extends AnalysisStepBase> InstanceHolder<T> createInstance(Class<T> blockClass)
            throws ReflectiveOperationException {
        // The bean is obtained from the CDI container, so its injection and lifecycle follow the
        // container and the active custom scopes.
        return InstanceHolder.of(cdiContainer.select(blockClass).getHandle());
    }

    /**
     * Initializes an analysis step instance with trigger-specific data.
     */
    protected void initAnalysisStepInstance(AnalysisStepBase instance,
                                            PublicProjectId publicProjectId)
            throws TriggerCompilationException, IOException {
        // The profiling monitor is read here, so setProfilingMonitor must be called before execute
        // for the step to see it. Actions the step registers go straight into postTriggerActions,
        // and the parallel executor is wrapped in CustomScopedParallelTaskExecutor.
        instance.init(
                new AnalysisStepContext(
                        triggerId, schedulingCommit == null ? null : ISchedulingCommit.parented(schedulingCommit),
                        publicProjectId, profilingMonitor, postTriggerActions::add, getTempDir(),
                        CustomScopedParallelTaskExecutor.wrap(parallelTaskExecutor),
                        lockProvider));
    }

    /**
     * Injects parameters from a trigger into the given analysis step instance by accessing various indexes in the
     * project storage system.
     */
    private void injectAnalysisStepParameters(ProjectStorageSystem projectStorageSystem,
                                              GlobalStorageSystem globalStorageSystem, ICrossProjectLockSupport crossProjectLockSupport,
                                              AnalysisStepBase instance)
            throws StorageException, TriggerCompilationException, AssertionError {
        // Project indexes are injected first, then global indexes, branching layers, input deltas
        // and finally trigger parameters.
        injectAnalysisStepIndices(projectStorageSystem, crossProjectLockSupport, instance);

        // Walks the modes in the fixed order; only READ_ONLY and READ_WRITE are accepted for
        // global indexes, and any other mode fails with an AssertionError naming the index.
        for (EIndexAccessMode accessMode : ORDERED_ACCESS_MODES) {
            List<AnalysisStepGlobalIndexAccess> globalAccesses =
                    trigger.getAnalysisStepInitializer().getGlobalIndexAccesses()
                            .getOrDefault(accessMode, Collections.emptyList());
            for (AnalysisStepGlobalIndexAccess globalIndexAccess : globalAccesses) {
                globalIndexAccess.setValue(instance,
                        openGlobalIndex(globalIndexAccess, globalStorageSystem, crossProjectLockSupport));
            }
        }

        // Each access opens a new branching layer; unlike indexes these are not cached per store
        // name.
        for (AnalysisStepBranchingLayerAccess branchingLayerAccess : trigger.getAnalysisStepInitializer()
                .getBranchingLayerAccesses()) {
            branchingLayerAccess.setValue(instance,
                    openBranchingLayer(branchingLayerAccess, projectStorageSystem, crossProjectLockSupport));
        }

        // The declared index name is resolved through the trigger first, and the resolved name
        // keys both the recorded input delta and the lookup in the subclass.
        for (AnalysisStepDeltaSource<?> source : trigger.getAnalysisStepInitializer().getDeltaSources()) {
            String indexName = trigger.resolveIndexName(source.getIndexName());
            @SuppressWarnings("unchecked")
            IIndexDelta delta = getDeltaForIndex(indexName, (Class<? extends IStorageIndex>) source.getIndexClass());
            // Recorded so the same input deltas are returned in the TriggerExecutionResult.
            inputDeltas.put(indexName, delta);
            source.setDelta(instance, delta);
        }

        // Runs after all storage injection, so parameter parsing cannot depend on unopened stores.
        injectTriggerParameters(instance);
    }

    private void injectAnalysisStepIndices(ProjectStorageSystem projectStorageSystem,
                                           ICrossProjectLockSupport crossProjectLockSupport, AnalysisStepBase instance)
            throws StorageException, TriggerCompilationException {
        Map<EIndexAccessMode, List<AnalysisStepProjectIndexAccess<?>>> indexAccesses =
                trigger.getAnalysisStepInitializer().getIndexAccesses();

        for (EIndexAccessMode accessMode : ORDERED_ACCESS_MODES) {
            List<AnalysisStepProjectIndexAccess<?>> accesses =
                    indexAccesses.getOrDefault(accessMode, Collections.emptyList());
            for (AnalysisStepProjectIndexAccess<?> indexAccess : accesses) {
                indexAccess.setValue(instance, openProjectIndex(indexAccess, projectStorageSystem, crossProjectLockSupport));
            }
        }
    }

    /**
     * Injects parameters given by the trigger itself.
     */
    private void injectTriggerParameters(AnalysisStepBase instance)
            throws TriggerCompilationException {
        // Keeps one parsed value per parameter name; if two parameters share a name, the first
        // one's parseValue result is reused for the second.
        Map<String, Object> parameterValueCache = new HashMap<>();
        for (AnalysisStepParameter parameter : trigger.getAnalysisStepInitializer().getAnalysisStepParameters()) {
            String parameterName = parameter.getName();
            Optional<TriggerDescription.Parameter<String>> value =
                    triggerDescription.getTriggerParameters().getParameter(parameterName);
            // A missing value is skipped for optional parameters and aborts execution for required
            // ones.
            if (value.isEmpty()) {
                if (parameter.isOptional()) {
                    // Optional parameters without a configured value are not injected
                    continue;
                }

                throw new TriggerCompilationException("Expected parameter for " + parameter);
            }

            // The cache is checked by name only, so parseValue runs once per distinct name.
            if (!parameterValueCache.containsKey(parameterName)) {
                Object parsedValue = parameter.parseValue(value.get());
                parameterValueCache.put(parameterName, parsedValue);
            }
            parameter.setValue(instance, parameterValueCache.get(parameterName));
        }
    }

    /**
     * Called by execute after injectAnalysisStepParameters has completed.
     */
    private void invokePostInjectionMethods(AnalysisStepBase instance) {
        for (AnalysisStepPostInjectionMethod method : trigger.getAnalysisStepInitializer().getPostInjectionMethods()) {
            method.invoke(instance);
        }
    }

    /**
     * Executes a given analysis step with graceful exception handling and returns the execution result.
     */
    static ITriggerExecutionResultState executeAndHandleExceptions(IAnalysisStep step,
                                                                   CriticalSystemStateIndex criticalSystemStateIndex, SequencedSet<IPostTriggerAction> postTriggerActions,
                                                                   @Nullable RateLimitableResource remoteResource) {
        // Static and package-visible, so it can run a step without an executor instance.
        try {
            step.execute();
            return new ITriggerExecutionResultState.RunSuccessfully(postTriggerActions);
        } catch (RateLimitedAccessException e) {
            LOGGER.atInfo().withThrowable(e)
                    .log(e.getMessage());
            Instant earliestReschedule = Instant.ofEpochMilli(e.earliestNextScheduleTimestamp);
            // With no remote resource configured, only the reschedule is requested, and a warning
            // is logged.
            if (remoteResource == null) {
                LOGGER.warn(
                        "Trigger {} had a rate-limited access to a remote resource, but no such resource was specified",
                        step.getClass().getSimpleName());
                return new ITriggerExecutionResultState.RescheduleRequested(earliestReschedule);
            }
            // With a resource, the result also carries an ApplyRateLimiting action for that
            // resource until the same reschedule time.
            return new ITriggerExecutionResultState.RescheduleRequested(earliestReschedule,
                    CollectionUtils.sequencedSet(new IPostTriggerAction.ApplyRateLimiting(remoteResource,
                            earliestReschedule)));
        } catch (ExecutionCanceledException e) {
            // A cancellation counts as a successful run but with an empty action set, so actions
            // registered before the cancellation are dropped.
            return new ITriggerExecutionResultState.RunSuccessfully(CollectionUtils.sequencedSet());
        } catch (Throwable t) {
            // Catches errors as well as exceptions, so out-of-memory and stack overflow errors
            // also end up as a result state.
            return handleFatalExecutionError(step, t, criticalSystemStateIndex);
        } finally {
            // Runs after every outcome, so the warning is logged whenever the step reports
            // cancellation, whichever branch returned.
            if (step.isCanceled()) {
                LOGGER.warn("Execution was canceled");
            }
        }
    }

    /**
     * A storage failure while writing the status is only logged, so error handling can still
     * return a result state.
     */
    private static void setOutOfMemoryStatus(CriticalSystemStateIndex criticalSystemStateIndex) {
        try {
            criticalSystemStateIndex
                    .setStatus(CriticalSystemStateIndex.CriticalSystemStatus.createOutOfMemoryStatus());
        } catch (StorageException storageException) {
            LOGGER.error("Error writing critical system status: " + storageException.getMessage(), storageException);
        }
    }

    private static @NonNull ITriggerExecutionResultState handleFatalExecutionError(IAnalysisStep step, Throwable t,
                                                                                   CriticalSystemStateIndex criticalSystemStateIndex) {
        // Checked first so the out-of-memory status is written whichever result state the later
        // checks pick.
        if (didOutOfMemoryErrorOccur(t)) {
            setOutOfMemoryStatus(criticalSystemStateIndex);
        }

        // Only a top-level RepositoryNeedsRollbackException becomes a RunSuccessfully result with
        // a RequestRollback action, whose rollback is EXCLUSIVE of the commits the exception
        // names.
        if (t instanceof RepositoryNeedsRollbackException rollbackException) {
            LOGGER.error("Execution failed, requested rollback: {}", t.getMessage(), t);
            return new ITriggerExecutionResultState.RunSuccessfully(
                    CollectionUtils.sequencedSet(new IPostTriggerAction.RequestRollback(
                            RollbackRequest.builder()
                                    .withRollbackCommits(rollbackException.getRollbackToAsSchedulingHints(),
                                            RollbackRequest.ERollbackInclusiveness.EXCLUSIVE)
                                    .withReason(rollbackException.getMessage())
                                    .withId(rollbackException.getRollbackId())
                                    .build())));
        }

        // A rollback exception found deeper in the hierarchy is only logged; execution continues
        // to the reschedule and failure checks below.
        if (ExceptionUtils.streamHierarchy(t).anyMatch(RepositoryNeedsRollbackException.class::isInstance)) {
            LOGGER.atError().withThrowable(t).log(
                    "Another exception wrapped a RepositoryNeedsRollbackException — the rollback will NOT be scheduled. " +
                            "This is likely a bug.");
        }

        // Stack overflow traces are shortened before any of the following log calls print the
        // throwable.
        ExceptionUtils.streamHierarchy(t).filter(StackOverflowError.class::isInstance)
                .map(StackOverflowError.class::cast)
                .forEach(ExceptionUtils::trimStackOverFlowTrace);

        // Any RescheduleRequestedException in the hierarchy counts; if there are several, findAny
        // picks one and its timestamp sets the reschedule time.
        RescheduleRequestedException rescheduleRequestedException =
                ExceptionUtils.streamHierarchy(t).filter(RescheduleRequestedException.class::isInstance)
                        .map(RescheduleRequestedException.class::cast).findAny().orElse(null);
        if (rescheduleRequestedException != null) {
            LOGGER.atInfo().withThrowable(rescheduleRequestedException)
                    .log(rescheduleRequestedException.getMessage());
            return new ITriggerExecutionResultState.RescheduleRequested(
                    Instant.ofEpochMilli(rescheduleRequestedException.earliestNextScheduleTimestamp));
        }

        // The step decides whether a generic failure is retried; Instant.EPOCH is used as the
        // reschedule time, a point already in the past.
        if (step.shouldRescheduleOnError()) {
            LOGGER.error("Execution failed, requested reschedule: {}", t.getMessage(), t);
            return new ITriggerExecutionResultState.RescheduleRequested(Instant.EPOCH);
        } else {
            // Without a reschedule the failure is reported as FailedBadly carrying the original
            // throwable.
            LOGGER.fatal("Execution failed badly: {}", t.getMessage(), t);
            return new ITriggerExecutionResultState.FailedBadly(t);
        }
    }

    /**
     * Looks through the whole hierarchy, so an OutOfMemoryError wrapped in another exception is
     * also found.
     */
    private static boolean didOutOfMemoryErrorOccur(Throwable t) {
        return ExceptionUtils.streamHierarchy(t).anyMatch(OutOfMemoryError.class::isInstance);
    }

    private IBranchingLayer openBranchingLayer(AnalysisStepBranchingLayerAccess branchingLayerAccess,
                                               SchemaAwareStorageSystem schemaAwareStorageSystem, ICrossProjectLockSupport crossProjectLockSupport)
            throws StorageException, TriggerCompilationException {
        // The trigger maps the declared name to the real store name before the schema lookup.
        String storeName = trigger.resolveIndexName(branchingLayerAccess.getIndexName());

        IndexSchema schema = schemaAwareStorageSystem.getSchema();
        SchemaEntry schemaEntry = schema.getEntry(storeName);

        // Missing schema entries and virtual stores both abort with TriggerCompilationException
        // instead of opening a layer.
        if (schemaEntry == null) {
            throw new TriggerCompilationException("Could not find entry for store " + storeName + " in the schema!");
        }

        if (schemaEntry.usesOption(EStorageOption.VIRTUAL)) {
            throw new TriggerCompilationException(
                    "Can not access branching layer for store " + storeName + " as it is marked virtual!");
        }

        IStore rawStore = schemaAwareStorageSystem.openStore(storeName);
        // Applies the schema's store options to the raw store before the branching layer is built
        // on it.
        IStore abbreviatedStore = IndexSchema.applyStoreOptions(schemaEntry, rawStore, true, null,
                schemaAwareStorageSystem, null);

        // Locks are collected for the decorated store; they are only taken later, when execute
        // calls lock().
        crossProjectLockSupport.collectNeededLocks(schemaEntry, abbreviatedStore);

        return IBranchingLayer.create(abbreviatedStore);
    }

    private Object openGlobalIndex(AnalysisStepGlobalIndexAccess indexAccess,
                                   GlobalStorageSystem globalStorageSystem, ICrossProjectLockSupport crossProjectLockSupport)
            throws StorageException {
        try {
            // READ_ONLY and READ_WRITE share openIndexPlain and its per-name cache with project
            // indexes.
            return switch (indexAccess.getAccessMode()) {
                case READ_ONLY, READ_WRITE -> openIndexPlain(indexAccess, globalStorageSystem, crossProjectLockSupport);
                default -> CCSMAssert.fail("Access mode not supported for global storage system.");
            };
        } catch (AssertionError e) {
            throw errorWithIndexAccessInfo(e, indexAccess);
        }
    }

    private Object openProjectIndex(AnalysisStepProjectIndexAccess<?> indexAccess,
                                    ProjectStorageSystem projectStorageSystem,
                                    ICrossProjectLockSupport crossProjectLockSupport)
            throws StorageException, TriggerCompilationException {
        try {
            // The switch covers all four modes, the same ones the static check at class load
            // ensures are listed.
            return switch (indexAccess.getAccessMode()) {
                case READ_ONLY, READ_WRITE ->
                        openIndexPlain(indexAccess, projectStorageSystem, crossProjectLockSupport);
                case PREVIOUS_REVISION_READ_ONLY -> {
                    // Previous-revision indexes are cached separately from the plain indexes under
                    // the same store name.
                    List<IStorageIndex> indices =
                            openPreviousIndex(indexAccess, projectStorageSystem, crossProjectLockSupport);
                    // With no scheduling commit the list is empty and null is injected; otherwise
                    // the index at the first parent commit is used.
                    yield indices.isEmpty() && schedulingCommit == null ? null : indices.getFirst();
                }
                // Copied into a new ArrayList so the step gets its own list, separate from the
                // cached one.
                case ALL_PARENT_REVISIONS_READ_ONLY ->
                        new ArrayList<>(openPreviousIndex(indexAccess, projectStorageSystem, crossProjectLockSupport));
            };
        } catch (AssertionError e) {
            // Wraps the assertion with the index name and mode so the failing access can be
            // identified.
            throw errorWithIndexAccessInfo(e, indexAccess);
        }
    }

    /**
     * Keeps the original assertion as cause while adding index name and access mode.
     */
    private static @NonNull AssertionError errorWithIndexAccessInfo(AssertionError assertionError,
                                                                    AnalysisStepIndexAccessBase<?> indexAccess) {
        return new AssertionError(
                "Could not open index " + indexAccess.getIndexName() + " in mode " + indexAccess.getAccessMode(), assertionError);
    }

    private IStorageIndex openIndexPlain(AnalysisStepIndexAccessBase<?> indexAccess,
                                         SchemaAwareStorageSystem schemaAwareStorageSystem,
                                         ICrossProjectLockSupport crossProjectLockSupport)
            throws StorageException {
        // The global and project storage systems share this path and the openIndexes cache.
        IndexSchema schema = schemaAwareStorageSystem.getSchema();
        String storeName = trigger.resolveIndexName(indexAccess.getIndexName());
        // The first access to a store decides its decorator; a later access in another mode gets
        // the same cached index. Because READ_WRITE comes before READ_ONLY in the ordered modes, a
        // store accessed both ways is opened writable.
        if (openIndexes.containsKey(storeName)) {
            return openIndexes.get(storeName);
        }

        // Only READ_ONLY counts as read-only; READ_WRITE gets a recording or write-tracking
        // decorator.
        boolean readOnly = indexAccess.getAccessMode() == EIndexAccessMode.READ_ONLY;
        SchemaEntry schemaEntry = schema.getEntry(storeName);
        // The virtual flag is passed on to a RecordingStore if one is created.
        boolean virtual = schemaEntry.usesOption(EStorageOption.VIRTUAL);
        IStoreDecorator decorator = getDecoratorToApply(storeName, readOnly, virtual);

        IStorageIndex index;

        // Branched stores are read at a history position derived from the scheduling commit, so
        // that commit must exist.
        if (schemaEntry.usesOption(EStorageOption.BRANCHED)) {
            CCSMAssert.isFalse(schedulingCommit == null, "Expected valid commit for accessing branched store " + storeName + " but was null");

            Optional<HistoryAccessOption> historyAccess =
                    determineHistoryAccess(storeName, schemaEntry, readOnly, schemaAwareStorageSystem);

            // History access is missing only in the read-only case when the scheduling commit
            // cannot be resolved on the branching layer.
            if (historyAccess.isPresent()) {
                // "normal" execution for persistent store

                index = schemaAwareStorageSystem.openIndex(schemaEntry.createIndexClass(), storeName,
                        historyAccess.get(),
                        virtualStoreName -> openVirtualStore(virtualStoreName, readOnly), decorator);
            } else {
                // "initial case": no commit yet there
                index = createIndexForCommit(null, storeName, schemaEntry.createIndexClass(), schemaAwareStorageSystem,
                        decorator);
            }

        } else {
            // Non-branched stores are opened without history access but with the same
            // virtual-store callback and decorator.
            index = schemaAwareStorageSystem.openIndex(schemaEntry.createIndexClass(), storeName, null,
                    virtualStoreName -> openVirtualStore(virtualStoreName, readOnly), decorator);
        }

        // Each newly opened index registers its locks once; cached hits return earlier without
        // collecting again.
        crossProjectLockSupport.collectNeededLocks(schemaEntry, index);

        openIndexes.put(storeName, index);
        return index;
    }

    /**
     * Produces one read-only index per required previous revision and caches the list per store
     * name.
     */
    private List<IStorageIndex> openPreviousIndex(AnalysisStepProjectIndexAccess<?> indexAccess,
                                                  ProjectStorageSystem projectStorageSystem,
                                                  ICrossProjectLockSupport crossProjectLockSupport)
            throws StorageException, TriggerCompilationException {
        IndexSchema schema = projectStorageSystem.getSchema();
        String storeName = trigger.resolveIndexName(indexAccess.getIndexName());
        if (openedPreviousIndexes.containsKey(storeName)) {
            return openedPreviousIndexes.get(storeName);
        }

        SchemaEntry schemaEntry = schema.getEntry(storeName);

        // Virtual stores have no previous version, and non-branched stores fail the assertion
        // below.
        if (schemaEntry.usesOption(EStorageOption.VIRTUAL)) {
            throw new TriggerCompilationException(
                    "Can not open previous version of store " + storeName + " as this is marked as virtual!");
        }

        CCSMAssert.isTrue(schemaEntry.usesOption(EStorageOption.BRANCHED), "Expected branched store!");

        // The branching layer is used only to resolve commits to positions in this store.
        IBranchingLayer branchingLayer = projectStorageSystem.openBranchingLayer(storeName,
                schemaEntry.createIndexClass());
        List<IStorageIndex> result =
                openPreviousIndexesForAnalysisStep(projectStorageSystem, storeName, branchingLayer,
                        schemaEntry.createIndexClass());

        // Locks are collected on the plain store opened by name, not on the indexes built for the
        // previous commits.
        crossProjectLockSupport.collectNeededLocks(schemaEntry,
                projectStorageSystem.openStore(storeName));

        openedPreviousIndexes.put(storeName, result);
        return result;
    }

    private List<IStorageIndex> openPreviousIndexesForAnalysisStep(
            ProjectStorageSystem projectStorageSystem, String storeName, IBranchingLayer branchingLayer,
            Class<? extends IStorageIndex> indexClass) throws StorageException {
        // Without a scheduling commit there are no parents, so the result is empty.
        if (schedulingCommit == null) {
            return Collections.emptyList();
        } else if (!trigger.isReadOnlyPreviousAllParentsStore(storeName)) {
            return List.of(createIndexForCommit(
                    commitResolver.resolveCommit(getParentCommit(), branchingLayer, projectStorageSystem).orElse(null),
                    storeName,
                    indexClass, projectStorageSystem, null));
        }

        // Stores marked for all parents get one index per parent commit in the commit's parent
        // order; a commit with two parents yields two indexes.
        return CollectionUtils.mapWithException(
                schedulingCommit.getParentCommits(),
                commit -> createIndexForCommit(
                        commitResolver.resolveCommit(commit, branchingLayer, projectStorageSystem)
                                .orElse(null),
                        storeName, indexClass, projectStorageSystem, null));

    }

    /**
     * Branched history needs the project's branching layer, so a global storage system fails the
     * instance check here.
     */
    private Optional<HistoryAccessOption> determineHistoryAccess(String storeName, SchemaEntry schemaEntry,
                                                                 boolean readOnly, SchemaAwareStorageSystem schemaAwareStorageSystem)
            throws AssertionError, StorageException {
        ProjectStorageSystem projectStorageSystem;
        CCSMAssert.isInstanceOf(schemaAwareStorageSystem, ProjectStorageSystem.class);
        projectStorageSystem = (ProjectStorageSystem) schemaAwareStorageSystem;
        IBranchingLayer branchingLayer =
                projectStorageSystem.openBranchingLayer(storeName, schemaEntry.createIndexClass());

        return determineBranchedHistoryAccess(readOnly, projectStorageSystem, branchingLayer);
    }

    private Optional<HistoryAccessOption> determineBranchedHistoryAccess(boolean readOnly,
                                                                         ProjectStorageSystem projectStorageSystem,
                                                                         IBranchingLayer branchingLayer)
            throws AssertionError, StorageException {
        // Read-only access may find no resolvable commit, while read-write access always gets a
        // history option.
        if (readOnly) {
            return determineBranchedReadOnlyHistoryAccess(projectStorageSystem, branchingLayer);
        }
        return Optional.of(determineBranchedReadWriteHistoryAccess(projectStorageSystem, branchingLayer));
    }

    private Optional<HistoryAccessOption> determineBranchedReadOnlyHistoryAccess(
            ProjectStorageSystem projectStorageSystem, IBranchingLayer branchingLayer) throws StorageException {
        // The scheduling commit is non-null here because openIndexPlain asserts it before reaching
        // this path. The store is read at the resolved commit's branch and timestamp; if nothing
        // resolves, the result is empty.
        Optional<CommitDescriptor> resolvedCommit =
                commitResolver.resolveCommit(schedulingCommit.getCommit(), branchingLayer, projectStorageSystem);
        return resolvedCommit
                .map(commit -> HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
    }

    private @NonNull HistoryAccessOption determineBranchedReadWriteHistoryAccess(
            ProjectStorageSystem projectStorageSystem,
            IBranchingLayer branchingLayer) throws StorageException {
        // Reads the branch head and writes at the scheduling commit's branch and timestamp.
        HistoryAccessOption historyAccess = HistoryAccessOption.readHeadWriteTimestamp(schedulingCommit.getBranchName(),
                schedulingCommit.getTimestamp());
        Optional<CommitDescriptor> parentCommit =
                commitResolver.resolveCommit(getParentCommit(), branchingLayer, projectStorageSystem);
        // When the first parent commit resolves on this store, it is attached to the history
        // access; otherwise the access is used as built.
        if (parentCommit.isPresent()) {
            historyAccess = historyAccess.cloneWithParentCommit(parentCommit.get());
        }
        return historyAccess;
    }

    private List<CommitDescriptor> getParentCommits() {
        // The message names an arbitrary store from the trigger's read-only previous stores, not
        // necessarily the store being opened.
        CCSMAssert.isFalse(schedulingCommit == null,
                "Expected valid commit for accessing branched store " + CollectionUtils.getAny(
                        trigger.getReadOnlyPreviousStores()) + " but was null");

        return schedulingCommit.getParentCommits();
    }

    private CommitDescriptor getParentCommit() {
        List<CommitDescriptor> parentCommits = getParentCommits();
        // Returns null when the scheduling commit has no parents; otherwise the first parent in
        // list order.
        if (parentCommits.isEmpty()) {
            return null;
        }
        return parentCommits.getFirst();
    }

    /**
     * Static and uses only its arguments, so the executor's caches are not touched.
     */
    private static IStorageIndex createIndexForCommit(CommitDescriptor commit,
                                                      String storeName,
                                                      Class<? extends IStorageIndex> indexClass,
                                                      SchemaAwareStorageSystem schemaAwareStorageSystem,
                                                      @Nullable IStoreDecorator decorator)
            throws StorageException {

        // A null commit, from a missing parent or an unresolved one, gives an empty in-memory
        // index instead of a history read.
        if (commit == null) {
            // "initial case": no commit yet there
            return createIndexForNullCommit(storeName, indexClass, schemaAwareStorageSystem, decorator);
        }

        HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(
                commit.getBranchName(),
                commit.getTimestamp());

        // This overload gets no virtual-store callback, unlike the opens in openIndexPlain.
        return schemaAwareStorageSystem.openIndex(
                indexClass,
                storeName,
                historyAccess,
                decorator);
    }

    /**
     * Builds a fresh, empty index that does not read any persisted data.
     */
    private static IStorageIndex createIndexForNullCommit(String storeName,
                                                          Class<? extends IStorageIndex> indexClass,
                                                          SchemaAwareStorageSystem schemaAwareStorageSystem,
                                                          @Nullable IStoreDecorator decorator) throws StorageException {
        try {
            // Starts with an empty in-memory store, then layers the decorator and, where the
            // schema asks for it, abbreviation support.
            IStore store = new InMemoryStore();
            if (decorator != null) {
                // The decorator is applied before abbreviation, so a RecordingStore or
                // WriteTrackingStore sits under the abbreviation wrapper.
                store = decorator.decorate(store);
            }
            IndexSchema schema = schemaAwareStorageSystem.getSchema();
            SchemaEntry schemaEntry = schema.getEntry(storeName);
            // Abbreviation is added only when the schema entry uses ABBREVIATE_STRINGS.
            if (schemaEntry.usesOption(EStorageOption.ABBREVIATE_STRINGS)) {
                @SuppressWarnings("deprecation")
                IStorageAbbreviator abbreviator = schemaAwareStorageSystem.getAbbreviator();
                store = new StoreWithAbbreviationSupport(store, abbreviator);
            }
            // Class.getConstructor finds only a public constructor taking an IStore; any failure
            // here, including a missing constructor, becomes a StorageException.
            return indexClass.getConstructor(IStore.class).newInstance(store);
        } catch (Exception e) {
            throw new StorageException(
                    "Failed to create index for " + storeName + " (index class " + indexClass + ")",
                    e);
        }
    }

    /**
     * Passed to every step in its AnalysisStepContext.
     */
    protected abstract Path getTempDir();

    /**
     * Called once per delta source with the resolved index name; the returned delta is injected
     * and also reported as input delta.
     */
    protected abstract IIndexDelta getDeltaForIndex(String indexName,
                                                    Class<? extends IStorageIndex> indexClass)
            throws StorageException;

    /**
     * Used as the callback through which the storage system opens virtual stores for indexes
     * opened in openIndexPlain; the flag follows the access mode.
     */
    protected abstract IStore openVirtualStore(String storeName, boolean readOnly)
            throws StorageException;

    /**
     * Read only while building the TriggerExecutionResult after the step has run.
     */
    protected abstract Map<String, Long> getWrittenVirtualStoreNameToId();

    private IStoreDecorator getDecoratorToApply(String storeName,
                                                boolean readOnly, boolean virtual) {
        // Returns the wrapping rule rather than a store; registration in the lists happens only
        // when the storage system applies it.
        if (readOnly) {
            // Read-only stores get neither recording nor write tracking, so they never appear in
            // the reported deltas or mutated stores.
            return ReadOnlyStore::new;
        }

        // Stores with an expected delta get a RecordingStore, which is registered both for delta
        // collection and for write tracking.
        if (requiredDeltas.contains(storeName)) {
            return store -> {
                RecordingStore recordingStore = new RecordingStore(store, virtual);
                recordingStores.add(storeName, recordingStore);
                writeStores.add(storeName, recordingStore);
                return recordingStore;
            };
        }

        // All other writable stores only track whether any write happened.
        return store -> {
            WriteTrackingStore mutationFlaggingStore =
                    new WriteTrackingStore(store);
            writeStores.add(storeName, mutationFlaggingStore);
            return mutationFlaggingStore;
        };
    }

    /**
     * Returns the set of write stores which actually had a write operation.
     *
     * @see WriteTrackingStore#hadWrite
     */
    private Set<String> getMutatedWriteStores() {
        // Set.copyOf drops duplicate names if a store name was registered more than once, and the
        // returned set cannot be modified.
        return Set.copyOf(writeStores.filter((s, writeStore) -> writeStore.hadWrite()).getFirstList());
    }

    private Map<String, List<IIndexDelta>> getOutputDeltas() throws StorageException {
        // Pieces larger than this bound are split; the limit comes from the trigger.
        int maxDeltaSize = trigger.getMaxOutputDeltaSize();
        Map<String, List<IIndexDelta>> outputDeltas = new HashMap<>();
        for (int i = 0; i < recordingStores.size(); i++) {
            RecordingStore recordingStore = recordingStores.getSecond(i);
            // Empty key deltas are skipped, so stores without recorded changes get no entry.
            KeyDelta keyDelta = recordingStore.obtainDelta();

            if (!keyDelta.isEmpty()) {
                String storeName = recordingStores.getFirst(i);
                // A RecordingStore is only created through decorators applied in openIndexPlain,
                // which caches its index under the same name here.
                IStorageIndex index = openIndexes.get(storeName);
                IIndexDelta resolvedDelta = resolveDelta(index, keyDelta, storeName);
                // A translating index may turn a non-empty key delta into an empty one, which is
                // then omitted as well.
                if (!resolvedDelta.isEmpty()) {
                    List<IIndexDelta> indexDeltas = new ArrayList<>();
                    // Splitting happens only when the delta is strictly larger than the limit:
                    // with a limit of 1000, a 2500-entry delta goes through split(1000), while a
                    // 1000-entry one stays whole.
                    for (IIndexDelta delta : splitDeltaIfNecessary(resolvedDelta, maxDeltaSize)) {
                        CCSMAssert.isFalse(delta.isEmpty(), "Obtained empty delta");
                        // Every piece must be of the resolved delta's class or a subclass of it.
                        CCSMAssert.isTrue(resolvedDelta.getClass().isAssignableFrom(delta.getClass()),
                                () -> ("Obtained delta of a different type, expected %s but got %s").formatted(
                                        resolvedDelta.getClass(),
                                        delta.getClass()));
                        indexDeltas.add(delta);
                    }

                    // Each store maps to its list of pieces in split order.
                    outputDeltas.put(storeName, indexDeltas);
                }
            }
        }
        return outputDeltas;
    }

    private static IIndexDelta resolveDelta(IStorageIndex index, KeyDelta keyDelta, String storeName)
            throws StorageException {
        // Indexes that translate deltas must return a non-null delta that is not a KeyDelta; other
        // indexes report the raw key delta.
        if (index instanceof IDeltaTranslatingIndex<?> deltaTranslatingIndex) {
            IIndexDelta resolvedDelta = deltaTranslatingIndex.resolveDelta(keyDelta);
            CCSMAssert.isNotNull(resolvedDelta,
                    () -> "Index %s (%s) resolved the delta to null. Should be empty instead.".formatted(storeName,
                            index.getClass()));
            CCSMAssert.isFalse(resolvedDelta instanceof KeyDelta, () -> "Index %s (%s) illegally created %s".formatted(storeName,
                    index.getClass(), KeyDelta.class));
            return resolvedDelta;
        } else {
            return keyDelta;
        }
    }

    private static List<? extends IIndexDelta> splitDeltaIfNecessary(IIndexDelta baseDelta,
                                                                     int maxDeltaSize) {
        // Only the size comparison is done here; how pieces are formed is left to the delta's
        // split.
        if (baseDelta.size() > maxDeltaSize) {
            return baseDelta.split(maxDeltaSize);
        }

        return List.of(baseDelta);
    }

    /**
     * Null when the trigger was not scheduled by a commit.
     */
    public @Nullable ParentedCommitDescriptor getSchedulingCommit() {
        return schedulingCommit;
    }

    /**
     * Left to the subclass; the base class itself uses the ID passed to the constructor.
     */
    protected abstract InternalProjectId getProjectId();

    /**
     * Needs to be called before execute, since the monitor is read when the step context is built.
     */
    public void setProfilingMonitor(IProfilingMonitor profilingMonitor) {
        this.profilingMonitor = profilingMonitor;
    }

}
