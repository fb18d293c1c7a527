/*
 * Serves the project's repository log over four GET endpoints: the full list as aggregated
 * entries, the list with aggregates split into separate entries, and the size of each of these.
 * Every endpoint resolves the commit query parameters and loads the matching aggregates from the
 * project's repository log index through getPrivacyAwareResult. It loads every entry when no
 * commit is given, drops nulls and applies the data privacy filter when the privacy-aware flag is
 * set. LogEntryResolver then turns the aggregates into the returned entries. The flag is a
 * request-bound field, so it affects every endpoint the same way.
 */
package com.melnevo.service.commits;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogFileUtils;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Service to get the repository log for given commits. The list of commits is provided by the corresponding query
 * parameter. If the list is empty, all repository log entries are returned.
 */
@Path("api/projects/{project}/repository-logs")
public class RepositoryLogListingService extends ApiBase {

	/**
	 * Description of what a commit consists of
	 */
	private static final String COMMIT_DESCRIPTION_TEXT = "A commit is identified as branch1@timestamp1"
			+ "All timestamps are interpreted as milliseconds since 1970. If no commits are provided, all log entries" +
			" are returned. " +
			"Commits are separated by comma.";

	/**
	 * Query parameter name that binds isPrivacyAware; also used in the generated API
	 * documentation.
	 */
	private static final String PRIVACY_AWARE_PARAMETER = "privacy-aware";
	private static final String PRIVACY_AWARE_PARAMETER_DOC =
			"Optional parameter that controls whether only repository log \tentries are returned where the current " +
					"user was the committer. This defaults to false.";

	/**
	 * Bound per request by JAX-RS; as a primitive boolean without a default value it is false when
	 * the parameter is absent, so no privacy filtering happens unless the client asks for it.
	 */
	@QueryParam(PRIVACY_AWARE_PARAMETER)
	@Parameter(description = PRIVACY_AWARE_PARAMETER_DOC)
	private boolean isPrivacyAware;

	/**
	 * Returns repository log entries for given commits.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get all repository log entries", description = "Returns repository log entries for given " +
			"commits." + COMMIT_DESCRIPTION_TEXT)
	public List<ExtendedRepositoryLogEntry> getRepositoryLog
			(@QueryParam("commit") List<UnresolvedCommitDescriptor> commits,
			 @QueryParam("merge-request-id") @Nullable String mergeRequestId) throws StorageException {
		// An empty commit list is kept as empty here and later means "all entries" in
		// getPrivacyAwareResult.
		List<CommitDescriptor> commitDescriptors = resolveCommits(commits);
		List<RepositoryLogEntryAggregate> result = getPrivacyAwareResult(commitDescriptors);
		// Produces one extended entry per aggregate; the merge request id, which may be null, is
		// handed to the resolver unchanged.
		return LogEntryResolver.of(serviceInfo)
		                       .resolveRepositoryLogEntryAggregatesAsAggregatedEntries(result, mergeRequestId);
	}

	/**
	 * Returns the number of all repository log entries for given commits.
	 */
	@GET
	@Path("count")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get the number of all repository log entries", description = "Returns the number of " +
			"repository log entries for given commits." + COMMIT_DESCRIPTION_TEXT)
	public int getRepositoryLogCount
			(@QueryParam("commit") List<UnresolvedCommitDescriptor> commits,
			 @QueryParam("merge-request-id") @Nullable String mergeRequestId) throws StorageException {
		List<CommitDescriptor> commitDescriptors = resolveCommits(commits);
		List<RepositoryLogEntryAggregate> result = getPrivacyAwareResult(commitDescriptors);
		// The count is the size of the fully resolved list, so this endpoint does the same index
		// and resolver work as getRepositoryLog and always agrees with its length.
		return LogEntryResolver.of(serviceInfo)
		                       .resolveRepositoryLogEntryAggregatesAsAggregatedEntries(result, mergeRequestId).size();
	}

	/**
	 * Returns the number of all repository log entries for given commits. Splits each aggregate log entry into its
	 * constituents.
	 */
	@GET
	@Path("count-split-aggregates")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get the number of all individual repository log entries", description = "Get the number of " +
			"all repository log entries, counting each individual entry of an aggregate log entry separately." +
			COMMIT_DESCRIPTION_TEXT)
	public int getRepositoryLogCountSplittingAggregates
			(@QueryParam("commit") List<UnresolvedCommitDescriptor> commits,
			 @QueryParam("merge-request-id") @Nullable String mergeRequestId) throws StorageException {
		// Delegates to the split endpoint, so an aggregate made of three entries counts as three
		// here but as one in getRepositoryLogCount.
		return getRepositoryLogWithSplitAggregates(commits, mergeRequestId).size();
	}

	/**
	 * Returns repository log entries for given commits. Splits each aggregate log entry into its constituents.
	 */
	@GET
	@Path("split")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get all repository log entries, with split aggregates", description = "Returns repository " +
			"log entries for given commits." + " Aggregated entries are split into their constituents." +
			COMMIT_DESCRIPTION_TEXT)
	public List<ExtendedRepositoryLogEntry> getRepositoryLogWithSplitAggregates
			(@QueryParam("commit") List<UnresolvedCommitDescriptor> commits,
			 @QueryParam("merge-request-id") @Nullable String mergeRequestId) throws StorageException {
		List<CommitDescriptor> commitDescriptors = resolveCommits(commits);
		List<RepositoryLogEntryAggregate> result = getPrivacyAwareResult(commitDescriptors);
		// Same loading and filtering as the aggregated variant; only the resolver call differs,
		// expanding each aggregate into its constituents.
		return LogEntryResolver.of(serviceInfo)
		                       .resolveRepositoryLogEntryAggregatesAsSeparateEntries(result, mergeRequestId);
	}

	/**
	 * Opens the repository log index of the current project; every query in this service goes
	 * through this method.
	 */
	protected RepositoryLogIndex getIndex() throws StorageException {
		return openProjectIndex(RepositoryLogIndex.class, null);
	}

	/**
	 * Loads the aggregates for the resolved commits, removes nulls and, when requested, applies
	 * the data privacy filter; the result is mutable because removeIf is applied to it.
	 */
	private List<RepositoryLogEntryAggregate> getPrivacyAwareResult(List<CommitDescriptor> commits) throws StorageException {
		List<RepositoryLogEntryAggregate> result;
		// No commits given: request the range from 1 to Long.MAX_VALUE so the call covers all
		// entries, as the class documentation promises.
		if (commits.isEmpty()) {
			result = getIndex().getEntries(1L, Long.MAX_VALUE);
		} else {
			// Per-commit lookup; the list can contain nulls, which the following removeIf drops
			// before any further processing.
			result = getIndex().getEntries(commits);
		}
		//Remove potential null entries
		result.removeIf(Objects::isNull);

		// The privacy filter runs after null removal, so it never sees null entries, and its
		// returned list replaces the unfiltered one.
		if (isPrivacyAware) {
			result = RepositoryLogFileUtils.applyDataPrivacyFilterToLog(result, getGlobalStorageSystem(),
					getPermissions(), getUser(), UserAliasLookup.createInstance(getGlobalStorageSystem()));
		}
		return result;
	}

}
