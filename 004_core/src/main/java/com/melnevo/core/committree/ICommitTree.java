package com.melnevo.core.committree;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Bundles information about the commit tree with access methods.
 */
@IndexValueClass
public interface ICommitTree extends Serializable {

	/**
	 * @return whether this node was already added to the tree.
	 */
	boolean nodeExists(CommitTreeRevision commitTreeRevision);

	/**
	 * @return all nodes of the tree
	 * @implNote The nodes are not guaranteed to be sorted in a specific order.
	 */
	List<? extends ICommitTreeNode> getAllNodes();

	/**
	 * Adds a new commit to the tree.
	 *
	 * @param injectedPreviousCommit fake {@link CommitDescriptor} for injected commits.
	 * @param discoveryTimestamp     timestamp when the node was added to the tree.
	 * @param errorHandler           callback if preconditions are not met.
	 * @return the added node
	 */
	ICommitTreeNode addNode(CommitTreeRevision commitTreeRevision, long timestamp,
							List<CommitTreeRevision> parentRevisions, Consumer<String> errorHandler,
							@Nullable CommitDescriptor injectedPreviousCommit, long discoveryTimestamp);

	/**
	 * Adds a new commit to the tree. Same as
	 * {@link #addNode(CommitTreeRevision, long, List, Consumer, CommitDescriptor, long)} with the current system time
	 * as {@code discoveryTimestamp}.
	 */
	default ICommitTreeNode addNode(CommitTreeRevision commitTreeRevision, long timestamp,
									List<CommitTreeRevision> parentRevisions, Consumer<String> errorHandler,
									@Nullable CommitDescriptor injectedPreviousCommit) {
		// The discovery timestamp is taken at the moment of this call, so two nodes added in one
		// walk can get different discovery times.
		return addNode(commitTreeRevision, timestamp, parentRevisions, errorHandler, injectedPreviousCommit,
				System.currentTimeMillis());
	}

	/**
	 * @see #addNode(CommitTreeRevision, long, List, Consumer, CommitDescriptor)
	 */
	default ICommitTreeNode addNode(CommitTreeRevision commitTreeRevision, long timestamp,
									List<CommitTreeRevision> parentRevisions, Consumer<String> errorHandler) {
		// Passing null for the injected previous commit means the node is added as a regular,
		// non-injected commit.
		return addNode(commitTreeRevision, timestamp, parentRevisions, errorHandler, null);
	}

	/**
	 * @see #addNode(CommitTreeRevision, long, List, Consumer, CommitDescriptor)
	 */
	default ICommitTreeNode addNode(CommitTreeRevision commitTreeRevision, long timestamp,
									List<CommitTreeRevision> parentRevisions) {
		// Without an error handler, a failed precondition goes to CCSMAssert.fail, so bad input
		// becomes an assertion failure instead of a reported message.
		return addNode(commitTreeRevision, timestamp, parentRevisions, CCSMAssert::fail, null);
	}

	/**
	 * Returns the revision of the latest contained commit for the given branch.
	 */
	Optional<String> getLatestContainedRevisionForBranch(String branchName);

	/**
	 * Returns the revision of the latest contained commit for the given node's branch.
	 */
	Optional<String> getLatestContainedRevisionForBranch(ICommitTreeNode node);

	/**
	 * Returns all branch names used in this commit tree.
	 *
	 * @implNote This includes extinct branches
	 */
	Set<String> getAllKnownBranchNames();

	/**
	 * @return true if the tree contains no nodes.
	 */
	boolean isEmpty();

	/**
	 * Finds the latest commit on an extinct or live branch before the given timestamp.
	 *
	 * @param branchName branch name, which may be an extinct branch.
	 */
	Optional<String> resolveLatestRevisionBefore(String branchName, long beforeTimestamp);

	/**
	 * @return node with the given format revision.
	 */
	@Nullable
	ICommitTreeNode getNodeByRevision(CommitTreeRevision commitTreeRevision);

	/**
	 * @return the unique node with the given format branch name and adjusted timestamp.
	 */
	ICommitTreeNode getNodeByBranchAndAdjustedTimestamp(String branchName, long adjustedTimestamp);

	/**
	 * Returns the names of all live branches.
	 *
	 * @implNote as all revisions of all branches are added to the commit tree (i.e. extinct branches) these will have
	 * to be excluded. For this, the list of live branches was introduced.
	 */
	UnmodifiableSet<String> getLiveBranchNames();

	/**
	 * @see #getLiveBranchNames()
	 */
	void setLiveBranchNames(Collection<String> liveBranchNames);

	/**
	 * @return whether the next node must be scheduled in order to avoid repo history read timeouts when processing a
	 * potentially long list of uncommitted, pending changes.
	 */
	boolean isForceExpansionPending();

	/**
	 * This fetches the commit tree as a formatted string for log messages.
	 * Keep in mind that this can be a large string, especially if you
	 * have a lot of uncommitted changes in your repository
	 */
	default String getCommitTreeDump() {
		// The whole dump is built in memory before it is returned; with many uncommitted changes
		// the string can be very large.
		StringWriter stringWriter = new StringWriter();
		// The PrintWriter is never closed or flushed here; this is fine because it writes straight
		// into the StringWriter without buffering.
		dumpCommitTree(new PrintWriter(stringWriter));
		return stringWriter.toString();
	}

	/**
	 * Each node is printed on one line, followed by one indented line per parent revision, so a
	 * node with no parents prints only its own line.
	 */
	private static void dumpTreeNode(ICommitTreeNode node, PrintWriter writer) {
		writer.println(node.getRevision() + " (state: " + node.getState() +
				", timestamp: " + node.getOriginalTimestamp() +
				", adjusted: " + node.getAdjustedTimestamp() +
				")");
		node.getParentRevisions().forEach(p -> writer.println("    " + p));
	}

	IChangeRetrieverCommitTree clone() throws CloneNotSupportedException;

	default void dumpCommitTree(PrintWriter writer) {
		// Nodes are sorted by original timestamp, with ties broken by branch name and null branch
		// names last, so the dump order is stable across calls even though getAllNodes has no
		// defined order.
		getAllNodes().stream().sorted(Comparator.comparingLong(ICommitTreeNode::getOriginalTimestamp)
						.thenComparing((n1) -> n1.getRevision().getBranchName(), Comparator.nullsLast(Comparator.naturalOrder())))
				.forEach((node) -> dumpTreeNode(node, writer));
	}
}
