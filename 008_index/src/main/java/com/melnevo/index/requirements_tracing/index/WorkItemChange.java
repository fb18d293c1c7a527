package com.melnevo.index.requirements_tracing.index;

import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.io.Serializable;
import java.util.Optional;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/** A change in the loaded spec items. */
@IndexValueClass
public abstract sealed class WorkItemChange<T extends MelnevoIssue>
		implements Serializable permits WorkItemUpdate, WorkItemDeletion {

	/**
	 * Instances are serialized into index stores, so changing the fields changes what stored data
	 * can be read back.
	 */
	private static final long serialVersionUID = 1L;

	/** The developer that made the change. Not always supported. */
	private final @Nullable String author;

	protected WorkItemChange(@Nullable String author) {
		this.author = author;
	}

	/** The id of the entry that changed. */
	public abstract MelnevoIssueId getWorkItemId();

	/** The author of the changes. */
	public Optional<String> getAuthor() {
		// The author may be null when the source does not provide one, so it is returned as an
		// Optional.
		return Optional.ofNullable(author);
	}

}
