package com.melnevo.service.issues;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.model.IssueUserResolution;
import com.melnevo.index.issues.model.UserResolvedMelnevoIssue;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.index.utils.IssueUtils;
import com.melnevo.service.autocomplete.EntityFilterHelper;
import com.melnevo.service.autocomplete.PrefixPriorityComparator;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.NumbersAwareStringComparator;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * API to find issues by ID.
 */
@Path("api/projects/{project}/issues")
public class IssueService extends ApiBase {

	/**
	 * The description for the path parameter containing an issue ID (using the
	 * actual ID format for the version where internal IDs are available).
	 */
	public static final String MELNEVO_ISSUE_ID_PARAMETER_FORMAT_DESCRIPTION = "The format is the connector ID of the originating issue tracker/requirements management tool (as specified in the connector settings in the project configuration), followed by the separator '|', followed by the ID of the issue, as it is provided by the external issue tracker/requirements management tool."
			+ " For example, an issue with the ID \"TS-123\" is imported using an issue tracker connector with the connector ID \"issues1\". The expected ID is then \"issues1|TS-123\"."; //$NON-NLS-1$

	/**
	 * The description for the path parameter containing an issue ID (using the
	 * actual ID format for the version where internal IDs are available) where (for
	 * compatibility reasons) the legacy ID format also works.
	 */
	public static final String COMPATIBILITY_ISSUE_ID_PARAMETER_FORMAT_DESCRIPTION = MELNEVO_ISSUE_ID_PARAMETER_FORMAT_DESCRIPTION
			+ " For compatibility reasons, using only the issue ID (e.g. \"TS-123\") is also supported but discouraged."; //$NON-NLS-1$

	/**
	 * Retrieves an issue by ID, if available.
	 *
	 * @param issueId
	 *            the issue ID to retrieve the issue metadata for.
	 * @return The issue metadata if the issue is known.
	 * @throws StorageException
	 *             I/O error
	 */
	@GET
	@Operation(summary = "Get issue", description = "Retrieves an issue by ID.", tags = "Issues", responses = {
			@ApiResponse(responseCode = "404", description = "The issue with given ID could not be found."),
			@ApiResponse(responseCode = "409", description = "Multiple issues for the given ID were found for different connectors.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("{issueId}") //$NON-NLS-1$
	public UserResolvedMelnevoIssue getIssue(
			@Parameter(description = IssueService.COMPATIBILITY_ISSUE_ID_PARAMETER_FORMAT_DESCRIPTION) @PathParam("issueId") String issueId)
			throws StorageException {
		IssueIndex index = openProjectIndex(IssueIndex.class, null);
		// Passing true here accepts both the connector-qualified ID and the legacy bare ID, as the
		// parameter description states.
		Optional<MelnevoIssue> issue = IssueUtils.getSingleIssueForId(index, issueId, true);
		// A missing issue results in HTTP 404. An ambiguous ID is handled inside
		// getSingleIssueForId, per the documented 409 response.
		if (issue.isEmpty()) {
			throw new NotFoundException("The issue with ID '" + issueId + "' could not be found!");
		}

		// The alias resolver is built only after the issue has been found, so an unknown ID never
		// touches the global storage.
		MelnevoUserAliasResolver aliasResolver = new MelnevoUserAliasResolver(
				UserAliasLookup.createInstance(getGlobalStorageSystem()));

		IssueUserResolution resolution = aliasResolver.resolveIssue(issue.get());
		return new UserResolvedMelnevoIssue(issue.get(), resolution);
	}

	/**
	 * Return the details to multiple issues that are given by their IDs.
	 *
	 * @param issueIds
	 *            the list of issue IDs
	 * @return a list of issues with detailed information or NULL for unknown issues
	 *         (in the same order as in issueIds)
	 */
	@GET
	@Operation(summary = "Get issues details", description = "Retrieves issue details by their IDs. Unknown issue IDs will cause 'null' entries in the result", tags = "Issues")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("details")
	public List<@Nullable UserResolvedMelnevoIssue> getIssuesDetails(@Parameter(description = "IDs of the issues to retrieve. The format is the connector ID of the originating issue tracker/requirements management tool (as specified in the connector settings in the project configuration), followed by the separator '|', followed by the ID of the issue, as it is provided by the external issue tracker/requirements management tool."
			+ " For example, an issue with the ID \"TS-123\" is imported using an issue tracker connector with the connector ID \"issues1\". The expected ID is then \"issues1|TS-123\".") @QueryParam("issue-ids") List<String> issueIds) throws StorageException {
		IssueIndex index = openProjectIndex(IssueIndex.class, null);
		// Unknown IDs become null entries, and the list keeps the order of issueIds, as documented
		// on this method.
		List<MelnevoIssue> issues = index.getIssuesForInternalIds(issueIds);

		MelnevoUserAliasResolver aliasResolver = new MelnevoUserAliasResolver(
				UserAliasLookup.createInstance(getGlobalStorageSystem()));

		// Resolutions are computed for the whole list in one pass and paired by position with the
		// issues.
		List<IssueUserResolution> resolutions = aliasResolver.resolveIssues(issues);
		return UserResolvedMelnevoIssue.of(issues, resolutions);
	}

	/**
	 * Gets the overall issue count.
	 *
	 * @return The overall issue count.
	 * @throws StorageException
	 *             I/O error getting the issue count of the project.
	 */
	@GET
	@Path("count")
	@Operation(summary = "Get issue count", description = "Retrieves the overall issue count.", tags = "Issues")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public int getIssueCount() throws StorageException {
		IssueIndex index = openProjectIndex(IssueIndex.class, null);
		// The count includes every key in the issue index, without any filtering.
		return index.getAllKeys().size();
	}

	/** Gets autocompletion suggestions for issue IDs based on the input. */
	@GET
	@Path("find")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get autocompletion suggestions", description = "Gets autocompletion suggestions based on the input")
	public Collection<String> autocompleteIssueId(@QueryParam("search") String searchQuery)
			throws StorageException {
		// A null or empty search returns an empty list immediately, without opening the index.
		if (StringUtils.isEmpty(searchQuery)) {
			return Collections.emptyList();
		}

		EntityFilterHelper<MelnevoIssueId> filterHelper = new EntityFilterHelper<>(MelnevoIssueId::getInternalId);

		IssueIndex index = openProjectIndex(IssueIndex.class, null);
		// At most 10 suggestions are returned. Matches are ranked by the prefix comparator over
		// "externalId|connectorId", with ties broken by a numbers-aware comparison, so "TS-9"
		// sorts before "TS-10".
		return filterHelper
				.filter(index.getAllKeys(), searchQuery, false, 10,
						new PrefixPriorityComparator<>(searchQuery, false,
								issue -> issue.getExternalId() + "|" + issue.getConnectorId(),
								NumbersAwareStringComparator.INSTANCE))
				.map(MelnevoIssueId::getInternalId).collect(Collectors.toList());
	}
}
