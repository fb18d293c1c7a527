/*
 * Turns raw repository log entries into ExtendedRepositoryLogEntry records. It first resolves
 * parented commits and user identities, then bulk-loads finding churn, issues, platform links,
 * alerts and file churn for the whole commit list and joins them to the entries by position. The
 * constructor opens all needed project indexes once, so a resolver can serve several calls. The
 * two aggregate methods either flatten each aggregate into its single entries or collapse it into
 * one entry, and both then take the same resolution path.
 */
package com.melnevo.service.commits;

import com.melnevo.core.index.CommitAssociatedObjectBase;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.commit_alert.CommitAlerts;
import com.melnevo.index.issues.model.MelnevoIssueStatus;
import com.melnevo.index.repository.RepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogFileChurn;
import com.melnevo.index.repository.RepositoryLogFileChurnIndex;
import com.melnevo.index.tracking.FindingChurnCount;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.issues.CommitIssuesService;
import com.melnevo.service.project.ProjectPlatformLinkUtils;
import com.melnevo.service.project.ProjectPlatformLinks;
import com.melnevo.service.user.UserResolveUtils;
import com.melnevo.service.user.UserResolvedRepositoryLogEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Helper to fully resolve log entries by joining with other index data
 * (issues, alerts, churn, ...).
 */
public class LogEntryResolver {

	private final UserAliasLookup userAliasLookup;

	private final CommitResolvingStorageSystem projectStorageSystem;

	private final FindingChurnCountIndex findingChurnCountIndex;

	private final CommitAlertIndex commitAlertIndex;

	private final CommitDescriptorIndex commitDescriptorIndex;

	private final RepositoryLogFileChurnIndex repositoryLogFileChurnIndex;

	private final PublicProjectId projectId;

	private final IndexLayer indexLayer;

	private LogEntryResolver(UserAliasLookup userAliasLookup, CommitResolvingStorageSystem projectStorageSystem,
			PublicProjectId publicProjectId, IndexLayer indexLayer) throws StorageException {
		this.projectStorageSystem = projectStorageSystem;
		this.userAliasLookup = userAliasLookup;
		// The indexes are opened eagerly, so any StorageException is thrown from the factory
		// method rather than on first use.
		this.findingChurnCountIndex = projectStorageSystem.openProjectIndex(FindingChurnCountIndex.class, null);
		this.commitAlertIndex = projectStorageSystem.openProjectIndex(CommitAlertIndex.class, null);
		this.commitDescriptorIndex = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null);
		this.repositoryLogFileChurnIndex = projectStorageSystem.openProjectIndex(RepositoryLogFileChurnIndex.class,
				null);
		this.projectId = publicProjectId;
		this.indexLayer = indexLayer;
	}

	public static LogEntryResolver of(IMelnevoServiceInfo serviceInfo) throws StorageException {
		// Delegates to the GlobalStorageSystem overload, which builds a fresh UserAliasLookup from
		// the global storage.
		return of(serviceInfo.getGlobalStorageSystem(), serviceInfo.getProjectStorageSystem(), serviceInfo.getPrimaryPublicId(), serviceInfo.getIndexLayer());
	}

	/** Creates a resolver for the given project that resolves users with the given lookup. */
	public static LogEntryResolver of(UserAliasLookup userAliasLookup, CommitResolvingStorageSystem projectStorageSystem,
			PublicProjectId projectId, IndexLayer indexLayer) throws StorageException {
		return new LogEntryResolver(userAliasLookup, projectStorageSystem, projectId, indexLayer);
	}

	public static LogEntryResolver of(GlobalStorageSystem globalStorageSystem,
			CommitResolvingStorageSystem projectStorageSystem, PublicProjectId projectId, IndexLayer indexLayer) throws StorageException {
		// A new alias lookup is created per resolver here; callers that already hold one can use
		// the overload that takes it.
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(globalStorageSystem);
		return new LogEntryResolver(userAliasLookup, projectStorageSystem, projectId, indexLayer);
	}


	public static LogEntryResolver of(IMelnevoServiceInfo serviceInfo, UserAliasLookup userAliasLookup) throws StorageException {
		// Reuses the caller's lookup instead of creating one from global storage.
		return new LogEntryResolver(userAliasLookup, serviceInfo.getProjectStorageSystem(),
				serviceInfo.getPrimaryPublicId(), serviceInfo.getIndexLayer());
	}

	/**
	 * Resolves the given entries with additional information.
	 */
	public List<ExtendedRepositoryLogEntry> resolveExtendedRepositoryLogEntry(
			List<@NonNull ? extends RepositoryLogEntry> entries,
			@Nullable String mergeRequestId
	) throws StorageException {
		// Users are resolved first, and every later lookup is keyed on the commits of these
		// resolved entries.
		List<UserResolvedRepositoryLogEntry> logEntries = getUserResolvedRepositoryLogEntries(entries);

		// The loop below reads element i of each bulk result, so every list here is used as if
		// aligned with this descriptor list, one slot per commit.
		List<CommitDescriptor> commitDescriptors = CollectionUtils.map(logEntries,
				UserResolvedRepositoryLogEntry::getCommit);
		// A slot may be null when the index holds no finding churn for that commit.
		List<@Nullable FindingChurnCount> findingChurns = findingChurnCountIndex
				.getEntries(commitDescriptors);

		List<List<MelnevoIssueStatus>> issues = CommitIssuesService
				.getIssuesForCommits(projectStorageSystem, commitDescriptors);

		// Loaded once per call rather than per entry, and keyed by repository identifier in
		// getExternalLink.
		Map<String, ProjectPlatformLinks> platformLinksMap = ProjectPlatformLinkUtils
				.determineProjectPlatformLinksMap(projectId, indexLayer);

		List<@Nullable CommitAlerts> alertsList = commitAlertIndex.getEntries(commitDescriptors);

		List<@Nullable RepositoryLogFileChurn> fileChurns = repositoryLogFileChurnIndex.getEntries(commitDescriptors);

		List<ExtendedRepositoryLogEntry> extendedLogEntries = new ArrayList<>();
		for (int i = 0; i < logEntries.size(); i++) {
			UserResolvedRepositoryLogEntry logEntry = logEntries.get(i);
			// A missing finding churn becomes an all-zero count for that commit, so the record
			// never holds null here.
			FindingChurnCount findingChurn = Optional.ofNullable(findingChurns.get(i))
					.orElseGet(() -> new FindingChurnCount(logEntry.getCommit(), 0, 0, 0, 0, 0));
			// Commits without issue data get an empty, mutable list.
			List<MelnevoIssueStatus> linkedIssues = Optional.ofNullable(issues.get(i))
					.orElseGet(ArrayList::new);
			String externalLink = getExternalLink(mergeRequestId, platformLinksMap, logEntry);
			// No alert record means an alert count of 0.
			int alertCount =
					Optional.ofNullable(alertsList.get(i)).map(CommitAlerts::getAlertCount)
							.orElse(0);

			// Missing file churn becomes an all-zero churn for the commit, which keeps toString on
			// the record free of null dereferences.
			RepositoryLogFileChurn logFileChurn = Optional.ofNullable(fileChurns.get(i))
					.orElseGet(
							() -> new RepositoryLogFileChurn(logEntry.getCommit(), 0, 0, 0, 0, 0));

			ExtendedRepositoryLogEntry extendedRepositoryLogEntry = new ExtendedRepositoryLogEntry(logEntry,
					logFileChurn, findingChurn, alertCount, linkedIssues, externalLink);

			extendedLogEntries.add(extendedRepositoryLogEntry);
		}
		return extendedLogEntries;
	}

	@NonNull
	private List<UserResolvedRepositoryLogEntry> getUserResolvedRepositoryLogEntries(
			List<@NonNull ? extends RepositoryLogEntry> entries
	) throws StorageException {
		// The same commit descriptors are passed to the commit index to get the parented form that
		// user resolution takes along with the entries.
		List<CommitDescriptor> commitDescriptors = CollectionUtils.map(entries,
				CommitAssociatedObjectBase::getCommit);
		List<ParentedCommitDescriptor> parentedCommits = commitDescriptorIndex.getCommits(commitDescriptors);
		return UserResolveUtils.resolveRepositoryLogEntryUsers(entries, parentedCommits, userAliasLookup);
	}

	private static @Nullable String getExternalLink(@Nullable String mergeRequestId,
			Map<String, ProjectPlatformLinks> platformLinksMap, UserResolvedRepositoryLogEntry logEntry) {
		// Links are chosen per repository, so entries from different repositories in one call can
		// use different templates.
		ProjectPlatformLinks platformLinks = platformLinksMap.get(logEntry.getRepositoryIdentifier());
		if (platformLinks == null) {
			// A repository without platform links yields no external link rather than an error.
			return null;
		}

		// A null or empty merge request id selects the plain commit template; for example, a
		// template containing "{commitId}" with revision "abc123" has that placeholder replaced by
		// "abc123".
		if (StringUtils.isEmpty(mergeRequestId)) {
			return platformLinks.commitLinkTemplate
					.replace("{commitId}", logEntry.getRevision());
		}
		// Inside a merge request, both the commit and the merge request placeholders are filled
		// in.
		return platformLinks.commitInMergeRequestLinkTemplate
				.replace("{commitId}", logEntry.getRevision())
				.replace("{mergeRequestId}", mergeRequestId);
	}

	/**
	 * Resolves the given aggregated entries as single entries.
	 */
	public List<ExtendedRepositoryLogEntry> resolveRepositoryLogEntryAggregatesAsSeparateEntries(
			List<@NonNull RepositoryLogEntryAggregate> entries,
			@Nullable String mergeRequestId
	) throws StorageException {
		// Each aggregate's entries are flattened in order into one list, so the result has one
		// record per underlying entry and the aggregate grouping is lost.
		return resolveExtendedRepositoryLogEntry(
				entries.stream().map(RepositoryLogEntryAggregate::getAllEntries).flatMap(Collection::stream).toList(),
				mergeRequestId);
	}

	/**
	 * Resolves the given aggregated entries as an aggregated entry.
	 */
	public List<ExtendedRepositoryLogEntry> resolveRepositoryLogEntryAggregatesAsAggregatedEntries(
			List<@Nullable RepositoryLogEntryAggregate> entries,
			@Nullable String mergeRequestId
	) throws StorageException {
		// Null aggregates are dropped first, so the result can be shorter than the input; each
		// remaining aggregate becomes exactly one combined entry that may span several
		// repositories.
		List<@NonNull RepositoryLogEntryAggregate> filteredList = CollectionUtils.filterNullEntries(entries);
		return resolveExtendedRepositoryLogEntry(
				CollectionUtils.map(filteredList, RepositoryLogEntryAggregate::toAggregateLogEntryWithMultipleRepositories),
				mergeRequestId
		);
	}
}
