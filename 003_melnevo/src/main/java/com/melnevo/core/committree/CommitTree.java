package com.melnevo.core.committree;

import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.core.precommit.PreCommitUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * In-memory representation of a source control history containing all revisions, their timestamps and their
 * parent-child relationships.
 */
// @formatter:off
@IndexValueClass
public class CommitTree implements IChangeRetrieverCommitTree {

	private static final long serialVersionUID = 1L;

	/** All nodes by their revision. */
	private Map<CommitTreeRevision, CommitTreeNode> nodesByRevision = new HashMap<>();

	/** The latest contained node for each branch. Allows for quick lookup of which revisions are known. */
	private Map<String, CommitTreeNode> latestContainedNodeByBranch = new HashMap<>();

	/**
	 * Mapping used to quickly look up the {@link CommitTreeNode} for a commit descriptor with adjusted timestamp.
	 *
	 * @see CommitTreeNode#getCommitDescriptorWithAdjustedTimestamp()
	 * @see CommitTreeNode#getAdjustedTimestamp()
	 */
	private Map<CommitDescriptor, CommitTreeNode> nodesByAdjustedCommit = new HashMap<>();

	/** The names of all known branches that have not been removed. */
	private Set<String> liveBranchNames = new HashSet<>();

	private static final Logger LOGGER = LogManager.getLogger();

	/** Creates an empty tree. */
	CommitTree() {
	}

	/** Constructor used by {@link CommitTreeCloneHelper}. */
	CommitTree(Map<CommitTreeRevision, CommitTreeNode> nodesByRevision,
			Map<String, CommitTreeNode> latestContainedNodeByBranch,
			Map<CommitDescriptor, CommitTreeNode> nodesByAdjustedCommit, Set<String> liveBranchNames) {
		this.nodesByRevision = nodesByRevision;
		this.latestContainedNodeByBranch = latestContainedNodeByBranch;
		this.nodesByAdjustedCommit = nodesByAdjustedCommit;
		this.liveBranchNames = liveBranchNames;
	}

	@Override
	public boolean nodeExists(CommitTreeRevision revision) {
		return nodesByRevision.get(revision) != null;
	}

	@Override
	public UnmodifiableSet<String> getLiveBranchNames() {
		return CollectionUtils.asUnmodifiable(liveBranchNames);
	}

	@Override
	public void setLiveBranchNames(Collection<String> branchNames) {
		liveBranchNames.clear();
		liveBranchNames.addAll(branchNames);
	}

	@Override
	public CommitTreeNode findScheduledNodeByAdjustedCommitDescriptor(
			CommitDescriptor commit, @Nullable UUID rollbackId)
			throws RepositoryNeedsRollbackException {

		CommitTreeNode node = nodesByAdjustedCommit.get(commit);
		if (node != null && node.getState() == ECommitTreeNodeState.SCHEDULED) {
			return node;
		}
		String error;
		if (node == null) {
			error = "Did not find scheduled revision for commit " + commit + " and also no dangling node!";
		} else {
			error = "Did not find scheduled revision for commit " + commit + ", but found node in state " + node
					.getState();
		}
		LOGGER.error(error);

		Map<String, Long> rollbackTo = new HashMap<>();
		// Rolling back to one millisecond before the commit makes the rollback remove the commit
		// itself, since rollback only deletes nodes with a timestamp strictly later.
		rollbackTo.put(commit.getBranchName(), commit.getTimestamp() - 1);
		throw new RepositoryNeedsRollbackException(error + ". Rollback to " + commit, rollbackTo, rollbackId);
	}

	@Override
	public CommitTreeNode getNextSchedulableNode() {
		// Returns the first schedulable node in HashMap iteration order, not the oldest.
		for (CommitTreeNode value : nodesByRevision.values()) {
			if (value.isSchedulable()) {
				return value;
			}
		}
		return null;
	}

	@Override
	public boolean hasScheduledNodes() {
		return nodesByRevision.values().stream().anyMatch(n -> n.getState() == ECommitTreeNodeState.SCHEDULED);
	}

	@Override
	public boolean hasSchedulableNodes() {
		return getNextSchedulableNode() != null;
	}

	@Override
	public CommitSchedulingResult extractAndUpdateSchedulableCommits(Predicate<CommitTreeNode> skipOracle) {
		List<CommitTreeNode> schedulableNodes = new ArrayList<>();
		List<CommitDescriptor> schedulingAnnouncements = new ArrayList<>();
		List<CommitSchedulingResult.SkippedCommit> skippedCommits = new ArrayList<>();

		// Processed in adjusted time order, falling back to the original timestamp, so scheduled
		// nodes and announcements come out oldest first.
		List<CommitTreeNode> sortedByTimestamp = CollectionUtils.sort(nodesByRevision.values(),
				Comparator.comparingLong(node -> node.getAdjustedTimestamp().orElse(node.getOriginalTimestamp())));

		for (CommitTreeNode node : sortedByTimestamp) {
			if (!node.isSchedulable()) {
				// Non-schedulable nodes are only announced in advance, never scheduled or skipped
				// here; the oracle may therefore be called for them too.
				if (node.isPreAnnounceable() && !skipOracle.test(node)) {
					schedulingAnnouncements.add(node.getCommitDescriptorWithAdjustedTimestamp());
				}
				continue;
			}

			if (skipOracle.test(node)) {
				node.setSkipped();
				skippedCommits.add(new CommitSchedulingResult.SkippedCommit(
						node.getRevision().getRevision(), node.getCommitDescriptorWithAdjustedTimestamp()));
				continue;
			}

			node.setScheduled();
			schedulableNodes.add(node);
		}

		return new CommitSchedulingResult(schedulableNodes, schedulingAnnouncements, skippedCommits);
	}

	/** Returns a copy of all nodes as a list. */
	@Override
	public List<CommitTreeNode> getAllNodes() {
		return new ArrayList<>(nodesByRevision.values());
	}

	/** For this implementation, the same as {@link #getAllNodes()}. */
	@Override
	public List<CommitTreeNode> getAllRawNodes() {
		return getAllNodes();
	}

	@Override
	public CommitTreeNode addNode(NodeData nodeData) {
		return (CommitTreeNode) IChangeRetrieverCommitTree.super.addNode(nodeData);
	}

	/**
	 * Adds a node with the given revision, timestamps and parents. Duplicate nodes, unknown parents and nodes that do
	 * not reference the latest node of their branch are reported to the given error handler.
	 */
	@Override
	public CommitTreeNode addNode(NodeData nodeData, Consumer<String> errorHandler) {
		CommitTreeRevision revision = nodeData.revision();
		// A duplicate is only reported; the new node still replaces the existing entry in
		// nodesByRevision.
		if (nodesByRevision.containsKey(revision)) {
			errorHandler.accept("Adding node already added: " + revision);
		}

		CommitTreeNode node = new CommitTreeNode(revision, nodeData.timestamp(),
				nodeData.commitDiscoveryTime(), nodeData.requiredRevision());
		// Unknown parents are reported and left out, so the node is added with the parents that
		// are known.
		for (CommitTreeRevision parentRevision : nodeData.parentRevisions()) {
			CommitTreeNode parent = nodesByRevision.get(parentRevision);
			if (parent == null) {
				errorHandler.accept("Passed in unknown parent revision " + parentRevision);
				continue;
			}
			node.addParent(parent);
		}
		// Runs after all parents are added, since it reorders the complete parent list.
		node.forceLatestFirstParent();

		if (nodeData.injectedParent() != null) {
			node.setInjectedParent(nodeData.injectedParent());
		}

		node.adopt(this);
		CommitTreeRevision nodeRevision = node.getRevision();
		nodesByRevision.put(nodeRevision, node);
		String branchName = nodeRevision.getBranchName();
		// Looked up before the branch head is overwritten below; the new node always becomes the
		// head even when it does not reference the previous head.
		CommitTreeNode latestNode = resolveLatestNodeForBranch(branchName);
		if (latestNode != null) {
			CommitTreeRevision latestRevision = latestNode.getRevision();
			if (!node.getParentRevisions().contains(latestRevision)) {
				CommitTreeRevision latest = latestNode.getRevision();
				String message = buildBranchConsistencyWarningMessage(node, latest);
				errorHandler.accept(message);
			}
		}
		latestContainedNodeByBranch.put(branchName, node);
		return node;
	}

	@Override
	public void removeUnprocessedNodes() {
		Set<CommitTreeRevision> unprocessedRevisions = nodesByRevision.values().stream()
				.filter(n -> n.getState() == ECommitTreeNodeState.UNPROCESSED)
				.map(CommitTreeNode::getRevision)
				.collect(Collectors.toSet());
		deleteRevisions(unprocessedRevisions);
	}

	private static String buildBranchConsistencyWarningMessage(CommitTreeNode node, CommitTreeRevision latestRevision) {
		return "Added revision " + node.getRevision() + " should reference latest revision " + latestRevision
				+ " but does only reference "
				+ node.getParentRevisions() + "!";
	}

	/** Get the latest node for the given branch. May return null, if there is no such node. */
	private CommitTreeNode resolveLatestNodeForBranch(String branchName) {
		return latestContainedNodeByBranch.get(branchName);
	}

	@Override
	public CommitTreeNode getNodeByBranchAndAdjustedTimestamp(String branchName, long timestamp) {
		return nodesByAdjustedCommit.get(new CommitDescriptor(branchName, timestamp));
	}

	/**
	 * Registers the given node in {@link #nodesByAdjustedCommit}. Logs an error if the adjusted timestamp of the node
	 * is earlier than that of any parent.
	 *
	 * @throws IllegalStateException iff any parent node does not have an adjusted timestamp.
	 */
	/* package */ void updateAdjustment(CommitTreeNode node) {
		CommitDescriptor adjustedCommitDescriptor = node.getCommitDescriptorWithAdjustedTimestamp();
		for (CommitTreeNode parent : node.getParents()) {
			long adjustedTimestampOfParent = parent.getAdjustedTimestamp()
					.orElseThrow(() -> new IllegalStateException("Cannot adjust a node with non-adjusted parent " + parent));

			// Only logged; the node is still registered under its adjusted commit.
			if (adjustedCommitDescriptor.getTimestamp() < adjustedTimestampOfParent) {
				LOGGER.error("{} is inconsistent, because its adjusted timestamp is earlier than the adjusted timestamp of the parent {}.", node, parent);
			}
		}
		// An existing entry with the same branch and adjusted timestamp is replaced by this node.
		nodesByAdjustedCommit.put(adjustedCommitDescriptor, node);
	}

	/** Returns the node for the given revision or null if it is not contained. */
	@Override
	public CommitTreeNode getNodeByRevision(CommitTreeRevision commitTreeRevision) {
		return nodesByRevision.get(commitTreeRevision);
	}

	@Override
	public Optional<String> getLatestContainedRevisionForBranch(String branchName) {
		return Optional.ofNullable(latestContainedNodeByBranch.get(branchName))
				.map(node -> node.getRevision().getRevision());
	}

	@Override
	public Optional<String> getLatestContainedRevisionForBranch(ICommitTreeNode commitTreeNode) {
		return getLatestContainedRevisionForBranch(commitTreeNode.getBranchName());
	}

	@Override
	public Set<String> getAllKnownBranchNames() {
		return CollectionUtils.asUnmodifiable(latestContainedNodeByBranch.keySet());
	}

	@Override
	public boolean isEmpty() {
		// Emptiness is judged by branch heads; after a rebuild every non-empty node set has at
		// least one head.
		return latestContainedNodeByBranch.isEmpty();
	}

	/**
	 * Performs a rollback on this tree. Pre-commit branches are removed completely, other branches are rolled back to
	 * the given timestamp.
	 *
	 * @param timestampByBranch Map of branch name onto the corresponding timestamp to roll back to.
	 */
	/* package */ void performRollback(Map<String, Long> timestampByBranch) {
		// An empty map leaves the tree untouched, including unadjusted nodes that a normal
		// rollback would otherwise remove.
		if (timestampByBranch.isEmpty()) {
			return;
		}

		Map<Boolean, Map<String, Long>> timestampByBranchByPreCommitGrouping = timestampByBranch.entrySet().stream()
				.collect(Collectors.partitioningBy(entry -> PreCommitUtils.isPreCommitBranch(entry.getKey()),
						Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));

		Map<String, Long> preCommitRollbacks = timestampByBranchByPreCommitGrouping.get(true);
		if (!preCommitRollbacks.isEmpty()) {
			applyPreCommitRollback(preCommitRollbacks.keySet());
		}

		Map<String, Long> normalRollbacks = timestampByBranchByPreCommitGrouping.get(false);
		if (!normalRollbacks.isEmpty()) {
			applyNormalRollback(normalRollbacks);
		}
	}

	private void applyPreCommitRollback(Set<String> preCommitRollbackBranchNames) {
		// Pre-commit branches are dropped as a whole regardless of timestamp, and without the
		// sanity check or rebuild used by normal rollback.
		nodesByRevision.keySet().removeIf(it -> preCommitRollbackBranchNames.contains(it.getBranchName()));
		preCommitRollbackBranchNames.forEach(latestContainedNodeByBranch::remove);
		nodesByAdjustedCommit.keySet()
				.removeIf(it -> preCommitRollbackBranchNames.contains(it.getBranchName()));
	}

	private void applyNormalRollback(Map<String, Long> timestampByBranch) {
		Set<CommitTreeRevision> deletedRevisions = new HashSet<>();

		for (CommitTreeNode node : nodesByRevision.values()) {
			String branchName = node.getRevision().getBranchName();
			Long deletionTimestamp = timestampByBranch.get(branchName);
			// Make sure that no unadjusted nodes remain in the tree
			if (containedInRollbackDeletion(node, deletionTimestamp)) {
				deletedRevisions.add(node.getRevision());
			}
		}

		deleteRevisions(deletedRevisions);
	}

	private void deleteRevisions(Set<CommitTreeRevision> deletedRevisions) {
		// Runs before removal so that no remaining node is left pointing at a deleted parent;
		// deleting a node therefore requires deleting all its descendants too.
		sanityCheckDeletedRevisions(deletedRevisions);

		nodesByRevision.keySet().removeAll(deletedRevisions);

		rebuildDerivedDataStructures();
	}

	private void sanityCheckDeletedRevisions(Set<CommitTreeRevision> deletedRevisions) {
		for (CommitTreeNode node : nodesByRevision.values()) {
			CommitTreeRevision revision = node.getRevision();
			if (deletedRevisions.contains(revision)) {
				// Deleted nodes themselves can have any other deleted or non-deleted parents
				continue;
			}

			for (CommitTreeRevision parentRevision : node.getParentRevisions()) {
				CCSMAssert.isFalse(deletedRevisions.contains(parentRevision),
						() -> "Non-deleted node (%s) is not expected to have deleted parent: %s".formatted(node.getRevision(), parentRevision.getRevision()));
			}
		}
	}

	/**
	 * Determines whether a node should be removed by a rollback. A rollback removes commits on a branch _after_ the
	 * given timestamp. Nodes without adjusted timestamp are always removed.
	 */
	private static boolean containedInRollbackDeletion(CommitTreeNode node, Long deletionTimestamp) {
		// Unadjusted nodes are removed on every branch, whether or not the branch has a rollback
		// timestamp.
		if (node.getAdjustedTimestamp().isEmpty()) {
			return true;
		}

		// Strictly after the timestamp, so a node exactly at the rollback timestamp is kept; a
		// null timestamp means the branch is not rolled back.
		return deletionTimestamp != null && node.getAdjustedTimestamp().getAsLong() > deletionTimestamp;
	}

	@Override
	public Optional<String> resolveLatestRevisionBefore(String branchName, long timestamp) {
		CommitTreeNode latestNode = resolveLatestNodeForBranch(branchName);
		if (latestNode == null) {
			return Optional.empty();
		}
		// Fast path: if the branch head is not newer than the timestamp, it is the answer;
		// otherwise all nodes of the branch are scanned by original timestamp.
		if (latestNode.getOriginalTimestamp() <= timestamp) {
			return Optional.of(latestNode.getRevision().getRevision());
		}
		return getAllNodes().stream()
				.filter(node -> node.getBranchName().equals(branchName)
						&& node.getOriginalTimestamp() <= timestamp)
				.max(Comparator.comparing(CommitTreeNode::getOriginalTimestamp))
				.map(node -> node.getRevision().getRevision());
	}

	/**
	 * Checks if a node with the given adjusted commit exists and is currently scheduled.
	 *
	 * @param adjustedCommit the commit for which the node should be checked.
	 * @return true if a scheduled node exists, false otherwise.
	 */
	public boolean hasScheduledAdjustedCommit(CommitDescriptor adjustedCommit) {
		CommitTreeNode node = nodesByAdjustedCommit.get(adjustedCommit);
		return node != null && node.getState() == ECommitTreeNodeState.SCHEDULED;
	}

	/**
	 * Writes the CommitTree
	 * <p>
	 * <dl><dt>Int:</dt><dd>count of branch names</dd>
	 * <dt>repeated {@link String} UTF:</dt><dd>branch names (known and live branches)</dd>
	 * <dt>Int:</dt><dd>count of nodes</dd>
	 * <dt>repeated int:</dt><dd>branch index, where -1 = no branch</dd>
	 * <dt>repeated {@link String} UTF:</dt><dd>revision</dd>
	 * <dt>repeated Byte:</dt><dd>node state</dd>
	 * <dt>repeated long:</dt><dd>original timestamp</dd>
	 * <dt>repeated long:</dt><dd>adjusted timestamp (-1 if not present)</dd>
	 * <dt>repeated long:</dt><dd>discovery timestamp</dd>
	 * <dt>repeated object:</dt><dd>{@link CommitDescriptor} injectedParent (or null for none)</dd>
	 * <dt>repeated String:</dt><dd>requiredRevision</dd>
	 * <dt>repeated Int:</dt><dd>(repeated) parent count</dd>
	 * <dt>(repeated) { repeated int }:</dt><dd>internal node indices of parents</dd>
	 * <dt>Int:</dt><dd>count of {@link #liveBranchNames}</dd>
	 * <dt>repeated int:</dt><dd>branch name indices of {@link #liveBranchNames}</dd>
	 * </dl>
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		Map<String, Integer> branchToIndex = writeBranchNames(out);

		var allNodes = new ArrayList<>(nodesByRevision.values());
		var revisionToIndex = new HashMap<CommitTreeRevision, Integer>();
		out.writeInt(allNodes.size());
		for (int i = 0; i < allNodes.size(); i++) {
			var node = allNodes.get(i);
			revisionToIndex.put(node.getRevision(), i);
			// The branch index must come from writeBranchNames, which maps a null branch to -1;
			// readNodes turns any negative index back into a null branch.
			out.writeInt(branchToIndex.get(node.getRevision().getBranchName()));
			out.writeUTF(node.getRevision().getRevision());
			// Stored as one byte holding the ordinal, so reordering or inserting constants in
			// ECommitTreeNodeState changes the meaning of persisted trees, and more than 127
			// constants would not round-trip through readByte.
			out.writeByte(node.getState().ordinal());
			out.writeLong(node.getOriginalTimestamp());
			// -1 marks an absent adjusted timestamp, so a real adjusted timestamp of -1 would be
			// read back as absent.
			out.writeLong(node.getAdjustedTimestamp().orElse(-1L));
			out.writeLong(node.getDiscoveryTimestamp());
			out.writeObject(node.getInjectedParent());
			out.writeObject(node.getRequiredRevision());
		}

		// Parents are written only after every node has an index, because a parent may appear
		// later in allNodes than its child; readObject likewise creates all nodes before linking
		// parents.
		for (var node : allNodes) {
			// The count comes from getParentRevisions while the indices come from getParents, so
			// both must have the same size or the stream loses alignment on read.
			out.writeInt(node.getParentRevisions().size());
			for (var parent : node.getParents()) {
				out.writeInt(revisionToIndex.get(parent.getRevision()));
			}
		}

		out.writeInt(liveBranchNames.size());
		// Sorting makes the order of live branch indices independent of HashSet iteration order;
		// readObject only adds them to a set, so the order carries no meaning.
		for (var liveBranchName : CollectionUtils.sort(liveBranchNames)) {
			out.writeInt(branchToIndex.get(liveBranchName));
		}
	}

	/** See {@link #writeObject(ObjectOutputStream)}. */
	private Map<String, Integer> writeBranchNames(ObjectOutputStream out) throws IOException {
		// Union of known and live branch names, because a live branch may have no node yet and a
		// known branch may no longer be live; both sets are indexed by position in this list.
		List<String> branchNames = CollectionUtils.unionSet(getAllKnownBranchNames(), liveBranchNames).stream()
				.filter(Objects::nonNull).toList();
		var branchToIndex = new HashMap<String, Integer>();
		// null branches = "no branch"
		branchToIndex.put(null, -1);
		for (int i = 0; i < branchNames.size(); i++) {
			branchToIndex.put(branchNames.get(i), i);
		}
		out.writeInt(branchNames.size());
		for (var branchName : branchNames) {
			out.writeUTF(branchName);
		}
		return branchToIndex;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		var branchNames = new ArrayList<String>();
		var branchCount = in.readInt();
		for (int i = 0; i < branchCount; i++) {
			branchNames.add(in.readUTF());
		}

		// Fields are reassigned because default deserialization is not used, so field initializers
		// are not applied and the maps would otherwise be null.
		nodesByAdjustedCommit = new HashMap<>();
		latestContainedNodeByBranch = new HashMap<>();
		nodesByRevision = new HashMap<>();
		liveBranchNames = new HashSet<>();

		List<CommitTreeNode> allNodes = readNodes(in, branchNames);
		for (CommitTreeNode node : allNodes) {
			var parentCount = in.readInt();
			for (int i = 0; i < parentCount; i++) {
				node.addParent(allNodes.get(in.readInt()));
			}
			nodesByRevision.put(node.getRevision(), node);
		}

		var liveBranchCount = in.readInt();
		for (int i = 0; i < liveBranchCount; i++) {
			liveBranchNames.add(branchNames.get(in.readInt()));
		}

		// nodesByAdjustedCommit and latestContainedNodeByBranch are not persisted; they are
		// recomputed from the nodes and their parent links.
		rebuildDerivedDataStructures();
	}

	private List<CommitTreeNode> readNodes(ObjectInputStream in, List<String> branchNames)
			throws IOException, ClassNotFoundException {
		var allNodes = new ArrayList<CommitTreeNode>();
		var nodeCount = in.readInt();
		for (int i = 0; i < nodeCount; i++) {
			var branchNameIndex = in.readInt();
			String branchName = null;
			if (branchNameIndex >= 0) {
				branchName = branchNames.get(branchNameIndex);
			}
			var revision = in.readUTF();
			var state = ECommitTreeNodeState.values()[in.readByte()];
			var originalTimestamp = in.readLong();
			var adjustedTimestamp = in.readLong();
			var discoveryTimestamp = in.readLong();
			var injectedParent = (CommitDescriptor) in.readObject();
			var requiredRevision = (String) in.readObject();

			var node = new CommitTreeNode(new CommitTreeRevision(revision, branchName), originalTimestamp,
					discoveryTimestamp, requiredRevision);
			allNodes.add(node);
			// Adopted before setAdjustedTimestamp and setInjectedParent, since those setters may
			// rely on the owning tree.
			node.adopt(this);
			if (adjustedTimestamp != -1) {
				node.setAdjustedTimestamp(adjustedTimestamp);
			}
			if (injectedParent != null) {
				node.setInjectedParent(injectedParent);
			}
			// Set last and unchecked, because the persisted state need not be reachable through
			// the normal state transitions from a fresh node.
			node.setStateUnchecked(state);
		}
		return allNodes;
	}

	/**
	 * Derives the lookup maps from nodesByRevision only; call after any change to the node set so
	 * they never point at removed nodes.
	 */
	private void rebuildDerivedDataStructures() {
		nodesByAdjustedCommit.clear();
		latestContainedNodeByBranch.clear();

		var childNodesByNode = new SetMap<CommitTreeNode, CommitTreeNode>();
		var nodes = nodesByRevision.values();
		for (var node : nodes) {
			if (node.getAdjustedTimestamp().isPresent()) {
				CCSMAssert.isTrue(node.getState() != ECommitTreeNodeState.UNPROCESSED,
						() -> "Encountered unprocessed node that has adjusted timestamp: " + node);
				nodesByAdjustedCommit.put(node.getCommitDescriptorWithAdjustedTimestamp(), node);
			}
			node.getParents().forEach(parent -> childNodesByNode.add(parent, node));
		}

		// Needs the complete child map from the first loop, so the two loops cannot be merged.
		for (var node : nodes) {
			Set<CommitTreeNode> children = (Set<CommitTreeNode>) childNodesByNode.getCollectionOrEmpty(node);
			updateLatestContainedNode(node, children);
		}
	}

	/**
	 * A node is a branch head candidate only if no child is on the same branch; among several
	 * candidates, for example heads at 100 and 200, the one with the later timestamp (200) wins,
	 * using the adjusted timestamp where present and the original one otherwise.
	 */
	private void updateLatestContainedNode(CommitTreeNode node, Set<CommitTreeNode> children) {
		String branchName = node.getBranchName();
		for (CommitTreeNode child : children) {
			// Compared with the node's branch name as receiver, so a node without branch name
			// would fail here.
			if (branchName.equals(child.getBranchName())) {
				return;
			}
		}
		latestContainedNodeByBranch.merge(branchName, node, (currentLatestNode, newNode) -> {
			long currentNodeTimestamp = currentLatestNode
					.getAdjustedTimestamp()
					.orElse(currentLatestNode.getOriginalTimestamp());
			long newNodeTimestamp = newNode
					.getAdjustedTimestamp()
					.orElse(newNode.getOriginalTimestamp());
			if (currentNodeTimestamp < newNodeTimestamp) {
				return newNode;
			} else {
				return currentLatestNode;
			}
		});
	}

	@Override
	public CommitTree deepAnonymizedCopy(Function<String, String> branchNameAnonymizer) {
		return CommitTreeCloneHelper.deepCopy(nodesByRevision, latestContainedNodeByBranch,
				nodesByAdjustedCommit, liveBranchNames, branchNameAnonymizer);
	}
}
// @formatter:on
