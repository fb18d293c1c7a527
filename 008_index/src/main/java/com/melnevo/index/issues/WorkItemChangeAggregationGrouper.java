/*
 * Merges a time-ordered stream of work item changes into fewer commits by grouping consecutive
 * changes of one author into sessions. A session stays open while each new change follows the
 * previous one within the maximum aggregation span, and the session is no older than the maximum
 * session length. Changes without an author are never grouped. When another author changes an item
 * held in an open session, that session is closed first, so changes to one item keep their order.
 * Closed sessions are handed to the result builder under their last change time, and the builder's
 * map is returned; when disabled, the input is returned unchanged.
 */
package com.melnevo.index.issues;

import com.melnevo.core.analysis.StepParameter;
import com.melnevo.index.requirements_tracing.index.WorkItemChange;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Groups the output of a {@link WorkItemChangeRetrieverBase} to aggregate the
 * items of a single author.
 */
/* package */ class WorkItemChangeAggregationGrouper {

	/**
	 * These names are the StepParameter keys; the descriptor prepends "changeAggregationGrouper-"
	 * when it sets them on the trigger.
	 */
	public static final String ENABLED_PARAMETER = "enabled";
	public static final String MAXIMUM_AGGREGATION_SPAN_PARAMETER = "maximumAggregationSpan";
	public static final String MAXIMUM_SESSION_LENGTH_PARAMETER = "maximumSessionLength";

	@StepParameter(value = ENABLED_PARAMETER, optional = true)
	private boolean enabled;

	@StepParameter(value = MAXIMUM_AGGREGATION_SPAN_PARAMETER, optional = true)
	private Duration maximumAggregationSpan;

	@StepParameter(value = MAXIMUM_SESSION_LENGTH_PARAMETER, optional = true)
	private Duration maximumSessionLength;

	public WorkItemChangeAggregationGrouper() {
		// With the defaults, aggregation is disabled and performAggregation returns its input
		// untouched.
		this(false, Duration.ZERO, Duration.ZERO);
	}

	@VisibleForTesting
	public WorkItemChangeAggregationGrouper(boolean enabled, Duration maximumAggregationSpan,
											Duration maximumSessionLength) {
		this.enabled = enabled;
		this.maximumAggregationSpan = maximumAggregationSpan;
		this.maximumSessionLength = maximumSessionLength;
	}

	public <T extends MelnevoIssue> NavigableMap<Long, SupplierWithException<List<WorkItemChange<T>>, StorageException>> performAggregation(
			NavigableMap<Long, SupplierWithException<List<WorkItemChange<T>>, StorageException>> changes, WorkItemChangeRetrieverBase.WorkItemUpdateResult.Builder<T> resultBuilder)
			throws StorageException {
		if (!enabled) {
			return changes;
		}

		// Per author: The session (if any) that currently aggregates the changes
		// done by that author
		Map<String, ChangeSession<T>> openSessionsByAuthor = new HashMap<>();
		// Per issue: The author that currently owns the session in which that issue's
		// update is aggregated
		Map<MelnevoIssueId, String> owningAuthor = new HashMap<>();

		// Entries are visited in ascending timestamp order, and each supplier is called once here,
		// so storage reads happen during this loop.
		for (Map.Entry<Long, SupplierWithException<List<WorkItemChange<T>>, StorageException>> changeEntry : changes
				.entrySet()) {
			Instant changeTimestamp = Instant.ofEpochMilli(changeEntry.getKey());
			for (WorkItemChange<T> change : changeEntry.getValue().get()) {
				// Missing authors map to the empty string, which isStillActive treats as never
				// active, so each such change closes the previous session and starts a new one.
				String author = change.getAuthor().orElse("");
				ChangeSession<T> currentSession = openSessionsByAuthor.computeIfAbsent(author,
						ignored -> new ChangeSession<>(author, changeTimestamp));

				if (!currentSession.isStillActive(changeTimestamp)) {
					currentSession.commit(resultBuilder, owningAuthor);
					currentSession = new ChangeSession<>(author, changeTimestamp);
					openSessionsByAuthor.put(author, currentSession);
				}

				// The put happens before the old owner's session is closed, so commit's
				// conditional remove leaves the new author's claim on this item intact.
				String previousAuthor = owningAuthor.put(change.getWorkItemId(), author);
				if (previousAuthor != null && !Objects.equals(previousAuthor, author)) {
					// Change was performed by someone else. Abort the current session of the
					// previous author and
					// remove from the list, which will reset the aggregation timer.
					ChangeSession<T> openSession = openSessionsByAuthor.remove(previousAuthor);
					openSession.commit(resultBuilder, owningAuthor);
				}
				// Added after any conflicting session was closed, so the other author's earlier
				// change to this item is emitted under an earlier timestamp.
				currentSession.addChange(changeTimestamp, change);
			}
		}

		// Flushes sessions still open at the end of the input; without this their changes would be
		// lost.
		for (ChangeSession<T> openSession : openSessionsByAuthor.values()) {
			openSession.commit(resultBuilder, owningAuthor);
		}

		return resultBuilder.build().getChanges();
	}

	/**
	 * Holds at most one change per item: a later change to the same item replaces the earlier one
	 * but keeps its first insertion position in the map.
	 */
	private class ChangeSession<T extends MelnevoIssue> {

		private final String author;
		private final Instant startTimestamp;
		private final Map<MelnevoIssueId, WorkItemChange<T>> openChanges = new LinkedHashMap<>();

		private Instant lastChangeTimestamp;

		private ChangeSession(String author, Instant startTimestamp) {
			this.author = author;
			this.startTimestamp = startTimestamp;
			this.lastChangeTimestamp = startTimestamp;
		}

		public boolean isStillActive(Instant timestamp) {
			// Example: span 1h and session length 8h, session started 09:00, last change 10:00; a
			// change at 10:40 joins, one at 11:05 does not, and one at 17:30 fails the 8h limit
			// even if changes were close together.
			return !StringUtils.isEmpty(author) && Duration.between(lastChangeTimestamp, timestamp)
					.compareTo(maximumAggregationSpan) <= 0 && Duration.between(startTimestamp, timestamp)
					.compareTo(maximumSessionLength) <= 0;
		}

		public void addChange(Instant changeTimestamp, WorkItemChange<T> change) {
			openChanges.put(change.getWorkItemId(), change);
			lastChangeTimestamp = changeTimestamp;
		}

		public void commit(WorkItemChangeRetrieverBase.WorkItemUpdateResult.Builder<T> resultBuilder,
				Map<MelnevoIssueId, String> owningAuthor) throws StorageException {
			// All aggregated changes are emitted under the session's last change time, not its
			// start time.
			resultBuilder.addChanges(lastChangeTimestamp.toEpochMilli(), openChanges.values());
			for (MelnevoIssueId ownedIssue : openChanges.keySet()) {
				// Removes an item's owner entry only if it still names this author, so items
				// already taken over by another author keep that owner.
				owningAuthor.remove(ownedIssue, author);
			}
			openChanges.clear();
		}
	}
}
