/*
 * Carries the updated state of a work item as the full item object, with the change type fixed to
 * UPDATE. The id is not stored separately but read from the item on each call to getWorkItemId.
 */
package com.melnevo.index.requirements_tracing.index;

import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.io.Serial;
import java.util.Objects;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

@IndexValueClass
public final class WorkItemUpdate extends WorkItemChange {

	@Serial
	private static final long serialVersionUID = 1L;

	private final MelnevoIssue updatedItem;

	public WorkItemUpdate(MelnevoIssue updatedItem) {
		this(updatedItem, null);
	}

	public WorkItemUpdate(MelnevoIssue updatedItem, @Nullable String author) {
		super(EType.UPDATE, author);
		// A null item is rejected here because getWorkItemId would otherwise fail later when it
		// calls getId.
		CCSMAssert.isNotNull(updatedItem, () -> String.format("Expected \"%s\" to be not null", "updatedItem"));
		this.updatedItem = updatedItem;
	}

	@Override
	public MelnevoIssueId getWorkItemId() {
		return updatedItem.getId();
	}

	@Override
	public MelnevoIssue getUpdatedItem() {
		return updatedItem;
	}

	@Override
	public String toString() {
		return "WorkItemUpdate{" + "updatedItem=" + updatedItem + "}";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		WorkItemUpdate that = (WorkItemUpdate) o;
		// The author is ignored, so updates that carry equal items but different authors compare
		// equal.
		return Objects.equals(updatedItem, that.updatedItem);
	}

	@Override
	public int hashCode() {
		return Objects.hash(updatedItem);
	}
}
