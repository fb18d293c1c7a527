/*
 * Represents the removal of a work item, keeping its non-null id and the deletion time in its own
 * fields, with the change type fixed to DELETION. Equality and hash code use only the id and the
 * timestamp, so two deletions that differ only by author are equal.
 */
package com.melnevo.index.requirements_tracing.index;

import com.melnevo.wia.MelnevoIssueId;

import java.io.Serial;
import java.util.Objects;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

@IndexValueClass
public final class WorkItemDeletion extends WorkItemChange {

	@Serial
	private static final long serialVersionUID = 1L;

	private final MelnevoIssueId workItemId;

	private final long deletionTimestamp;

	public WorkItemDeletion(MelnevoIssueId workItemId, long deletionTimestamp) {
		// Passes a null author, so getAuthor on the result returns an empty Optional.
		this(workItemId, deletionTimestamp, null);
	}

	public WorkItemDeletion(
			MelnevoIssueId workItemId,
			long deletionTimestamp,
			@Nullable String author
	) {
		super(EType.DELETION, author);
		// Only workItemId is checked for null here; the timestamp and the author are taken as
		// given.
		CCSMAssert.isNotNull(workItemId, () -> String.format("Expected \"%s\" to be not null", "workItemId"));
		this.workItemId = workItemId;
		this.deletionTimestamp = deletionTimestamp;
	}

	@Override
	public MelnevoIssueId getWorkItemId() {
		return workItemId;
	}

	@Override
	public long getDeletionTimestamp() {
		return deletionTimestamp;
	}

	@Override
	public String toString() {
		// The author is left out of the text, matching equals and hashCode.
		return "WorkItemDeletion{" + "workItemId=" + workItemId + ", deletionTimestamp=" + deletionTimestamp + "}";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		WorkItemDeletion that = (WorkItemDeletion) o;
		return deletionTimestamp == that.deletionTimestamp && Objects.equals(workItemId, that.workItemId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(workItemId, deletionTimestamp);
	}
}
