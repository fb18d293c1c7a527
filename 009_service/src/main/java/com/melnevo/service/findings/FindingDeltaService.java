/*
 * Serves the finding delta of a project path over a time range in three forms: the full delta, its
 * counts, or an SVG badge. All three endpoints go through calculateFindingDelta, which resolves
 * the time range and the optional user group. Without a group, the whole calculation is delegated
 * to FindingDeltaFilterUtils. With a group, the delta is built here in four steps: take the
 * relevant commits in the range, keep those whose repository-log author matches a member's full
 * name or alias, load the finding churn list for those commits, then extend and filter the result.
 * The member set, the repository log index and the calculation info are passed down this chain.
 */
package com.melnevo.service.findings;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.options.DataPrivacyOption;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserIndex;
import com.melnevo.index.findings.calculation.BasicFindingsFilterSettings;
import com.melnevo.index.findings.calculation.CodeFindingsRetriever;
import com.melnevo.index.findings.calculation.ExtendedFindingDelta;
import com.melnevo.index.findings.calculation.ExtendedTrackedFindingUtils;
import com.melnevo.index.findings.calculation.FindingDeltaCount;
import com.melnevo.index.findings.calculation.FindingDeltaFilterUtils;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.FindingsServiceUtils;
import com.melnevo.index.findings.calculation.FindingsSummaryCalculator;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.service.base.TimeRange;
import com.melnevo.service.base.TimeRangeResourceServiceQueryOptions;
import com.melnevo.service.findings.badge.FindingBadgeCreator;
import com.melnevo.service.framework.authentication.Badge;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Returns the finding delta
 */
@Path("api/projects/{project}/findings/delta")
public class FindingDeltaService extends DeltaAnalysisServiceBase {

	/** Calculates and returns the finding delta. */
	@GET
	@Operation(summary = "Get finding delta", description =
			"Retrieves the finding delta (i.e., the list of newly added and deleted findings) for the given uniform path and time range.",
			tags = { "Findings", "Delta" }, responses = { @ApiResponse(responseCode = "400",
			description = "Neither start timestamp nor time range provided."),
			@ApiResponse(responseCode = "400", description = "Provided end timestamp is smaller than start timestamp.") })
	@RequiresProjectPermission(value = EProjectPermission.VIEW)
	public ExtendedFindingDelta getFindingDelta(
			@BeanParam TimeRangeResourceServiceQueryOptions timeRangeParameters,
			@BeanParam BasicFindingsFilterSettings filterSettings,
			@Parameter(description =
					"Filter findings changed by commits of this user group. The group needs at least 3 members.") @QueryParam("group") String userGroupName) throws StorageException {
		// Unlike the count and badge endpoints, this one passes false for numericDeltaOnly and
		// returns the calculated delta as is.
		return calculateFindingDelta(timeRangeParameters, filterSettings, false, userGroupName);
	}

	/**
	 * Counts the number of added, changed and removed findings in the delta. See
	 * {@link #getFindingDelta(TimeRangeResourceServiceQueryOptions, BasicFindingsFilterSettings, String)}
	 */
	@GET
	@Path("count")
	@Operation(summary = "Get finding delta", description =
			"Retrieves the finding delta (i.e., the list of newly added and deleted findings) for the given uniform path and time range.",
			tags = { "Findings", "Delta" }, responses = { @ApiResponse(responseCode = "400",
			description = "Neither start timestamp nor time range provided."),
			@ApiResponse(responseCode = "400", description = "Provided end timestamp is smaller than start timestamp.") })
	@RequiresProjectPermission(value = EProjectPermission.VIEW)
	public FindingDeltaCount getFindingDeltaCount(
			@BeanParam TimeRangeResourceServiceQueryOptions timeRangeParameters,
			@BeanParam BasicFindingsFilterSettings filterSettings,
			@Parameter(description =
					"Filter findings changed by commits of this user group. The group needs at least 3 members.") @QueryParam("group") String userGroupName) throws StorageException {
		// The group filter is rejected with 403 before any calculation when the global
		// data-privacy option limiting developer logs to own commits is set; without a group name,
		// the option is not consulted here.
		if (userGroupName != null &&
				DataPrivacyOption.getDataPrivacyOption(getGlobalStorageSystem()).limitDevelopersLogToOwnCommits) {
			throw new ForbiddenException("Privacy option is enabled.");
		}
		// Passes true for numericDeltaOnly, since only the sizes of the delta are turned into the
		// response.
		ExtendedFindingDelta findingDelta = calculateFindingDelta(timeRangeParameters, filterSettings, true,
				userGroupName);
		return FindingDeltaCount.create(findingDelta);
	}

	/**
	 * Generates an SVG badge illustrating the number of findings, i.e., added, removed and unmodified findings in a
	 * given time range.
	 */
	@GET
	@Badge
	@Path("badge")
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@Operation(summary = "Get finding delta badge", description =
			"Creates a badge for the finding delta, i.e. for the count of newly added, unmodified, and deleted findings.",
			tags = { "Findings", "Delta" }, responses = { @ApiResponse(responseCode = "400",
			description = "Neither start timestamp nor time range provided."),
			@ApiResponse(responseCode = "400", description = "Provided end timestamp is smaller than start timestamp.") })
	@RequiresProjectPermission(value = EProjectPermission.VIEW)
	@Produces("image/svg+xml")
	public byte[] getFindingDeltaBadge(
			@BeanParam TimeRangeResourceServiceQueryOptions timeRangeParameters,
			@BeanParam BasicFindingsFilterSettings filterSettings,
			@Parameter(description =
					"Filter findings changed by commits of this user group. The group needs at least 3 members.") @QueryParam("group") @Nullable String userGroupName) throws StorageException {
		// Like the count endpoint, this passes true for numericDeltaOnly, because the badge is
		// built from the delta's counts.
		ExtendedFindingDelta findingDelta = calculateFindingDelta(timeRangeParameters, filterSettings, true,
				userGroupName);
		// The badge creator produces the SVG as a string, which is converted to bytes to match the
		// declared image/svg+xml response type.
		return StringUtils.stringToBytes(new FindingBadgeCreator(findingDelta, false).createBadge());
	}

	/**
	 * Shared by all three endpoints, which differ only in the numericDeltaOnly flag they pass and
	 * in what they build from the returned delta.
	 */
	private ExtendedFindingDelta calculateFindingDelta(TimeRangeResourceServiceQueryOptions timeRangeParameters,
			BasicFindingsFilterSettings filterSettings, boolean numericDeltaOnly, String userGroupName)
			throws StorageException {

		// An empty Optional selects the path-wide calculation below; a present group switches to
		// filtering commits by author.
		Optional<UserGroup> userGroup = getValidatedUserGroup(userGroupName);

		// Built once per request and handed to both branches, including the empty-summary fallback
		// in the group branch.
		FindingsCalculationInfo calculationInfo =
				new FindingsCalculationInfo(serviceInfo.getPrimaryPublicId(), serviceInfo.getProjectStorageSystem(),
						serviceInfo.getIndexLayer());

		// Provides the start and end used by both branches; the group branch also uses the end
		// when extending tracked findings.
		TimeRange range = createTimeRange(timeRangeParameters);

		if (userGroup.isEmpty()) {
			// The uniform path from the query options is passed as a string; filtering and the
			// numeric-only choice happen inside this utility.
			return FindingDeltaFilterUtils.calculateFindingDeltaForPath(
					range.start(), range.end(),
					filterSettings,
					numericDeltaOnly,
					timeRangeParameters.getUniformPath().toString(),
					calculationInfo
			);
		} else {
			// The group branch receives the same filter settings, but applies them itself after
			// constructing the delta.
			return calculateFindingDeltaForGroup(range, filterSettings,
					timeRangeParameters.getUniformPath().toString(), userGroup.get(), calculationInfo);
		}
	}

	private ExtendedFindingDelta calculateFindingDeltaForGroup(TimeRange range,
			BasicFindingsFilterSettings filterSettings, String uniformPath, UserGroup userGroup,
			FindingsCalculationInfo calculationInfo)
			throws StorageException {
		// Opened once here so that each commit checked in the author filter reads from the same
		// index instance.
		RepositoryLogIndex repositoryLogIndex = openProjectIndex(RepositoryLogIndex.class, null);

		// Member names are resolved once up front, so the per-commit author check is a lookup
		// against this set rather than a user-index query.
		Set<UserFullNameAndAliases> groupMembers = getGroupMembers(userGroup);

		FindingChurnList findingChurnList = calculateFindingChurnList(uniformPath, range,
				repositoryLogIndex, groupMembers);

		// A null churn list yields a delta with three empty lists and a summary computed over no
		// findings, instead of failing.
		if (findingChurnList == null) {
			return ExtendedFindingDelta
					.create(Collections.emptyList(), Collections.emptyList(), Collections.emptyList(),
							FindingsSummaryCalculator
									.createFindingsSummary(Collections.emptyList(), false, false,
											calculationInfo));
		}

		// Findings are resolved from the project's storage when the plain delta is extended with
		// tracked-finding details.
		CodeFindingsRetriever findingsRetriever = new CodeFindingsRetriever(getProjectStorageSystem());
		// The three lists map in order to added findings, findings in changed code and removed
		// findings.
		FindingDelta findingDelta =
				FindingDelta.create(findingChurnList.getAddedFindings(),
						findingChurnList.getFindingsInChangedCode(),
						findingChurnList.getRemovedFindings());
		ExtendedFindingDelta extendedFindingDelta =
				ExtendedTrackedFindingUtils.fromFindingDelta(findingDelta, calculationInfo,
						findingsRetriever, range.end());
		// Filters run last, on the extended delta, so that they see the same enriched findings as
		// in the path-wide branch.
		return FindingDeltaFilterUtils
				.applyFiltersToFindingDelta(filterSettings, calculationInfo, extendedFindingDelta);
	}

	private @NonNull Set<UserFullNameAndAliases> getGroupMembers(UserGroup userGroup) throws StorageException {
		// Users come from the global index, since groups and users are not project-scoped.
		UserIndex userIndex = openGlobalIndex(UserIndex.class);
		// Each user name in the group is looked up and reduced to its full name and aliases.
		// Because the record has value equality, two users with the same name and aliases collapse
		// into one set entry.
		return CollectionUtils.mapWithException(userGroup.getUserNames(), userIndex::getUser).stream()
				.map(user -> new UserFullNameAndAliases(user.getFullName(),
						user.getAliases()))
				.collect(Collectors.toSet());
	}

	/**
	 * Calculates the finding churn list for the given uniform path, time range and repository log index and
	 * limits it to the commits that were created by a user in the group members set.
	 */
	private @Nullable FindingChurnList calculateFindingChurnList(String uniformPath, TimeRange range,
			RepositoryLogIndex repositoryLogIndex, Set<UserFullNameAndAliases> groupMembers)
			throws StorageException {
		// The candidate commits touching the path within the range, before the author filter
		// narrows them.
		List<CommitDescriptor> relevantCommits =
				getRelevantCommits(range.start(), range.end(), uniformPath, false);

		// Keeps a commit only when its log entry's author matches a group member; a storage
		// failure in the check propagates out of the filter.
		relevantCommits = CollectionUtils.filterWithException(relevantCommits,
				commitDescriptor -> isCommitAuthoredByGroupMember(commitDescriptor, repositoryLogIndex, groupMembers));

		// The churn list is computed only over the commits that survived the author filter, so
		// findings from other authors' commits are absent.
		return FindingsServiceUtils
				.getFindingChurnListForCommits(relevantCommits, openProjectIndex(FindingChurnListIndex.class, null));
	}

	private static boolean isCommitAuthoredByGroupMember(CommitDescriptor commitDescriptor,
			RepositoryLogIndex repositoryLogIndex, Set<UserFullNameAndAliases> groupMembers) throws StorageException {
		RepositoryLogEntryAggregate logEntry = repositoryLogIndex.getEntry(commitDescriptor);
		// A commit without a repository log entry has no known author and is treated as not
		// authored by the group.
		if (logEntry == null) {
			return false;
		}
		return isMemberOfGroup(groupMembers, logEntry.getAuthor());
	}

	/**
	 * A match is an exact, case-sensitive String equality against either the full name or one of
	 * the aliases. For example, member ("Ann Lee", {"alee"}) matches author "alee" but not "ALee".
	 */
	private static boolean isMemberOfGroup(Set<UserFullNameAndAliases> groupMembers, String findingCommitAuthor) {
		for (UserFullNameAndAliases member : groupMembers) {
			if (member.fullName.equals(findingCommitAuthor)) {
				return true;
			}
			if (member.aliases.contains(findingCommitAuthor)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A record, so that equal name-and-alias pairs compare equal inside the member set.
	 */
	private record UserFullNameAndAliases(String fullName, Set<String> aliases) {
	}
}
