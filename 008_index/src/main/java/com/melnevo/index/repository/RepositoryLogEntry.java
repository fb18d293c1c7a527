package com.melnevo.index.repository;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.index.CommitAssociatedObjectBase;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** A log entry for one commit in the repository. */
@IndexValueClass
public class RepositoryLogEntry extends CommitAssociatedObjectBase implements IRepositoryLogEntry {

	/** Version number for serialization. */
	private static final long serialVersionUID = 1;

	/** Property name for the revision number. */
	protected static final String REVISION_PROPERTY = "revision";
	/** Property name for the message. */
	protected static final String MESSAGE_PROPERTY = "message";
	/** Property name for the author. */
	protected static final String AUTHOR_PROPERTY = "author";

	/** Property name for the number of added files. */
	private static final String NUM_ADDED_FILES_PROPERTY = "numAddedFiles";
	/** Property name for the number of changed files. */
	private static final String NUM_CHANGED_FILES_PROPERTY = "numChangedFiles";
	/** Property name for the number of deleted files. */
	private static final String NUM_DELETED_FILES_PROPERTY = "numDeletedFiles";

	/** Property name for the connector identifier. */
	protected static final String CONNECTOR_IDENTIFIER_PROPERTY = "repositoryIdentifier";
	/** Property name for the commit types. */
	protected static final String COMMIT_TYPES_PROPERTY = "commitTypes";
	/** Property name for the upload timestamp. */
	protected static final String UPLOAD_TIMESTAMP_PROPERTY = "uploadTimestamp";

	/** The commit message prefix for source library change commits. */
	private static final String SOURCE_LIBRARY_CHANGE_COMMIT_MESSAGE_PREFIX = "[Source Library Change] ";

	/**
	 * The official revision number, as printed by the version control system.
	 */
	@JsonProperty(REVISION_PROPERTY)
	private final String revision;

	/** The message for this commit (if present). */
	@JsonProperty(MESSAGE_PROPERTY)
	private @Nullable String message;

	/** The author. */
	@JsonProperty(AUTHOR_PROPERTY)
	private String author;

	/**
	 * The Email-Address of the author.
	 */
	@JsonProperty("mail")
	private @Nullable String mail;

	/** Number of files added during this transaction. */
	@JsonProperty(NUM_ADDED_FILES_PROPERTY)
	private final int numAddedFiles;
	/** Number of files changed during this transaction. */
	@JsonProperty(NUM_CHANGED_FILES_PROPERTY)
	private final int numChangedFiles;
	/** Number of files deleted during this transaction. */
	@JsonProperty(NUM_DELETED_FILES_PROPERTY)
	private final int numDeletedFiles;

	/** The repository identifier (if present). */
	@JsonProperty(CONNECTOR_IDENTIFIER_PROPERTY)
	private final String connectorIdentifier;

	/**
	 * The commit types of this commit log entry. Null is treated as an empty set.
	 */
	@JsonProperty(COMMIT_TYPES_PROPERTY)
	private final @Nullable EnumSet<ECommitType> commitTypes;

	/**
	 * The Epoch timestamp in milliseconds when this commit was uploaded using the upload API. May be null.
	 */
	@JsonProperty(UPLOAD_TIMESTAMP_PROPERTY)
	private @Nullable Long uploadTimestamp;

	/** Construct. */
	public RepositoryLogEntry(String revision, CommitDescriptor commit, String message, String author, int numAddedFiles,
								int numChangedFiles, int numDeletedFiles, String connectorIdentifier,
								EnumSet<ECommitType> commitTypes) {
		// Passes a null mail and a null upload timestamp; the commit types must still be
		// non-empty, or the assertion in the full constructor fails.
		this(revision, commit, message, author, null, numAddedFiles, numChangedFiles, numDeletedFiles,
				connectorIdentifier, commitTypes, null);
	}

	/** Construct with jackson annotation for deserialization. */
	@JsonCreator
	public RepositoryLogEntry(@JsonProperty(REVISION_PROPERTY) String revision,
							   @JsonProperty("commit") CommitDescriptor commit,
							   @JsonProperty(MESSAGE_PROPERTY) @Nullable String message,
							   @JsonProperty(AUTHOR_PROPERTY) String author,
							   @JsonProperty(NUM_ADDED_FILES_PROPERTY) int numAddedFiles,
							   @JsonProperty(NUM_CHANGED_FILES_PROPERTY) int numChangedFiles,
							   @JsonProperty(NUM_DELETED_FILES_PROPERTY) int numDeletedFiles,
							   @JsonProperty(CONNECTOR_IDENTIFIER_PROPERTY) String connectorIdentifier,
							   @JsonProperty(COMMIT_TYPES_PROPERTY) @NonNull Set<ECommitType> commitTypes,
							   @JsonProperty(UPLOAD_TIMESTAMP_PROPERTY) @Nullable Long uploadTimestamp) {
		// Jackson never fills mail through this creator, so deserialized entries always carry a
		// null mail even when the field was written.
		this(revision, commit, message, author, null, numAddedFiles, numChangedFiles, numDeletedFiles,
				connectorIdentifier, commitTypes, uploadTimestamp);
	}

	/** Constructor initializing all fields. The commit types must not be empty. */
	public RepositoryLogEntry(String revision, CommitDescriptor commit, @Nullable String message, String author,
								 @Nullable String mail, int numAddedFiles, int numChangedFiles, int numDeletedFiles,
								 String connectorIdentifier, @NonNull Set<ECommitType> commitTypes,
								 @Nullable Long uploadTimestamp) {
		super(commit);
		this.revision = revision;
		this.message = message;
		this.author = author;
		this.mail = mail;
		this.numAddedFiles = numAddedFiles;
		this.numChangedFiles = numChangedFiles;
		this.numDeletedFiles = numDeletedFiles;
		this.connectorIdentifier = connectorIdentifier;
		// An empty set is rejected here because EnumSet.copyOf cannot infer the element type from
		// an empty non-EnumSet collection and would throw instead.
		CCSMAssert.isFalse(commitTypes.isEmpty(), "Commit types must not be empty");
		// The entry keeps its own copy, so later changes to the caller's set do not alter this
		// entry, its equality or its hash code.
		this.commitTypes = EnumSet.copyOf(commitTypes);
		this.uploadTimestamp = uploadTimestamp;
	}

	/** Constructor with a single commit type and additional email parameter. */
	public RepositoryLogEntry(String revision, CommitDescriptor commit, String message, String author, String mail,
								int numAddedFiles, int numChangedFiles, int numDeletedFiles, String connectorIdentifier,
								ECommitType commitType) {
		// EnumSet.of throws on a null commit type, so callers must always supply one.
		this(revision, commit, message, author, mail, numAddedFiles, numChangedFiles, numDeletedFiles,
				connectorIdentifier, EnumSet.of(commitType), null);
	}

	/** Constructor with a single commit type parameter. */
	public RepositoryLogEntry(String revision, CommitDescriptor commit, String message, String author,
								int numAddedFiles, int numChangedFiles, int numDeletedFiles, String connectorIdentifier,
								ECommitType commitType) {
		this(revision, commit, message, author, null, numAddedFiles, numChangedFiles, numDeletedFiles,
				connectorIdentifier, EnumSet.of(commitType), null);
	}

	/** Constructor with a single commit type and uploadTimestamp parameter. */
	public RepositoryLogEntry(String revision, CommitDescriptor commit, String message, String author,
								int numAddedFiles, int numChangedFiles, int numDeletedFiles, String connectorIdentifier,
								ECommitType commitType, @Nullable Long uploadTimestamp) {
		this(revision, commit, message, author, null, numAddedFiles, numChangedFiles, numDeletedFiles,
				connectorIdentifier, EnumSet.of(commitType), uploadTimestamp);
	}

	/**
	 * Returns the given commit message with the source library change prefix, to indicate that this is a library
	 * change
	 * instead of a normal code change.
	 */
	public static String getSourceLibraryChangeCommitMessage(String originalCommitMessage) {
		// With a message "Fix build", the result is "[Source Library Change] Fix build"; a null
		// message becomes "[Source Library Change] null".
		return SOURCE_LIBRARY_CHANGE_COMMIT_MESSAGE_PREFIX + originalCommitMessage;
	}

	/** Returns whether this commit is for a source library change. */
	public boolean isSourceLibraryChangeCommit() {
		// Some RepositoryLogEntries are serialized with a null commit types field.
		return commitTypes != null && commitTypes.contains(ECommitType.SOURCE_LIBRARY_CHANGE);
	}

	/**
	 * Creates a dummy {@link RepositoryLogEntry} for only a {@link CommitDescriptor}, e.g. to be used as a lookup key.
	 */
	public static RepositoryLogEntry createDummyCodeCommitEntry(CommitDescriptor commit) {
		// The empty strings and zero counts let this entry match other entries only through the
		// commit, for lookups keyed by commit.
		return new RepositoryLogEntry("", commit, "", "", null, 0, 0, 0, "", EnumSet.of(ECommitType.CODE_COMMIT),
				null);
	}

	/** {@inheritDoc} */
	@Override
	public String getRevision() {
		return revision;
	}

	/** {@inheritDoc} */
	@Override
	public @Nullable String getMessage() {
		return message;
	}

	/**
	 * The message is mutable and takes part in equals and hashCode, so changing it while the entry
	 * sits in a hashed collection makes the entry unreachable there.
	 */
	public void setMessage(@Nullable String message) {
		this.message = message;
	}

	@Override
	public String getAuthor() {
		return author;
	}

	/** {@inheritDoc} */
	@Override
	public String getEmail() {
		return mail;
	}

	/**
	 * The author also feeds equals and hashCode, so the same caution as for the message applies.
	 */
	public void setAuthor(String author) {
		this.author = author;
	}

	@Override
	public int getNumAddedFiles() {
		return numAddedFiles;
	}

	@Override
	public int getNumChangedFiles() {
		return numChangedFiles;
	}

	@Override
	public int getNumDeletedFiles() {
		return numDeletedFiles;
	}

	/**
	 * Returns the connector identifier. This identifier uniquely identifies to which connector this revision belongs to.
	 * This is useful if more than one connector is attached to a project.
	 */
	public String getConnectorIdentifier() {
		return connectorIdentifier;
	}

	/** {@inheritDoc} */
	@Override
	public Set<ECommitType> getCommitTypes() {
		// Some RepositoryLogEntries are serialized with a null commit types field.
		if (commitTypes == null) {
			// Older serialized entries can carry a null field, so callers always get a non-null
			// set.
			return Collections.emptySet();
		}
		// This returns the internal set itself, not a copy.
		return commitTypes;
	}

	@Override
	public @Nullable Long getUploadTimestamp() {
		return uploadTimestamp;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Null fields print as "null"; commit types, connector and upload timestamp are left out
		// of this text.
		return revision + " " + getCommit() + " " + author + " " + mail + " " + message + " " + numAddedFiles + " add "
				+ numChangedFiles + " change " + numDeletedFiles + " delete";
	}

	/**
	 * {@inheritDoc}
	 * Using RepositoryLogEntry's own field equals methods, e.g. for commits.
	 */
	@Override
	public int hashCode() {
		// The raw commitTypes field is hashed, so a null field and an empty set hash differently
		// although getCommitTypes returns an empty set for both.
		return Objects.hash(author, getCommit(), message, revision, numAddedFiles, numChangedFiles, numDeletedFiles,
				connectorIdentifier, mail, commitTypes, uploadTimestamp);
	}

	/**
	 * {@inheritDoc}
	 * Using RepositoryLogEntry's own field equals methods, e.g. for commits.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof RepositoryLogEntry that)) {
			return false;
		}
		// canEqual lets a subclass refuse equality with a plain entry, keeping equals symmetric
		// across the hierarchy.
		if (!that.canEqual(this)) {
			return false;
		}
		return Objects.equals(author, that.author) &&
				Objects.equals(getCommit(), that.getCommit()) &&
				Objects.equals(message, that.message) &&
				Objects.equals(revision, that.revision) &&
				Objects.equals(numAddedFiles, that.numAddedFiles) &&
				Objects.equals(numChangedFiles, that.numChangedFiles) &&
				Objects.equals(numDeletedFiles, that.numDeletedFiles) &&
				Objects.equals(connectorIdentifier, that.connectorIdentifier) &&
				Objects.equals(mail, that.mail) &&
				Objects.equals(commitTypes, that.commitTypes) &&
				Objects.equals(uploadTimestamp, that.uploadTimestamp);
	}

	/**
	 * Subclasses that add fields to equals should override this to accept only their own type.
	 */
	protected boolean canEqual(Object other) {
		return other instanceof RepositoryLogEntry;
	}

}
