/*
 * Serves REST endpoints over finding flag (blacklist) records. These cover interval deltas, single
 * and batch lookups, id lists, flag and unflag writes, and pending exclusions. Most endpoints
 * delegate to FindingsBlacklistServiceBase helpers. Spec item requests instead fan out over every
 * branch that SpecItemUtils reports as possible for the commit's branch, and collect the records
 * from each. Pending exclusions are read from FindingBlacklistStagingIndex commits newer than the
 * last actual commit at or before the requested commit, checking the newest first.
 */
package com.melnevo.service.findings;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.blacklisting.EFindingBlacklistType;
import com.melnevo.index.blacklisting.FindingBlacklistCommit;
import com.melnevo.index.blacklisting.FindingBlacklistEvent;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.blacklisting.FindingBlacklistStagingIndex;
import com.melnevo.index.blacklisting.UserResolvedFindingBlacklistInfo;
import com.melnevo.index.findings.calculation.ExtendedTrackedFindingUtils;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.IFindingsRetriever;
import com.melnevo.index.findings.calculation.SpecItemUtils;
import com.melnevo.index.tracking.ExtendedTrackedFinding;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This REST service provides read access to findings which are either hidden or flagged for review ("whitelisted"),
 * as well as management of flagging and hiding operations. This information is stored in
 * {@link FindingBlacklistIndex}, henceforth referred to as {@link this#getBlacklistedFindings Flagged Findings}.
 */
@Path("api/projects/{project}/findings/flagged")
public class FlaggedFindingsService extends FindingsBlacklistServiceBase {

	/**
	 * Get flagged findings in a given commit interval. If {@code merge-base-cache-key} is provided the service will act
	 * in the context of merge previews where then "from" and "to" denote the source and target branch of the merge.
	 *
	 * <p>
	 * If a finding is hidden or whitelisted in {@code to} but not in {@code from}, then it was
	 * flagged/whitelisted/hidden in this interval.
	 * </p>
	 *
	 * <p>
	 * If a finding is hidden or whitelisted in {@code from} but not in {@code to}, then it was
	 * unflagged/unwhitelisted/unhidden in this interval.
	 * </p>
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get flagged findings", description = "Returns all flagged findings for a given project.", tags = "Findings")
	public List<FindingBlacklistInfo> getFlaggedFindings(
			@Parameter(description = "Key of a precomputed (using the \"merge-requests/parent-info\" endpoint) " +
					"merge-base info. Should be provided in case the finding delta is requested for a (possible) " +
					"merge request. ") @QueryParam(value = "merge-base-cache-key") String mergeBaseKey,
			@Parameter(description = "Commit denoting the start of the flagged finding interval, or the source commit in case of a (possible) merge. Must be present when \"merge-base-cache-key\" is provided.") @QueryParam("from") UnresolvedCommitDescriptor from,
			@Parameter(description = "Commit denoting the end of the flagged finding interval, or the target commit in case of a (possible) merge.", required = true) @QueryParam(value = "to") UnresolvedCommitDescriptor to,
			@Parameter(description = "If this is true, only spec item findings are to be shown.") @QueryParam(value = "only-spec-item-findings") @DefaultValue("false") boolean onlySpecItemFindings)
			throws StorageException {
		// The spec item path computes its own delta across branches and does not use mergeBaseKey.
		if (onlySpecItemFindings) {
			return getFlaggedSpecItemFindingInfos(from, to);
		}
		// Non-spec requests use the shared base-class delta, which also receives the merge base
		// key.
		return getBlacklistedFindings(mergeBaseKey, from, to, null);
	}

	/**
	 * Get flagged findings including of findings created outside the interval. This is mainly useful in the context for
	 * findings that changed flagged but its finding was created outside the interval.
	 */
	@GET
	@Path("including-outside-interval")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get flagged findings including of findings created outside the interval", description = "Returns all flagged findings for a given project. " +
			"In comparison to the other methods this also includes flaggings that were created outside the interval but changed in the interval. " +
			"This affects flagging changes of findings that were created outside the interval.", tags = "Findings")
	public List<ExtendedTrackedFinding> getFlaggedFindingsIncludingOutsideInterval(
			@Parameter(description = "Commit denoting the start of the flagged finding interval, or the source commit in case of a (possible) merge. Must be present when \"merge-base-cache-key\" is provided.") @QueryParam("from") UnresolvedCommitDescriptor from,
			@Parameter(description = "Commit denoting the end of the flagged finding interval, or the target commit in case of a (possible) merge.", required = true) @QueryParam(value = "to") UnresolvedCommitDescriptor to)
			throws StorageException {
		// The resolved target commit gives the branch and point in time at which the findings are
		// loaded.
		CommitDescriptor resolvedTo = resolve(to);

		// Both sides use every flag record at the commit, not only those changed in the interval.
		// This way, flags on findings created before the interval are also picked up.
		Collection<FindingBlacklistInfo> fromFindings = getAllFindingBlacklistInfos(from);
		Collection<FindingBlacklistInfo> toFindings = getAllFindingBlacklistInfos(to);

		// CollectionUtils.difference is keyed by finding id. The resulting records are then mapped
		// by id so they can select and annotate the findings. For example, target records for {A,
		// B} and source records for {B} give {A}. toMap throws if an id occurs twice.
		Map<String, FindingBlacklistInfo> difference =
				CollectionUtils.difference(FindingBlacklistInfo::getFindingId, toFindings, fromFindings).stream().collect(
						Collectors.toMap(FindingBlacklistInfo::getFindingId, Function.identity()));
		FindingsCalculationInfo calculationInfo =
				new FindingsCalculationInfo(serviceInfo.getPrimaryPublicId(), getProjectStorageSystem(),
						getIndexLayer());

		IFindingsRetriever findingsRetriever =
				IFindingsRetriever.getFindingsRetriever(false, false, resolvedTo.getBranchName(),
						calculationInfo);
		// Only findings that the retriever returns as non-null at the target commit are kept. A
		// record whose finding cannot be loaded there drops out of the result.
		List<TrackedFinding> flaggedFindings =
				CollectionUtils.filter(findingsRetriever.getFindings(difference.values().stream()
						.map(FindingBlacklistInfo::getFindingId).toList(), resolvedTo), Objects::nonNull);

		return ExtendedTrackedFindingUtils.fromTrackedFindings(flaggedFindings, calculationInfo,
				difference);
	}

	/**
	 * Delegates to the base-class single lookup. A null result is sent as an empty 204 response,
	 * as the API response annotation documents.
	 */
	@GET
	@Path("{finding}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Gets flagging information for a finding.", description = "Returns the flagging information" +
			" for the finding with given identifier.", tags = "Findings")
	@ApiResponse(responseCode = "204", description = "If there is no flagging information for this finding")
	public UserResolvedFindingBlacklistInfo getFlaggedFindingInfo(
			@Parameter(description = "Id of the finding the information is requested for.") @PathParam("finding") String findingId,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time" +
					" (in milliseconds since 1970) for which the data should be provided. This can optionally be" +
					" prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws BadRequestException, StorageException {
		return getBlacklistedFindingInfo(findingId, commit);
	}

	/**
	 * Returns the ids of all findings flagged at the given commit, using the base-class helper.
	 */
	@GET
	@Path("ids")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get identifiers of flagged findings", description = "Returns identifiers of all flagged " +
			"findings for a given project.", tags = "Findings")
	public List<String> getFlaggedFindingIds(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time" +
					" (in milliseconds since 1970) for which the data should be provided. This can optionally be" +
					" prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		return getBlacklistedFindingIds(commit);
	}

	/**
	 * Uses POST so that an arbitrarily long id list can travel in the request body instead of the
	 * query string.
	 */
	@POST
	@Path("with-ids")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get flagging information for findings.", description = "Returns flagging information for" +
			" the given findings.", tags = "Findings", responses = {@ApiResponse(responseCode = "400",
			description = "One of the filter options is invalid.")})
	public List<@NonNull FindingBlacklistInfo> getFlaggedFindingsInfos(
			@RequestBody List<String> findingIds,
			@QueryParam(value = "t") @Parameter(description = "This parameter can be used to pass a " +
					"timestamp giving the time (in milliseconds since 1970) for which the data should be provided. " +
					"This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit,
			@Parameter(description = "If this is true, only spec item findings are to be shown.") @QueryParam(value = "only-spec-item-findings") @DefaultValue("false") boolean onlySpecItemFindings)
			throws BadRequestException, StorageException {
		// Spec item lookups search every possible spec item branch, so the same id can appear in
		// more than one returned record.
		if (onlySpecItemFindings) {
			return getFlaggedSpecItemFindingInfos(findingIds, commit);
		}
		// Non-spec lookups go through the base-class overload, which is given null for its third
		// argument.
		return getFlaggedFindingsInfos(findingIds, commit, null);
	}

	/** Flags or unflags a list of findings. */
	@PUT
	@PublicApi(since = EMelnevoVersion.VERSION_8_5_0)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Flags/unflags findings", description = "Flags/unflags the given findings with the given" +
			" flagging type.", responses = {
			@ApiResponse(responseCode = "400", description = "Operation is performed on unknown branch."),
			@ApiResponse(responseCode = "400", description = "Requested finding does not belong to the flagged " +
					"findings."),
			@ApiResponse(responseCode = "404", description = "Requested finding does not exist.")}, tags = "Findings")
	public void flagFindings(@Parameter(description = "This parameter can be used to pass a timestamp giving the " +
			"time (in milliseconds since 1970) for which the data should be provided. This can optionally be " +
			"prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
							 @Parameter(description = "Request operation to perform (e.g. add or remove flagging " +
									 "information).",
									 required = true) @QueryParam("operation") EFindingBlacklistOperation operation,
							 @Parameter(description = "The type of flagging (optional for an unflag operation," +
									 " findings of both types will be unflagged)") @QueryParam("type") EFindingBlacklistType blacklistType,
							 @RequestBody(required = true) FindingBlacklistRequestBody findingBlacklistRequestBody)
			throws StorageException, BadRequestException, NotFoundException {
		// The commit, operation, request body and type are passed through unchanged. The type may
		// be null for an unflag, which the parameter description says removes both kinds of flag.
		performBlacklistingOperation(commit, operation, findingBlacklistRequestBody, blacklistType);
	}

	/**
	 * Gets information on a pending finding exclusion for the given finding, or null if no such pending change exists.
	 */
	@GET
	@Path("{finding}/pending")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get pending finding exclusions", description = "Returns any pending finding exclusions" +
			" for the given commits, or null", tags = "Findings")
	public UserResolvedFindingBlacklistInfo getPendingFindingExclusion(
			@Parameter(description = "Id of the finding the information is requested for.") @PathParam("finding") String findingId,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the" +
					" time (in milliseconds since 1970) for which the data should be provided. This can optionally be" +
					" prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// These are the staging commits on the commit's branch that are newer than the last actual
		// commit, newest first.
		List<CommitDescriptor> unprocessedCommits =
				resolveUnprocessedBranchingLayerCommits(resolve(commit), FindingBlacklistStagingIndex.class);
		// With no unprocessed staging commits there can be no pending change, so null is returned.
		if (unprocessedCommits.isEmpty()) {
			return null;
		}

		// The loop checks commits newest first, so the first match is the most recent pending
		// change for this finding.
		for (CommitDescriptor unprocessedCommit : unprocessedCommits) {
			FindingBlacklistCommit commitInfo =
					openProjectIndex(FindingBlacklistStagingIndex.class,
							HistoryAccessOption.readCommit(unprocessedCommit)).getCommitInfo();
			// Skips a staging commit that has no commit info and continues with older commits.
			if (commitInfo == null) {
				continue;
			}
			// Picks any event for this finding within the commit. Which one is chosen is not
			// defined if the commit holds several events for it.
			Optional<FindingBlacklistEvent> lastEventForFindingId =
					commitInfo.getBlacklistEvents().stream()
							.filter(event -> event.getFindingId().equals(findingId)).findAny();
			// An event that carries no blacklist info does not end the search. The loop moves on
			// to older staging commits.
			if (lastEventForFindingId.isEmpty() || lastEventForFindingId.get().getBlacklistInfo().isEmpty()) {
				continue;
			}
			// Wraps the pending record and its event type. A user alias lookup over the global
			// storage is supplied to resolve the user.
			return new UserResolvedFindingBlacklistInfo(lastEventForFindingId.get().getBlacklistInfo().get(),
					lastEventForFindingId.get().getType(),
					UserAliasLookup.createInstance(getGlobalStorageSystem()));
		}

		return null;
	}


	/**
	 * Returns the commits of the given branching layer index that are newer than the last actual commit at or before
	 * the head commit, newest first.
	 */
	private List<CommitDescriptor> resolveUnprocessedBranchingLayerCommits(CommitDescriptor headCommit,
																		   Class<? extends IStorageIndex> indexClass) throws StorageException {
		// This is the timestamp of the latest actual commit at or before the head. If there is
		// none, it falls back to 0, which makes every branching-layer commit count as unprocessed.
		long timestamp = openProjectIndex(CommitDescriptorIndex.class, null)
				.getFirstActualCommitBeforeOrAt(headCommit, 0L).map(CommitDescriptor::getTimestamp).orElse(0L);

		// For example, an actual commit at 100 and staging commits at 90, 120 and 150 yield the
		// commits at 150 and 120, in that order.
		return getProjectStorageSystem()
				.openBranchingLayer(indexClass)
				.getCommitInfosForBranch(headCommit.getBranchName())
				.stream()
				.filter(commit -> commit.getTimestamp() > timestamp)
				.map(commit -> new CommitDescriptor(commit.getBranchName(), commit.getTimestamp())).sorted(
						Comparator.comparingLong(CommitDescriptor::getTimestamp).reversed()).toList();
	}

	/**
	 * Gets the delta of blacklisted spec item findings between two commits. The differences are computed over all
	 * possible spec item branches of the source commit and the branch of the target commit.
	 */
	private @NonNull List<FindingBlacklistInfo> getFlaggedSpecItemFindingInfos(UnresolvedCommitDescriptor from,
																			   UnresolvedCommitDescriptor to)
			throws StorageException {
		// The target's branch is added to the spec item branches of the source's branch. Because
		// this is a set, a branch already present is not searched twice.
		Set<String> branches =
				SpecItemUtils.getPossibleSpecItemBranches(from.getBranchName(), serviceInfo.getPrimaryPublicId(),
						serviceInfo.getIndexLayer());
		branches.add(to.getBranchName());

		List<FindingBlacklistInfo> flaggedFindings = new ArrayList<>();
		for (String branch : branches) {
			// Each branch is queried at the target's timestamp, with the source timestamp as the
			// lower bound of the interval.
			UnresolvedCommitDescriptor target = new UnresolvedCommitDescriptor(branch, to.getTimestamp());
			List<FindingBlacklistInfo> flaggedFindingsForBranch =
					getFilteredFindingBlacklistInfos(target, from.getTimestamp(), null);
			flaggedFindings.addAll(flaggedFindingsForBranch);
		}

		// Removes records whose finding id also appears among the source commit's records, leaving
		// what was flagged within the interval. Records found on several branches are all kept.
		return new ArrayList<>(CollectionUtils.difference(FindingBlacklistInfo::getFindingId, flaggedFindings,
				getFilteredFindingBlacklistInfos(from, from.getTimestamp(), null)));
	}

	/**
	 * Get the flagged findings infos of spec item findings.
	 */
	private @NonNull List<FindingBlacklistInfo> getFlaggedSpecItemFindingInfos(List<String> findingIds,
																			   UnresolvedCommitDescriptor from)
			throws StorageException {
		// Only the spec item branches of the given commit's branch are searched. Unlike the
		// interval variant, no extra branch is added.
		Set<String> branches =
				SpecItemUtils.getPossibleSpecItemBranches(from.getBranchName(), serviceInfo.getPrimaryPublicId(),
						serviceInfo.getIndexLayer());
		List<FindingBlacklistInfo> result = new ArrayList<>();
		for (String branch : branches) {
			// Each branch is read at the requested timestamp through the base class's history
			// option for that commit.
			UnresolvedCommitDescriptor commit = new UnresolvedCommitDescriptor(branch, from.getTimestamp());
			FindingBlacklistIndex blacklistIndex =
					openProjectIndex(FindingBlacklistIndex.class, determineHistoryOption(commit));
			// Null entries from the index are dropped. Results from all branches are concatenated
			// without removing duplicates.
			List<FindingBlacklistInfo> values =
					blacklistIndex.getBlacklistInfos(findingIds).stream().filter(Objects::nonNull).toList();
			result.addAll(values);
		}
		return result;
	}

}
