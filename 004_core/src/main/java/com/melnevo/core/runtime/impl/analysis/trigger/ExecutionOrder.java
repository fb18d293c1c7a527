package com.melnevo.core.runtime.impl.analysis.trigger;

/**
 * Different kinds of built-in priorities for controlling the execution order. We currently support this handful of
 * priorities, which are meant to:
 * <ul>
 *     <li> Allow scheduling tasks before an analysis step (for instance clean-up tasks)</li>
 *     <li> Allow scheduling privileged tasks before normal analysis steps that seed the
 *          pipeline</li>
 *     <li> Allow scheduling tasks that run after all normal tasks</li>
 *     <li> Allow sending out notifications after all other tasks have run for a pipeline</li>
 * </ul>
 */
public final class ExecutionOrder {

	/** Tasks scheduled before all privileged and all analysis */
	public static final int BEFORE_ANALYSIS = -2;

	/**
	 * Delivery- and seeding- tasks are scheduled before all other kinds of tasks and can bypass pipeline locking to run
	 * guaranteed
	 */
	public static final int PRIVILEGED = -1;

	/** Default execution order for tasks */
	public static final int ANALYSIS = 0;

	/**
	 * Tasks scheduled after all tasks with default execution order
	 */
	public static final int POST_ANALYSIS = Integer.MAX_VALUE - 2;

	/**
	 * Tasks scheduled last, after all other pipeline stages
	 */
	public static final int NOTIFICATION = Integer.MAX_VALUE - 1;

	/**
	 * Holds constants only and is never instantiated.
	 */
	private ExecutionOrder() {
	}

}
