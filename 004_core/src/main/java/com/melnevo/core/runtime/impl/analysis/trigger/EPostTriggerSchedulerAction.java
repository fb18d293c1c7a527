package com.melnevo.core.runtime.impl.analysis.trigger;

/**
 * Special actions that can be performed by the scheduler upon completion of a trigger.
 */
public enum EPostTriggerSchedulerAction {

    /** Nothing special to do. */
    NONE,

    /** To be executed when a project is to be deleted. */
    DELETE_PROJECT,

    /** To be executed when a project is to be reanalyzed. */
    REANALYZE_PROJECT,

    /** Discards pending future jobs. */
    DISCARD_PENDING_FUTURE_JOBS,

}
