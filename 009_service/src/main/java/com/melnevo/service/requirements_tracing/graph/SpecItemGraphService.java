/*
 * Serves a REST endpoint that runs a spec item query at a resolved commit and returns the hits as
 * a SpecItemGraph. Before building the graph, it assembles a role renaming map from the default
 * link roles and, when the project has a Polarion connector, from that connector's included work
 * item link roles. Each hit found in the history index becomes a node. Its links become edges only
 * when the linked item is also a hit, so no edge points to an item outside the query result.
 */
package com.melnevo.service.requirements_tracing.graph;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ERequirementsManagementTool;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.index.requirements_tracing.index.PolarionWorkItemLinkRoleIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndexAggregation;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.issues.QueryServiceBase;
import com.melnevo.wia.EDefaultSpecItemLinkRole;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssueId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

@Path("api/projects/{project}/spec-items/graph")
public class SpecItemGraphService extends QueryServiceBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@GET
	@Operation(summary = "Get spec item graph",
			description = "Retrieves a graph representation of the performed spec item query.",
			tags = "Specification Items"
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public SpecItemGraph getSpecItemGraph(
			@PathParam("project") PublicProjectId projectId,
			@Parameter(
					description = "Issue query",
					required = true,
					allowEmptyValue = true
			) @QueryParam("query") String query,
			@QueryParam("t") @Parameter(
					description = "This parameter can be used to pass a timestamp giving the time (in milliseconds "
							+ "since 1970) for which the data should be provided. This can optionally be prefixed by "
							+ "the name of the branch, followed by a colon."
			) UnresolvedCommitDescriptor unresolvedCommit
	) throws StorageException {
		// The resolved commit fixes the point in history used both for the query and for the item
		// lookups below.
		CommitDescriptor resolvedCommit = resolve(unresolvedCommit);

		SpecItemHistoryIndexAggregation historyIndexAggregation = SpecItemHistoryIndexAggregation.of(
				getProjectStorageSystem(), resolvedCommit);

		// The query yields internal ids. Collecting them into a set drops duplicates and lets
		// addLinkToGraph test membership.
		Set<MelnevoIssueId> specItemIds = performQueryNowWithErrorHandling(query,
				(IKeyedObjectIndex) historyIndexAggregation, StoredQueryIndex.EStoredQueryType.SPEC_ITEM
		).stream().map(MelnevoIssueId::fromInternalId).collect(Collectors.toSet());

		SpecItemGraph specItemGraph = new SpecItemGraph(getMergedLinkRoles(projectId));

		for (MelnevoIssueId specItemId : specItemIds) {
			SpecItem specItem = historyIndexAggregation.getById(specItemId);
			// When getById finds no item for an id, that id gets no node and contributes no links
			// of its own.
			if (specItem == null) {
				continue;
			}
			specItemGraph.addNode(specItem);
			addLinksToGraph(specItemGraph, specItem, specItemIds);
		}

		return specItemGraph;
	}

	private Map<String, String> getMergedLinkRoles(PublicProjectId projectId) throws StorageException {
		Map<String, String> mergedLinkRoles = new HashMap<>();

		// Map each default link role and its opposite onto the merged link role name
		for (EDefaultSpecItemLinkRole defaultSpecItemLinkRole : EDefaultSpecItemLinkRole.values()) {
			mergedLinkRoles.put(defaultSpecItemLinkRole.getLinkRoleName(),
					defaultSpecItemLinkRole.getMergedLinkRoleName()
			);
			mergedLinkRoles.put(defaultSpecItemLinkRole.getOppositeLinkRoleName(),
					defaultSpecItemLinkRole.getMergedLinkRoleName()
			);
		}

		ProjectConfiguration projectConfiguration = ProjectUtils.retrieveProjectConfig(projectId, getIndexLayer());

		// Only the first connector whose type equals the Polarion readable name is used; any
		// further ones are ignored.
		ConnectorConfiguration polarionConnector = projectConfiguration.getConnectors().stream()
				.filter(connectorConfiguration -> connectorConfiguration.getType()
						.equals(ERequirementsManagementTool.POLARION.getReadableName())).findFirst().orElse(null);

		if (polarionConnector != null) {
			// putAll runs after the defaults are filled in, so a Polarion role with the same name
			// as a default role overrides the default's merged name.
			mergedLinkRoles.putAll(getMergedLinkRolesFromPolarionConnector(polarionConnector));
		}

		return mergedLinkRoles;
	}

	/**
	 * Reads the link roles of the connector's Polarion project from the global index, and gives a
	 * mapping only to roles named in the connector's included roles option.
	 */
	private Map<String, String> getMergedLinkRolesFromPolarionConnector(ConnectorConfiguration polarionConnector)
			throws StorageException {
		PolarionWorkItemLinkRoleIndex workItemLinkRoleIndex = openGlobalIndex(PolarionWorkItemLinkRoleIndex.class);
		List<PolarionWorkItemLinkRole> linkRoles = workItemLinkRoleIndex.getWorkItemLinkRoles(
				polarionConnector.getOptionValue("Project ID"));

		// An option value "verifies, is verified by" splits into "verifies" and " is verified by",
		// and strip turns the latter into "is verified by".
		Set<String> includedLinkRoles = new HashSet<>();
		// Convert the comma separated list into a proper list
		List.of(polarionConnector
						.getOptionValue("Included work item link roles")
						.split(","))
				.forEach(roleName -> includedLinkRoles.add(roleName.strip()));

		Map<String, String> mergedLinkRoles = new HashMap<>();
		for (PolarionWorkItemLinkRole linkRole : linkRoles) {
			CCSMAssert.isNotNull(linkRole.getName());
			CCSMAssert.isNotNull(linkRole.getOppositeName());
			// For example, with the pair "verifies"/"is verified by" both included, each name maps
			// to "verifies/is verified by", so links in either direction share one group and
			// dedupe as one.
			if (includedLinkRoles.containsAll(List.of(linkRole.getName(), linkRole.getOppositeName()))) {
				// If the whole pair (role and opposite role) is included -> merge them
				String mergedLinkRole = linkRole.getName() + "/" + linkRole.getOppositeName();
				mergedLinkRoles.put(linkRole.getName(), mergedLinkRole);
				mergedLinkRoles.put(linkRole.getOppositeName(), mergedLinkRole);
			} else {
				// If only one side is included, only that name maps to itself. The other side gets
				// no entry here, so addLink keeps it unchanged unless a default role maps it. A
				// pair with neither side included is left out entirely.
				if (includedLinkRoles.contains(linkRole.getName())) {
					mergedLinkRoles.put(linkRole.getName(), linkRole.getName());
				} else if (includedLinkRoles.contains(linkRole.getOppositeName())) {
					mergedLinkRoles.put(linkRole.getOppositeName(), linkRole.getOppositeName());
				}
			}
		}
		return mergedLinkRoles;
	}

	private static void addLinksToGraph(SpecItemGraph specItemGraph, SpecItem specItem,
										Set<MelnevoIssueId> specItemIds) {
		// linkRoles and linkedSpecItems are walked together, each role paired with the id list at
		// the same position. Every id in that list yields a link from this item under that role.
		List<String> linkRoles = specItem.getLinkRoles();
		List<List<MelnevoIssueId>> linkedSpecItems = specItem.getLinkedSpecItems();
		CollectionUtils.forEach(linkRoles, linkedSpecItems, (linkRole, linkedSpecItemIds) -> linkedSpecItemIds
				.forEach(linkedSpecItemId -> addLinkToGraph(specItemGraph, specItemIds, specItem.getId(),
						linkedSpecItemId, linkRole)));

		// If no link roles are available, but a parent is set, add the parent links.
		if (linkRoles.isEmpty() && specItem.getParentId().isPresent()) {
			LOGGER.info("No link roles available, but a parent for " + specItem.getId().getExternalId());
			// The additional parents are listed first and the main parent last. Each yields a link
			// under the default PARENT role name, which addLink may then rename through the merged
			// role map.
			List<MelnevoIssueId> parentSpecItemIds = new ArrayList<>(specItem.getAdditionalParents());
			parentSpecItemIds.add(specItem.getParentId().get());
			parentSpecItemIds.forEach(parentSpecItemId -> addLinkToGraph(
					specItemGraph,
					specItemIds,
					specItem.getId(),
					parentSpecItemId,
					EDefaultSpecItemLinkRole.PARENT.getLinkRoleName()
			));
		}
	}

	private static void addLinkToGraph(SpecItemGraph specItemGraph, Set<MelnevoIssueId> specItemIds,
									   MelnevoIssueId specItemId, MelnevoIssueId linkedSpecItemId, String linkRole) {
		// A link is kept only when its linked end is one of the query hits. Links to items outside
		// the result are dropped.
		if (specItemIds.contains(linkedSpecItemId)) {
			specItemGraph.addLink(specItemId, linkedSpecItemId, linkRole);
		}
	}

}
