package com.melnevo.index.repository;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.index.CommitAssociatedObjectBase;
import com.melnevo.index.external.status.EExternalAnalysisResultType;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * An entry that describes which types of interaction there was with the file at that path in this commit (e.g.
 * modification, creation or removal and findings) If entries for multiple types exist, then every type of interaction
 * happened at least once. For example, if currently an entry exists for a file for type findings, and a finding in this
 * file is resolved, the findings entry for this commit will be removed. However, if another finding for this file still
 * exists in the same commit, then there is still an entry.
 */
@IndexValueClass
public class RepositoryLogFileEntry extends CommitAssociatedObjectBase {

	/** Unique ID for serialization. */
	private static final long serialVersionUID = 1L;

	/** The path of the changed file */
	@JsonProperty("uniformPath")
	private final UniformPath uniformPath;

	/** Whether the file has been deleted in this commit. */
	@JsonProperty("deleted")
	private final boolean deleted;

	/** The type of interaction in this commit. */
	@JsonProperty("commitType")
	public final ECommitType commitType;

	/** Only for elements with the commit type EXTERNAL_FINDINGS we record which external analysis contained changes */
	@JsonProperty("subType")
	public final @Nullable EExternalAnalysisResultType subType;

	/**
	 * The commit is kept by the base class and serves as the key part when the index stores the
	 * entry; subType is only set for EXTERNAL_FINDINGS entries and is otherwise null.
	 */
	public RepositoryLogFileEntry(CommitDescriptor commit, UniformPath uniformPath, ECommitType commitType,
								  @Nullable EExternalAnalysisResultType subType, boolean deleted) {
		super(commit);
		this.uniformPath = uniformPath;
		this.deleted = deleted;
		this.commitType = commitType;
		this.subType = subType;
	}

	/** @see #uniformPath */
	public UniformPath getUniformPath() {
		return uniformPath;
	}

	/** @see #deleted */
	public boolean isDeleted() {
		return deleted;
	}

	@Override
	public String toString() {
		// Prints only the timestamp and the path, so two entries for the same file and commit but
		// different commit types print alike.
		return getTimestamp() + " " + uniformPath;
	}

	/**
	 * The index serializes commitType by ordinal, so reordering or inserting constants in
	 * ECommitType changes the meaning of stored entries.
	 */
	public ECommitType getCommitType() {
		return commitType;
	}

	/**
	 * Stored as its ordinal, with -1 standing for null; reordering EExternalAnalysisResultType
	 * constants changes how stored entries read back.
	 */
	public @Nullable EExternalAnalysisResultType getSubType() {
		return subType;
	}
}
