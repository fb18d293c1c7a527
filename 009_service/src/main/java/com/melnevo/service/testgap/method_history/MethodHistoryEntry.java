/*
 * Value object for one entry in a method's changelog: the commit, the method's file path, offsets,
 * lines and name, the commit's author, message, revision and repository, the change type, and
 * optional cross-annotation and test data. One constructor takes the commit metadata from a
 * RepositoryLogEntry and the offsets from a region; the other is the Jackson creator taking flat
 * values. Equality, hashing and ordering use only the commit and the change type. As a result, two
 * entries for different methods in the same commit with the same change type count as equal, so
 * one of them is dropped in a sorted set.
 */
package com.melnevo.service.testgap.method_history;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.RepositoryLogEntry;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Encapsulates which changes to a method were done in some specific commit. Defined as an entry in a method's
 * changelog.
 */
public class MethodHistoryEntry implements Comparable<MethodHistoryEntry> {

	/**
	 * The constants are protected so subclasses can reuse the same JSON keys.
	 */
	protected static final String COMMIT_PROPERTY = "commit";
	protected static final String UNIFORM_PATH_PROPERTY = "uniformPath";
	protected static final String AUTHOR_PROPERTY = "author";
	protected static final String MESSAGE_PROPERTY = "message";
	protected static final String REVISION_PROPERTY = "revision";
	protected static final String METHOD_CHANGE_TYPE_PROPERTY = "methodChangeType";
	protected static final String START_OFFSET_PROPERTY = "startOffset";
	protected static final String END_OFFSET_PROPERTY = "endOffset";
	protected static final String START_LINE_PROPERTY = "startLine";
	protected static final String END_LINE_PROPERTY = "endLine";
	protected static final String METHOD_NAME_PROPERTY = "methodName";
	protected static final String TEST_PARTITION_PROPERTY = "testPartition";
	protected static final String ORIGIN_PATH_PROPERTY = "originPath";
	protected static final String ORIGIN_METHOD_NAME_PROPERTY = "originMethodName";
	protected static final String REPOSITORY_IDENTIFIER_PROPERTY = "repositoryIdentifier";

	protected static final String TEST_ORIGIN_COMMIT_PROPERTY = "testOriginCommit";
	protected static final String EXTERN_BRANCH_METHOD_HISTORY_ENTRIES_PROPERTY =
			"externBranchMethodHistoryEntries";

	/**
	 * Unlike the other fields, the commit is private, not final, and read through getCommit.
	 */
	@JsonProperty(COMMIT_PROPERTY)
	private CommitDescriptor commit;

	/** Uniform path. */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	public final String uniformPath;

	@JsonProperty(AUTHOR_PROPERTY)
	public final String author;

	@JsonProperty(MESSAGE_PROPERTY)
	public final String message;

	@JsonProperty(REVISION_PROPERTY)
	public final String revision;

	/** The type of change. */
	@JsonProperty(METHOD_CHANGE_TYPE_PROPERTY)
	public final EMethodChangeType methodChangeType;

	/** The character-based offset in file on which the method starts (at the specified time) */
	@JsonProperty(START_OFFSET_PROPERTY)
	public final int startOffset;

	/** The character-based offset in file on which the method ends (at the specified time) */
	@JsonProperty(END_OFFSET_PROPERTY)
	public final int endOffset;

	@JsonProperty(START_LINE_PROPERTY)
	public final int startLine;

	@JsonProperty(END_LINE_PROPERTY)
	public final int endLine;

	/** The name of the method. */
	@JsonProperty(METHOD_NAME_PROPERTY)
	public final String methodName;

	/** Test partition name (null if the type of change is not {@link EMethodChangeType#TESTED}). */
	@JsonProperty(TEST_PARTITION_PROPERTY)
	public final @Nullable String testPartition;

	/** Full path of cross-annotation project. */
	@JsonProperty(ORIGIN_PATH_PROPERTY)
	public final @Nullable String originPath;

	/** Full method path of cross-annotation project. */
	@JsonProperty(ORIGIN_METHOD_NAME_PROPERTY)
	public final @Nullable String originMethodName;

	/**
	 * The time when the test was actually run in the origin project. Null if the type of change is not
	 * {@link EMethodChangeType#TESTED}.
	 */
	@JsonProperty(TEST_ORIGIN_COMMIT_PROPERTY)
	public final @Nullable CommitDescriptor testOriginCommit;

	/** Identifier of the repository the commit belongs to. */
	@JsonProperty(REPOSITORY_IDENTIFIER_PROPERTY)
	public final String repositoryIdentifier;

	/** Method history entries of other external branches. */
	@JsonProperty(EXTERN_BRANCH_METHOD_HISTORY_ENTRIES_PROPERTY)
	public final List<MethodHistoryEntry> externBranchMethodHistoryEntries;

	/** Constructor. */
	public MethodHistoryEntry(CommitDescriptor commit, String uniformPath, OffsetBasedRegion region, int startLine,
							  int endLine, String methodName, RepositoryLogEntry repositoryLog,
							  EMethodChangeType methodChangeType, String originPath, String originMethodName,
							  String testPartition, CommitDescriptor testOriginCommit,
							  List<MethodHistoryEntry> externBranchMethodHistoryEntries) {
		// The commit is rebuilt from only its branch name and timestamp, so this entry never holds
		// the caller's descriptor object.
		this.commit = new CommitDescriptor(commit.getBranchName(), commit.getTimestamp());
		this.uniformPath = uniformPath;
		this.startLine = startLine;
		this.endLine = endLine;
		this.methodName = methodName;
		// Author, message, revision and repository identifier are all read from the log entry, so
		// repositoryLog must not be null.
		this.author = repositoryLog.getAuthor();
		this.message = repositoryLog.getMessage();
		this.revision = repositoryLog.getRevision();
		this.repositoryIdentifier = repositoryLog.getRepositoryIdentifier();
		this.methodChangeType = methodChangeType;
		// Offsets are the region's start and end; the line numbers are taken separately from the
		// parameters.
		this.startOffset = region.getStart();
		this.endOffset = region.getEnd();
		this.originPath = originPath;
		this.originMethodName = originMethodName;
		this.testPartition = testPartition;
		this.testOriginCommit = testOriginCommit;
		// The list is stored by reference, not copied.
		this.externBranchMethodHistoryEntries = externBranchMethodHistoryEntries;
	}

	/** Constructor. */
	@JsonCreator
	public MethodHistoryEntry(@JsonProperty(COMMIT_PROPERTY) CommitDescriptor commit,
							  @JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
							  @JsonProperty(START_OFFSET_PROPERTY) int startOffset,
							  @JsonProperty(END_OFFSET_PROPERTY) int endOffset,
							  @JsonProperty(START_LINE_PROPERTY) int startLine,
							  @JsonProperty(END_LINE_PROPERTY) int endLine,
							  @JsonProperty(METHOD_NAME_PROPERTY) String methodName,
							  @JsonProperty(AUTHOR_PROPERTY) String author,
							  @JsonProperty(MESSAGE_PROPERTY) String message,
							  @JsonProperty(REVISION_PROPERTY) String revision,
							  @JsonProperty(REPOSITORY_IDENTIFIER_PROPERTY) String repositoryIdentifier,
							  @JsonProperty(METHOD_CHANGE_TYPE_PROPERTY) EMethodChangeType methodChangeType,
							  @JsonProperty(ORIGIN_PATH_PROPERTY) String originPath,
							  @JsonProperty(ORIGIN_METHOD_NAME_PROPERTY) String originMethodName,
							  @JsonProperty(TEST_PARTITION_PROPERTY) String testPartition,
							  @JsonProperty(TEST_ORIGIN_COMMIT_PROPERTY) CommitDescriptor testOriginCommit,
							  @JsonProperty(EXTERN_BRANCH_METHOD_HISTORY_ENTRIES_PROPERTY) List<MethodHistoryEntry> externBranchMethodHistoryEntries) {
		// The commit is rebuilt here as well, so a deserialised entry holds the same kind of
		// descriptor as one built from a log entry.
		this.commit = new CommitDescriptor(commit.getBranchName(), commit.getTimestamp());
		this.uniformPath = uniformPath;
		this.startLine = startLine;
		this.endLine = endLine;
		this.methodName = methodName;
		this.author = author;
		this.message = message;
		this.revision = revision;
		this.repositoryIdentifier = repositoryIdentifier;
		this.methodChangeType = methodChangeType;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.originPath = originPath;
		this.originMethodName = originMethodName;
		this.testPartition = testPartition;
		this.testOriginCommit = testOriginCommit;
		this.externBranchMethodHistoryEntries = externBranchMethodHistoryEntries;
	}

	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns whether this entry describes an addition or modification of the method. */
	public boolean isEntryAddressingChange() {
		// Only ADDED and MODIFIED count as changes; UNCHANGED, HISTORY_ON_BRANCH, TESTED and
		// UNKNOWN entries do not.
		return methodChangeType == EMethodChangeType.ADDED || methodChangeType == EMethodChangeType.MODIFIED;
	}

	@Override
	public String toString() {
		return commit + " " + uniformPath + "#" + methodName + " " + methodChangeType;
	}

	/** Returns the {@link #methodChangeType}. */
	public EMethodChangeType getMethodChangeType() {
		return methodChangeType;
	}

	/** Returns the repository identifier. */
	public String getRepositoryIdentifier() {
		return repositoryIdentifier;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Comparing getClass means an instance of a subclass is never equal to an instance of this
		// class, even with the same commit and change type.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		MethodHistoryEntry that = (MethodHistoryEntry) o;
		// Path, method name, offsets and commit metadata are ignored, so entries for different
		// methods can be equal.
		return Objects.equals(commit, that.commit) && methodChangeType == that.methodChangeType;
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields equals compares, keeping hashing consistent with equals.
		return Objects.hash(commit, methodChangeType);
	}

	@Override
	public int compareTo(@NonNull MethodHistoryEntry other) {
		// Orders by commit first, using CommitDescriptor's own ordering.
		int commitComparison = commit.compareTo(other.getCommit());
		if (commitComparison != 0) {
			return commitComparison;
		}

		// Within one commit, ties are broken by enum declaration order (UNCHANGED, ADDED,
		// MODIFIED, HISTORY_ON_BRANCH, TESTED, UNKNOWN); for example, an ADDED entry sorts before
		// a TESTED entry for the same commit.
		return methodChangeType.compareTo(other.methodChangeType);
	}
}
