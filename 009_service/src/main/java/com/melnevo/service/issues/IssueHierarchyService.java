/*
 * Builds a tree around one issue. All its descendants are nested recursively beneath it, then that
 * subtree is wrapped in each ancestor up to the highest parent that can be found. Children are
 * determined via IssueUtils and loaded from the issue index, skipping null entries. Parents are
 * followed through parent IDs until an issue has none or the parent is missing from the index.
 * Only the outermost node carries pathToIssueOfInterest. An unknown issue ID gives a 404.
 */
package com.melnevo.service.issues;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.utils.IssueUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Service that provides the {@link IssueHierarchy} for requested issues.
 */
@Path("api/projects/{project}/issues/{issueId}/hierarchy")
public class IssueHierarchyService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Returns the respective {@link IssueHierarchy} for the given issue. */
	@GET
	@Operation(summary = "Get issue hierarchy", description = "Retrieves the respective issue hierarchy for the given issue.", tags = {
			"Issues"}, responses = @ApiResponse(responseCode = "404", description = "The issue with given ID could not be found."))
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public IssueHierarchy getIssueHierarchy(
			@Parameter(description = "ID of the issue to retrieve the hierarchy for. The format is the connector ID of the originating issue tracker/requirements management tool "
					+ "(as specified in the connector settings in the project configuration), followed by the separator '|', followed by the ID of the issue, "
					+ "as it is provided by the external issue tracker/requirements management tool. For example, an issue with the ID \"TS-123\" is imported using "
					+ "an issue tracker connector with the connector ID \"issues1\". The expected ID is then \"issues1|TS-123\".", schema = @Schema(type = "string")) @PathParam("issueId") MelnevoIssueId issueId)
			throws StorageException {
		IssueIndex issueIndex = openProjectIndex(IssueIndex.class, null);
		MelnevoIssue originatingIssue = issueIndex.getIssue(issueId);
		if (originatingIssue == null) {
			throw new NotFoundException("The issue with ID '" + issueId + "' could not be found!");
		}

		// The descendant subtree is built first, so the ancestor wrapping below only has to nest
		// it.
		IssueHierarchy childHierarchy = getIssueChildHierarchy(originatingIssue, issueIndex);
		return buildParentHierarchy(originatingIssue, issueIndex, childHierarchy);
	}

	private IssueHierarchy getIssueChildHierarchy(MelnevoIssue rootIssue, IssueIndex issueIndex)
			throws StorageException {
		return new IssueHierarchy(rootIssue, getChildrenOfIssuesRecursive(rootIssue, issueIndex));
	}

	/**
	 * We take the child hierarchy and successively place it in the parent hierarchy until we reach the root of the
	 * tree.
	 */
	private static IssueHierarchy buildParentHierarchy(MelnevoIssue originatingIssue, IssueIndex issueIndex,
													   IssueHierarchy issueHierarchy) throws StorageException {
		// parentHierarchy is ordered from the nearest parent up to the root. For issue C with
		// parent B, whose parent is A, it is [B, A]: the loop wraps C's tree in B, then A becomes
		// the root with children [B-tree] and path [B's id, A's id].
		List<MelnevoIssue> parentHierarchy = getParentHierarchy(originatingIssue, issueIndex);
		if (parentHierarchy.isEmpty()) {
			// Without parents the issue itself is the root, and pathToIssueOfInterest stays null.
			return issueHierarchy;
		}
		// place the issue children into the hierarchy and build the parent hierarchy
		for (MelnevoIssue parent : parentHierarchy.subList(0, parentHierarchy.size() - 1)) {
			// Each ancestor receives the previous tree as its only child, so siblings along the
			// ancestor chain are not included.
			issueHierarchy = new IssueHierarchy(parent, List.of(issueHierarchy));
		}

		// special handling for the last parent in order to save the path to the
		// issue that is of interest
		List<String> pathToIssue = parentHierarchy.stream()
				.map(issue -> issue.getId().getInternalId())
				.toList();

		// The path lists internal IDs from the nearest parent up to the root and excludes the
		// originating issue itself.
		return new IssueHierarchy(CollectionUtils.getLast(parentHierarchy), List.of(issueHierarchy), pathToIssue);
	}

	private static List<MelnevoIssue> getParentHierarchy(MelnevoIssue issue, IssueIndex issueIndex)
			throws StorageException {
		List<MelnevoIssue> parents = new ArrayList<>();

		MelnevoIssue current = issue;
		while (current.getParentId().isPresent()) {
			MelnevoIssueId parentId = current.getParentId().get();
			MelnevoIssue parent = issueIndex.getIssue(parentId);
			if (parent == null) {
				LOGGER.warn(
						"Did not find parent issue {} of issue {}. Maybe connection problems during issue retrieval occurred?",
						parentId, current.getId().getExternalId());
				// Stops at the first parent missing from the index, so the returned root is the
				// last ancestor that was found.
				break;
			}
			parents.add(parent);
			current = parent;
		}

		return parents;
	}

	private List<IssueHierarchy> getChildrenOfIssuesRecursive(MelnevoIssue issue, IssueIndex issueIndex)
			throws StorageException {
		LOGGER.debug("Retrieving children for issue: {}", issue);
		List<MelnevoIssueId> childrenIssueIds =
				IssueUtils.determineChildIssues(issue.getId(), getProjectStorageSystem(), getGlobalStorageSystem(),
						false);
		// Entries here may be null, which is why both the debug output and the mapping below
		// filter with Objects::nonNull.
		List<MelnevoIssue> childIssues = issueIndex.getIssues(childrenIssueIds);

		// The supplier lambda means the joined string is only built when debug logging is enabled.
		LOGGER.debug(() -> "-> Found child issues: " + String.join(", ",
				CollectionUtils.filterAndMap(childIssues, Objects::nonNull,
						child -> child.getId().getExternalId())));

		if (childIssues.isEmpty()) {
			return Collections.emptyList();
		}
		// Recurses once per child, so the depth of the recursion equals the depth of the child
		// tree, and each level performs its own index lookups.
		return CollectionUtils.filterAndMapWithException(childIssues, Objects::nonNull, child -> {
			MelnevoIssue childIssue = (MelnevoIssue) child;
			return new IssueHierarchy(childIssue, getChildrenOfIssuesRecursive(childIssue, issueIndex));
		});
	}

	/** Represents the hierarchy of an issue with all of its children and its parents */
	static class IssueHierarchy {

		/** Property of the issue id */
		private static final String ID_PROPERTY = "id";

		/** Property of the issue subject */
		private static final String SUBJECT_PROPERTY = "subject";

		/** Property of the child nodes in the issue hierarchy */
		private static final String CHILDREN_PROPERTY = "children";

		/** Property of the status of the current issue in the issue hierarchy */
		private static final String STATUS_PROPERTY = "status";

		/** Property marking the path to the issue of interest. */
		private static final String PATH_TO_ISSUE_OF_INTEREST_PROPERTY = "pathToIssueOfInterest";

		/**
		 * Left package-private, unlike the other fields.
		 */
		@JsonProperty(ID_PROPERTY)
		final MelnevoIssueId id;

		@JsonProperty(SUBJECT_PROPERTY)
		private final String subject;

		@JsonProperty(STATUS_PROPERTY)
		private final String status;

		/**
		 * Not final, unlike the other fields.
		 */
		@JsonProperty(CHILDREN_PROPERTY)
		private List<IssueHierarchy> children;

		/**
		 * Null on every node except the outermost one created with the ancestor path.
		 */
		@JsonProperty(PATH_TO_ISSUE_OF_INTEREST_PROPERTY)
		private final @Nullable
		List<String> pathToIssueOfInterest;

		/**
		 * Used for every node except the top of the parent chain, so it passes null for the path.
		 */
		private IssueHierarchy(MelnevoIssue issue, List<IssueHierarchy> children) {
			this(issue, children, null);
		}

		private IssueHierarchy(MelnevoIssue issue, List<IssueHierarchy> children,
							   @Nullable List<String> pathToIssueOfInterest) {
			this.id = issue.getId();
			this.subject = issue.getSubject();
			this.status = issue.getStatus();
			this.children = children;
			this.pathToIssueOfInterest = pathToIssueOfInterest;
		}

		/**
		 * Lets Jackson rebuild a hierarchy from JSON, taking every field directly instead of
		 * reading it from an issue.
		 */
		@JsonCreator
		public IssueHierarchy(@JsonProperty(ID_PROPERTY) MelnevoIssueId id,
							  @JsonProperty(SUBJECT_PROPERTY) String subject,
							  @JsonProperty(STATUS_PROPERTY) String status,
							  @JsonProperty(CHILDREN_PROPERTY) List<IssueHierarchy> children,
							  @JsonProperty(PATH_TO_ISSUE_OF_INTEREST_PROPERTY) @Nullable
							  List<String> pathToIssueOfInterest) {
			this.id = id;
			this.subject = subject;
			this.status = status;
			this.children = children;
			this.pathToIssueOfInterest = pathToIssueOfInterest;
		}
	}
}
