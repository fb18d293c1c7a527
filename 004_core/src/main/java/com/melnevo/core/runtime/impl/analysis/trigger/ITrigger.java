package com.melnevo.core.runtime.impl.analysis.trigger;

import com.melnevo.core.analysis.trigger.IAnalysisStep;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.analysis.trigger.configuration.ETriggerCost;

import java.util.Optional;
import java.util.Set;

/**
 * A trigger with scheduling and execution instructions.
 */
public sealed interface ITrigger permits AnalysisTrigger, PrivilegedTrigger {

    /** Expected concurrent run mode of this trigger. */
    ETriggerConcurrency getConcurrency();

    /** Scheduling limit for our own instance when using a getConcurrencyLimit. */
    Optional<ConcurrentSchedulingLimit> getConcurrentSchedulingLimit();

    /** The AnalysisStep class to be executed by this trigger. */
    Class<? extends IAnalysisStep> getAnalysisStepClass();

    /** The order index as compiled. (Used as generic prio in some cases.) */
    int getExecutionOrderIndex();

    /** Priority for scheduling. (Used in some cases.) */
    default int getPriority() {
        // Triggers that do not override this all share one priority.
        return 0;
    }

    /**
     * Returns the measured or expected build and execution time of this
     * trigger.
     */
    ETriggerCost getExpectedCost();

    /**
     * Returns the overall cost of a trigger. Since triggers may
     * require more cores than usually actually used (e.g. bundles) this usually is the max.
     */
    int getExpectedOverallCost();

    /**
     * Returns true if a trigger should also be run on the predecessor until there are no more predecessors.
     */
    boolean isRunToExhaustion();

    /** Gets the mergeInputDeltas scheduling parameter. */
    boolean isMergeInputDeltas();

    /** Returns whether the trigger is periodic. */
    boolean isPeriodic();

    /** Whether the trigger needs parent adjustment in relation to previously forked commits. */
    boolean commitsNeedParentAdjustmentForPreviouslyForkedCommits();

    /**
     * Returns the names of the stores this trigger reads, including deltas.
     */
    Set<String> getReadStores();

    /**
     * Returns the names of the previous stores for this trigger. 
     */
    Set<String> getReadOnlyPreviousStores();

    /**
     * Returns the names of the virtual stores this trigger writes.
     */
    Set<String> getWriteVirtualStores();

    /**
     * Returns the names of the stores this trigger writes.
     */
    Set<String> getWriteStores();

    /**
     * Returns all indexes transitively accessible by successor jobs.
     */
    Set<String> getTransitiveWriteStores();

    /**
     * Returns all indexes that read processes need read-locks on before they can go into write mode themselves
     */
    Set<String> getTransitiveWriteBlockingReadStores();

    /**
     * Returns all indexes that need to be write-locked before that job can be executed. Cross commit version
     * of {@link #getTransitiveWriteBlockingReadStores()}.
     */
    Set<String> getCrossCommitBlockingWriteStores();

    /**
     * Returns the delay in seconds after which a failed activation of this trigger may be rescheduled.
     */
    int getRescheduleDelaySeconds();

    /**
     * Sets the delay in seconds after which a failed activation of this trigger may be rescheduled.
     */
    void setRescheduleDelaySeconds(int seconds);

    /**
     * Returns a special post-job-success operation to execute by the scheduler.
     */
    EPostTriggerSchedulerAction getPostTriggerSchedulerAction();

    /**
     * Indicates whether failed instances of this trigger should be re-added as-is if an executor is rolled back.
     */
    default boolean preserveInCaseOfRollback() {
        // By default, failed instances are not re-added after a rollback.
        return false;
    }

    /**
     * Indicates whether jobs with this trigger may be able to cause scheduling conflicts with other jobs.
     */
    default boolean canCauseSchedulingConflicts() {
        // The default is conservative: every trigger is assumed to possibly conflict unless it
        // says otherwise.
        return true;
    }

    /**
     * Indicates whether a job that calls this trigger may be canceled in order to resolve a conflict.
     */
    default boolean isCancelable() {
        // The default allows cancellation; implementations that must finish have to override this.
        return true;
    }

    /** Whether commits processed by this trigger should be announced before analysis starts. */
    boolean isPreAnnouncingTrigger();

    /** Whether every commit processed by this trigger should run post-build completeness. */
    boolean isPostBuildCompletenessTrigger();

}
