package com.melnevo.core.committree;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.jspecify.annotations.NullMarked;

/** Helper class for cloning an {@link CommitTree} and anonymizing all revisions in the process. */
@NullMarked
class CommitTreeCloneHelper {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** We apply this function to all branch names. */
	private final Function<String, String> branchNameAnonymizer;

	/**
	 * A map of anonymized commit tree nodes by their anonymized revisions. For further copying, we need the anonymized
	 * nodes.
	 */
	private final Map<CommitTreeRevision, CommitTreeNode> anonymizedNodesByAnonymizedRevision = new HashMap<>();

	/**
	 * A map of anonymized revisions by their original revisions. This is necessary, because getting the anonymized tree
	 * node means getting its anonymized revision and then the anonymized tree node from {@link
	 * #anonymizedNodesByAnonymizedRevision}.
	 */
	private final Map<CommitTreeRevision, CommitTreeRevision> anonymizedRevisionsByOriginalRevision = new HashMap<>();

	private final UnmodifiableMap<CommitTreeRevision, CommitTreeNode> nodesByRevision;
	private final UnmodifiableMap<String, CommitTreeNode> latestContainedNodeByBranch;
	private final UnmodifiableMap<CommitDescriptor, CommitTreeNode> nodesByAdjustedCommit;
	private final UnmodifiableSet<String> liveBranchNames;

	/**
	 * You should call {@link #deepCopy} instead.
	 */
	private CommitTreeCloneHelper(Map<CommitTreeRevision, CommitTreeNode> nodesByRevision,
								  Map<String, CommitTreeNode> latestContainedNodeByBranch,
								  Map<CommitDescriptor, CommitTreeNode> nodesByAdjustedCommit,
								  Set<String> liveBranchNames,
								  Function<String, String> branchNameAnonymizer) {
		this.nodesByRevision = CollectionUtils.asUnmodifiable(nodesByRevision);
		this.latestContainedNodeByBranch = CollectionUtils.asUnmodifiable(latestContainedNodeByBranch);
		this.nodesByAdjustedCommit = CollectionUtils.asUnmodifiable(nodesByAdjustedCommit);
		this.liveBranchNames = CollectionUtils.asUnmodifiable(liveBranchNames);
		this.branchNameAnonymizer = branchNameAnonymizer;
	}

	/**
	 * Creates a deep copy of the given state of a {@link CommitTree} on a new {@link CommitTreeIndex} and anonymizes all
	 * branches in the process using the given {@link #branchNameAnonymizer}.
	 */
	public static CommitTree deepCopy(Map<CommitTreeRevision, CommitTreeNode> nodesByRevision,
									  Map<String, CommitTreeNode> latestContainedNodeByBranch,
									  Map<CommitDescriptor, CommitTreeNode> nodesByAdjustedCommit,
									  Set<String> liveBranchNames,
									  Function<String, String> branchNameAnonymizer) {
		return new CommitTreeCloneHelper(
				nodesByRevision,
				latestContainedNodeByBranch,
				nodesByAdjustedCommit,
				liveBranchNames,
				branchNameAnonymizer
		).deepCopyInternal();
	}

	/**
	 * Creates a deep copy of the given commit tree and anonymizes all branches in the process using the given {@link
	 * #branchNameAnonymizer}.
	 * <p>
	 * We first create a raw, unlinked anonymized node for each original node, while storing the mapping original
	 * revision -> anonymized revision (see {@link #createAnonymizedRawNodes()}). Then we iterate all nodes again to
	 * link the parents (see {@link #linkParentNodes()}). Finally, all anonymized nodes are adopted by the new tree and
	 * the remaining information of the original nodes is copied.
	 * </p>
	 */
	private CommitTree deepCopyInternal() {
		// Raw nodes must exist for every revision before any parent links are added, because a
		// parent can appear later in the map iteration than its child.
		createAnonymizedRawNodes();
		// Linking runs before the tree is built so that every anonymized node already holds its
		// anonymized parents when it is adopted.
		linkParentNodes();
		CommitTree anonymizedTree = new CommitTree(
				anonymizedNodesByAnonymizedRevision,
				anonymizeLatestContainedNodeByBranch(),
				anonymizeNodesByAdjustedCommit(),
				createCommitTreeIndex(),
				anonymizeLiveBranchNames()
		);
		// Adoption has to happen after the tree is constructed from the anonymized maps; per-node
		// state, injected parent and adjusted timestamp are copied only once the node belongs to
		// the new tree.
		adoptCommitTreeAndVisitAllNodes(anonymizedTree, (originalNode, anonymizedNode) -> {
			anonymizedNode.copyState(originalNode);
			copyInjectedParent(originalNode, anonymizedNode);
			copyAdjustedTimestamp(originalNode, anonymizedNode);
		});
		return anonymizedTree;
	}

	/**
	 * For each revision in the tree, create a new, unlinked node. The mapping from original revision to anonymized
	 * revision is stored in {@link #anonymizedRevisionsByOriginalRevision}, the anonymized node in {@link
	 * #anonymizedNodesByAnonymizedRevision}.
	 */
	private void createAnonymizedRawNodes() {
		for (Map.Entry<CommitTreeRevision, CommitTreeNode> entry : nodesByRevision.entrySet()) {
			CommitTreeRevision revision = entry.getKey();
			CommitTreeNode node = entry.getValue();
			// Only the branch name goes through the anonymizer; the revision string is kept as is.
			// If two original branch names anonymize to the same value, revisions on them can
			// collide and a later entry replaces an earlier one.
			CommitTreeRevision anonymizedRevision = new CommitTreeRevision(
					revision.getRevision(),
					branchNameAnonymizer.apply(revision.getBranchName()));
			anonymizedRevisionsByOriginalRevision.put(revision, anonymizedRevision);
			CommitTreeNode anonymizedNode = new CommitTreeNode(
					anonymizedRevision,
					node.getOriginalTimestamp(),
					node.getDiscoveryTimestamp());
			anonymizedNodesByAnonymizedRevision.put(anonymizedRevision, anonymizedNode);
		}
	}

	/**
	 * For each node in the tree, link the anonymized parents. See {@link #deepCopyInternal} for why we do this.
	 */
	private void linkParentNodes() {
		for (Map.Entry<CommitTreeRevision, CommitTreeNode> entry : nodesByRevision.entrySet()) {
			CommitTreeRevision originalRevision = entry.getKey();
			CommitTreeNode originalNode = entry.getValue();
			// Every original revision was registered by createAnonymizedRawNodes, so both lookups
			// here find a node.
			CommitTreeRevision anonymizedRevision = anonymizedRevisionsByOriginalRevision.get(originalRevision);
			CommitTreeNode anonymizedNode = anonymizedNodesByAnonymizedRevision.get(anonymizedRevision);
			// Parents that cannot be resolved are dropped with a warning rather than failing the
			// copy.
			originalNode.getParents().stream()
					.map(this::getAnonymizedNode)
					.flatMap(Optional::stream)
					.forEach(anonymizedNode::addParent);
		}
	}

	/**
	 * Create a new {@link CommitTreeIndex} on a new in-memory store.
	 */
	private static CommitTreeIndex createCommitTreeIndex() {
		return new CommitTreeIndex(new InMemoryStore());
	}

	/**
	 * For each node, adopt it in the anonymized tree and apply the given visitor function to the original and the
	 * anonymized node to copy any necessary information.
	 */
	private void adoptCommitTreeAndVisitAllNodes(CommitTree anonymizedTree,
												 BiConsumer<CommitTreeNode, CommitTreeNode> commitTreeNodeVisitor) {
		// Adopt nodes in temporal order (adjusted timestamp, falling back to the original timestamp)
		List<Entry<CommitTreeRevision, CommitTreeNode>> nodesSortedByTimestamp = CollectionUtils.sort(
				nodesByRevision.entrySet(), Comparator.comparingLong(
						entry -> entry.getValue().getAdjustedTimestamp().orElse(entry.getValue().getOriginalTimestamp())
				)
		);
		for (Entry<CommitTreeRevision, CommitTreeNode> entry : nodesSortedByTimestamp) {
			CommitTreeNode originalNode = entry.getValue();
			Optional<CommitTreeNode> anonymizedNode = getAnonymizedNode(originalNode);
			// A node that cannot be resolved is skipped, so it is neither adopted nor gets its
			// state copied.
			if (anonymizedNode.isEmpty()) {
				continue;
			}
			anonymizedNode.get().adopt(anonymizedTree);
			commitTreeNodeVisitor.accept(originalNode, anonymizedNode.get());
		}
	}

	/**
	 * If an original node has an adjusted timestamp, we copy that to its anonymized node.
	 */
	private static void copyAdjustedTimestamp(CommitTreeNode originalNode, CommitTreeNode anonymizedNode) {
		if (originalNode.getAdjustedTimestamp().isEmpty()) {
			return;
		}
		anonymizedNode.setAdjustedTimestamp(originalNode.getAdjustedTimestamp().getAsLong());
	}

	/**
	 * If an original node has an injected parent, we copy it to its anonymized node. The injected parent will also have
	 * its branch name anonymized.
	 */
	private void copyInjectedParent(CommitTreeNode originalNode, CommitTreeNode anonymizedNode) {
		if (originalNode.getInjectedParent() == null) {
			return;
		}
		CommitDescriptor originalInjectedParent = originalNode.getInjectedParent();
		// The injected parent is rebuilt with the anonymized branch name and the same timestamp,
		// so it matches the anonymized keys in the adjusted-commit map.
		String anonymizedInjectedBranchName = branchNameAnonymizer.apply(originalInjectedParent.getBranchName());
		CommitDescriptor anonymizedInjectedParent = new CommitDescriptor(
				anonymizedInjectedBranchName,
				originalInjectedParent.getTimestamp());
		anonymizedNode.setInjectedParent(anonymizedInjectedParent);
	}

	/**
	 * The latest contained nodes can be found by simply resolving the original latest contained node to its anonymized
	 * counterpart.
	 */
	private Map<String, CommitTreeNode> anonymizeLatestContainedNodeByBranch() {
		Map<String, CommitTreeNode> anonymizedLatestContainedNodeByBranch = new HashMap<>();
		for (Entry<String, CommitTreeNode> entry : latestContainedNodeByBranch.entrySet()) {
			String originalBranchName = entry.getKey();
			CommitTreeNode originalNode = entry.getValue();
			String anonymizedBranchName = branchNameAnonymizer.apply(originalBranchName);
			Optional<CommitTreeNode> anonymizedNode = getAnonymizedNode(originalNode);
			// A branch whose latest node cannot be resolved is left out of the result map instead
			// of being mapped to null.
			if (anonymizedNode.isEmpty()) {
				continue;
			}
			anonymizedLatestContainedNodeByBranch.put(anonymizedBranchName, anonymizedNode.get());
		}
		return anonymizedLatestContainedNodeByBranch;
	}

	/**
	 * The injection adjusted commits are stored separately from the revisions, so they are not altered in {@link
	 * #createAnonymizedRawNodes()} or {@link #linkParentNodes()}. We thus have to manually anonymize those here.
	 */
	private Map<CommitDescriptor, CommitTreeNode> anonymizeNodesByAdjustedCommit() {
		Map<CommitDescriptor, CommitTreeNode> anonymizedNodesByAdjustedCommit = new HashMap<>();
		for (Entry<CommitDescriptor, CommitTreeNode> entry : nodesByAdjustedCommit.entrySet()) {
			CommitDescriptor originalCommit = entry.getKey();
			CommitTreeNode originalNode = entry.getValue();
			String anonymizedBranchName = branchNameAnonymizer.apply(originalCommit.getBranchName());
			CommitDescriptor anonymizedCommit = new CommitDescriptor(anonymizedBranchName, originalCommit.getTimestamp());
			Optional<CommitTreeNode> anonymizedNode = getAnonymizedNode(originalNode);
			if (anonymizedNode.isEmpty()) {
				continue;
			}
			anonymizedNodesByAdjustedCommit.put(anonymizedCommit, anonymizedNode.get());
		}
		return anonymizedNodesByAdjustedCommit;
	}

	/**
	 * All live branch names just get anonymized.
	 */
	private Set<String> anonymizeLiveBranchNames() {
		// Anonymized names that collide merge into one entry, so the set can come out smaller than
		// the input.
		return liveBranchNames.stream().map(branchNameAnonymizer).collect(Collectors.toSet());
	}

	/**
	 * Resolves a node from the original tree to the corresponding anonymized node.
	 */
	private Optional<CommitTreeNode> getAnonymizedNode(CommitTreeNode originalNode) {
		// The lookup goes original revision, then anonymized revision, then node. A revision
		// missing from the first map yields a null key and ends in the warning below.
		CommitTreeRevision originalRevision = originalNode.getRevision();
		CommitTreeRevision anonymizedRevision = anonymizedRevisionsByOriginalRevision.get(originalRevision);
		CommitTreeNode anonymizedNode = anonymizedNodesByAnonymizedRevision.get(anonymizedRevision);
		if (anonymizedNode == null) {
			LOGGER.warn("Could not find anonymized node for revision {}", anonymizedRevision);
			return Optional.empty();
		}
		return Optional.of(anonymizedNode);
	}
}
