/*
 * Carries the full new state of a work item as a WorkItemChange, with its id read from that item
 * instead of being stored separately. Equality depends only on the item.
 */
package com.melnevo.index.requirements_tracing.index;

import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.util.Objects;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Update of a work item, holding the updated state of the item.
 */
@IndexValueClass
public final class WorkItemUpdate<T extends MelnevoIssue> extends WorkItemChange<T> {

	private static final long serialVersionUID = 1L;

	private final T updatedItem;

	public WorkItemUpdate(T updatedWorkItem) {
		this(updatedWorkItem, null);
	}

	public WorkItemUpdate(T updatedWorkItem, @Nullable String author) {
		super(author);
		// The non-null check matters because getWorkItemId calls getId on this item.
		CCSMAssert.isNotNull(updatedWorkItem, () -> "Expected \"updatedItem\" to be not null");
		this.updatedItem = updatedWorkItem;
	}

	@Override
	public MelnevoIssueId getWorkItemId() {
		return updatedItem.getId();
	}

	public T getUpdatedItem() {
		return updatedItem;
	}

	@Override
	public String toString() {
		return "WorkItemUpdate{" +
				"updatedItem=" + updatedItem +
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
		WorkItemUpdate<?> that = (WorkItemUpdate<?>) o;
		// The item's own equals and hashCode decide identity, and the author is not compared.
		return Objects.equals(updatedItem, that.updatedItem);
	}

	@Override
	public int hashCode() {
		return Objects.hash(updatedItem);
	}
}
