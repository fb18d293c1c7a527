package com.melnevo.index.repository.git.github.index;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.ECheckRunType;

import java.util.Objects;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;

/**
 * A check run as stored in the {@link GitHubCheckRunIndex}.
 * <p>
 * Contains the same information as {@link GitHubCheckRunEntry}, but additionally the revision and repository
 * (the latter two are the keys under which the check runs are stored in the index).
 */
public class GitHubCheckRunInfo {

	@JsonProperty("revision")
	private final @NonNull String revision;

	@JsonProperty("commit")
	private final @NonNull CommitDescriptor commit;

	@JsonProperty("checkRunId")
	private final long checkRunId;

	@JsonProperty("checkRunType")
	private final @NonNull ECheckRunType checkRunType;

	@JsonProperty("repositoryIdentifier")
	private final @NonNull PlatformRepositoryIdentifier repositoryIdentifier;

	public GitHubCheckRunInfo(String revision, PlatformRepositoryIdentifier repositoryIdentifier,
			GitHubCheckRunEntry checkRunEntry) {
		// Commit, Id and type are taken from the stored entry; revision and repository come from
		// the index key.
		this(revision, checkRunEntry.getCommit(), checkRunEntry.getCheckRunId(), checkRunEntry.getCheckRunType(),
				repositoryIdentifier);
	}

	@VisibleForTesting
	GitHubCheckRunInfo(@NonNull String revision, @NonNull CommitDescriptor commit, long checkRunId,
			@NonNull ECheckRunType checkRunType,
			@NonNull PlatformRepositoryIdentifier repositoryIdentifier) {
		this.revision = revision;
		this.commit = commit;
		this.checkRunId = checkRunId;
		this.checkRunType = checkRunType;
		this.repositoryIdentifier = repositoryIdentifier;
	}

	/** @return The revision the check run belongs to. */
	public @NonNull String getRevision() {
		return revision;
	}

	/** @see GitHubCheckRunEntry#getCommit() */
	public @NonNull CommitDescriptor getCommit() {
		return commit;
	}

	/** @see GitHubCheckRunEntry#getCheckRunId() */
	public long getCheckRunId() {
		return checkRunId;
	}

	/**
	 * @return The {@link ECheckRunType} of the check run.
	 */
	public @NonNull ECheckRunType getCheckRunType() {
		return checkRunType;
	}

	/**
	 * @return The repository the check run belongs to.
	 */
	public @NonNull PlatformRepositoryIdentifier getRepositoryIdentifier() {
		return repositoryIdentifier;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o instanceof GitHubCheckRunInfo that) {
			// Every field takes part, matching hashCode below; fields are non-null, so equals is
			// called on them directly.
			return revision.equals(that.revision) && checkRunId == that.checkRunId
					&& checkRunType == that.checkRunType
					&& repositoryIdentifier.equals(that.repositoryIdentifier) && commit.equals(that.commit);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(revision, checkRunId, checkRunType, repositoryIdentifier, commit);
	}
}
