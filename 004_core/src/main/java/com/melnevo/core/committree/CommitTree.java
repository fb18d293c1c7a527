package com.melnevo.core.committree;

import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.core.analysis.trigger.RollbackRequestedCommitDescriptor;
import com.melnevo.core.precommit.PreCommitUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serial;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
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
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The commit tree keeps track of all upstream revisions, as well as their scheduling state in our system.
 */
@IndexValueClass
public class CommitTree implements IChangeRetrieverCommitTree, Cloneable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Map to determine node associated with the given revision. */
	private Map<CommitTreeRevision, CommitTreeNode> nodesByRevision = new HashMap<>();
	/** Map to determine the latest contained node of each branch. */
	private Map<String, CommitTreeNode> latestContainedNodeByBranch = new HashMap<>();
	/** Map to determine node associated with the given adjusted revision. */
	private Map<CommitDescriptor, CommitTreeNode> nodesByAdjustedCommit = new HashMap<>();
	/** Time of last expansion. {@code 0} if never. */
	private long lastExpandedTimestampInMs = 0;
	/** The {@link CommitTreeIndex}. */
	private CommitTreeIndex commitTreeIndex;
	/** Names of all known branches that are considered "live". */
	private Set<String> liveBranchNames = new HashSet<>();

	private static final Logger LOGGER = LogManager.getLogger();

	CommitTree(CommitTreeIndex commitTreeIndex) {
		this.initAfterDeserialization(commitTreeIndex);
	}

	CommitTree(Map<CommitTreeRevision, CommitTreeNode> nodesByRevision,
					   Map<String, CommitTreeNode> latestContainedNodeByBranch,
					   Map<CommitDescriptor, CommitTreeNode> nodesByAdjustedCommit, long lastExpandedTimestampInMs,
					   CommitTreeIndex commitTreeIndex, Set<String> liveBranchNames) {
		// The public constructor only sets the index. The fields are then replaced with the given
		// collections, which are used as they are, without copying.
		this(commitTreeIndex);
		this.nodesByRevision = nodesByRevision;
		this.latestContainedNodeByBranch = latestContainedNodeByBranch;
		this.nodesByAdjustedCommit = nodesByAdjustedCommit;
		this.lastExpandedTimestampInMs = lastExpandedTimestampInMs;
		this.liveBranchNames = liveBranchNames;
	}

	void initAfterDeserialization(CommitTreeIndex commitTreeIndexParam) {
		commitTreeIndex = commitTreeIndexParam;
	}

	/** Returns {@code true} iff a node with given revision exists within this tree. */
	@Override
	public boolean nodeExists(CommitTreeRevision revision) {
		return nodesByRevision.get(revision) != null;
	}

	/**
	 * Returns an unmodifiable view on the set of names of the branches considered live.
	 */
	@Override
	public UnmodifiableSet<String> getLiveBranchNames() {
		return CollectionUtils.asUnmodifiable(liveBranchNames);
	}

	/** Sets the branch names that are considered live. Note that these names may have no associated {@link CommitTreeNode}s in this {@link CommitTree}. */
	@Override
	public void setLiveBranchNames(Collection<String> liveBranchNames) {
		this.liveBranchNames.clear();
		this.liveBranchNames.addAll(liveBranchNames);
	}

	/**
	 * Returns the node associated with the given adjusted commit or throws a {@link RepositoryNeedsRollbackException}.
	 */
	@Override
	public CommitTreeNode findScheduledNodeByAdjustedCommitDescriptor(CommitDescriptor commit)
			throws RepositoryNeedsRollbackException {
		// If the commit carries no rollback id, a fresh random one is used for the exception.
		return this.findScheduledNodeByAdjustedCommitDescriptor(commit,
				RollbackRequestedCommitDescriptor.getRollbackId(commit).orElseGet(UUID::randomUUID));
	}

	/**
	 * Returns the node associated with the given adjusted commit or throws a {@link RepositoryNeedsRollbackException}.
	 */
	public @NonNull CommitTreeNode findScheduledNodeByAdjustedCommitDescriptor(CommitDescriptor commit,
																			   UUID rollbackId) throws RepositoryNeedsRollbackException {
		CommitTreeNode node = nodesByAdjustedCommit.get(commit);
		if (node == null || node.getState() != ECommitTreeNodeState.SCHEDULED) {
			String error;
			if (node == null) {
				error = "Did not find scheduled revision for commit " + commit + " and also no dangling node!";
			} else {
				error = "Did not find scheduled revision for commit " + commit + ", but found node in state " +
						node.getState();
			}
			LOGGER.error(error);
			Map<String, Long> rollbackTo = new HashMap<>();
			// The rollback target is one millisecond before the commit. For example, a commit at
			// 5000 rolls its branch back to 4999, which removes that commit and everything after
			// it.
			rollbackTo.put(commit.getBranchName(), commit.getTimestamp() - 1);
			throw new RepositoryNeedsRollbackException(error + ". Rollback to " + commit, rollbackTo, rollbackId);
		}
		return node;
	}

	/** Returns a schedulable node or {@code null}. */
	@Override
	public CommitTreeNode getNextSchedulableNode() {
		for (CommitTreeNode node : nodesByRevision.values()) {
			if (node.isSchedulable()) {
				return node;
			}
		}
		return null;
	}

	/** Returns if any nodes are currently scheduled. */
	@Override
	public boolean hasScheduledNodes() {
		return nodesByRevision.values().stream().anyMatch(
				node -> node.getState() == ECommitTreeNodeState.SCHEDULED);
	}

	/** Returns {@code true} if any nodes can be scheduled. */
	@Override
	public boolean hasSchedulableNodes() {
		return getNextSchedulableNode() != null;
	}

	/**
	 * Extracts nodes that can be scheduled and updates their state accordingly. Commit descriptors instead of nodes
	 * are added to the given lists.
	 *
	 * @param schedulableCommits     if the given list is not <code>null</code> the schedulable commits will be added to the
	 *                               list
	 * @param schedulingAnnouncements commits which aren't schedulable yet but can be pre-announced are added to the
	 *                               given list
	 * @param skipOracle             skipOracle for detecting and skipping irrelevant commits
	 */
	@Override
	public void extractAndUpdateSchedulableCommits(List<CommitDescriptor> schedulableCommits,
												   List<CommitDescriptor> schedulingAnnouncements, Predicate<CommitTreeNode> skipOracle) {
		// Nodes are visited in timestamp order so that the results in both lists run from oldest
		// to newest. The adjusted timestamp is used when present, otherwise the original one.
		List<CommitTreeNode> sortedByTimestamp = CollectionUtils
				.sort(nodesByRevision.values(), Comparator.comparingLong(
						node -> node.getAdjustedTimestamp().orElse(node.getOriginalTimestamp())));

		for (CommitTreeNode node : sortedByTimestamp) {
			if (node.isSchedulable()) {
				// test whether this node can be skipped
				if (skipOracle.test(node)) {
					// Skipped nodes change state. Pre-announceable nodes that the oracle rejects
					// are only left out of the announcements.
					node.setSkipped();
					continue;
				}

				// If schedulableCommits is null, schedulable nodes keep their state, and only
				// skipping and announcing take effect.
				if(schedulableCommits != null) {
					node.setScheduled();
					List<CommitTreeNode> parents = node.getNonEmptyParents();
					ParentedCommitDescriptor parentedDescriptor = new ParentedCommitDescriptor(
							node.getAdjustedCommitDescriptor(),
							CollectionUtils.map(parents, CommitTreeNode::getAdjustedCommitDescriptor));
					schedulableCommits.add(parentedDescriptor);
				}
			} else if (node.isPreAnnounceable()) {
				if (skipOracle.test(node)) {
					continue;
				}
				schedulingAnnouncements.add(node.getAdjustedCommitDescriptor());
			}

		}
	}

	/** Persists this tree in the storage. */
	@Override
	public void persist() throws StorageException {
		commitTreeIndex.storeTree(this);
	}

	public Set<String> getKnownBranchNames() {
		return new HashSet<>(CollectionUtils.map(nodesByRevision.values(), CommitTreeNode::getBranchName));
	}

	/**
	 * Returns all nodes in the tree, including schedulable and non-schedulable nodes (the latter may include scheduled
	 * and rejected or processed ones), as a new list.
	 */
	@Override
	public List<CommitTreeNode> getAllNodes() {
		return new ArrayList<>(nodesByRevision.values());
	}

	@Override
	public List<CommitTreeNode> getAllRawNodes() {
		return getAllNodes();
	}

	@Override
	public ICommitTreeNode addNode(CommitTreeRevision revision, long timestamp,
								   List<CommitTreeRevision> parentRevisions, Consumer<String> errorHandler, CommitDescriptor injectedParent,
								   long commitDiscoveryTime) {
		// A duplicate revision is reported, but the code does not stop. The new node replaces the
		// old one in nodesByRevision.
		if (nodesByRevision.containsKey(revision)) {
			errorHandler.accept("Adding node already added: " + revision);
		}

		CommitTreeNode node = new CommitTreeNode(revision, timestamp, commitDiscoveryTime);
		for (CommitTreeRevision parentRevision : parentRevisions) {
			CommitTreeNode parent = nodesByRevision.get(parentRevision);
			// Unknown parents are reported and skipped, so the node is still added with only the
			// parents it could find.
			if (parent == null) {
				errorHandler.accept("Passed in unknown parent revision " + parentRevision);
				continue;
			}
			node.addParent(parent);
		}
		node.forceLatestFirstParent();
		if (injectedParent != null) {
			node.setInjectedParent(injectedParent);
		}

		node.adopt(this);
		CommitTreeRevision nodeRevision = node.getRevision();
		nodesByRevision.put(nodeRevision, node);

		String branchName = nodeRevision.getBranchName();
		CommitTreeNode latestNode = latestContainedNodeByBranch.get(branchName);
		if (latestNode != null) {
			CommitTreeRevision latestRevision = latestNode.getRevision();
			// A new node is expected to list the current branch head among its parents. If it does
			// not, only the error handler is told, and the node still becomes the new head.
			if (!node.getParentRevisions().contains(latestRevision)) {
				CommitTreeRevision latest = latestNode.getRevision();
				String message = buildBranchConsistencyWarningMessage(node, latest);
				errorHandler.accept(message);
			}
		}
		latestContainedNodeByBranch.put(branchName, node);
		return node;
	}

	private static String buildBranchConsistencyWarningMessage(CommitTreeNode node,
															   CommitTreeRevision latestRevision) {
		return "Added revision " + node.getRevision() + " should reference latest revision " + latestRevision
				+ " but does only reference " + node.getParentRevisions() + "!";
	}

	/**
	 * Resolves the latest node (by commit order) for the given branch. This doesn't mean it has the latest timestamp.
	 */
	public CommitTreeNode resolveLatestNodeForBranch(String branchName) {
		return latestContainedNodeByBranch.get(branchName);
	}

	@Override
	public ICommitTreeNode getNodeByBranchAndAdjustedTimestamp(String branchName, long timestamp) {
		return nodesByAdjustedCommit.get(new CommitDescriptor(branchName, timestamp));
	}

	/**
	 * Registers the node under its adjusted commit in the {@link CommitTree}'s index. Logs an error if the node's
	 * adjusted timestamp is earlier than that of a parent.
	 */
	void updateAdjustment(CommitTreeNode node) {
		CommitDescriptor adjustedCommitDescriptor = node.getAdjustedCommitDescriptor();
		// Every parent must already have an adjusted timestamp, otherwise an IllegalStateException
		// is thrown. A timestamp earlier than a parent's is only logged.
		for (CommitTreeNode parent : node.getParents()) {
			long adjustedTimestampOfParent = parent.getAdjustedTimestamp()
					.orElseThrow(() -> new IllegalStateException(
							"Cannot adjust a node with non-adjusted parent " + parent));
			if (adjustedCommitDescriptor.getTimestamp() < adjustedTimestampOfParent) {
				LOGGER.error(
						"{} is inconsistent, because its adjusted timestamp is earlier than the adjusted timestamp of the parent {}.",
						node, parent);
			}
		}

		nodesByAdjustedCommit.put(adjustedCommitDescriptor, node);
	}

	@Override
	public ICommitTreeNode getNodeByRevision(CommitTreeRevision commitTreeRevision) {
		return nodesByRevision.get(commitTreeRevision);
	}

	@Override
	public Optional<String> getLatestContainedRevisionForBranch(String branchName) {
		return Optional.ofNullable(latestContainedNodeByBranch.get(branchName))
				.map(node -> node.getRevision().getRevision());
	}

	@Override
	public Optional<String> getLatestContainedRevisionForBranch(ICommitTreeNode commitTreeNode) {
		return this.getLatestContainedRevisionForBranch(commitTreeNode.getBranchName());
	}

	@Override
	public Set<String> getAllKnownBranchNames() {
		return CollectionUtils.asUnmodifiable(latestContainedNodeByBranch.keySet());
	}

	@Override
	public boolean isEmpty() {
		// The tree counts as empty when no branch has a head node. That is the case exactly when
		// there are no nodes.
		return latestContainedNodeByBranch.isEmpty();
	}

	/** Rolls back the given branches to the given timestamps. */
	void performRollback(Map<String, Long> timestampByBranch) {
		if (timestampByBranch.isEmpty()) {
			return;
		}

		// partition into precommit and normal branches
		Map<Boolean, Map<String, Long>> timestampByBranchByPreCommitGrouping = timestampByBranch.entrySet().stream()
				.collect(Collectors.partitioningBy(
						entry -> PreCommitUtils.isPreCommitBranch(entry.getKey()),
						Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)
				));

		// apply rollback to precommit branches
		Map<String, Long> preCommitRollbacks = timestampByBranchByPreCommitGrouping.get(true);
		if (!preCommitRollbacks.isEmpty()) {
			applyPreCommitRollback(preCommitRollbacks.keySet());
		}

		// apply rollback to normal branches
		Map<String, Long> normalRollbacks = timestampByBranchByPreCommitGrouping.get(false);
		if (!normalRollbacks.isEmpty()) {
			applyNormalRollback(normalRollbacks);
		}
	}

	/**
	 * Applies rollback to precommit branches. Their nodes will be removed from the tree entirely.
	 */
	private void applyPreCommitRollback(Set<String> preCommitRollbackBranchNames) {
		// Precommit branches are dropped entirely from all three maps, whatever their timestamp.
		// No rebuild is needed because only whole branches disappear.
		nodesByRevision.keySet().removeIf(revision -> preCommitRollbackBranchNames.contains(revision.getBranchName()));
		preCommitRollbackBranchNames.forEach(latestContainedNodeByBranch::remove);
		nodesByAdjustedCommit.keySet().removeIf(commit -> preCommitRollbackBranchNames.contains(commit.getBranchName()));
	}

	/**
	 * Applies a rollback to "normal" branches. Removes nodes without adjusted timestamp and nodes whose adjusted
	 * timestamp lies after the rollback timestamp of their branch.
	 */
	private void applyNormalRollback(Map<String, Long> timestampByBranch) {
		Set<CommitTreeRevision> deletedRevisions = new HashSet<>();
		for (CommitTreeNode node : nodesByRevision.values()) {
			String branchName = node.getRevision().getBranchName();
			Long deletionTimestamp = timestampByBranch.get(branchName);
			if (containedInRollbackDeletion(
					node, deletionTimestamp, deletedRevisions
			)) {
				deletedRevisions.add(node.getRevision());
			}
		}

		nodesByRevision.keySet().removeAll(deletedRevisions);
		// Resetting to 0 makes isForceExpansionPending() true, so the tree is expanded again after
		// the rollback.
		lastExpandedTimestampInMs = 0L;
		rebuildDerivedDataStructures();
	}

	private static boolean containedInRollbackDeletion(CommitTreeNode node,
													   Long deletionTimestamp, Set<CommitTreeRevision> deletedRevisions) {
		// Nodes without an adjusted timestamp are always removed, even on branches that have no
		// rollback timestamp.
		if (node.getAdjustedTimestamp().isEmpty()) {
			return true;
		}
		// only if branch has a deletion timestamp:
		if (deletionTimestamp != null && node.getAdjustedTimestamp().getAsLong() > deletionTimestamp) {
			return true;
		}
		// This check relies on parents having been visited first. If a parent was already marked
		// deleted, its surviving child would be left dangling.
		for (CommitTreeRevision parentRevision : node.getParentRevisions()) {
			CCSMAssert.isFalse(
					deletedRevisions.contains(parentRevision),
					"Non-deleted node is not expected to have deleted parents!"
			);
		}
		return false;
	}

	/**
	 * Returns the latest upstream revision known in the Melnevo project belonging to the given branch and with an
	 * original timestamp which is at or before the given timestamp. If no such revision is known, this method returns
	 * an empty {@link Optional}.
	 */
	@Override
	public Optional<String> resolveLatestRevisionBefore(String branchName, long timestamp) {
		CommitTreeNode latestNode = resolveLatestNodeForBranch(branchName);
		if (latestNode == null) {
			// no upstream commit known for this branch
			return Optional.empty();
		}

		// A fast path: when the branch head is old enough, no scan is needed. Otherwise all nodes
		// of the branch are scanned.
		if (latestNode.getOriginalTimestamp() <= timestamp) {
			// our latest node meets the timestamp constraints, so lets just provide that
			return Optional.of(latestNode.getRevision().getRevision());
		}

		/*
		 * Note: We're not using getAdjustedTimestamp() here, because we need to compare against the branch-provided
		 * timestamp.
		 */
		return getAllNodes().stream()
				.filter(node -> node.getBranchName().equals(branchName)
						&& node.getOriginalTimestamp() <= timestamp)
				.max(Comparator.comparing(CommitTreeNode::getOriginalTimestamp))
				.map(node -> node.getRevision().getRevision());
	}

	/** Is the given adjusted commit currently scheduled? */
	public boolean hasScheduledAdjustedCommit(CommitDescriptor adjustedCommit) {
		CommitTreeNode node = nodesByAdjustedCommit.get(adjustedCommit);
		return node != null && node.getState() == ECommitTreeNodeState.SCHEDULED;
	}

	// --------------------------------------------------------------------------------
	// Serialization methods
	// --------------------------------------------------------------------------------

	private void writeObject(ObjectOutputStream out) throws IOException {
		Map<String, Integer> branchToIndex = writeBranchNames(out);
		List<CommitTreeNode> allNodes = new ArrayList<>(nodesByRevision.values());

		Map<CommitTreeRevision, Integer> revisionToIndex = new HashMap<>();
		out.writeInt(allNodes.size());
		for (int i = 0; i < allNodes.size(); i++) {
			CommitTreeNode node = allNodes.get(i);

			revisionToIndex.put(node.getRevision(), i);
			out.writeInt(branchToIndex.get(node.getRevision().getBranchName()));
			out.writeUTF(node.getRevision().getRevision());
			// The state is stored by ordinal, and readNodes maps it back through values().
			// Reordering or inserting constants in ECommitTreeNodeState changes the meaning of
			// stored trees.
			out.writeByte(node.getState().ordinal());
			out.writeLong(node.getOriginalTimestamp());
			// -1 marks "no adjusted timestamp". readNodes only sets an adjusted timestamp when the
			// value differs from -1, so a real adjusted timestamp of -1 would be lost on reload.
			out.writeLong(node.getAdjustedTimestamp().orElse(-1));
			out.writeLong(node.getDiscoveryTimestamp());
			out.writeObject(node.getInjectedParent());
		}

		// Parents are written in a second pass, after every node has an index. This lets
		// readObject resolve parent indices against the complete node list regardless of map
		// order.
		for (CommitTreeNode node : allNodes) {
			// The count comes from getParentRevisions() while the indices are written from
			// getParents(). readObject expects exactly that many indices, so both must have the
			// same size.
			out.writeInt(node.getParentRevisions().size());
			for (CommitTreeNode parent : node.getParents()) {
				out.writeInt(revisionToIndex.get(parent.getRevision()));
			}
		}

		out.writeInt(liveBranchNames.size());
		for (String liveBranchName : CollectionUtils.sort(liveBranchNames)) {
			out.writeInt(branchToIndex.get(liveBranchName));
		}

		out.writeLong(lastExpandedTimestampInMs);
	}

	private Map<String, Integer> writeBranchNames(ObjectOutputStream out) throws IOException {
		// Branch names are written once and nodes refer to them by index. Null names are filtered
		// out because writeUTF cannot write null. They are mapped to -1, which readNodes turns
		// back into a null branch name.
		List<String> branchNames = new ArrayList<>(CollectionUtils.unionSet(this.getKnownBranchNames(), liveBranchNames)).stream().filter(Objects::nonNull).toList();
		Map<String, Integer> branchToIndex = new HashMap<>();
		branchToIndex.put(null, -1);

		for (int i = 0; i < branchNames.size(); i++) {
			branchToIndex.put(branchNames.get(i), i);
		}

		out.writeInt(branchNames.size());
		for (String branchName : branchNames) {
			out.writeUTF(branchName);
		}

		return branchToIndex;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		List<String> branchNames = new ArrayList<>();
		int branchCount = in.readInt();
		for (int i = 0; i < branchCount; i++) {
			branchNames.add(in.readUTF());
		}

		/* Needs to be initialized here, otherwise it will be null during readNodes() */
		nodesByAdjustedCommit = new HashMap<>();
		latestContainedNodeByBranch = new HashMap<>();
		nodesByRevision = new HashMap<>();
		liveBranchNames = new HashSet<>();

		List<CommitTreeNode> allNodes = readNodes(in, branchNames);

		// The parent links are read in the same node order as they were written. Nodes are added
		// to nodesByRevision only once their parents are attached.
		for (CommitTreeNode node : allNodes) {
			int parentCount = in.readInt();
			for (int i = 0; i < parentCount; i++) {
				node.addParent(allNodes.get(in.readInt()));
			}
			nodesByRevision.put(node.getRevision(), node);
		}

		int liveBranchCount = in.readInt();
		for (int i = 0; i < liveBranchCount; i++) {
			liveBranchNames.add(branchNames.get(in.readInt()));
		}

		// Older serialized trees can end right after the live branch names. The timestamp is read
		// only when a full long remains, and otherwise it keeps its initial 0, which counts as
		// "never expanded" and forces an expansion.
		if (in.available() >= Long.BYTES) {
			lastExpandedTimestampInMs = in.readLong();
		}

		// The adjusted-commit index and the latest-node-per-branch map are not serialized. They
		// are recomputed here from the nodes and their parent links.
		rebuildDerivedDataStructures();
	}

	private List<CommitTreeNode> readNodes(ObjectInputStream in, List<String> branchNames)
			throws IOException, ClassNotFoundException {
		List<CommitTreeNode> allNodes = new ArrayList<>();

		int nodeCount = in.readInt();
		for (int i = 0; i < nodeCount; i++) {
			int branchNameIndex = in.readInt();
			String branchName = null;
			if (branchNameIndex >= 0) {
				branchName = branchNames.get(branchNameIndex);
			}

			String revision = in.readUTF();
			ECommitTreeNodeState state = ECommitTreeNodeState.values()[in.readByte()];
			long originalTimestamp = in.readLong();
			long adjustedTimestamp = in.readLong();
			long discoveryTimestamp = in.readLong();
			CommitDescriptor injectedParent = (CommitDescriptor) in.readObject();

			CommitTreeNode node = new CommitTreeNode(new CommitTreeRevision(revision, branchName), originalTimestamp,
					discoveryTimestamp);
			allNodes.add(node);
			node.adopt(this);

			if (adjustedTimestamp != -1) {
				node.setAdjustedTimestamp(adjustedTimestamp);
			}
			if (injectedParent != null) {
				node.setInjectedParent(injectedParent);
			}
			node.setStateUnchecked(state);
		}
		return allNodes;
	}

	private void rebuildDerivedDataStructures() {
		// Both derived maps are rebuilt from scratch from nodesByRevision. This runs after
		// deserialization and after a normal rollback.
		nodesByAdjustedCommit.clear();
		latestContainedNodeByBranch.clear();
		SetMap<CommitTreeNode, CommitTreeNode> childNodesByNode = new SetMap<>();
		Collection<CommitTreeNode> nodes = nodesByRevision.values();
		for (CommitTreeNode node : nodes) {
			if (node.getAdjustedTimestamp().isPresent()) {
				CCSMAssert.isTrue(node.getState() != ECommitTreeNodeState.UNPROCESSED,
						() -> "Encountered unprocessed node that has adjusted timestamp: " + node);
				nodesByAdjustedCommit.put(node.getAdjustedCommitDescriptor(), node);
			}
			node.getParents().forEach(parent -> childNodesByNode.add(parent, node));
		}
		for (CommitTreeNode node : nodes) {
			Set<CommitTreeNode> children = childNodesByNode.getCollectionOrEmpty(node);
			updateLatestContainedNode(node, children);
		}
	}

	/**
	 * A node is a branch head candidate only if none of its children lies on the same branch. If
	 * several candidates remain, the one with the later adjusted timestamp wins, falling back to
	 * the original timestamp. On a tie the node seen first is kept.
	 */
	private void updateLatestContainedNode(CommitTreeNode node, Set<CommitTreeNode> children) {
		String branchName = node.getBranchName();
		for (CommitTreeNode child : children) {
			if (branchName.equals(child.getBranchName())) {
				return;
			}
		}
		latestContainedNodeByBranch.merge(branchName, node, (currentLatestNode, newNode) -> {
			long currentNodeTimestamp = currentLatestNode.getAdjustedTimestamp()
					.orElse(currentLatestNode.getOriginalTimestamp());
			long newNodeTimestamp = newNode.getAdjustedTimestamp().orElse(newNode.getOriginalTimestamp());
			if (currentNodeTimestamp < newNodeTimestamp) {
				return newNode;
			} else {
				return currentLatestNode;
			}
		});
	}

	@Override
	public void setLastExpanded(long expansionTimestamp) {
		lastExpandedTimestampInMs = expansionTimestamp;
	}

	@Override
	public void resetLastExpandedTimestamp() {
		lastExpandedTimestampInMs = 0L;
	}

	@Override
	public boolean wasExpandedWithinTimespan(int timespanSeconds) {
		// A timestamp of 0 or less means never expanded, so the tree never counts as recently
		// expanded.
		if (lastExpandedTimestampInMs <= 0) {
			return false;
		}
		return Instant.ofEpochMilli(lastExpandedTimestampInMs).plus(timespanSeconds, ChronoUnit.SECONDS).isAfter(Instant.now());
	}

	@Override
	public boolean isForceExpansionPending() {
		return lastExpandedTimestampInMs <= 0;
	}

	@Override
	public CommitTree clone() throws CloneNotSupportedException {
		// super.clone() is called only for its CloneNotSupportedException check, and its result is
		// discarded. The copies made here are immutable maps and sets, so calls that modify the
		// clone, such as setLiveBranchNames or addNode, throw an exception. The nodes themselves
		// are shared with this tree.
		super.clone();
		return new CommitTree(
				Map.copyOf(nodesByRevision),
				Map.copyOf(latestContainedNodeByBranch),
				Map.copyOf(nodesByAdjustedCommit),
				lastExpandedTimestampInMs,
				commitTreeIndex,
				Set.copyOf(liveBranchNames)
		);
	}
}
