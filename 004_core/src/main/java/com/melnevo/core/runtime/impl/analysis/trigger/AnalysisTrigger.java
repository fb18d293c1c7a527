package com.melnevo.core.runtime.impl.analysis.trigger;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.analysis.trigger.configuration.ESchedulingParameter;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.analysis.trigger.configuration.ETriggerCost;
import com.melnevo.core.runtime.impl.analysis.RateLimitableResource;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepInitializer;

import java.time.Duration;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.BidirectionalMap;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.jspecify.annotations.Nullable;

/**
 * A trigger that represents an regular relation/manifest/ingestion trigger.
 */
public final class AnalysisTrigger implements ITrigger {

	/** Default value for {@link #maxOutputDeltaSize}. */
	public static final int DEFAULT_DELTA_SIZE = 500;

	private final String name;

	/**
	 * The description parameters for the trigger.
	 */
	private final TriggerDescription description;

	/** The {@link AnalysisStepBase} that is invoked by this trigger. */
	private final Class<? extends AnalysisStepBase> analysisStepClass;

	/** @see #getReadOnlyStores() */
	private final Set<String> readOnlyStores = new HashSet<>();

	/** @see #getReadOnlyPreviousStores() */
	private final Set<String> readOnlyPreviousStores = new HashSet<>();

	/** @see #isReadOnlyPreviousAllParentsStore(String) */
	private final Set<String> readOnlyPreviousStoresAllParents = new HashSet<>();

	/**
	 * @see #getAllInputStoresForCurrentRevision()
	 */
	private final Set<String> readBranchingLayerStores = new HashSet<>();

	/**
	 * @see #getWriteStores()
	 */
	private final Set<String> readWriteStores = new HashSet<>();

	/**
	 * @see #getWriteVirtualStores()
	 */
	private final Set<String> readWriteVirtualStores = new HashSet<>();

	/**
	 * @see #getTransitiveWriteStores()
	 */
	private final Set<String> transitiveWriteStores = new HashSet<>();

	/**
	 * @see #getTransitiveWriteBlockingReadStores()
	 */
	private final Set<String> transitiveWriteBlockingReadStores = new HashSet<>();

	/**
	 * @see #getCrossCommitBlockingWriteStores()
	 */
	private final Set<String> crossCommitBlockingWriteStores = new HashSet<>();

	/**
	 * Names of the expected deltas.
	 */
	private final Set<String> expectedDeltas = new HashSet<>();

	/**
	 * Mapping from original store names to renamed store names.
	 */
	private final BidirectionalMap<String, String> originalToRenamedStore = new BidirectionalMap<>();

	/**
	 * Overall cost of a trigger. (Important for scheduling, e.g. bundles may
	 * require more than a set of assigned but otherwise unused machines.)
	 */
	private int expectedOverallCost = -1;

	/**
	 * Cost of this trigger's analysis step. (Important for scheduling.)
	 */
	private ETriggerCost cost = ETriggerCost.NORMAL;

	/**
	 * Maximum number of added/deleted lines in the output index.
	 */
	private int maxOutputDeltaSize = DEFAULT_DELTA_SIZE;

	/**
	 * Period for retriggering in seconds; 0 means the trigger is not periodic.
	 */
	private int periodSeconds = 0;

	/**
	 * Number of iterations with a short period at the start of the service for
	 * warm-up.
	 */
	private int warmUpIterations = 0;

	/**
	 * How to deal with build conflicts between multiple analysis steps wrt
	 * order by commit.
	 */
	private ETriggerConcurrency concurrency = ETriggerConcurrency.ISOLATED;

	/**
	 * Scheduling limit for our own instance when using
	 * {@link AnalysisStep#concurrencyLimit()}.
	 */
	private ConcurrentSchedulingLimit concurrentSchedulingLimit;

	/**
	 * If {@code true}, then this trigger should also be applied to the
	 * predecessor commit(s) until there are no more predecessors.
	 */
	private boolean runToExhaustion = false;

	/** @see EAnalysisStepParameter#MERGE_INPUT_DELTAS */
	private boolean mergeInputDeltas = false;

	/** Is this trigger to be repeated after rolling back a commit if it was unprocessed? */
	private boolean rollbackRelevant = true;

	/**
	 * Repetition delay for scheduling conflicts.
	 */
	private int rescheduleDelaySeconds = 0;

	/**
	 * If set to {@code true} then this analysis is only to be run in case there is no analysis work for any other
	 * trigger or there is no capacity left.
	 */
	private boolean lowPrio = false;

	/**
	 * Whether existing jobs for this trigger can be cancelled at any point in order to resolve scheduling conflicts.
	 */
	private boolean cancelable = true;

	/**
	 * Whether this trigger should schedule a job for completeness for every run.
	 */
	private boolean runPostBuildCompleteness = false;

	/**
	 * Instance of the analysis step for the trigger to extract information
	 * required for scheduling.
	 */
	private final AnalysisStepInitializer analysisStepInitializer;

	/** @see EAnalysisStepParameter#COMMITS_NEED_PARENT_ADJUSTMENT_FOR_PREVIOUSLY_FORKED_COMMITS */
	private boolean commitsNeedParentAdjustmentForPreviouslyForkedCommits = false;

	/** The rate-limited remote resource the trigger accesses, null if none. */
	private @Nullable RateLimitableResource remoteResource;

	/**
	 * Main constructor.
	 */
	public AnalysisTrigger(String triggerName, TriggerDescription description,
						   AnalysisStepInitializer analysisStepInitializer,
						   Class<? extends AnalysisStepBase> analysisStepClass) throws TriggerCompilationException {
		name = triggerName;
		this.description = description;
		this.analysisStepInitializer = analysisStepInitializer;
		this.analysisStepClass = analysisStepClass;

		// Scheduling hints from the step annotation are applied before the configured scheduling
		// parameters, so a parameter overwrites nothing set here, as the two groups touch
		// different fields.
		Optional<AnalysisStep> analysisStepParameters = analysisStepInitializer.getSchedulingHints();
		if (analysisStepParameters.isPresent()) {
			processAnalysisStepParameters(analysisStepParameters.get());
		}

		TriggerDescription.Parameters<ESchedulingParameter> schedulingParameters = description.getSchedulingParameters();
		for (ESchedulingParameter parameter : schedulingParameters.getParameterKeys()) {
			// Every key from getParameterKeys is expected to have a value; orElseThrow fails with
			// NoSuchElementException otherwise, not with a TriggerCompilationException.
			JsonNode value = schedulingParameters.getParameter(parameter).orElseThrow().getValue();
			processParameter(parameter, value);
		}

		// Renaming runs last, so the map is full before addStorageAccess, which is called on an
		// existing instance, looks up renamed names.
		fillRenameMapping(triggerName, description.getIndexRenaming());
	}

	/**
	 * Processes analysis step parameters annotated on the SolmeRio processor.
	 */
	private void processAnalysisStepParameters(AnalysisStep analysisStepParameters) throws TriggerCompilationException {
		// A hint that appears twice is applied twice; each case is idempotent except the limit,
		// which is simply recomputed.
		for (EAnalysisStepParameter hint : analysisStepParameters.hints()) {
			switch (hint) {
				case MERGE_INPUT_DELTAS:
					mergeInputDeltas = true;
					break;
				case IGNORE_FOR_ROLLBACK:
					rollbackRelevant = false;
					break;
				case LIMIT_CONCURRENT_EXECUTIONS:
					applyConcurrentSchedulingLimit(analysisStepParameters);
					break;
				case COMMITS_NEED_PARENT_ADJUSTMENT_FOR_PREVIOUSLY_FORKED_COMMITS:
					commitsNeedParentAdjustmentForPreviouslyForkedCommits = true;
					break;
				default:
					// Any hint added to EAnalysisStepParameter without a case here makes trigger
					// compilation fail rather than being silently ignored.
					throw new TriggerCompilationException("Unknown scheduling hint: " + hint);
			}
		}
	}

	private void applyConcurrentSchedulingLimit(AnalysisStep analysisStepParameters) throws TriggerCompilationException {
		try {
			// The SolmeRioException from a zero limit is wrapped so callers only need to handle
			// TriggerCompilationException.
			concurrentSchedulingLimit = ConcurrentSchedulingLimit.of(analysisStepParameters);
		} catch (SolmeRioException e) {
			throw new TriggerCompilationException(e);
		}
	}

	/**
	 * Processes a single parameter for this trigger. Throws an exception if an
	 * invalid value is found.
	 */
	private void processParameter(ESchedulingParameter parameter,
								  JsonNode value) throws TriggerCompilationException {
		switch (parameter) {

			// Values must be at least 1; a delta size of 0 or below is rejected rather than
			// meaning unlimited.
			case MAX_DELTA_SIZE -> maxOutputDeltaSize = parsePositiveIntParameter(parameter.getParameterName(), value);

			// Whole seconds only: a period of 1500 ms becomes 1 second, and one of 500 ms passes
			// the positivity check but becomes 0, which makes the trigger non-periodic.
			case PERIOD -> periodSeconds = (int) parsePositiveDurationParameter(parameter.getParameterName(), value).toSeconds();

			case WARM_UP_ITERATIONS -> warmUpIterations = parsePositiveIntParameter(parameter.getParameterName(),
					value);

			case CONCURRENCY -> concurrency = getTriggerConcurrency(value);

			case COST -> cost = getTriggerCost(value);

			// asBoolean gives false for a missing or non-boolean value other than "true" text or a
			// non-zero number, so a typo silently disables the flag.
			case RUN_TO_EXHAUSTION -> runToExhaustion = value.asBoolean();

			case LOW_PRIO -> lowPrio = value.asBoolean();

			case CANCELABLE -> cancelable = value.asBoolean();

			case RUN_POST_BUILD_COMPLETENESS -> runPostBuildCompleteness = value.asBoolean();

			case REMOTE_RESOURCE ->
					remoteResource = JsonUtils.getObjectMapper().convertValue(value, RateLimitableResource.class);

		}
	}

	private ETriggerConcurrency getTriggerConcurrency(JsonNode value) throws TriggerCompilationException {
		// textValue is null for a non-text node, which yields no enum constant and leads to the
		// exception below.
		ETriggerConcurrency concurrencyValue = EnumUtils.valueOfIgnoreCase(ETriggerConcurrency.class,
				value.textValue());
		if (concurrencyValue == null) {
			throw new TriggerCompilationException("Unknown concurrency mode for trigger " + name + ": " + value);
		}
		return concurrencyValue;
	}

	private ETriggerCost getTriggerCost(JsonNode value) throws TriggerCompilationException {
		ETriggerCost costValue = EnumUtils.valueOfIgnoreCase(ETriggerCost.class,
				value.textValue());
		if (costValue == null) {
			throw new TriggerCompilationException("Unknown cost value for trigger " + name + ": " + value);
		}
		return costValue;
	}

	/** Parse a parameter value that must be a positive integer number. */
	private int parsePositiveIntParameter(String key, JsonNode value) throws TriggerCompilationException {
		try {
			// Accepts both a JSON number and a numeric string such as "30"; asInt truncates a
			// fractional number, so 0.5 becomes 0 and is rejected as not positive.
			int intValue = value.isNumber() ? value.asInt() : Integer.parseInt(value.asText());
			if (intValue <= 0) {
				throw new TriggerCompilationException("Trigger parameter " + key + " in " + name + " must be positive!");
			}
			return intValue;
		} catch (NumberFormatException e) {
			throw new TriggerCompilationException(
					"Trigger parameter " + key + " in " + name + " must be a valid number!");
		}
	}

	/** Parse a parameter value that must be a duration. */
	private Duration parsePositiveDurationParameter(String key, JsonNode value) throws TriggerCompilationException {
		try {
			// Deserialized through the shared Jackson mapper, so both ISO-8601 text such as "PT5M"
			// and whatever numeric forms that mapper accepts are valid.
			Duration duration = JsonUtils.getObjectMapper().treeToValue(value, Duration.class);
			if (duration.isNegative() || duration.isZero()) {
				throw new TriggerCompilationException(
						"Trigger parameter " + key + " in " + name + " must be positive!");
			}
			return duration;
		} catch (JsonProcessingException e) {
			throw new TriggerCompilationException(
					"Trigger parameter " + key + " in " + name + " must be a valid Duration!", e);
		}
	}

	/** Initializes the store renaming, checking for duplicates. */
	private void fillRenameMapping(String triggerName, Map<String, String> indexRenameMap)
			throws TriggerCompilationException {
		for (Map.Entry<String, String> entry : indexRenameMap.entrySet()) {
			// Both directions are checked so the bidirectional map stays one-to-one: two sources
			// may not share a target, and one source may not have two targets.
			if (originalToRenamedStore.containsFirst(entry.getKey())) {
				throw new TriggerCompilationException("Trigger " + triggerName
						+ " contains duplicate rename for store " + entry.getKey());
			}
			if (originalToRenamedStore.containsSecond(entry.getValue())) {
				throw new TriggerCompilationException("Trigger " + triggerName
						+ " contains duplicate rename target (store " + entry.getValue() + ")");
			}

			originalToRenamedStore.put(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * The name of the trigger.
	 */
	public String getName() {
		return name;
	}

	/**
	 * The description instance for this {@link AnalysisTrigger}.
	 */
	public TriggerDescription getDescription() {
		return description;
	}

	@Override
	public Class<? extends AnalysisStepBase> getAnalysisStepClass() {
		return analysisStepClass;
	}

	@Override
	public int getExecutionOrderIndex() {
		return 0;
	}

	@Override
	public int getPriority() {
		if (lowPrio) {
			return -1;
		}
		// Triggers that unblock more downstream stores are ranked higher; low-priority triggers
		// always get -1, below any computed value, which is never negative.
		return getTransitiveWriteStores().size() + getTransitiveWriteBlockingReadStores().size();
	}

	@Override
	public boolean isPeriodic() {
		// Only the configured period decides this; the one-second warm-up period never makes an
		// otherwise non-periodic trigger periodic.
		return periodSeconds > 0;
	}

	@Override
	public boolean commitsNeedParentAdjustmentForPreviouslyForkedCommits() {
		return commitsNeedParentAdjustmentForPreviouslyForkedCommits;
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		return concurrency;
	}

	@Override
	public Optional<ConcurrentSchedulingLimit> getConcurrentSchedulingLimit() {
		return Optional.ofNullable(concurrentSchedulingLimit);
	}

	@Override
	public boolean isRunToExhaustion() {
		return runToExhaustion;
	}

	@Override
	public boolean isMergeInputDeltas() {
		return mergeInputDeltas;
	}

	/**
	 * @return the maxOutputDeltaSize.
	 */
	public int getMaxOutputDeltaSize() {
		return maxOutputDeltaSize;
	}

	/**
	 * @return the period.
	 */
	public int getPeriodSeconds(int executionsSoFar) {
		// Short period until the warm-up iterations are done
		if (executionsSoFar < warmUpIterations) {
			// While fewer than warmUpIterations runs have happened, the period is 1 second
			// regardless of the configured value; e.g. with 3 warm-up iterations, runs 0 to 2 use
			// 1 second.
			return 1;
		}
		return periodSeconds;
	}

	/**
	 * Does this trigger run periodically as an external data trigger?
	 */
	public boolean isExternalDataTrigger() {
		// A short warm-up cycle is the indicator. An external data trigger may
		// run at any period
		return isPeriodic() && this.warmUpIterations > 0;
	}

	/** Returns whether this trigger should run post-build completeness for every job. */
	public boolean shouldRunPostBuildCompleteness() {
		return runPostBuildCompleteness;
	}

	/**
	 * Returns the names of the expected deltas for this trigger.
	 */
	public UnmodifiableSet<String> getExpectedDeltaStoreNames() {
		return CollectionUtils.asUnmodifiable(expectedDeltas);
	}

	/** @see EStorageAccessAttribute#READ_ONLY_INDEX_ATTRIBUTE_NAME */
	public UnmodifiableSet<String> getReadOnlyStores() {
		return CollectionUtils.asUnmodifiable(readOnlyStores);
	}

	@Override
	public UnmodifiableSet<String> getReadOnlyPreviousStores() {
		return CollectionUtils.asUnmodifiable(readOnlyPreviousStores);
	}

	/**
	 * Returns true if the given store name has been declared as
	 * {@link EStorageAccessAttribute#READ_ONLY_ALL_PARENT_INDEXES_ATTRIBUTE_NAME}.
	 */
	public boolean isReadOnlyPreviousAllParentsStore(String storeName) {
		return readOnlyPreviousStoresAllParents.contains(storeName);
	}

	/**
	 * Returns all read-only stores of the trigger, INCLUDING delta stores for
	 * the current revision.
	 */
	@Override
	public Set<String> getReadStores() {
		// Returns a new union set on each call, so changes to it do not affect this trigger.
		return CollectionUtils.unionSet(readOnlyStores, readBranchingLayerStores, expectedDeltas);
	}

	/** @see EStorageAccessAttribute#READ_WRITE_INDEX_ATTRIBUTE_NAME */
	@Override
	public UnmodifiableSet<String> getWriteStores() {
		return CollectionUtils.asUnmodifiable(readWriteStores);
	}

	/** @see EStorageAccessAttribute#READ_WRITE_INDEX_ATTRIBUTE_NAME */
	@Override
	public UnmodifiableSet<String> getWriteVirtualStores() {
		return CollectionUtils.asUnmodifiable(readWriteVirtualStores);
	}

	/**
	 * Returns all transitively accessible write stores. If this is empty, then
	 * this trigger writes only to it's own write stores ({@link #getWriteStores()}).
	 */
	@Override
	public UnmodifiableSet<String> getTransitiveWriteStores() {
		return CollectionUtils.asUnmodifiable(transitiveWriteStores);
	}

	void addTransitiveWriteStores(Collection<String> stores){
		// Transitive sets only grow; nothing here removes entries.
		transitiveWriteStores.addAll(stores);
	}

	/**
	 * Returns all transitive write-blocking reads, i.e. store reads that will
	 * be used to block write of any write of any depending job.
	 */
	@Override
	public UnmodifiableSet<String> getTransitiveWriteBlockingReadStores() {
		return CollectionUtils.asUnmodifiable(transitiveWriteBlockingReadStores);
	}

	void addTransitiveWriteBlockingReadStores(Collection<String> stores){
		transitiveWriteBlockingReadStores.addAll(stores);
	}

	/**
	 * Returns all transitive cross-commit write blocking store reads that will
	 * be used to block write of any write of any depending job in an earlier or later commit.
	 */
	@Override
	public UnmodifiableSet<String> getCrossCommitBlockingWriteStores() {
		return CollectionUtils.asUnmodifiable(crossCommitBlockingWriteStores);
	}

	void addCrossCommitWriteBlockingStore(String store) {
		crossCommitBlockingWriteStores.add(store);
	}

	/**
	 * Returns all branching layer read-only stores of the trigger.
	 *
	 * @see EStorageAccessAttribute#BRANCHING_LAYER_ATTRIBUTE_NAME
	 */
	public UnmodifiableSet<String> getReadBranchingLayerStores() {
		return CollectionUtils.asUnmodifiable(readBranchingLayerStores);
	}

	/** Returns all input stores, INCLUDING delta stores for the current revision. */
	public Set<String> getAllInputStoresForCurrentRevision() {
		return CollectionUtils.unionSet(readOnlyStores, readBranchingLayerStores, expectedDeltas);
	}

	/**
	 * Adds a new storage access attributes. Special case: renaming indexes.
	 */
	void addStorageAccess(EStorageAccessAttribute accessAttribute, String originalStoreName, boolean virtual) {
		// Names are renamed once on insertion, so all store sets hold renamed names and lookups
		// must use renamed names too.
		String storeName = originalToRenamedStore.getSecond(originalStoreName);
		if (storeName == null) {
			storeName = originalStoreName;
		}
		switch (accessAttribute) {
			case READ_ONLY_PREVIOUS_INDEX_ATTRIBUTE_NAME ->
					// allow multiple previous store accesses
					readOnlyPreviousStores.add(storeName);

			case READ_ONLY_INDEX_ATTRIBUTE_NAME ->
					// allow multiple read-only store accesses
					readOnlyStores.add(storeName);

			case BRANCHING_LAYER_ATTRIBUTE_NAME ->
					// allow multiple read-only store accesses
					readBranchingLayerStores.add(storeName);

			case READ_WRITE_INDEX_ATTRIBUTE_NAME -> {
				readWriteStores.add(storeName);
				if (virtual) {
					readWriteVirtualStores.add(storeName);
				}
			}

			case DELTA_ATTRIBUTE_NAME ->
					// allow multiple delta accesses
					expectedDeltas.add(storeName);

			case READ_ONLY_ALL_PARENT_INDEXES_ATTRIBUTE_NAME -> {
				readOnlyPreviousStoresAllParents.add(storeName);
				// All-parent reads also count as ordinary previous-store reads, so
				// getReadOnlyPreviousStores includes them.
				readOnlyPreviousStores.add(storeName);
			}

			// Global stores are deliberately not recorded in any of the per-trigger store sets.
			case READ_ONLY_GLOBAL_STORE_ATTRIBUTE_NAME, READ_WRITE_GLOBAL_STORE_ATTRIBUTE_NAME -> {
				// ignore store access
			}

			// should never happen
			default -> CCSMAssert.fail("Unsupported access attribute: " + accessAttribute);
		}
	}

	/**
	 * Returns the new store name in case of a store being renamed, or the
	 * original name otherwise.
	 */
	public String renameStoreName(String originalStoreName) {
		String renamedStoreName = originalToRenamedStore.getSecond(originalStoreName);
		if (renamedStoreName == null) {
			return originalStoreName;
		}
		return renamedStoreName;
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public EPostTriggerSchedulerAction getPostTriggerSchedulerAction() {
		return EPostTriggerSchedulerAction.NONE;
	}

	/** Is this trigger to be repeated after rolling back a commit if it was unprocessed? */
	public boolean isRollbackRelevant() {
		return rollbackRelevant;
	}

	@Override
	public int getRescheduleDelaySeconds() {
		return rescheduleDelaySeconds;
	}

	@Override
	public void setRescheduleDelaySeconds(int seconds) {
		rescheduleDelaySeconds = seconds;
	}

	@Override
	public ETriggerCost getExpectedCost() {
		return cost;
	}

	void setExpectedOverallCost(int expectedOverallCost){
		this.expectedOverallCost = expectedOverallCost;
	}

	@Override
	public int getExpectedOverallCost() {
		// The overall cost is never below the step's own cost; with the initial value of -1 it
		// equals the step cost.
		return Math.max(expectedOverallCost, getExpectedCost().getCost());
	}

	@Override
	public boolean isCancelable() {
		return cancelable;
	}

	/** The rate-limited remote resource the trigger accesses, or null if it names none. */
	public @Nullable RateLimitableResource getRemoteResource() {
		return remoteResource;
	}

	public AnalysisStepInitializer getAnalysisStepInitializer() {
		return analysisStepInitializer;
	}

	@Override
	public boolean isPreAnnouncingTrigger() {
		return analysisStepInitializer.isPreAnnouncingAnalysisStep();
	}

	@Override
	public boolean isPostBuildCompletenessTrigger() {
		// Same flag as shouldRunPostBuildCompleteness.
		return runPostBuildCompleteness;
	}

}
