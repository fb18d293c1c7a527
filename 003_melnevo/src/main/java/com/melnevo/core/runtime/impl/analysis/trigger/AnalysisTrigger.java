package com.melnevo.core.runtime.impl.analysis.trigger;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.analysis.trigger.configuration.ETriggerCost;
import com.melnevo.core.analysis.trigger.configuration.ETriggerResourceCost;
import com.melnevo.core.analysis.trigger.configuration.SchedulingConfiguration;
import com.melnevo.core.runtime.impl.analysis.RateLimitableResource;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepInitializer;
import com.melnevo.core.runtime.impl.analysis.step.IIndexName;

import java.time.Duration;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.BidirectionalMap;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.jspecify.annotations.Nullable;

/** Compiled trigger that can be scheduled by the Melnevo Trigger Scheduler Core. */
public final class AnalysisTrigger implements ITrigger {

	/** The trigger description. */
	private final TriggerDescription description;
	/** Analysis step implementation class. */
	private final Class<? extends AnalysisStepBase> analysisStepClass;
	/** Stores this trigger reads from but are unchanged by the trigger, in other words invariable. */
	private final Set<String> readOnlyStores = new HashSet<>();
	/**
	 * Stores this trigger reads from for the previous revision.
	 */
	private final Set<String> readOnlyPreviousStores = new HashSet<>();
	/** Stores that are read from all parents */
	private final Set<String> readOnlyPreviousStoresAllParents = new HashSet<>();
	/** Stores this trigger needs to read during branch update */
	private final Set<String> readBranchingLayerStores = new HashSet<>();
	/**
	 * Stores this trigger writes to and assumes that there is a reader on the store that requires a delta.
	 */
	private final Set<String> readWriteStores = new HashSet<>();
	/**
	 * Stores this trigger writes to and for which it does not produce a delta.
	 */
	private final Set<String> noDeltaWriteStores = new HashSet<>();
	/**
	 * Stores this trigger writes to and for which it does not expect a delta.
	 */
	private final Set<String> readWriteVirtualStores = new HashSet<>();
	/**
	 * This set is filled when the direct write stores become known during the matching process.
	 */
	private final Set<String> transitiveWriteStores = new HashSet<>();

	/** Deltas from upstream triggers that are required. */
	private final Set<String> expectedDeltas = new HashSet<>();
	/**
	 * Mapping from placeholders to store names
	 */
	private final BidirectionalMap<String, String> placeholderToIndexName = new BidirectionalMap<>();

	/**
	 * We remember the overall cost so that we can schedule triggers in the optimal order.
	 */
	private int expectedOverallCost = -1;

	/** Information about scheduling limitations on this trigger. */
	private ConcurrentSchedulingLimit concurrentSchedulingLimit;

	/** Determines whether to merge the input deltas or run the trigger in each input delta. */
	private boolean mergeInputDeltas = false;

	/**
	 * Cleared by the IGNORE_FOR_ROLLBACK scheduling hint; defaults to true so steps without hints
	 * count for rollback.
	 */
	private boolean rollbackRelevant = true;

	/**
	 * Starts at zero and changes only through setRescheduleDelay; this class never reads it for
	 * its own decisions.
	 */
	private Duration rescheduleDelay = Duration.ZERO;

	private final AnalysisStepInitializer analysisStepInitializer;

	/**
	 * Set only by the matching scheduling hint; false unless the step asks for it.
	 */
	private boolean commitsNeedParentAdjustmentForPreviouslyForkedCommits = false;

	/** Converts a {@link TriggerDescription} into a {@link AnalysisTrigger}. */
	public AnalysisTrigger(TriggerDescription description, AnalysisStepInitializer analysisStepInitializer)
			throws TriggerCompilationException {
		this.description = description;
		// Fails with ClassCastException if the step class of the ID does not extend
		// AnalysisStepBase, so privileged steps cannot be compiled here.
		analysisStepClass = description.getTriggerId().getStepClass().asSubclass(AnalysisStepBase.class);
		this.analysisStepInitializer = analysisStepInitializer;

		// With no scheduling hints all hint-driven fields keep their defaults: no merging,
		// rollback relevant, no concurrency limit.
		Optional<AnalysisStep> analysisStepParameters = analysisStepInitializer.getSchedulingHints();

		if (analysisStepParameters.isPresent()) {
			processAnalysisStepParameters(analysisStepParameters.get());
		}
		// Runs after the hints, so a bad hint fails construction before any placeholder is
		// checked.
		fillPlaceholderMapping(description.getTriggerId(), description.getResolvedIndexByPlaceholder());
	}

	/**
	 * Applies each scheduling hint to this trigger's flags; a repeated hint has the same effect as
	 * a single one, except that a repeated concurrency limit is rebuilt each time.
	 */
	private void processAnalysisStepParameters(AnalysisStep analysisStepParameters)
			throws TriggerCompilationException {
		for (EAnalysisStepParameter hint : analysisStepParameters.hints()) {
			switch (hint) {
				case MERGE_INPUT_DELTAS -> mergeInputDeltas = true;
				case IGNORE_FOR_ROLLBACK -> rollbackRelevant = false;
				case LIMIT_CONCURRENT_EXECUTIONS -> applyConcurrentSchedulingLimit(analysisStepParameters);
				case COMMITS_NEED_PARENT_ADJUSTMENT_FOR_PREVIOUSLY_FORKED_COMMITS ->
						commitsNeedParentAdjustmentForPreviouslyForkedCommits = true;
				// Guards against hint values added later without handling here, so they fail
				// compilation of the trigger instead of being ignored.
				default -> throw new TriggerCompilationException("Unknown scheduling hint: " + hint);
			}
		}

	}

	/**
	 * Wraps the checked SolmeRioException so that callers only deal with
	 * TriggerCompilationException.
	 */
	private void applyConcurrentSchedulingLimit(AnalysisStep analysisStepParameters)
			throws TriggerCompilationException {
		try {
			concurrentSchedulingLimit = ConcurrentSchedulingLimit.of(analysisStepParameters);
		} catch (SolmeRioException e) {
			throw new TriggerCompilationException(e);
		}
	}

	/**
	 * Keeps placeholders and store names one-to-one, so resolving works in both directions. For
	 * example, mapping both "a" and "b" to store "x" is rejected, as is mapping a placeholder
	 * twice.
	 */
	private void fillPlaceholderMapping(TriggerId<? extends AnalysisStepBase> triggerId,
			Map<String, String> resolvedIndexByPlaceholder) throws TriggerCompilationException {
		for (Map.Entry<String, String> entry : resolvedIndexByPlaceholder.entrySet()) {
			if (placeholderToIndexName.containsFirst(entry.getKey())) {
				throw new TriggerCompilationException(
						"Trigger %s contains duplicate placeholder %s".formatted(triggerId, entry.getKey()));
			} else if (placeholderToIndexName.containsSecond(entry.getValue())) {
				throw new TriggerCompilationException(
						"Trigger %s resolves multiple placeholders to same store %s".formatted(triggerId,
								entry.getValue()));
			}
			// Reached only when neither the key nor the value is already present, so an earlier
			// entry is never overwritten.
			placeholderToIndexName.put(entry.getKey(), entry.getValue());
		}

	}

	/** Returns the trigger ID. */
	@Override
	public TriggerId<? extends AnalysisStepBase> getId() {
		return description.getTriggerId();
	}

	/** Returns the trigger description. */
	public TriggerDescription getDescription() {
		return description;
	}

	/** Returns the {@link AnalysisStepBase} class. */
	@Override
	public Class<? extends AnalysisStepBase> getAnalysisStepClass() {
		return analysisStepClass;
	}

	@Override
	public int getExecutionOrderIndex() {
		// All analysis triggers share index 0, so order inside a group comes from the priority
		// instead.
		return 0;
	}

	@Override
	public int getPriority() {
		// LOW priority triggers always return -1, below any non-low trigger, since the transitive
		// write count is never negative.
		if (description.getSchedulingConfiguration().getPriority() == SchedulingConfiguration.ETriggerPriority.LOW) {
			return -1;
		}

		// the more data we can invalidate in downstream triggers the higher the priority of this trigger
		return transitiveWriteStores.size();
	}

	/** Returns whether the step is periodic. */
	@Override
	public boolean isPeriodic() {
		return description.getSchedulingConfiguration().isPeriodic();
	}

	/** Returns whether commits need a parent adjustment for previously forked commits. */
	@Override
	public boolean commitsNeedParentAdjustmentForPreviouslyForkedCommits() {
		return commitsNeedParentAdjustmentForPreviouslyForkedCommits;
	}

	/** Returns the concurrency of the step. */
	@Override
	public ETriggerConcurrency getConcurrency() {
		return description.getSchedulingConfiguration().getConcurrency();
	}

	@Override
	public Optional<ConcurrentSchedulingLimit> getConcurrentSchedulingLimit() {
		return Optional.ofNullable(concurrentSchedulingLimit);
	}

	/** Returns whether the trigger must get all pending inputs. */
	@Override
	public boolean isRunToExhaustion() {
		return description.getSchedulingConfiguration().shouldRunToExhaustion();
	}

	/** Returns whether the trigger merges all deltas into one. */
	@Override
	public boolean isMergeInputDeltas() {
		return mergeInputDeltas;
	}

	/** Returns the maximum size of any output delta. */
	public int getMaxOutputDeltaSize() {
		return description.getSchedulingConfiguration().getMaxDeltaSize();
	}

	/** Returns the period at which to run this trigger. */
	public Duration getPeriod() {
		return description.getSchedulingConfiguration().getPeriod();
	}

	/** Returns whether this trigger is in warm-up for the given number of executions. */
	public boolean isInWarmUp(int executionsSoFar) {
		// With zero warm-up iterations this is always false. With 3 iterations, executions 0, 1
		// and 2 are in warm-up.
		return executionsSoFar < description.getSchedulingConfiguration().getWarmUpIterations();
	}

	/**
	 * Returns whether this trigger is an external data trigger, i.e. a periodic trigger with warm-up iterations.
	 */
	public boolean isExternalDataTrigger() {
		// Non-periodic triggers never count as external data triggers, whatever their warm-up
		// setting.
		return isPeriodic() && description.getSchedulingConfiguration().getWarmUpIterations() > 0;
	}

	/**
	 * Returns whether this trigger runs as part of the post-build-completeness analysis used to asynchronously
	 * complete previously uploaded non-complete builds.
	 */
	public boolean shouldRunPostBuildCompleteness() {
		return description.getSchedulingConfiguration().shouldRunPostBuildCompleteness();
	}

	/** Returns the remote resource used by the trigger (to limit concurrent accesses). */
	public @Nullable RateLimitableResource getRemoteResource() {
		return description.getSchedulingConfiguration().getRemoteResource();
	}

	/** Returns the names of the delta stores this trigger expects to run. */
	public UnmodifiableSet<String> getExpectedDeltaStoreNames() {
		return CollectionUtils.asUnmodifiable(expectedDeltas);
	}

	/** Returns the names of read-only stores of this trigger. */
	public UnmodifiableSet<String> getReadOnlyStores() {
		return CollectionUtils.asUnmodifiable(readOnlyStores);
	}

	/**
	 * Returns the names of the stores that need to be accessed read-only for the previous revision of this trigger.
	 */
	@Override
	public UnmodifiableSet<String> getReadOnlyPreviousStores() {
		return CollectionUtils.asUnmodifiable(readOnlyPreviousStores);
	}

	/** Returns whether the given store is read-only from all parent revisions. */
	public boolean isReadOnlyPreviousAllParentsStore(String storeName) {
		return readOnlyPreviousStoresAllParents.contains(storeName);
	}

	/** Returns the names of the stores this trigger expects to read data from (including deltas). */
	@Override
	public Set<String> getReadStores() {
		// Leaves out the previous-revision stores; those are reported separately through
		// getReadOnlyPreviousStores.
		return CollectionUtils.unionSet(readOnlyStores, readBranchingLayerStores, expectedDeltas);
	}

	/**
	 * Returns the names of the stores this trigger writes to assuming that there is a reader on the store that depends
	 * on the delta. When the store is virtual the delta won't be created.
	 */
	@Override
	public UnmodifiableSet<String> getWriteStores() {
		return CollectionUtils.asUnmodifiable(readWriteStores);
	}

	/**
	 * Returns the names of the stores this trigger writes to assuming there is no store that depends on the delta.
	 */
	@Override
	public UnmodifiableSet<String> getNoDeltaCreatingWriteStores() {
		return CollectionUtils.asUnmodifiable(noDeltaWriteStores);
	}

	/** Returns the names of virtual stores this trigger writes to. */
	@Override
	public UnmodifiableSet<String> getWriteVirtualStores() {
		return CollectionUtils.asUnmodifiable(readWriteVirtualStores);
	}

	@Override
	public UnmodifiableSet<String> getTransitiveWriteStores() {
		return CollectionUtils.asUnmodifiable(transitiveWriteStores);
	}

	void addTransitiveWriteStores(Collection<String> stores) {
		// Only adds and never removes, so calling this again with more stores can only raise
		// getPriority.
		this.transitiveWriteStores.addAll(stores);
	}

	/** Returns the names of stores that are relevant for branching/forking a new branch (parallel coding). */
	public UnmodifiableSet<String> getReadBranchingLayerStores() {
		return CollectionUtils.asUnmodifiable(readBranchingLayerStores);
	}

	/**
	 * Returns names of stores that contain data this trigger needs. This is the union of the read-only stores, the
	 * branching layer stores and the expected deltas.
	 */
	public Set<String> getAllInputStoresForCurrentRevision() {
		// Same union as getReadStores; both must stay in sync if the read categories change.
		return CollectionUtils.unionSet(readOnlyStores, readBranchingLayerStores, expectedDeltas);
	}

	/** Adds a storage access. */
	void addStorageAccess(EStorageAccessAttribute accessAttribute, String storeName, boolean virtual) {
		switch (accessAttribute) {
			case READ_ONLY_INDEX -> readOnlyStores.add(storeName);
			case READ_ONLY_ALL_PARENT_INDEXES -> {
				readOnlyPreviousStoresAllParents.add(storeName);
				// An all-parents read is also a normal previous-revision read, so the store shows
				// up in getReadOnlyPreviousStores too.
				addStorageAccess(EStorageAccessAttribute.READ_ONLY_PREVIOUS_INDEX, storeName, virtual);
			}
			case READ_ONLY_PREVIOUS_INDEX -> readOnlyPreviousStores.add(storeName);
			case READ_WRITE_INDEX -> {
				readWriteStores.add(storeName);
				if (virtual) {
					readWriteVirtualStores.add(storeName);
				}
			}
			case READ_WRITE_INDEX_NO_DELTA -> {
				noDeltaWriteStores.add(storeName);
				// A no-delta write is still a write, so it lands in the write stores, and in the
				// virtual stores if virtual, as well.
				addStorageAccess(EStorageAccessAttribute.READ_WRITE_INDEX, storeName, virtual);
			}
			// Global store accesses are deliberately not tracked in any set of this trigger.
			case READ_ONLY_GLOBAL_STORE, READ_WRITE_GLOBAL_STORE -> {
			}
			case DELTA_SOURCE -> expectedDeltas.add(storeName);
			case BRANCHING_LAYER_ACCESS -> readBranchingLayerStores.add(storeName);
			// A switch on an enum already throws on null; this case only makes that explicit.
			case null -> throw new NullPointerException();
		}
	}

	/**
	 * Resolves the given {@link IIndexName} by using the mapping to resolve all placeholders to store names.
	 */
	public String resolveIndexName(IIndexName indexName) {
		// Fixed names pass through unchanged; only placeholders go through the mapping built in
		// the constructor.
		return switch (indexName) {
			case IIndexName.Fixed(String fixed) -> fixed;
			case IIndexName.Placeholder(String placeholder) -> resolvePlaceholder(placeholder);
		};
	}

	/**
	 * Resolves the given placeholder for the given {@link TriggerId} by using the given mapping.
	 *
	 * @throws IllegalStateException
	 * 		if no indexName is known for the placeholder.
	 */
	private String resolvePlaceholder(String placeholder) {
		// The placeholder map yields null for an unknown placeholder, which becomes an
		// IllegalStateException naming both the placeholder and the trigger.
		return Optional.ofNullable(placeholderToIndexName.getSecond(placeholder)).orElseThrow(
				() -> new IllegalStateException(("Could not find resolved store for placeholder '%s' for '%s'. "
						+ "Did you forget to resolve the index name with TriggerBuilder::resolveIndexNamePlaceholder?").formatted(placeholder, description.getTriggerId())));
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return description.getTriggerId().getName();
	}

	public boolean isRollbackRelevant() {
		return rollbackRelevant;
	}

	@Override
	public Duration getRescheduleDelay() {
		return rescheduleDelay;
	}

	@Override
	public void setRescheduleDelay(Duration delay) {
		this.rescheduleDelay = delay;
	}

	@Override
	public ETriggerCost getExpectedCost() {
		return description.getSchedulingConfiguration().getCost();
	}

	@Override
	public ETriggerResourceCost getResourceCost() {
		return description.getSchedulingConfiguration().getResourceCost();
	}

	/**
	 * Stays -1 until set; getExpectedOverallCost never returns less than the trigger's own cost.
	 */
	void setExpectedOverallCost(int expectedOverallCost) {
		this.expectedOverallCost = expectedOverallCost;
	}


	@Override
	public int getExpectedOverallCost() {
		// Example: with an overall cost of 5 and an own cost of 8, the result is 8. While the
		// overall cost is still -1, the own cost is used.
		return Math.max(expectedOverallCost, getExpectedCost().getCost());
	}

	@Override
	public boolean isCancelable() {
		return description.getSchedulingConfiguration().isCancelable();
	}

	public AnalysisStepInitializer getAnalysisStepInitializer() {
		return analysisStepInitializer;
	}

	@Override
	public boolean isPreAnnouncingTrigger() {
		return analysisStepInitializer.isPreAnnouncingAnalysisStep();
	}

	public boolean isChangeRetriever() {
		// Decided by the class hierarchy of the step, not by a hint or the initializer.
		return ChangeRetrieverAnalysisStep.class.isAssignableFrom(analysisStepClass);
	}

	@Override
	public boolean isChangePersister() {
		return analysisStepInitializer.isChangePersister();
	}

	@Override
	public boolean isPostBuildCompletenessTrigger() {
		return description.getSchedulingConfiguration().shouldRunPostBuildCompleteness();
	}
}
