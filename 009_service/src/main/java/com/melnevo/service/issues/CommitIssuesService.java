/*
 * Looks up the issues linked to each of a list of commits and returns their statuses, one list per
 * commit. The commit-issue mapping index gives issue ids per commit. All ids are merged into one
 * set so each issue is fetched from the issue index once, and a map from id to status then
 * rebuilds the per-commit lists. A null inner list from the mapping index stays null in the
 * result, and issues the index does not return are dropped.
 */
package com.melnevo.service.issues;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.model.MelnevoIssueStatus;
import com.melnevo.index.repository.RepositoryCommitIssueMappingIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Web-service methods that provide the issues associated with commits.
 */
@Path("api/projects/{project}/commit-issues")
public class CommitIssuesService extends ApiBase {

	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Retrieve commit issues", description = "Returns the issues associated with the given commits.", tags = {
			"Issues" })
	public List<@Nullable List<MelnevoIssueStatus>> getIssuesByRepositoryCommits(
			@QueryParam("commit") List<UnresolvedCommitDescriptor> commits) throws StorageException {
		// The unresolved descriptors from the query are resolved to commits first, and the static
		// method does the lookup.
		return getIssuesForCommits(getProjectStorageSystem(), resolveCommits(commits));
	}

	public static @NonNull List<List<MelnevoIssueStatus>> getIssuesForCommits(
			ProjectStorageSystem projectStorageSystem,
			List<@NonNull CommitDescriptor> commitDescriptors) throws StorageException {
		RepositoryCommitIssueMappingIndex commitIssueMappingIndex = projectStorageSystem.openProjectIndex(
				RepositoryCommitIssueMappingIndex.class, null);
		IssueIndex issueIndex = projectStorageSystem.openProjectIndex(IssueIndex.class, null);

		// createResult walks this outer list in order, so each result position follows the
		// position of its entry here.
		List<List<@NonNull MelnevoIssueId>> issueIds = commitIssueMappingIndex.getIssuesForCommits(commitDescriptors);
		// Collecting every id first lets the issue index be queried once for all commits instead
		// of once per commit.
		Set<MelnevoIssueId> allIssueIds = extractAllIssueIds(issueIds);

		Map<MelnevoIssueId, MelnevoIssueStatus> issueLookup = new HashMap<>();
		// The set is copied to a list so that each position in the returned issues list can be
		// matched back to its id by index.
		List<MelnevoIssueId> allIssuesIdsList = new ArrayList<>(allIssueIds);
		List<@Nullable MelnevoIssue> issues = issueIndex.getIssues(allIssuesIdsList);
		for (int i = 0; i < issues.size(); i++) {
			MelnevoIssue issue = issues.get(i);
			// A null entry means no issue was found for that id; it is left out of the map, and
			// therefore out of every commit's list.
			if (issue != null) {
				issueLookup.put(allIssuesIdsList.get(i), new MelnevoIssueStatus(issue));
			}
		}

		return createResult(issueIds, issueLookup);
	}

	private static List<List<MelnevoIssueStatus>> createResult(
			List<List<@NonNull MelnevoIssueId>> issueIds,
			Map<MelnevoIssueId, MelnevoIssueStatus> issueLookup) {
		List<List<MelnevoIssueStatus>> result = new ArrayList<>();
		for (List<@NonNull MelnevoIssueId> issueIdList : issueIds) {
			if (issueIdList != null) {
				// Example: ids [A, B] where only A resolved produce [status of A]; an empty id
				// list yields an empty list, not null.
				List<MelnevoIssueStatus> issues = issueIdList.stream().map(issueLookup::get)
						.filter(Objects::nonNull)
						.collect(Collectors.toList());
				result.add(issues);
			} else {
				// Null is kept so that result positions stay matched to the commits.
				result.add(null);
			}
		}
		return result;
	}

	private static Set<MelnevoIssueId> extractAllIssueIds(List<List<@NonNull MelnevoIssueId>> issueIds) {
		// The set removes duplicates, so an issue shared by several commits is fetched only once.
		Set<MelnevoIssueId> allIssueIds = new HashSet<>();
		for (List<@NonNull MelnevoIssueId> issueIdList : issueIds) {
			if (issueIdList != null) {
				allIssueIds.addAll(issueIdList);
			}
		}
		return allIssueIds;
	}
}
