package com.melnevo.core.committree;

import com.melnevo.core.analysis.trigger.IPostTriggerAction;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.jspecify.annotations.NullMarked;

/**
 * The result of scheduling commits, consisting of scheduling hints and pre-announced commits.
 */
@NullMarked
public record CommitSchedulingResult(
		/**
		 * Commits (with their parents) with which the analysis should be rescheduled.
		 */
		List<ParentedCommitDescriptor> schedulingHints,

		/**
		 * Commits to pre-announce.
		 */
		List<CommitDescriptor> schedulingPreAnnouncements) {

	/**
	 * @return Whether this result contains neither scheduling hints nor pre-announcements.
	 */
	public boolean isEmpty() {
		// True only if both lists are empty.
		return schedulingHints.isEmpty() && schedulingPreAnnouncements.isEmpty();
	}

	/**
	 * Converts this result into post-trigger actions.
	 *
	 * @param ignoreOutputDelta Whether an action to ignore the output delta should be added.
	 * @return The resulting actions: rescheduling, pre-announcements and ignoring the output delta, each only if
	 * applicable.
	 */
	public List<IPostTriggerAction.IChangeRetrieverPostTriggerAction> actions(boolean ignoreOutputDelta) {
		// Capacity 3 matches the maximum number of actions added below.
		List<IPostTriggerAction.IChangeRetrieverPostTriggerAction> actions = new ArrayList<>(3);
		// An empty list adds no action, so an empty result with ignoreOutputDelta false yields an
		// empty list.
		if (!schedulingHints.isEmpty()) {
			actions.add(new IPostTriggerAction.RescheduleWith(schedulingHints));
		}
		if (!schedulingPreAnnouncements.isEmpty()) {
			actions.add(new IPostTriggerAction.AddPreAnnouncements(schedulingPreAnnouncements));
		}
		// Added independently of isEmpty(), so the output delta may be ignored even when nothing
		// is rescheduled; it always comes last in the list.
		if (ignoreOutputDelta) {
			actions.add(new IPostTriggerAction.IgnoreOutputDelta());
		}
		return actions;
	}
}
