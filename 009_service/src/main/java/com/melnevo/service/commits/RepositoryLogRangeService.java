/*
 * Serves one GET endpoint that returns repository log entries in a time window as seen from a
 * commit given by the "t" parameter. It looks up the project and returns an empty list while the
 * project is being deleted or reanalyzed. Otherwise it normalizes the start and end timestamps,
 * resolves the commit and configures the request's RepositoryLogFilter with analysed revisions,
 * branch and privacy details. Indexes, filter and resolver are bundled into query parameters, and
 * applyIndexQueryParameters picks a newer, older or between query from RepositoryLogIndexUtils
 * depending on which timestamps are set. Both filter setup calls must happen before the query
 * runs.
 */
package com.melnevo.service.commits;

import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.impl.progress.ProjectAnalysisProgressIndex;
import com.melnevo.core.runtime.impl.progress.RevisionAnalysisProgress;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Returns repository log entries for a specific commit. The list is either computed between a start and end, or around
 * a single point in time. Input parameters allow filtering this list based on associated information (i.e. user or commit type).
 */
@Path("api/projects/{project}/repository-log-range")
public class RepositoryLogRangeService extends ApiBase {

	/**
	 * Get a specific range of repository logs and apply specific filters to them.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get repository log entries", description = "Retrieves a specific count of repository " +
			"log entries after a start timestamp or before an end timestamp. If both start and end timestamp are " +
			"missing, the newest log entries are returned. If both a start and end timestamp are provided all log " +
			"entries between the two are returned. The resulting log entries include all log entries from merged " +
			"commits into the current branch. The current branch and branch state at a point in time are determined " +
			"by the commit parameter.", tags = {"Project"})
	public List<ExtendedRepositoryLogEntry> findLogEntriesInRange(@BeanParam RepositoryLogRangeServiceQueryOptions params,
	                                                              @BeanParam RepositoryLogFilter repositoryLogFilter) throws StorageException {
		InternalProjectId internalProjectId = serviceInfo.getInternalId();

		// The project is looked up by internal id without resolving its public id; a missing
		// project becomes an HTTP 404 through NotFoundException.
		ProjectInfo projectInfo =
				(ProjectInfo) openGlobalIndex(ProjectIndex.class).getProjectWithoutPublicIdResolution(internalProjectId)
				                                                 .orElseThrow(() -> new NotFoundException("Project not found"));
		if (projectInfo.isDeletingOrReanalyzing()) {
			// No log entries are returned while the project is being deleted or reanalyzed.
			return Collections.emptyList();
		}

		// Start and end are normalized the same way; the flag tells resolveTimestamp which
		// direction to widen an inclusive bound.
		long startTimestamp = resolveTimestamp(params.getStartTimestampParameter(), params.isIncludeBounds(), true);
		long endTimestamp = resolveTimestamp(params.getEndTimestampParameter(), params.isIncludeBounds(), false);

		// The resolved commit fixes both the branch and the point in time from which log entries
		// are considered.
		CommitDescriptor commit = resolve(params.getCommitParameter());
		// A single alias lookup is created per request and shared by the resolver and the filter,
		// so both see the same user aliases.
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		LogEntryResolver logEntryResolver = LogEntryResolver.of(serviceInfo, userAliasLookup);

		RepositoryLogIndexUtils.RepositoryLogIndexQueryParameters indexQueryParameters = generateIndexQueryParameters(userAliasLookup, logEntryResolver,
				params.getIsPrivacyAware(), repositoryLogFilter, commit);
		// entryCount only matters when at least one timestamp is unset; see
		// applyIndexQueryParameters.
		return applyIndexQueryParameters(startTimestamp, endTimestamp, params.getEntryCount(), commit, indexQueryParameters);
	}

	/**
	 * Converts a raw query timestamp into the exclusive bound used by the index queries, with -1
	 * meaning "not set".
	 */
	private static long resolveTimestamp(long timestampParameter, boolean includeBounds, boolean isStart) {
		// Normalize the passed specification for the start or end timestamp.
		// Times do not include log entries matching exactly the time.
		long timestamp = -1;
		// Long.MAX_VALUE is treated like a missing value and yields -1; any other value, including
		// the default -1, is taken as given.
		if (timestampParameter != Long.MAX_VALUE) {
			timestamp = timestampParameter;
		}
		// Bounds are exclusive, so an inclusive request widens them by one: start 1000 becomes 999
		// and end 2000 becomes 2001, letting entries stamped exactly 1000 or 2000 through. An
		// unset value stays -1 instead of turning into -2 or 0.
		if (includeBounds && timestamp != -1) {
			if (isStart) {
				timestamp -= 1;
			} else {
				timestamp += 1;
			}
		}
		return timestamp;
	}

	/**
	 * Collects the commit timestamps of all revision analysis progress records of the project, as
	 * decimal strings, for the filter's setFilteringOptions call; a HashSet collapses repeated
	 * timestamps.
	 */
	private HashSet<String> getFilteredRevisions() throws StorageException {
		HashSet<String> filteredRevisions = new HashSet<>();
		for (RevisionAnalysisProgress progress : openProjectIndex(ProjectAnalysisProgressIndex.class, null).getProgress()) {
			filteredRevisions.add(Long.toString(progress.commit().getTimestamp()));
		}
		return filteredRevisions;
	}

	/**
	 * Fills the request-scoped filter bean with its runtime data and wraps it with the project's
	 * repository log index, commit descriptor index and resolver for the index utilities.
	 */
	private RepositoryLogIndexUtils.RepositoryLogIndexQueryParameters generateIndexQueryParameters(UserAliasLookup userAliasLookup,
	                                                                       LogEntryResolver logEntryResolver, boolean privacyAware, RepositoryLogFilter filter,
	                                                                       CommitDescriptor commit) throws StorageException {
		// The filter uses the branch of the resolved commit parameter, so the branch options
		// compare against that branch, not a default one.
		filter.setFilteringOptions(getFilteredRevisions(), userAliasLookup, commit.getBranchName());
		// Privacy settings, storage, permissions and current user are handed over here; the filter
		// applies them itself.
		filter.setPrivacyRelatedFilteringInfo(privacyAware, getGlobalStorageSystem(), getPermissions(), getUser());
		return new RepositoryLogIndexUtils.RepositoryLogIndexQueryParameters(openProjectIndex(RepositoryLogIndex.class, null), filter,
				openCommitDescriptorIndex(), logEntryResolver);
	}

	/**
	 * Chooses the query from which bounds are set, where -1 marks an unset bound.
	 */
	private static List<ExtendedRepositoryLogEntry> applyIndexQueryParameters(long startTimestamp, long endTimestamp,
	                                                                          int entryCount, CommitDescriptor commit, RepositoryLogIndexUtils.RepositoryLogIndexQueryParameters queryParameters)
			throws StorageException {
		if (endTimestamp == -1 || startTimestamp == -1) {
			// Only a start is set: up to entryCount entries newer than the start.
			if (startTimestamp != -1) {
				return RepositoryLogIndexUtils.obtainEntriesNewer(entryCount, startTimestamp, commit, queryParameters);
			} else {
				// Start is unset: up to entryCount entries older than the end; when both are unset
				// the end is -1 here too, which per the endpoint description yields the newest
				// entries.
				return RepositoryLogIndexUtils.obtainEntriesOlder(entryCount, endTimestamp, commit, queryParameters);
			}
		}

		// Both bounds are set: every entry between them is returned and entryCount is not passed
		// on.
		return RepositoryLogIndexUtils.obtainEntriesBetween(startTimestamp, endTimestamp, commit, queryParameters);
	}

}
