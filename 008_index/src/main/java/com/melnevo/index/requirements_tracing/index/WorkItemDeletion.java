/*
 * Records that one work item was deleted at a given timestamp, as a serializable WorkItemChange
 * that can be stored as an index value. Its identity for equals and hashCode is the item id
 * together with the deletion timestamp.
 */
package com.melnevo.index.requirements_tracing.index;

import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.util.Objects;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Represents the deletion of a work item at a specific timestamp.
 */
@IndexValueClass
public final class WorkItemDeletion<T extends MelnevoIssue> extends WorkItemChange<T> {

	private static final long serialVersionUID = 1L;

	private final MelnevoIssueId workItemId;
	private final long deletionTimestamp;

	public WorkItemDeletion(MelnevoIssueId workItemId, long deletionTimestamp) {
		// Delegating with a null author keeps the id check in the other constructor for both ways
		// of building a deletion.
		this(workItemId, deletionTimestamp, null);
	}

	public WorkItemDeletion(MelnevoIssueId workItemId, long deletionTimestamp, @Nullable String author) {
		super(author);
		// The id is checked before assignment because getWorkItemId hands it out unchanged and
		// equals compares it.
		CCSMAssert.isNotNull(workItemId, () -> "Expected \"workItemId\" to be not null");
		this.workItemId = workItemId;
		this.deletionTimestamp = deletionTimestamp;
	}

	@Override
	public MelnevoIssueId getWorkItemId() {
		return workItemId;
	}

	public long getDeletionTimestamp() {
		return deletionTimestamp;
	}

	@Override
	public String toString() {
		return "WorkItemDeletion{" +
				"workItemId=" + workItemId +
				", deletionTimestamp=" + deletionTimestamp +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		// Only the id and the deletion timestamp decide equality, so the author passed to the
		// superclass is ignored: deletions of the same item at the same time by different authors
		// are equal.
		WorkItemDeletion<?> that = (WorkItemDeletion<?>) o;
		return deletionTimestamp == that.deletionTimestamp && Objects.equals(workItemId, that.workItemId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(workItemId, deletionTimestamp);
	}
}
