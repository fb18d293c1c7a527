/*
 * Serves a flat JSON list of the nodes in a project's commit trees, optionally limited to one
 * repository. Each node becomes a CommitTreeNodeData, and the nodes of all kept trees are merged
 * into one list sorted by that data's commit descriptor, built from branch and adjusted timestamp.
 */
package com.melnevo.service.commit_trees.debug;

import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Returns the debug data, without the commit tree information. */
@Path("api/projects/{project}/commit-trees/debug/nodes")
public class CommitTreeNodesService extends ApiBase {

	/** Description of the repository id query parameter. */
	private static final String REPOSITORY_ID_PARAMETER_DESCRIPTION =
			"When provided will only dump the commit tree for the given repository, instead of all repository trees.";

	/** Name of the repository id query parameter. */
	private static final String REPOSITORY_ID_PARAMETER_NAME = "repository-id";

	/** Suffix given to commit trees. */
	private static final String COMMIT_TREE_SUFFIX = "-commit-tree";

	/** Returns the debug data. */
	@GET
	@Operation(summary = "Get commit trees",
			description = "Returns the commit tree data for a project. It excludes the nodes from the detailed " +
					"commit tree. Use the debug/commit-tree service to get the full detailed information.",
			tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.APPLICATION_JSON)
	public List<CommitTreeNodeData> getDumpCommitTreeNodes(
			@Parameter(description = REPOSITORY_ID_PARAMETER_DESCRIPTION) @QueryParam(REPOSITORY_ID_PARAMETER_NAME) String repositoryId)
			throws StorageException {
		List<CommitTreeNodeData> result = new ArrayList<>();
		CommitTreeIndex.listCommitTrees(getProjectStorageSystem()).forEach((storeName, commitTree) -> {
			// The store name must equal the id plus "-commit-tree" exactly, unlike the commit-tree
			// dump service, which accepts any name containing the id. For example, "repo1" matches
			// "repo1-commit-tree" but not "repo10-commit-tree". A null or empty id keeps every
			// tree, and an unknown id gives an empty list.
			if (!StringUtils.isEmpty(repositoryId) && !storeName.equals(repositoryId + COMMIT_TREE_SUFFIX)) {
				// This only returns from the lambda, so the remaining trees are still visited.
				return;
			}
			result.addAll(CollectionUtils.map(commitTree.getAllNodes(), CommitTreeNodeData::new));
		});
		// The list is sorted after every tree has been collected, so nodes from different trees
		// are interleaved in one order. Reversed puts the descriptors that compare greatest first.
		// Nodes without an adjusted timestamp carry -1 in their descriptor.
		result.sort(Comparator.comparing((CommitTreeNodeData a) -> a.commit).reversed());
		return result;
	}
}
