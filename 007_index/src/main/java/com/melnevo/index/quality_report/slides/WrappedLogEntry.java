/*
 * Immutable serializable snapshot of one repository log entry, with the entry's author also
 * resolved to a user. The convenience constructor copies the author, message, commit and revision
 * out of a RepositoryLogEntry and delegates to the JSON creator, which is the constructor Jackson
 * also uses when reading. Each value is stored under a named key constant.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.user.User;
import com.melnevo.index.repository.RepositoryLogEntry;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Wrapper for log entries. */
@IndexValueClass(containedInBackup = true)
public class WrappedLogEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String RESOLVED_AUTHOR_PROPERTY = "resolvedAuthor";
	private static final String MESSAGE_PROPERTY = "message";
	private static final String COMMIT_PROPERTY = "commit";
	/**
	 * The raw author is written under the key "username", not "author", so JSON readers must use
	 * that key.
	 */
	private static final String AUTHOR_PROPERTY = "username";
	private static final String REVISION_PROPERTY = "revision";

	@JsonProperty(MESSAGE_PROPERTY)
	private final String message;

	@JsonProperty(COMMIT_PROPERTY)
	private final CommitDescriptor commit;

	@JsonProperty(REVISION_PROPERTY)
	private final String revision;

	/**
	 * May be null, while author still holds the raw name taken from the log entry.
	 */
	@JsonProperty(RESOLVED_AUTHOR_PROPERTY)
	private final @Nullable User resolvedAuthor;


	@JsonProperty(AUTHOR_PROPERTY)
	private final String author;
	
	/** Creates a wrapper from the given log entry and its resolved author. */
	public WrappedLogEntry(RepositoryLogEntry repositoryLogEntry, User resolvedAuthor) {
		// The creator takes its arguments in a different order from the field declarations, and
		// author, message and revision are all strings, so swapping two of them would still
		// compile and silently mix up values.
		this(resolvedAuthor, repositoryLogEntry.getAuthor(), repositoryLogEntry.getMessage(),
				repositoryLogEntry.getCommit(), repositoryLogEntry.getRevision());
	}

	@JsonCreator
	public WrappedLogEntry(@JsonProperty(RESOLVED_AUTHOR_PROPERTY) @Nullable User resolvedAuthor,
		@JsonProperty(AUTHOR_PROPERTY) String author,
		@JsonProperty(MESSAGE_PROPERTY) String message,
		@JsonProperty(COMMIT_PROPERTY) CommitDescriptor commit,
		@JsonProperty(REVISION_PROPERTY) String revision) {
		this.resolvedAuthor = resolvedAuthor;
		this.author = author;
		this.message = message;
		this.commit = commit;
		this.revision = revision;
	}
}
