package com.melnevo.core.committree;

import java.util.EnumSet;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * All states in which a node may be located.
 */
@IndexValueClass
public enum ECommitTreeNodeState {

	/** Neither is this commit elimination time adjusted nor scheduled, yet processed or skipped. */
	UNPROCESSED,

	/** Is this commit elimination time adjusted, but not scheduled, yet processed or skipped. */
	ADJUSTED,

	/** Is this commit elimination time adjusted, scheduled, yet not stored. */
	SCHEDULED,

	/** Is this commit elimination time adjusted, scheduled, and stored. */
	PROCESSED,

	/**
	 * Is this commit elimination time adjusted and scheduled, but the commit does not affect the model.
	 */
	EMPTY,

	/** Is this commit elimination time adjusted and scheduled, but is skipped by the scheduler. */
	SKIPPED;

	/**
	 * Marks all states that are considered processed.
	 */
	private static final EnumSet<ECommitTreeNodeState> PROCESSED_STATES = EnumSet.of(PROCESSED, EMPTY, SKIPPED);

	/**
	 * All states that are before the scheduled state.
	 */
	private static final EnumSet<ECommitTreeNodeState> UNSCHEDULED_STATES = EnumSet.of(UNPROCESSED, ADJUSTED);

	/**
	 * True if the given node is in a processed state.
	 */
	public static boolean isProcessedState(ECommitTreeNodeState commitTreeNodeState) {
		// SKIPPED counts as processed here, unlike in the node checks that look through skipped
		// nodes to their ancestors.
		return PROCESSED_STATES.contains(commitTreeNodeState);
	}

	/**
	 * Returns true if the argument is in {@code UNSCHEDULED_STATES}.
	 */
	public static boolean isUnScheduledState(ECommitTreeNodeState commitTreeNodeState) {
		// True exactly for nodes not yet scheduled, whose resolved parents may still change.
		return UNSCHEDULED_STATES.contains(commitTreeNodeState);
	}
}
