package com.melnevo.service.commit_trees.debug;

import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.ICommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.base.debug.DebugDumpServiceBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Returns the debug data. */
@Path("api/projects/{project}/commit-trees/debug/commit-tree")
public class DebugCommitTreeDumpService extends DebugDumpServiceBase {

	/** Description for the xdot parameter. */
	private static final String XDOT_PARAMETER_DESCRIPTION =
			"If the xdot parameter is true, the service returns the commit trees as an xdot graph. " +
			"Otherwise it returns a plain text.";

	/** Description of the repository id query parameter. */
	private static final String REPOSITORY_ID_PARAMETER_DESCRIPTION =
			"When provided will only dump the commit trees for the given repository, instead of all repository trees.";
	/** Name of the repository id query parameter. */
	private static final String REPOSITORY_ID_PARAMETER_NAME = "repository-id";

	/** Repository id found in the request. */
	private String repositoryId = null;

	/** Returns the debug data. */
	@GET
	@Operation(summary = "Get commit trees", description = "Returns the commit trees for a project.",
			tags = "Debugging")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces(MediaType.TEXT_PLAIN)
	public String getDumpCommitTree(
			@Parameter(description = XDOT_PARAMETER_DESCRIPTION) @QueryParam(XDOT_PARAMETER) boolean isXdotGraph,
			@Parameter(description = REPOSITORY_ID_PARAMETER_DESCRIPTION) @QueryParam(REPOSITORY_ID_PARAMETER_NAME) String repositoryId)
			throws StorageException {
		// Both query values are kept on the instance because generateDump only receives the
		// writer.
		this.xdotGraph = isXdotGraph;
		this.repositoryId = repositoryId;
		return super.getDebugDumpResults();
	}

	@Override
	protected void generateDump(PrintWriter writer) throws StorageException {
		// Delegates to the static variant so CommitTreeDebugDumper can produce the same output
		// without a service instance.
		generateDump(getProjectStorageSystem(), xdotGraph, writer, repositoryId);
	}

	/** Generate the debug dump from the given store. */
	public static void generateDump(ProjectStorageSystem projectStorageSystem, boolean xdotGraph, PrintWriter writer,
									String repositoryId)
			throws StorageException {
		CommitTreeIndex.listCommitTrees(projectStorageSystem).forEach((storeName, commitTree) -> {
			// Substring match, so a repository id that is part of another store's name selects
			// that store too; a null or empty id keeps all trees.
			if (!StringUtils.isEmpty(repositoryId) && !storeName.contains(repositoryId)) {
				return;
			}

			// Each tree gives its own graph or section, so several trees produce several
			// consecutive digraph blocks.
			if (xdotGraph) {
				dumpXdotCommitTree(writer, commitTree, storeName);
			} else {
				dumpCommitTree(writer, commitTree, storeName);
			}
		});
	}

	/** Writes the given commit tree as an xdot graph named after the store. */
	private static void dumpXdotCommitTree(PrintWriter writer, ICommitTree tree, String storeName) {
		// Duplicate edges collapse in the set; the edge order in the output is unspecified.
		Set<String> edges = new HashSet<>();
		for (ICommitTreeNode node : tree.getAllNodes()) {
			addEdges(edges, node);
		}
		// Naming the graph after the store tells trees apart when several are written.
		writer.println("digraph \"" + storeName + "\" {");
		for (String edge : edges) {
			writer.println(edge);
		}
		writer.println("}");
	}

	/** Adds the edges from each parent to the given node. */
	private static void addEdges(Set<String> edges, ICommitTreeNode node) {
		for (ICommitTreeNode parent : node.getParents()) {
			// Nodes are labelled by their string form; a node with no parents and no children gets
			// no edge and is missing from the graph.
			edges.add("\"" + parent + "\" -> \"" + node + "\"");
		}
	}

	/**
	 * Writes a textual representation of the given commit tree, preceded by a header with the store name.
	 *
	 * @param writer A {@link PrintWriter} where the debug data should be written to.
	 * @param tree   The commit tree whose data will be dumped.
	 */
	private static void dumpCommitTree(PrintWriter writer, ICommitTree tree, String storeName) {
		// The header marks where one tree ends and the next begins in the plain text output.
		writer.println("Commit Tree for Index " + storeName);
		writer.println("========================");
		writer.println();
		tree.dumpCommitTree(writer);
		writer.println();
	}
}
