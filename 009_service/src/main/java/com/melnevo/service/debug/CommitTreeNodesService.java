package com.melnevo.service.debug;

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

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Debug service exposing the commit tree nodes stored in the {@link CommitTreeIndex} as JSON.
 */
@Path("api/projects/{project}/debug/commit-tree-nodes")
public class CommitTreeNodesService extends ApiBase {

	private static final String REPOSITORY_ID_PARAMETER_DESCRIPTION =
			"When provided will only dump the commit tree for " + "the given repository, instead of all repository " +
					"trees.";
	private static final String REPOSITORY_ID_PARAMETER_NAME = "repository-id";
	private static final String COMMIT_TREE_SUFFIX = "-commit-tree";

	/**
	 * @param repositoryId if provided, only the commit tree for the given repository is returned (otherwise all
	 *                     repositories that have a commit tree in the index are included)
	 * @return all commit tree nodes for the given project, sorted by their commit in descending order
	 */
	@GET
	@Operation(summary = "Get commit trees",
			description = "Returns the commit tree data for a project. It excludes the nodes from the detailed "
					+ "commit tree. Use the debug/commit-tree service to get the full detailed information.",
			tags = { "Debugging"
			})
	@RequiresGlobalPermission({ EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES
	})
	@Produces("application/json")
	public List<CommitTreeNodeData> getDumpCommitTreeNodes(
			@QueryParam(REPOSITORY_ID_PARAMETER_NAME) @Parameter(description = REPOSITORY_ID_PARAMETER_DESCRIPTION) String repositoryId)
			throws StorageException {
		List<CommitTreeNodeData> result = new ArrayList<>();
		CommitTreeIndex.listCommitTrees(getProjectStorageSystem()).forEach((storeName, commitTree) -> {
			// Store names are matched as the repository ID plus "-commit-tree"; for example,
			// repository "repo1" matches store "repo1-commit-tree". A null or empty ID includes
			// every tree.
			if (!StringUtils.isEmpty(repositoryId) && !storeName.equals(repositoryId + COMMIT_TREE_SUFFIX)) {
				return;
			}
			result.addAll(CollectionUtils.map(commitTree.getAllNodes(), CommitTreeNodeData::new));
		});

		// Sorted by commit descriptor with the newest first. Nodes that lack an adjusted timestamp
		// use -1 and therefore end up last for their branch.
		result.sort(Comparator.comparing((CommitTreeNodeData a) -> a.commit).reversed());
		return result;

	}

}
