/*
 * Defines the sealed, serializable base for one change to a work item, either an update or a
 * deletion, holding its change type and an optional author. Subclasses supply the item id. The
 * payload getters throw unless a subclass overrides them, so callers should check getChangeType
 * first.
 */
package com.melnevo.index.requirements_tracing.index;

import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.io.Serial;
import java.io.Serializable;
import java.util.Optional;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

@IndexValueClass
public abstract sealed class WorkItemChange implements Serializable permits WorkItemUpdate, WorkItemDeletion {

	@Serial
	private static final long serialVersionUID = 1L;

	private final EType changeType;
	private final @Nullable String author;

	protected WorkItemChange(EType changeType, @Nullable String author) {
		this.changeType = changeType;
		this.author = author;
	}

	public abstract MelnevoIssueId getWorkItemId();

	/**
	 * Only WorkItemUpdate overrides this, so on a deletion it throws.
	 */
	public MelnevoIssue getUpdatedItem() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Only WorkItemDeletion overrides this, so on an update it throws.
	 */
	public long getDeletionTimestamp() {
		throw new UnsupportedOperationException();
	}

	public EType getChangeType() {
		return changeType;
	}

	public Optional<String> getAuthor() {
		return Optional.ofNullable(author);
	}

	@IndexValueClass
	public enum EType {
		UPDATE,
		DELETION
	}
}
