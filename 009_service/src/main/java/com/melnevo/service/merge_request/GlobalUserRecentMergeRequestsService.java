/*
 * Builds the current user's list of recent open merge requests across every project the user may
 * see. For each project that has a recent-merge-request index and at least one voting connector,
 * it reads the identifiers of the user's recent merge requests and loads each from the merge
 * request index. It keeps only those that are open, belong to a repository matched by a voting
 * connector, and in which the user holds one of the roles enabled in their options. Each kept
 * entry carries its connector tier into the deduplication step. The result is then sorted newest
 * first and cut to a fixed maximum.
 */
package com.melnevo.service.merge_request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.option.user.UserOptionIndex;
import com.melnevo.core.permissions.PermissionUtils;
import com.melnevo.core.user.User;
import com.melnevo.core.utils.TimestampedInteraction;
import com.melnevo.index.merge_request.ExtendedMergeRequest;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestDeltaIndex;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.merge_request.MergeRequestUserResolution;
import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.merge_request.voting.VotingRecordIndex;
import com.melnevo.index.repository.git.common.VotingConnectorUtils;
import com.melnevo.index.tracking.FindingChurnCount;
import com.melnevo.index.user.RecentMergeRequestsOption;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.index.user.UserRecentMergeRequestsIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.issues.MelnevoUserAliasResolver;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.jspecify.annotations.Nullable;

@Path("api/recent/merge-requests")
public class GlobalUserRecentMergeRequestsService extends ApiBase {

	/**
	 * Upper bound on the returned list, applied after deduplication and sorting; e.g. 12 surviving
	 * entries yield the 7 with the newest update time.
	 */
	private static final int MAX_RECENT_MERGE_REQUESTS = 7;
	private static final Logger LOGGER = LogManager.getLogger();

	@GET
	@RequiresNoPermission(description = "Only projects visible to the user are considered.")
	@Operation(summary = "Get user's recent merge requests", description = "Returns recent merge requests for the " +
			"current user.", tags = {"Merge Requests"})
	public List<ExtendedMergeRequestWithProjectAndRole> getUserMergeRequests() throws StorageException {
		// Only projects visible under the caller's permissions are searched, which is why the
		// endpoint needs no permission of its own.
		List<PublicProjectId> projects = PermissionUtils.getVisibleProjectIds(
				getGlobalStorageSystem(), getPermissions(), List.of());
		List<RecentMergeRequestDeduplication.RankedMergeRequest> ranked = new ArrayList<>();

		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		var userAliasResolver =
				new MelnevoUserAliasResolver(UserAliasLookup.createInstance(getGlobalStorageSystem()));
		// Read once per request from the user's options; if all three flags are off this set is
		// empty, no merge request can match, and the endpoint returns an empty list.
		EnumSet<EMergeRequestUserRole> requestedRoles = getRequestedRoles();

		for (PublicProjectId projectId : projects) {
			CommitResolvingStorageSystem projectStorageSystem = serviceInfo.getProjectStorageSystem(projectId);
			// Projects without the per-user recent index have nothing to report and are skipped
			// before any other index is opened.
			if (!projectStorageSystem.hasIndex(UserRecentMergeRequestsIndex.class)) {
				continue;
			}

			// Skipping projects without voting connectors also matters below: a merge request is
			// kept only if some connector in this list matches its repository.
			List<ConnectorConfiguration> voteSupportingConnectors = getVoteSupportingConnectors(projectStorageSystem);
			if (voteSupportingConnectors.isEmpty()) {
				continue;
			}

			List<MergeRequestIdentifier> recentMergeRequests = getRecentMergeRequests(projectStorageSystem, getUser());
			String projectName = projectIndex.findProjectName(projectId);
			// Entries are only collected here; duplicates across projects are removed after the
			// loop, once all candidates are known.
			ranked.addAll(getUserMergeRequestsForProject(projectId, projectName, recentMergeRequests,
					userAliasResolver, requestedRoles, voteSupportingConnectors));
		}

		// Each entry is paired with the tier of the connector that matched it, and deduplication
		// receives those tiers together with the entries.
		Collection<RecentMergeRequestDeduplication.RankedMergeRequest> deduplicated =
				RecentMergeRequestDeduplication.deduplicateByIdentifier(ranked);

		// Sorted by update time descending with missing times last; e.g. times 300, null, 500
		// become 500, 300, null before the limit is applied.
		return deduplicated.stream()
				.map(RecentMergeRequestDeduplication.RankedMergeRequest::entry)
				.sorted(Comparator.comparing(mr -> mr.mergeRequest().updatedAt, Comparator.nullsLast(Comparator.reverseOrder())))
				.limit(MAX_RECENT_MERGE_REQUESTS)
				.toList();
	}

	/**
	 * Converts each stored interaction of the user into a merge request identifier by parsing its
	 * identifier string; the order of the returned list follows the index.
	 */
	private static List<MergeRequestIdentifier> getRecentMergeRequests(CommitResolvingStorageSystem projectStorageSystem, User user) throws StorageException {
		UserRecentMergeRequestsIndex userRecentMergeRequestsIndex = projectStorageSystem.openProjectIndex(UserRecentMergeRequestsIndex.class, null);
		return userRecentMergeRequestsIndex.getRecentMergeRequests(user).stream()
				.map(interaction -> MergeRequestIdentifier.fromString(interaction.identifier())).toList();
	}

	/**
	 * Turns one project's recent identifiers into ranked entries by applying, in order, the open
	 * check, the connector match and the role filter. Each entry records its project, name, role
	 * and connector tier.
	 */
	private List<RecentMergeRequestDeduplication.RankedMergeRequest> getUserMergeRequestsForProject(
			PublicProjectId projectId, String projectName, List<MergeRequestIdentifier> recentMergeRequests,
			MelnevoUserAliasResolver userAliasResolver, EnumSet<EMergeRequestUserRole> requestedRoles,
			List<ConnectorConfiguration> voteSupportingConnectors)
			throws StorageException {
		CommitResolvingStorageSystem projectStorageSystem = getProjectStorageSystem(projectId);
		// A project can have a recent index but no merge request index; it then contributes
		// nothing instead of failing on open.
		if (!projectStorageSystem.hasIndex(MergeRequestIndex.class)) {
			return List.of();
		}

		MergeRequestIndex mergeRequestIndex = projectStorageSystem.openProjectIndex(MergeRequestIndex.class, null);
		VotingRecordIndex votingRecordIndex = projectStorageSystem.openProjectIndex(VotingRecordIndex.class, null);
		MergeRequestDeltaIndex mergeRequestDeltaIndex =
				projectStorageSystem.openProjectIndex(MergeRequestDeltaIndex.class, null);

		List<RecentMergeRequestDeduplication.RankedMergeRequest> result = new ArrayList<>();

		for (MergeRequestIdentifier mergeRequestIdentifier : recentMergeRequests) {
			Optional<MergeRequest> mergeRequest = mergeRequestIndex.getMergeRequest(mergeRequestIdentifier);
			// Identifiers whose merge request is gone from the index, or is no longer open, are
			// dropped silently.
			if (mergeRequest.isEmpty() || !mergeRequest.get().isOpen()) {
				continue;
			}

			// The matching connector is needed only for its tier; a merge request in a repository
			// no voting connector matches is dropped.
			Optional<ConnectorConfiguration> bestMatchingConnector =
					RecentMergeRequestDeduplication.findHighestTierMatchingConnector(
							mergeRequest.get().getRepositoryPath(), voteSupportingConnectors);
			if (bestMatchingConnector.isEmpty()) {
				continue;
			}

			EnumSet<EMergeRequestUserRole> assignedRoles =
					determineAssignedRoles(getUser(), mergeRequest.get(), userAliasResolver);
			// Keeps only roles the user both holds and asked to see; e.g. assigned {AUTHOR,
			// REVIEWER} with requested {REVIEWER} leaves {REVIEWER}.
			HashSet<EMergeRequestUserRole> requestedAndAssignedRoles =
					CollectionUtils.intersectionSet(requestedRoles, assignedRoles);

			// This check also guarantees the non-empty set that determineFinalRoleAssignment
			// asserts.
			if (requestedAndAssignedRoles.isEmpty()) {
				continue;
			}

			ExtendedMergeRequestWithProjectAndRole entry = createExtendedMergeRequest(projectId, projectName,
					mergeRequest.get(), votingRecordIndex, mergeRequestDeltaIndex,
					determineFinalRoleAssignment(requestedAndAssignedRoles));

			result.add(new RecentMergeRequestDeduplication.RankedMergeRequest(
					entry, RecentMergeRequestDeduplication.connectorTier(bestMatchingConnector.get())));
		}

		return result;
	}

	/**
	 * Reads the project configuration from the project's meta index and keeps only connectors that
	 * VotingConnectorUtils accepts as voting connectors.
	 */
	private static List<ConnectorConfiguration> getVoteSupportingConnectors(
			CommitResolvingStorageSystem projectStorageSystem) throws StorageException {
		MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = metaIndex.getValue(ProjectConfiguration.class);

		// A project without stored configuration is treated as having no voting connectors, so the
		// caller skips it.
		if (projectConfiguration == null) {
			return List.of();
		}
		return CollectionUtils.filter(projectConfiguration.getConnectors(),
				VotingConnectorUtils::isVotingConnector);
	}

	/**
	 * Maps the three boolean flags of the user's recent merge request option one-to-one onto
	 * roles.
	 */
	private EnumSet<EMergeRequestUserRole> getRequestedRoles() throws StorageException {
		EnumSet<EMergeRequestUserRole> result = EnumSet.noneOf(EMergeRequestUserRole.class);

		UserOptionIndex userOptionIndex = openGlobalIndex(UserOptionIndex.class);
		RecentMergeRequestsOption recentMergeRequestsOption =
				RecentMergeRequestsOption.getRecentMergeRequestsOption(userOptionIndex, getUser().getUsername());

		if (recentMergeRequestsOption.showMergeRequestsWhereAuthor) {
			result.add(EMergeRequestUserRole.AUTHOR);
		}
		if (recentMergeRequestsOption.showMergeRequestsWhereAssignee) {
			result.add(EMergeRequestUserRole.ASSIGNEE);
		}
		if (recentMergeRequestsOption.showMergeRequestsWhereReviewer) {
			result.add(EMergeRequestUserRole.REVIEWER);
		}
		return result;
	}

	/**
	 * Resolves the author, assignees and reviewers of the merge request to users and matches them
	 * against the given user by username, so any subset of the three roles can result.
	 */
	private static EnumSet<EMergeRequestUserRole> determineAssignedRoles(User user, MergeRequest mergeRequest,
																		 MelnevoUserAliasResolver userAliasResolver) {
		MergeRequestUserResolution mergeRequestUserResolution =
				userAliasResolver.resolveAllMergeRequestUsers(mergeRequest);
		String username = user.getUsername();
		EnumSet<EMergeRequestUserRole> roles = EnumSet.noneOf(EMergeRequestUserRole.class);
		// The resolved author may be null, so it is checked before its username is compared.
		if (mergeRequestUserResolution.resolvedAuthor() != null &&
				mergeRequestUserResolution.resolvedAuthor().getUsername().equals(username)) {
			roles.add(EMergeRequestUserRole.AUTHOR);
		}
		if (mergeRequestUserResolution.resolvedAssignees().stream().anyMatch(user1 -> user1.getUsername().equals(username))) {
			roles.add(EMergeRequestUserRole.ASSIGNEE);
		}
		if (mergeRequestUserResolution.resolvedReviewers().stream().anyMatch(user1 -> user1.getUsername().equals(username))) {
			roles.add(EMergeRequestUserRole.REVIEWER);
		}

		// An empty result is only logged; the caller still gets the empty set, and its role
		// intersection then drops the merge request.
		if (roles.isEmpty()) {
			LOGGER.error("Could not determine user role for {} in merge request {}", user, mergeRequest);
		}
		return roles;
	}

	/**
	 * Picks one role when the user holds several; e.g. {ASSIGNEE, REVIEWER} yields ASSIGNEE.
	 */
	private static EMergeRequestUserRole determineFinalRoleAssignment(Set<EMergeRequestUserRole> assignedRoles) {
		// Prefer author over assignee over reviewer if the user has several roles.
		CCSMAssert.isNotEmpty(assignedRoles, "assigned roles may not be empty for a recent merge request of a user");
		if (assignedRoles.contains(EMergeRequestUserRole.AUTHOR)) {
			return EMergeRequestUserRole.AUTHOR;
		}
		if (assignedRoles.contains(EMergeRequestUserRole.ASSIGNEE)) {
			return EMergeRequestUserRole.ASSIGNEE;
		}
		if (assignedRoles.contains(EMergeRequestUserRole.REVIEWER)) {
			return EMergeRequestUserRole.REVIEWER;
		}
		// With a non-empty set, one of the checks above returns first unless the set holds a role
		// other than the three checked.
		return assignedRoles.stream().findFirst().orElseThrow();
	}

	private static ExtendedMergeRequestWithProjectAndRole createExtendedMergeRequest(
			PublicProjectId projectId, String projectName, MergeRequest mergeRequest, VotingRecordIndex votingRecordIndex,
			MergeRequestDeltaIndex mergeRequestDeltaIndex, EMergeRequestUserRole role) throws StorageException {
		// The voting record is looked up by the source branch of the merge request, not by its
		// identifier, and the newest record for that branch is used.
		VotingRecord votingRecord = votingRecordIndex.getNewestRecordForBranch(mergeRequest.getSourceBranch());
		// When no delta is stored for the merge request, findingCounts is null, which the
		// constructor's nullable parameter allows.
		FindingChurnCount findingCounts =
				mergeRequestDeltaIndex.getDelta(mergeRequest.identifier)
						.map(delta -> new FindingChurnCount(delta.findingChurnList)).orElse(null);
		return new ExtendedMergeRequestWithProjectAndRole(mergeRequest, votingRecord, findingCounts, projectId,
				projectName, role);
	}

	/**
	 * Each role carries a readable name next to its constant; the annotation exports the enum for
	 * TypeScript.
	 */
	@ExportToTypeScript
	public enum EMergeRequestUserRole {
		AUTHOR("Author"), ASSIGNEE("Assignee"), REVIEWER("Reviewer");

		private final String displayName;

		EMergeRequestUserRole(String displayName) {
			this.displayName = displayName;
		}

		public String getDisplayName() {
			return displayName;
		}
	}

	/**
	 * Adds the owning project's id and name and the user's chosen role to a merge request entry,
	 * so results from many projects can be returned in one list; the JSON property names below are
	 * shared by the fields and the creator.
	 */
	public static class ExtendedMergeRequestWithProjectAndRole extends ExtendedMergeRequest {

		private static final long serialVersionUID = 1L;

		private static final String PROJECT_ID_PROPERTY = "projectId";
		@JsonProperty(PROJECT_ID_PROPERTY)
		private final PublicProjectId projectId;

		private static final String PROJECT_NAME_PROPERTY = "projectName";
		@JsonProperty(PROJECT_NAME_PROPERTY)
		private final String projectName;

		private static final String ROLE_PROPERTY = "role";
		@JsonProperty(ROLE_PROPERTY)
		private final EMergeRequestUserRole role;

		@JsonCreator
		public ExtendedMergeRequestWithProjectAndRole(
				@JsonProperty("mergeRequest") MergeRequest mergeRequest,
				@JsonProperty("votingRecord") VotingRecord votingRecord,
				@JsonProperty("findingCounts") @Nullable FindingChurnCount findingCounts,
				@JsonProperty(PROJECT_ID_PROPERTY) PublicProjectId projectId,
				@JsonProperty(PROJECT_NAME_PROPERTY) String projectName,
				@JsonProperty(ROLE_PROPERTY) EMergeRequestUserRole role) {
			super(mergeRequest, votingRecord, findingCounts);
			this.projectId = projectId;
			this.projectName = projectName;
			this.role = role;
		}

		public PublicProjectId getProjectId() {
			return projectId;
		}

		public String getProjectName() {
			return projectName;
		}

		public EMergeRequestUserRole getRole() {
			return role;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof ExtendedMergeRequestWithProjectAndRole that)) {
				return false;
			}

			// Project id, name and role are compared only after the inherited fields match, so two
			// entries are equal only if both parts agree.
			if (!super.equals(o)) {
				return false;
			}

			return Objects.equals(projectId, that.projectId) && Objects.equals(projectName, that.projectName)
					&& role == that.role;
		}

		@Override
		public int hashCode() {
			// Combines the inherited hash with the same three fields that equals compares, keeping
			// equal entries at equal hash codes.
			return Objects.hash(super.hashCode(), projectId, projectName, role);
		}
	}
}
