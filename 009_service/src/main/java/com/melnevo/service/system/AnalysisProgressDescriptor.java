package com.melnevo.service.system;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.runtime.impl.progress.RevisionAnalysisProgress;
import com.melnevo.index.repository.RepositoryLogEntry;

/**
 * A projection of {@link RevisionAnalysisProgress} and {@link RepositoryLogEntryAggregate} combined. Contains JAX-RS
 * annotations and thus can be directly returned as body objects.
 */
public class AnalysisProgressDescriptor {

	/** @see RevisionAnalysisProgress#workDone() */
	@JsonProperty("workDone")
	public final int workDone;

	/** @see RevisionAnalysisProgress#workOpen() */
	@JsonProperty("workOpen")
	public final int workOpen;

	/** @see RepositoryLogEntry#getRepositoryIdentifier() */
	@JsonProperty("repositoryIdentifier")
	public final String repositoryIdentifier;

	/** @see RepositoryLogEntry#getRevision() */
	@JsonProperty("revision")
	public final String revision;

	/** @see ResolvedCommitDescriptor#getBranchName() */
	@JsonProperty("branchName")
	public final String branchName;

	/** @see ResolvedCommitDescriptor#getTimestamp() */
	@JsonProperty("timestamp")
	public final long timestamp;

	/**
	 * @param revisionProgress
	 *            {@link RevisionAnalysisProgress} for which the descriptor should be created.
	 * @param logEntry
	 *            The corresponding {@link RepositoryLogEntry}.
	 */
	public AnalysisProgressDescriptor(RevisionAnalysisProgress revisionProgress, RepositoryLogEntry logEntry) {
		// Progress counts, branch name and timestamp come from the progress entry, while
		// repository identifier and revision come from the log entry, so both arguments must be
		// non-null.
		this.workDone = revisionProgress.workDone();
		this.workOpen = revisionProgress.workOpen();
		this.repositoryIdentifier = logEntry.getRepositoryIdentifier();
		this.revision = logEntry.getRevision();
		// Branch and timestamp are taken from the progress commit rather than the log entry, so
		// they describe the commit the analysis ran on.
		this.branchName = revisionProgress.commit().getBranchName();
		this.timestamp = revisionProgress.commit().getTimestamp();
	}
}
