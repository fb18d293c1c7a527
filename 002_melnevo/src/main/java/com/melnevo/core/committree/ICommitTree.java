package com.melnevo.core.committree;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Stores information about knowledge of the commits of a repository as well as all latest contained revisions on all
 * known branches.
 */
@IndexValueClass
public interface ICommitTree extends Serializable {

	/**
	 * Checks if a revision exists in the tree.
	 */
	boolean nodeExists(CommitTreeRevision revision);

	/**
	 * Returns all nodes in the commit tree.
	 */
	List<? extends ICommitTreeNode> getAllNodes();

	/**
	 * Find the latest contained revision for the given branch and returns it.
	 *
	 * @return the latest contained revision for the given branch or empty if none is contained.
	 */
	Optional<String> getLatestContainedRevisionForBranch(String branchName);

	/**
	 * Find the latest contained revision for the branch of the given {@link ICommitTreeNode} and returns it.
	 */
	Optional<String> getLatestContainedRevisionForBranch(ICommitTreeNode commitTreeNode);

	/**
	 * Returns all branch names of the tree.
	 */
	Set<String> getAllKnownBranchNames();

	/**
	 * Returns true, iff the commit tree does not contain any revisions.
	 */
	boolean isEmpty();

	/**
	 * Resolves the latest revision on the given branch before the given timestamp.
	 *
	 * @return the resolved revision or empty if there is none.
	 */
	Optional<String> resolveLatestRevisionBefore(String branchName, long timestamp);

	/**
	 * Returns the node in the tree corresponding to the given revision or null if the revision does not exist in the
	 * tree.
	 */
	@Nullable
	ICommitTreeNode getNodeByRevision(CommitTreeRevision commitTreeRevision);

	/**
	 * Returns the commit tree node corresponding to a commit on the given branch with the given timestamp or null if no
	 * such commit exists.
	 */
	@Nullable
	ICommitTreeNode getNodeByBranchAndAdjustedTimestamp(String branchName, long timestamp);


	/**
	 * Returns the names of all branches that are "live".
	 */
	UnmodifiableSet<String> getLiveBranchNames();


	/**
	 * Returns a dump of the commit tree. Useful for debugging.
	 */
	default String getCommitTreeDump() {
		StringWriter stringWriter = new StringWriter();
		dumpCommitTree(new PrintWriter(stringWriter));
		return stringWriter.toString();
	}

	/**
	 * Writes a dump of the commit tree using the given print writer. Useful for debugging.
	 */
	default void dumpCommitTree(PrintWriter writer) {
		// Nodes are ordered by original timestamp and then by branch name, with null branch names
		// last, so the dump order is deterministic when timestamps tie.
		getAllNodes().stream().sorted(
				Comparator.comparingLong(ICommitTreeNode::getOriginalTimestamp)
						.thenComparing(
								node -> node.getRevision().getBranchName(),
								Comparator.nullsLast(Comparator.naturalOrder())
						)
		).forEach(node -> dumpTreeNode(node, writer));
	}

	private static void dumpTreeNode(ICommitTreeNode node, PrintWriter writer) {
		writer.println(
				node.getRevision() +
						" (state: " + node.getState() +
						", timestamp: " + node.getOriginalTimestamp() +
						", adjusted: " + node.getAdjustedTimestamp() + ")"
		);
		// Each parent is printed indented under its child, one per line.
		for (CommitTreeRevision parent : node.getParentRevisions()) {
			writer.println("    " + parent);
		}
	}

}
