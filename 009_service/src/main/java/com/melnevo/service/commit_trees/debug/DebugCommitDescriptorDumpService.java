package com.melnevo.service.commit_trees.debug;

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
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/** Returns the debug data. */
@Path("api/projects/{project}/commit-trees/debug/commit-descriptors")
public class DebugCommitDescriptorDumpService extends DebugDumpServiceBase {

	/** Prefix for parent lines. */
	private static final String PARENT_LINE_PREFIX = "    ";

	/** Description for the xdot parameter. */
	private static final String XDOT_PARAMETER_DESCRIPTION =
			"If the xdot parameter is true, the service returns commit descriptors as an xdot graph. " +
			"Otherwise it returns a plain text.";

	/** Returns the debug data. */
	@GET
	@Operation(summary = "Get commit descriptors", description = "Returns commit descriptors for a project.",
			tags = "Debugging")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces(MediaType.TEXT_PLAIN)
	public String getDumpCommitDescriptor(
			@Parameter(description = XDOT_PARAMETER_DESCRIPTION) @QueryParam(XDOT_PARAMETER) boolean isXdotGraph)
			throws StorageException {
		// The flag is stored on the instance because generateDump takes only the writer.
		this.xdotGraph = isXdotGraph;
		return super.getDebugDumpResults();
	}

	@Override
	protected void generateDump(PrintWriter writer) throws StorageException {
		// All commits of the project are loaded at once, whatever the output format.
		List<ParentedCommitDescriptor> commits = openCommitDescriptorIndex().getAllCommits();
		if (xdotGraph) {
			generateXdotGraph(writer, commits);
		} else {
			dumpCommits(commits, writer);
		}
	}

	/** Writes the commit descriptor data to the specified {@link PrintWriter}. */
	public static void dumpCommits(List<ParentedCommitDescriptor> commits, PrintWriter writer) {
		// Sorted by the natural order of the descriptors so the text output is stable between
		// calls.
		commits.stream().sorted().forEach(commit -> dumpCommit(commit, writer));
	}

	/** Creates an xdot graph from the commit descriptor parents. */
	private static void generateXdotGraph(PrintWriter writer, List<ParentedCommitDescriptor> commits) {
		// A set drops duplicate edges, but its iteration order is unspecified, so the edge lines
		// may come out in any order.
		Set<String> edges = new HashSet<>();
		commits.forEach(node -> addEdges(edges, node));
		// Output is in the graph language read by xdot; descriptors are quoted because their text
		// can hold characters not valid in bare identifiers.
		writer.println("digraph {");
		for (String edge : edges) {
			writer.println(edge);
		}
		writer.println("}");
	}

	/** Adds the edges between the parents and the given commit, if the given commit has any parent. */
	private static void addEdges(Set<String> edges, ParentedCommitDescriptor commit) {
		for (CommitDescriptor parent : commit.getParentCommits()) {
			// Edges run from parent to child, e.g. "P" -> "C" for commit C with parent P; a commit
			// without parents adds nothing and does not show up as a node.
			edges.add("\"" + parent + "\" -> \"" + commit.getCommit() + "\"");
		}
	}

	/**
	 * Writes the given commit descriptor to the {@link PrintWriter}. It adds the parents, if the given commit
	 * descriptor has any.
	 */
	private static void dumpCommit(ParentedCommitDescriptor commit, PrintWriter writer) {
		// The commit on its own line, each parent below it indented by four spaces.
		writer.println(commit.getCommit());
		commit.getParentCommits().forEach(parent -> writer.println(PARENT_LINE_PREFIX + parent));
	}

}
