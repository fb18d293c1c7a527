/*
 * Record that pairs a user-resolved commit log entry with the data joined onto that commit: file
 * churn, finding churn, alert count, linked issues and an optional external link. Jackson builds
 * it through the annotated canonical constructor. Most getters forward to the wrapped logEntry, so
 * the commit, author, revision and file counts come from that entry, while toString reads its
 * counts from fileChurnCount. Ordering is taken entirely from the wrapped entry.
 */
package com.melnevo.service.commits;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.model.MelnevoIssueStatus;
import com.melnevo.index.repository.ECommitType;
import com.melnevo.index.repository.IRepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogFileChurn;
import com.melnevo.index.tracking.FindingChurnCount;
import com.melnevo.service.user.UserResolvedRepositoryLogEntry;

import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;

/**
 * An extended repository log entry with relevant details about the app that
 * belong to the commit like findings, alerts, ...
 */
public record ExtendedRepositoryLogEntry(@JsonProperty("logEntry") UserResolvedRepositoryLogEntry logEntry,
										 @JsonProperty("fileChurnCount") RepositoryLogFileChurn fileChurnCount,
										 @JsonProperty("findingChurnCount") FindingChurnCount findingChurnCount,
										 @JsonProperty("alertsCount") int alertsCount,
										 @JsonProperty("linkedIssues") List<MelnevoIssueStatus> linkedIssues,
										 @JsonProperty("externalLink") @Nullable String externalLink) implements Comparable<ExtendedRepositoryLogEntry>, IRepositoryLogEntry {

	// delegate methods to the wrapped log entry, partly required by the
	// IRepositoryLogEntry interface
	@JsonCreator
	public ExtendedRepositoryLogEntry {
	}

	/**
	 * Only the wrapped log entries are compared, so two records with different churn, alerts or
	 * issues compare as equal when their log entries do.
	 */
	@Override
	public int compareTo(@NonNull ExtendedRepositoryLogEntry o) {
		return this.logEntry.compareTo(o.logEntry);
	}

	@Override
	public ParentedCommitDescriptor getCommit() {
		return this.logEntry.getCommit();
	}

	public String getRevision() {
		return this.logEntry.getRevision();
	}

	@Override
	public String getAuthor() {
		return this.logEntry.getAuthor();
	}

	public @Nullable String getEmail() {
		return this.logEntry.getEmail();
	}

	/**
	 * This count comes from the wrapped log entry, not from fileChurnCount, which is the source
	 * toString prints.
	 */
	public int getNumAddedFiles() {
		return this.logEntry.getNumAddedFiles();
	}

	public int getNumChangedFiles() {
		return this.logEntry.getNumChangedFiles();
	}

	public int getNumDeletedFiles() {
		return this.logEntry.getNumDeletedFiles();
	}

	@Override
	public Set<ECommitType> getCommitTypes() {
		return this.logEntry.getCommitTypes();
	}

	public @Nullable String getMessage() {
		return this.logEntry.getMessage();
	}

	public @Nullable Long getUploadTimestamp() {
		return this.logEntry.getUploadTimestamp();
	}

	@Override
	public String toString() {
		// Builds a space-separated line of revision, commit, author, email and message, then the
		// churn counts with labels, for example "3 add 1 change 0 delete 0 moved 0 copied". A null
		// email or message appears as the text "null" through string concatenation.
		return logEntry.getRevision() + " " + logEntry.getCommit() + " " + logEntry.getAuthor() + " " + logEntry.getEmail() + " " + logEntry
				.getMessage() + " " + fileChurnCount.getNumAddedFiles() + " add " + fileChurnCount.getNumChangedFiles()
				+ " change " + fileChurnCount.getNumDeletedFiles() + " delete " + fileChurnCount.getNumMovedFiles()
				+ " moved " + fileChurnCount.getNumCopiedFiles() + " copied";
	}
}
