/*
 * Serves a GET endpoint that, for each requested project the caller can see, finds commits
 * matching a search text and returns their resolved repository log entries, keyed by project. For
 * each project, commits come from two sources: a lookup in the repository revision index and a
 * commit-message search through the search service, filtered for the current user. The combined
 * commit list is deduplicated and mapped to log entry aggregates through the repository log index.
 * A log entry resolver then turns those aggregates into extended entries. One user alias lookup is
 * built per request and reused for every project's message search.
 */
package com.melnevo.service.commits;

import com.melnevo.core.permissions.PermissionUtils;
import com.melnevo.index.repository.IRepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.search.SearchQuery;
import com.melnevo.service.search.SearchService;
import com.melnevo.service.search.result.CommitSearchFilter;
import com.melnevo.service.search.result.CommitSearchHit;
import com.melnevo.service.search.result.SearchHitBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * This service provides information about commits which reach across different project.
 */
@Path("api/projects/repository-logs")
public class MultiProjectRepositoryLogService extends ApiBase {

	/**
	 * Returns a revision log for each of the given projects. Given a search query, this endpoint will provide a
	 * repository log for all revisions that satisfy search by revision and commit message.
	 */
	@GET
	@Operation(summary = "Get all repository log entries for revision of specific projects", description = "Returns repository log entries from specified projects for revision or commit message.")
	@RequiresNoPermission(description = "No permissions needed, as the service checks if all listed projects are visible to the user.")
	public Map<PublicProjectId, List<ExtendedRepositoryLogEntry>> getRepositoryLogForProjects(
			@QueryParam("projects") List<PublicProjectId> projectIds,
			@Parameter(required = true) @QueryParam("search-query") String searchQuery
	) throws StorageException {
		// Only the project ids returned here get an entry in the result map, so requested projects
		// the user cannot see are left out.
		List<PublicProjectId> projects = PermissionUtils.getVisibleProjectIds(getGlobalStorageSystem(),
				getPermissions(), projectIds);
		Map<PublicProjectId, List<ExtendedRepositoryLogEntry>> projectCommits = new HashMap<>();
		// Created once per request and passed to each project's message search, rather than being
		// rebuilt for every project.
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		for (PublicProjectId projectId : projects) {

			ProjectStorageSystem projectStorageSystem = serviceInfo.getProjectStorageSystem(
					projectId);

			RepositoryRevisionIndex index = projectStorageSystem.openProjectIndex(RepositoryRevisionIndex.class,
					null);

			// The revision matches are copied into an ArrayList so that the commit-message matches
			// can be appended to it below.
			List<CommitDescriptor> commitDescriptors = new ArrayList<>(
					index.getProcessedCommits(searchQuery).getFirstList());

			commitDescriptors.addAll(getCommitsByCommitMessage(searchQuery, projectId, userAliasLookup));

			// A commit that matches both by revision and by message would appear twice. distinct()
			// keeps the first occurrence according to CommitDescriptor equality, so revision
			// matches keep their position ahead of message-only matches.
			commitDescriptors = commitDescriptors.stream().distinct().toList();

			List<RepositoryLogEntryAggregate> allLogEntryAggregates = getLogEntryAggregates(commitDescriptors,
					projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null));

			List<ExtendedRepositoryLogEntry> extendedRepositoryLogEntries = LogEntryResolver.of(getGlobalStorageSystem(),
							serviceInfo.getProjectStorageSystem(projectId),
							projectId, serviceInfo.getIndexLayer())
					.resolveRepositoryLogEntryAggregatesAsAggregatedEntries(allLogEntryAggregates, null);

			projectCommits.put(projectId, extendedRepositoryLogEntries);
		}
		return projectCommits;
	}

	private List<CommitDescriptor> getCommitsByCommitMessage(String message,
			PublicProjectId projectId,
			UserAliasLookup userAliasLookup) throws StorageException {

		// The search service needs both the public and the internal id of the project.
		InternalProjectId internalProjectId = getIndexLayer().resolveToInternalProjectId(projectId);
		// Built from the current user's name and permissions and passed to the search, so the
		// returned commits are limited by this filter.
		BiPredicate<IProjectId, IRepositoryLogEntry> privacyFilter =
				new CommitSearchFilter(getGlobalStorageSystem(), getUser().getUsername(), getPermissions());
		// The query is parsed with COMMITS as its only query type, so the search covers commits
		// only.
		Set<SearchHitBase> searchHitBases =
				SearchService.searchInProject(projectId,
						internalProjectId,
						SearchQuery.parse(message,
								Collections.singleton(SearchQuery.EQueryType.COMMITS)),
						getIndexLayer(),
						privacyFilter,
						userAliasLookup);

		List<CommitDescriptor> results = new ArrayList<>();
		for (SearchHitBase searchHitBase : searchHitBases) {
			// The cast relies on the COMMITS-only query type, so every hit is expected to be a
			// CommitSearchHit.
			CommitSearchHit commitSearchHit = (CommitSearchHit) searchHitBase;
			results.add(commitSearchHit.getCommitDescriptor());
		}

		return results;
	}

	private static List<RepositoryLogEntryAggregate> getLogEntryAggregates(List<CommitDescriptor> commits,
			RepositoryLogIndex index) throws StorageException {
		List<RepositoryLogEntryAggregate> result = List.of();
		// With no commits, the index is not queried and an empty list is returned.
		if (!commits.isEmpty()) {
			result = index.getEntries(commits);
			// Null entries from the index are dropped, so the resolver receives only non-null
			// aggregates.
			result.removeIf(Objects::isNull);
		}
		return result;
	}
}
