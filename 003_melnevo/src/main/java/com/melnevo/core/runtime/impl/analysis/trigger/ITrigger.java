package com.melnevo.core.runtime.impl.analysis.trigger;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.IAnalysisStep;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.analysis.trigger.configuration.ETriggerCost;
import com.melnevo.core.analysis.trigger.configuration.ETriggerResourceCost;

import java.time.Duration;
import java.util.Optional;
import java.util.Set;

/**
 * Interface for a compiled trigger.
 */
public sealed interface ITrigger permits AnalysisTrigger, PrivilegedTrigger {

	/** Returns the trigger id. */
	TriggerId<?> getId();

	/** Returns the concurrency of the step. */
	ETriggerConcurrency getConcurrency();

	/**
	 * Empty when the trigger has no concurrency limit.
	 */
	Optional<ConcurrentSchedulingLimit> getConcurrentSchedulingLimit();

	/** Returns the {@link IAnalysisStep} class. */
	Class<? extends IAnalysisStep> getAnalysisStepClass();

	/** Returns an order index so that triggers can be executed in a well-defined order within their group. */
	int getExecutionOrderIndex();

	/**
	 * Returns the priority with which this trigger is executed in its group. Higher values mean higher priorities.
	 */
	default int getPriority() {
		// Zero unless overridden; AnalysisTrigger can return -1 for low priority.
		return 0;
	}

	/** Returns the expected cost of this trigger. */
	ETriggerCost getExpectedCost();

	ETriggerResourceCost getResourceCost();

	/**
	 * Unlike getExpectedCost, this may include the cost of other triggers, as the overall cost set
	 * on AnalysisTrigger does.
	 */
	int getExpectedOverallCost();

	/** Returns whether the trigger must get all pending inputs. */
	boolean isRunToExhaustion();

	/** Returns whether the trigger merges all deltas into one. */
	boolean isMergeInputDeltas();

	boolean isPeriodic();

	boolean commitsNeedParentAdjustmentForPreviouslyForkedCommits();

	Set<String> getReadStores();

	Set<String> getReadOnlyPreviousStores();

	/** Returns the names of the stores this trigger writes to. */
	Set<String> getWriteStores();

	/** Returns the names of the stores this trigger writes to without creating a delta. */
	Set<String> getNoDeltaCreatingWriteStores();

	Set<String> getWriteVirtualStores();

	Set<String> getTransitiveWriteStores();

	Duration getRescheduleDelay();

	void setRescheduleDelay(Duration delay);

	/**
	 * Defaults to false; only PrivilegedTrigger overrides this, and it does so by asking its
	 * delegate.
	 */
	default boolean preserveInCaseOfRollback() {
		return false;
	}

	/**
	 * True by default; implementations may return false to stay out of conflict checks.
	 */
	default boolean canCauseSchedulingConflicts() {
		return true;
	}

	default boolean isCancelable() {
		return true;
	}

	boolean isPreAnnouncingTrigger();

	boolean isChangePersister();

	boolean isPostBuildCompletenessTrigger();

	/**
	 * Only PrivilegedTrigger returns true, matching the sealed permits list.
	 */
	default boolean isPrivileged() {
		return false;
	}
}
