/*
 * Serves a GET endpoint that gathers the current user's recently committed commits from every
 * project the caller can see and returns the newest five. For each visible project it reads the
 * user's recent commit identifiers from a per-project index and looks up their log entries. It
 * then drops null and pre-commit entries, resolves the rest to extended entries and pairs each
 * with its project id. Results from all projects are merged and sorted by commit timestamp, newest
 * first, before the cap is applied.
 */
package com.melnevo.service.repository;

import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.permissions.PermissionUtils;
import com.melnevo.core.precommit.PreCommitUtils;
import com.melnevo.core.user.User;
import com.melnevo.core.utils.TimestampedInteraction;
import com.melnevo.index.repository.RepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.user.UserRecentlyCommittedCommitsIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.commits.ExtendedRepositoryLogEntry;
import com.melnevo.service.commits.LogEntryResolver;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.NonNull;

/**
 * Service to get recently interacted commits for specific users.
 */
@Path("api/recent/commits")
public class GlobalUserRecentCommitsService extends ApiBase {

	/**
	 * The same cap is applied twice: per project when reading the user index, and again after
	 * merging. For example, three projects with five commits each give fifteen candidates, cut to
	 * five.
	 */
	private static final int MAX_RECENT_COMMITS = 5;

	/**
	 * Get commits that were recently committed by the current user.
	 */
	@GET
	@Operation(summary = "Get recent commits", description = "Returns the recently committed commits.", tags = {
			"Project"})
	@RequiresNoPermission
	public @NonNull List<RepositoryLogEntryWithProject> getRecentCommits() throws StorageException {
		List<PublicProjectId> projects = PermissionUtils
				.getVisibleProjectIds(getGlobalStorageSystem(), getPermissions(), List.of());
		// With no visible projects, return an empty list without opening any project storage.
		if (projects.isEmpty()) {
			return CollectionUtils.emptyList();
		}
		List<RepositoryLogEntryWithProject> globalRecentCommits = new ArrayList<>();

		for (PublicProjectId projectId : projects) {
			CommitResolvingStorageSystem projectStorageSystem = serviceInfo.getProjectStorageSystem(projectId);
			List<CommitDescriptor> recentCommits = getRecentCommits(projectStorageSystem, getUser());
			// Null entries are dropped, and pre-commit branch commits are excluded so they never
			// reach resolution or the response.
			List<RepositoryLogEntry> entries = projectStorageSystem
					.openProjectIndex(RepositoryLogIndex.class, null).getEntries(recentCommits).stream()
					.filter(Objects::nonNull)
					.filter(entry -> !PreCommitUtils.isPreCommitBranch(entry.getCommit()))
					.map(RepositoryLogEntryAggregate::toAggregateLogEntryWithPrimaryRepository).toList();

			List<ExtendedRepositoryLogEntry> extendedEntries = LogEntryResolver
					.of(serviceInfo.getGlobalStorageSystem(), projectStorageSystem, projectId,
							serviceInfo.getIndexLayer()).resolveExtendedRepositoryLogEntry(entries, null);
			for (ExtendedRepositoryLogEntry entry : extendedEntries) {
				globalRecentCommits.add(new RepositoryLogEntryWithProject(projectId, entry));
			}
		}

		// Sorting only after the merge orders entries across all projects; reversing the
		// comparator makes the largest timestamp come first.
		return globalRecentCommits.stream()
				.sorted(Comparator.comparing(RepositoryLogEntryWithProject::getTimestamp).reversed())
				.limit(MAX_RECENT_COMMITS)
				.toList();
	}

	private static @NonNull List<CommitDescriptor> getRecentCommits(CommitResolvingStorageSystem projectStorageSystem,
																	User user)
			throws StorageException {
		UserRecentlyCommittedCommitsIndex userRecentlyCommittedCommitsIndex = projectStorageSystem
				.openProjectIndex(UserRecentlyCommittedCommitsIndex.class, null);
		// At most five interactions are taken in index order, and each identifier is parsed into a
		// descriptor from its service-call format.
		return userRecentlyCommittedCommitsIndex.getRecentCommits(user).stream().limit(MAX_RECENT_COMMITS)
				.map(TimestampedInteraction::identifier).map(CommitDescriptor::fromServiceCallFormat).toList();
	}

	/** Represents a ExtendedRepositoryLogEntry with project id. */
	public record RepositoryLogEntryWithProject(PublicProjectId projectId, ExtendedRepositoryLogEntry logEntry) {

		/**
		 * Sort key for the merge: it uses the commit's own timestamp, not the time of the user
		 * interaction.
		 */
		long getTimestamp() {
			return logEntry.getCommit().getTimestamp();
		}
	}
}
