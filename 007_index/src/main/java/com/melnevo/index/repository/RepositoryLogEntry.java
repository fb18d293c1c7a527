/*
 * Holds one version-control commit record: its revision, message, author, mail,
 * added/changed/deleted file counts, repository identifier, commit types and optional upload
 * timestamp, tied to a commit descriptor through the base class. Every other constructor, and the
 * dummy factory, delegates to the eleven-argument constructor, which checks that the commit types
 * are non-empty and copies them into an EnumSet. Jackson writes fields under the property-name
 * constants and reads them back through the @JsonCreator constructor. Message and author can be
 * changed through setters, and equality covers neither commit types nor upload timestamp.
 */
package com.melnevo.index.repository;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.index.CommitAssociatedObjectBase;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A {@link RepositoryLogEntry} that is additionally associated with a commit
 * descriptor to facilitate persisting it in an index.
 *
 * <p>
 * Note: Due to index-related restrictions, this class can only be modified in
 * very limited areas. Please check before changing this class.
 * </p>
 */
@IndexValueClass
public class RepositoryLogEntry extends CommitAssociatedObjectBase implements IRepositoryLogEntry {

    private static final long serialVersionUID = 1L;
    /**
     * These names are shared by the field annotations and the creator parameters, so the written
     * and read JSON keys match; renaming one changes the stored key for both.
     */
    protected static final String REVISION_PROPERTY = "revision";
    protected static final String MESSAGE_PROPERTY = "message";
    protected static final String AUTHOR_PROPERTY = "author";

    protected static final String NUM_ADDED_FILES_PROPERTY = "numAddedFiles";

    protected static final String NUM_CHANGED_FILES_PROPERTY = "numChangedFiles";

    protected static final String NUM_DELETED_FILES_PROPERTY = "numDeletedFiles";

    protected static final String REPOSITORY_IDENTIFIER_PROPERTY = "repositoryIdentifier";

    /**
     * Commit types and upload timestamp are serialized but are left out of equals and hashCode
     * further down.
     */
    protected static final String COMMIT_TYPES_PROPERTY = "commitTypes";
    protected static final String UPLOAD_TIMESTAMP_PROPERTY = "uploadTimestamp";

    /** A prefix that marks a {@link RepositoryLogEntry} as external analysis upload */
    public static final String EXTERNAL_ANALYSIS_REVISION_PREFIX = "EA";

    /** The VC revision. */
    @JsonProperty(REVISION_PROPERTY)
    private final String revision;

    /** The commit message */
    @JsonProperty(MESSAGE_PROPERTY)
    private @Nullable String message;

    /** The commit author */
    @JsonProperty(AUTHOR_PROPERTY)
    private String author;

    /** The commit author mail */
    @JsonProperty("mail")
    private @Nullable String mail;

    /** The number of added files. */
    @JsonProperty(NUM_ADDED_FILES_PROPERTY)
    private final int numAddedFiles;

    /** The number of changed files. */
    @JsonProperty(NUM_CHANGED_FILES_PROPERTY)
    private final int numChangedFiles;

    /** The number of deleted files. */
    @JsonProperty(NUM_DELETED_FILES_PROPERTY)
    private final int numDeletedFiles;

    /** The identifier of the repository to which this entry belongs. */
    @JsonProperty(REPOSITORY_IDENTIFIER_PROPERTY)
    private final String repositoryIdentifier;

    /** The possible combination of commit types for this commit */
    @JsonProperty(COMMIT_TYPES_PROPERTY)
    private final @Nullable EnumSet<ECommitType> commitTypes;

    /** The point in time when this commit was uploaded to the Melnevo index */
    @JsonProperty(UPLOAD_TIMESTAMP_PROPERTY)
    private @Nullable Long uploadTimestamp;

    /** Constructor. */
    public RepositoryLogEntry(String revision, CommitDescriptor commit, String message, String author,
                              int numAddedFiles, int numChangedFiles, int numDeletedFiles, String repositoryIdentifier,
                              EnumSet<ECommitType> commitTypes) {
        // Passes no mail and no upload timestamp; the given EnumSet is still copied by the target
        // constructor rather than kept.
        this(revision, commit, message, author, null, numAddedFiles, numChangedFiles, numDeletedFiles,
                repositoryIdentifier, commitTypes, null);
    }

    /** Constructor. Used when deserializing. */
    @JsonCreator
    public RepositoryLogEntry(@JsonProperty(REVISION_PROPERTY) String revision,
                              @JsonProperty("commit") CommitDescriptor commit,
                              @JsonProperty(MESSAGE_PROPERTY) @Nullable String message,
                              @JsonProperty(AUTHOR_PROPERTY) String author,
                              @JsonProperty(NUM_ADDED_FILES_PROPERTY) int numAddedFiles,
                              @JsonProperty(NUM_CHANGED_FILES_PROPERTY) int numChangedFiles,
                              @JsonProperty(NUM_DELETED_FILES_PROPERTY) int numDeletedFiles,
                              @JsonProperty(REPOSITORY_IDENTIFIER_PROPERTY) String repositoryIdentifier,
                              @JsonProperty(COMMIT_TYPES_PROPERTY) @NonNull Set<ECommitType> commitTypes,
                              @JsonProperty(UPLOAD_TIMESTAMP_PROPERTY) @Nullable Long uploadTimestamp) {
        // Jackson supplies the values read from JSON; mail is always passed as null here, and
        // commitTypes must hold at least one element for the check in the main constructor.
        this(revision, commit, message, author, null, numAddedFiles, numChangedFiles, numDeletedFiles,
                repositoryIdentifier, commitTypes, uploadTimestamp);
    }

    /** Constructor. */
    public RepositoryLogEntry(String revision, CommitDescriptor commit, @Nullable String message, String author,
                              @Nullable String mail, int numAddedFiles, int numChangedFiles, int numDeletedFiles,
                              String repositoryIdentifier, @NonNull Set<ECommitType> commitTypes,
                              @Nullable Long uploadTimestamp) {
        super(commit);
        setCommit(commit);
        this.revision = revision;
        this.message = message;
        this.author = author;
        this.mail = mail;
        this.numAddedFiles = numAddedFiles;
        this.numChangedFiles = numChangedFiles;
        this.numDeletedFiles = numDeletedFiles;
        this.repositoryIdentifier = repositoryIdentifier;
        // The emptiness check precedes the copy because EnumSet.copyOf on an empty collection that
        // is not itself an EnumSet throws IllegalArgumentException, since it cannot infer the enum
        // type.
        CCSMAssert.isFalse(commitTypes.isEmpty(), "Commit types must not be empty");
        // Copying separates the stored set from the caller's collection, so later changes to the
        // argument do not reach this entry.
        this.commitTypes = EnumSet.copyOf(commitTypes);
        this.uploadTimestamp = uploadTimestamp;
    }

    /** Constructor. */
    public RepositoryLogEntry(String revision, CommitDescriptor commit, String message, String author,
                              String mail, int numAddedFiles, int numChangedFiles, int numDeletedFiles,
                              String repositoryIdentifier, ECommitType commitType) {
        // A single commit type becomes a one-element EnumSet, which always satisfies the non-empty
        // check; no upload timestamp is recorded.
        this(revision, commit, message, author, mail, numAddedFiles, numChangedFiles, numDeletedFiles,
                repositoryIdentifier, EnumSet.of(commitType), null);
    }

    /** Constructor. */
    public RepositoryLogEntry(String revision, CommitDescriptor commit, String message, String author,
                              int numAddedFiles, int numChangedFiles, int numDeletedFiles, String repositoryIdentifier,
                              ECommitType commitType) {
        // Same as the single-type constructor above, but with mail also null.
        this(revision, commit, message, author, null, numAddedFiles, numChangedFiles, numDeletedFiles,
                repositoryIdentifier, EnumSet.of(commitType), null);
    }

    /** Constructor. */
    public RepositoryLogEntry(String revision, CommitDescriptor commit, String message, String author,
                              int numAddedFiles, int numChangedFiles, int numDeletedFiles, String repositoryIdentifier,
                              ECommitType commitType, @Nullable Long uploadTimestamp) {
        // Like the previous constructor, but it keeps a given upload timestamp, which may be null.
        this(revision, commit, message, author, null, numAddedFiles, numChangedFiles, numDeletedFiles,
                repositoryIdentifier, EnumSet.of(commitType), uploadTimestamp);
    }

    /**
     * Create an empty dummy commit entry
     */
    public static RepositoryLogEntry createDummyCodeCommitEntry(CommitDescriptor commit) {
        // Every text field is empty, all counts are zero, and the only type is CODE_COMMIT, so the
        // entry carries nothing but the commit descriptor.
        return new RepositoryLogEntry("", commit, "", "", null, 0, 0, 0,
                "", EnumSet.of(ECommitType.CODE_COMMIT), null);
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
     * Message takes part in hashCode, so changing it while the entry sits in a hash-based set,
     * such as an aggregate's secondary entries, leaves it filed under its old hash.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /** {@inheritDoc} */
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
     * Author also feeds hashCode and equals, so the same hash-set caution as for setMessage
     * applies.
     */
    public void setAuthor(String author) {
        this.author = author;
    }

    /** {@inheritDoc} */
    @Override
    public int getNumAddedFiles() {
        return numAddedFiles;
    }

    /** {@inheritDoc} */
    @Override
    public int getNumChangedFiles() {
        return numChangedFiles;
    }

    /** {@inheritDoc} */
    @Override
    public int getNumDeletedFiles() {
        return numDeletedFiles;
    }

    public String getRepositoryIdentifier() {
        return repositoryIdentifier;
    }

    /** {@inheritDoc} */
    @Override
    public Set<ECommitType> getCommitTypes() {
        // Returns an empty set when the field is null; otherwise it returns the stored EnumSet
        // itself, so callers that modify it modify this entry.
        if (commitTypes == null) {
            return Collections.emptySet();
        }
        return commitTypes;
    }

    /** {@inheritDoc} */
    @Override
    public @Nullable Long getUploadTimestamp() {
        return uploadTimestamp;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Example: revision "r1", author "ann", no mail, message "fix", counts 1/2/0 yield "r1
        // <commit> ann null fix 1 add 2 change 0 delete"; a null mail prints as "null".
        return revision + " " + getCommit() + " " + author + " " + mail + " " + message + " " + numAddedFiles
                + " add " + numChangedFiles + " change " + numDeletedFiles + " delete";
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields compared in equals, keeping the equals/hashCode contract;
        // commit types and upload timestamp are omitted, so entries differing only in those hash
        // alike.
        return Objects.hash(author, getCommit(), message, revision, numAddedFiles, numChangedFiles, numDeletedFiles,
                repositoryIdentifier, mail);
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof pattern also accepts subclass instances, and a null argument fails the
        // test and reaches the false branch.
        if (obj instanceof RepositoryLogEntry other) {
            // Objects.equals on the int counts boxes both sides and compares their values, which
            // gives the same result as ==.
            return Objects.equals(author, other.author) &&
                    Objects.equals(getCommit(), other.getCommit()) &&
                    Objects.equals(message, other.message) &&
                    Objects.equals(revision, other.revision) &&
                    Objects.equals(numAddedFiles, other.numAddedFiles) &&
                    Objects.equals(numChangedFiles, other.numChangedFiles) &&
                    Objects.equals(numDeletedFiles, other.numDeletedFiles) &&
                    Objects.equals(repositoryIdentifier, other.repositoryIdentifier) &&
                    Objects.equals(mail, other.mail);
        }
        return false;
    }
}
