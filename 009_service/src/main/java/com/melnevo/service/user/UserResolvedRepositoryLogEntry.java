package com.melnevo.service.user;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.user.User;
import com.melnevo.index.repository.ECommitType;
import com.melnevo.index.repository.RepositoryLogEntry;

import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Typed class for a return value, being the repository log entry with an additional resolved author.
 */
@IndexValueClass
public class UserResolvedRepositoryLogEntry extends RepositoryLogEntry {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared by the field and the JSON creator so the serialized and deserialized property names
	 * cannot drift apart.
	 */
	private static final String RESOLVED_AUTHOR_PROPERTY = "resolvedAuthor";

	/**
	 * The resolved author. May be null, if no author is known.
	 */
	@JsonProperty(RESOLVED_AUTHOR_PROPERTY)
	private final @Nullable User resolvedAuthor;

	/**
	 * Builds an instance from the given repository log entry with the given resolved author.
	 */
	public UserResolvedRepositoryLogEntry(RepositoryLogEntry entry,
										  ParentedCommitDescriptor parentedCommitDescriptor, @Nullable User resolvedAuthor) {
		// Copies every field of the given entry but replaces its commit with the parented
		// descriptor, which getCommit relies on when it casts.
		super(entry.getRevision(), parentedCommitDescriptor, entry.getMessage(), entry.getAuthor(),
				entry.getEmail(), entry.getNumAddedFiles(), entry.getNumChangedFiles(), entry.getNumDeletedFiles(),
				entry.getRepositoryIdentifier(), entry.getCommitTypes(), entry.getUploadTimestamp());
		this.resolvedAuthor = resolvedAuthor;
	}

	/**
	 * Used by Jackson. Email and the file counts are not read from JSON, so a round trip sets
	 * email to null and all three counts to zero.
	 */
	@JsonCreator
	public UserResolvedRepositoryLogEntry(
			@JsonProperty(RESOLVED_AUTHOR_PROPERTY) @Nullable User resolvedAuthor,
			@JsonProperty("revision") String revision,
			@JsonProperty("commit") ParentedCommitDescriptor commit,
			@JsonProperty("message") String message,
			@JsonProperty("author") String author,
			@JsonProperty("repositoryIdentifier") String repositoryIdentifier,
			@JsonProperty("commitTypes") Set<ECommitType> commitTypes,
			@JsonProperty("uploadTimestamp") @Nullable Long uploadTimestamp) {
		this(resolvedAuthor, revision, commit, message, author, null, 0, 0, 0, repositoryIdentifier, commitTypes, uploadTimestamp);
	}

	/**
	 * Constructs a new instance of {@link UserResolvedRepositoryLogEntry} with the specified parameters.
	 *
	 * @param resolvedAuthor        The {@link User} who is the resolved author of the commit. This can be {@code null} if the author is unknown.
	 * @param revision              The revision identifier of the commit.
	 * @param commit                The commit descriptor providing additional details about the commit.
	 * @param message               The commit message associated with the revision.
	 * @param author                The name of the primary author of the commit.
	 * @param mail                  The email address of the author.
	 * @param numAddedFiles         The number of files added in the commit.
	 * @param numChangedFiles       The number of files modified in the commit.
	 * @param numDeletedFiles       The number of files deleted in the commit.
	 * @param repositoryIdentifier  The identifier of the repository where the commit resides.
	 * @param commitTypes           The types of commits associated with the commit.
	 * @param uploadTimestamp       The timestamp indicating when the commit was uploaded to the system. This can be {@code null} if not provided.
	 */
	public UserResolvedRepositoryLogEntry(@Nullable User resolvedAuthor, String revision, CommitDescriptor commit, String message, String author, String mail, int numAddedFiles, int numChangedFiles, int numDeletedFiles, String repositoryIdentifier, Set<ECommitType> commitTypes, @Nullable Long uploadTimestamp) {
		// Accepts any CommitDescriptor, but getCommit casts to ParentedCommitDescriptor, so
		// callers must pass a parented one or getCommit will throw ClassCastException.
		super(revision, commit, message, author, mail, numAddedFiles, numChangedFiles, numDeletedFiles, repositoryIdentifier, commitTypes, uploadTimestamp);
		this.resolvedAuthor = resolvedAuthor;
	}

	/**
	 * Return the resolved author.
	 */
	public @Nullable User getResolvedAuthor() {
		return resolvedAuthor;
	}

	/**
	 * Narrows the return type so JSON and callers see the parent information; valid only while
	 * every constructor receives a parented descriptor.
	 */
	@Override
	@JsonGetter
	public ParentedCommitDescriptor getCommit() {
		return (ParentedCommitDescriptor) super.getCommit();
	}

}
