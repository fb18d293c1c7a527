package com.melnevo.index.issues;

import com.melnevo.core.analysis.StepParameter;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase.WorkItemUpdateResult;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase.WorkItemUpdateResult.Builder;
import com.melnevo.index.requirements_tracing.index.TempWorkItemIndex.WorkItemChange;
import com.melnevo.wia.MelnevoIssueId;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableMap;
import java.util.Objects;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Groups all the changes to a single work item by the same author into a single
 * change event if they happen within a specific time frame.
 */
/* package */ class WorkItemChangeAggregationGrouper {

	/** @see #enabled */
	public static final String ENABLED_PARAMETER = "enabled";

	/** @see #maximumAggregationSpan */
	public static final String MAXIMUM_AGGREGATION_SPAN_PARAMETER = "maximumAggregationSpan";

	/** @see #maximumSessionLength */
	public static final String MAXIMUM_SESSION_LENGTH_PARAMETER = "maximumSessionLength";

	/**
	 * Flag to enable or disable the grouping functionality. If it is enabled, changes
	 * to work items will be grouped into one change by the same author if they
	 * happen within a specific time span.
	 */
	@StepParameter(value = ENABLED_PARAMETER, optional = true)
	private boolean enabled;

	/**
	 * The maximum time gap between two work items changes of the same author to
	 * combine them into one. The counter resets after a change occurs.
	 */
	@StepParameter(value = MAXIMUM_AGGREGATION_SPAN_PARAMETER, optional = true)
	private int maximumAggregationSpan;

	/**
	 * The maximum time gap between the first work item change of a group and all
	 * further changes to combine them into one. The counter does <b>not</b> reset
	 * with every change.
	 */
	@StepParameter(value = MAXIMUM_SESSION_LENGTH_PARAMETER, optional = true)
	private int maximumSessionLength;

	/** Creates a new grouper with default parameters (disabled). */
	public WorkItemChangeAggregationGrouper() {
		// Disabled makes performAggregation return its input unchanged, so the zero spans are
		// never used.
		this(false, 0, 0);
	}

	/** Creates a new grouper based on the given parameters. */
	@VisibleForTesting
	public WorkItemChangeAggregationGrouper(boolean enabled, int maximumAggregationSpan, int maximumSessionLength) {
		this.enabled = enabled;
		this.maximumAggregationSpan = maximumAggregationSpan;
		this.maximumSessionLength = maximumSessionLength;
	}

	/**
	 * Groups all the work item changes by the same author into a single
	 * {@link WorkItemChange} if they occurred within a small time span.
	 * 
	 * @throws StorageException if the grouping fails.
	 */
	public NavigableMap<Long, SupplierWithException<List<WorkItemChange>, StorageException>> performAggregation(
			NavigableMap<Long, SupplierWithException<List<WorkItemChange>, StorageException>> changes,
			WorkItemUpdateResult.Builder<?> resultBuilder) throws StorageException {
		// Disabled grouping passes the lazy suppliers through without calling them; when enabled,
		// every supplier is called here.
		if (!enabled) {
			return changes;
		}

		// Map of ChangeSessions by user for storing the current state of the session.
		Map<String, ChangeSession> openSessionsByAuthor = new HashMap<>();
		// Map of User by Team Scale Issue Id for storing the changes by user.
		Map<MelnevoIssueId, String> owningAuthor = new HashMap<>();

		// iterate through all the changes to a workitem
		for (Entry<Long, SupplierWithException<List<WorkItemChange>, StorageException>> changeEntry : changes
				.entrySet()) {
			// Map keys are epoch milliseconds; the map is navigable, so iteration runs in
			// ascending time, which the span checks rely on.
			Instant changeTimestamp = Instant.ofEpochMilli(changeEntry.getKey());
			// iterate through all new found workItemChanges
			for (WorkItemChange change : changeEntry.getValue().get()) {
				// if no user is given in the ticket, we use "" as default
				String author = change.getAuthor().orElse("");
				// gets the author's current session or creates a new one if there is none.
				ChangeSession currentSession = openSessionsByAuthor.computeIfAbsent(author,
						ignored -> new ChangeSession(author, changeTimestamp));

				// if the current session is outdated commit it and create a new one for the
				// current change
				if (!currentSession.isStillActive(changeTimestamp)) {
					// A session is committed at its last change's time; for example, changes at
					// 10:00 and 10:04 commit at 10:04.
					currentSession.commit(resultBuilder, owningAuthor);
					currentSession = new ChangeSession(author, changeTimestamp);
					openSessionsByAuthor.put(author, currentSession);
				}

				// store which author has a change for an issue.
				String previousAuthor = owningAuthor.put(change.getWorkItemId(), author);
				// if the previous Author had an open ChangeSession for this issue, we commit it
				if (previousAuthor != null && !Objects.equals(previousAuthor, author)) {
					// The previous owner's session still exists here: commit removes the ownership
					// entries, so an owner always has an open session.
					ChangeSession openSession = openSessionsByAuthor.remove(previousAuthor);
					openSession.commit(resultBuilder, owningAuthor);
				}


				// add the change to the current session.
				currentSession.addChange(changeTimestamp, change);
			}
		}

		// finalize all open sessions
		for (ChangeSession openSession : openSessionsByAuthor.values()) {
			// Sessions left open after the last change are flushed; their commit order follows the
			// HashMap and is not by time.
			openSession.commit(resultBuilder, owningAuthor);
		}

		// With grouping enabled, the result comes from the builder rather than from the original
		// map.
		return resultBuilder.build().getChanges();
	}

	/**
	 * Helper class for representing the state of a single ongoing changes session.
	 */
	private class ChangeSession {

		/** The author that performed the changes. */
		private final String author;

		/** The timestamp at which the user started the changes session. */
		private final Instant startTimestamp;

		/** All the saved changes for the ongoing session. */
		private final Map<MelnevoIssueId, WorkItemChange> openChanges = new LinkedHashMap<>();

		/** The timestamp of the last change in this changes session. */
		private Instant lastChangeTimestamp;

		private ChangeSession(String author, Instant startTimestamp) {
			this.author = author;
			this.startTimestamp = startTimestamp;
			this.lastChangeTimestamp = startTimestamp;
		}

		/**
		 * Checks if the change at the given timestamp belongs to the current session.
		 */
		public boolean isStillActive(Instant timestamp) {
			// Changes without an author never group: each one opens its own session and commits on
			// the next anonymous change.
			return !StringUtils.isEmpty(author)
					// check if the change is directly after the last change
					&& Duration.between(lastChangeTimestamp, timestamp).toSeconds() <= maximumAggregationSpan
					// check if the change is within the maximum session length defined in the
					// settings.
					&& Duration.between(startTimestamp, timestamp).toSeconds() <= maximumSessionLength;
		}

		/** Adds a new change to the current session. */
		public void addChange(Instant changeTimestamp, WorkItemChange change) {
			// A later change to the same issue replaces the earlier one, so one session yields at
			// most one change per issue.
			openChanges.put(change.getWorkItemId(), change);
			lastChangeTimestamp = changeTimestamp;
		}

		/**
		 * Commits the changes to the result builder and removes all affected issues
		 * that may be open in other sessions.
		 */
		public void commit(Builder<?> resultBuilder, Map<MelnevoIssueId, String> owningAuthor)
				throws StorageException {
			resultBuilder.addChanges(lastChangeTimestamp.toEpochMilli(), openChanges.values());
			for (MelnevoIssueId ownedIssue : openChanges.keySet()) {
				// Removal only matches entries still owned by this author, keeping an ownership
				// taken over by someone else.
				owningAuthor.remove(ownedIssue, author);
			}
			openChanges.clear();
		}
	}
}
