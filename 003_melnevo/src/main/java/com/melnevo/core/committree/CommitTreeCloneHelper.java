/*
 * Builds an anonymized deep copy of commit tree data by passing every branch name through a
 * supplied function while keeping revision numbers and timestamps. The static entry point wraps
 * the inputs in a single-use instance whose two mutable maps chain each original revision to its
 * anonymized revision and then to a fresh node. Copying runs in a fixed order: bare nodes first,
 * then parent links, then the branch and commit lookup maps and live branch set, and finally each
 * node adopts the new tree and receives its remaining state in ascending timestamp order. A node
 * whose copy cannot be found is logged and skipped instead of failing the copy.
 */
package com.melnevo.core.committree;

import java.util.Comparator;
import java.util.HashMap;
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
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.jspecify.annotations.NullMarked;

/**
 * Helper class for anonymizing the data in a commit tree and creating a deep
 * copy of it.
 */
@NullMarked
class CommitTreeCloneHelper {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Applied to every branch name: in revisions, in injected parents, in map keys and in the live
	 * branch set. If it maps two distinct names to one value, the later HashMap put wins wherever
	 * those names meet as keys.
	 */
	private final Function<String, String> branchNameAnonymizer;

	/**
	 * The fresh copied nodes referenced by the anonymized revisions.
	 * 
	 * These work together with {@link #anonymizedRevisionsByOriginalRevision}
	 * to retrieve the anonymized nodes for the original nodes.
	 */
	private final Map<CommitTreeRevision, CommitTreeNode> anonymizedNodesByAnonymizedRevision = new HashMap<>();

	/**
	 * Maps the original revisions to their anonymized revision instances,
	 * which in return can be used to find the anonymized node in
	 * {@link #anonymizedNodesByAnonymizedRevision}.
	 */
	private final Map<CommitTreeRevision, CommitTreeRevision> anonymizedRevisionsByOriginalRevision = new HashMap<>();

	private final UnmodifiableMap<CommitTreeRevision, CommitTreeNode> nodesByRevision;
	private final UnmodifiableMap<String, CommitTreeNode> latestContainedNodeByBranch;
	private final UnmodifiableMap<CommitDescriptor, CommitTreeNode> nodesByAdjustedCommit;
	private final UnmodifiableSet<String> liveBranchNames;

	private CommitTreeCloneHelper(Map<CommitTreeRevision, CommitTreeNode> nodesByRevision,
			Map<String, CommitTreeNode> latestContainedNodeByBranch,
			Map<CommitDescriptor, CommitTreeNode> nodesByAdjustedCommit, Set<String> liveBranchNames,
			Function<String, String> branchNameAnonymizer) {

		this.nodesByRevision = CollectionUtils.asUnmodifiable(nodesByRevision);
		this.latestContainedNodeByBranch = CollectionUtils.asUnmodifiable(latestContainedNodeByBranch);
		this.nodesByAdjustedCommit = CollectionUtils.asUnmodifiable(nodesByAdjustedCommit);
		this.liveBranchNames = CollectionUtils.asUnmodifiable(liveBranchNames);
		this.branchNameAnonymizer = branchNameAnonymizer;
	}

	/**
	 * Anonymizes the given commit tree data and also clones the data
	 * structure.
	 */
	public static CommitTree deepCopy(Map<CommitTreeRevision, CommitTreeNode> nodesByRevision,
			Map<String, CommitTreeNode> latestContainedNodeByBranch,
			Map<CommitDescriptor, CommitTreeNode> nodesByAdjustedCommit, Set<String> liveBranchNames,
			Function<String, String> branchNameAnonymizer) {
		return new CommitTreeCloneHelper(nodesByRevision, latestContainedNodeByBranch, nodesByAdjustedCommit,
				liveBranchNames, branchNameAnonymizer).deepCopyInternal();
	}

	private CommitTree deepCopyInternal() {

		// Bare nodes must exist before parents are linked, since linkParentNodes resolves every
		// parent through the maps filled here; called the other way round, each lookup would come
		// back empty and every parent would be dropped with a warning.
		createAnonymizedRawNodes();
		linkParentNodes();

		// The map of anonymized nodes is handed to the tree as the same instance this helper
		// filled, and the other arguments are built only after the bare nodes exist, because each
		// of them resolves nodes through getAnonymizedNode.
		CommitTree anonymizedTree = new CommitTree(anonymizedNodesByAnonymizedRevision,
				anonymizeLatestContainedNodeByBranch(), anonymizeNodesByAdjustedCommit(), anonymizeLiveBranchNames());
		// Each node adopts the new tree before the visitor copies state, injected parent and
		// adjusted timestamp onto it.
		adoptCommitTreeAndVisitAllNodes(anonymizedTree, (originalNode, anonymizedNode) -> {
			anonymizedNode.copyState(originalNode);
			copyInjectedParent(originalNode, anonymizedNode);
			copyAdjustedTimestamp(originalNode, anonymizedNode);
		});
		return anonymizedTree;
	}

	/**
	 * Creates an anonymized node without parents for every original node and
	 * records the mapping from original to anonymized revision.
	 */
	private void createAnonymizedRawNodes() {
		for (Entry<CommitTreeRevision, CommitTreeNode> entry : nodesByRevision.entrySet()) {
			CommitTreeRevision revision = entry.getKey();
			CommitTreeNode node = entry.getValue();
			// Only the branch name changes; a revision with number 5 on branch "a" becomes number
			// 5 on the branch name the anonymizer returns for "a".
			CommitTreeRevision anonymizedRevision = new CommitTreeRevision(revision.getRevision(),
					branchNameAnonymizer.apply(revision.getBranchName()));
			anonymizedRevisionsByOriginalRevision.put(revision, anonymizedRevision);
			// The copy starts with no parents; linkParentNodes adds them once every copy exists.
			CommitTreeNode anonymizedNode = new CommitTreeNode(anonymizedRevision, node.getOriginalTimestamp(),
					node.getDiscoveryTimestamp(), node.getRequiredRevision());
			anonymizedNodesByAnonymizedRevision.put(anonymizedRevision, anonymizedNode);
		}
	}

	/**
	 * Adds all parent [anonymized] nodes to anonymized nodes in
	 * {@link #anonymizedNodesByAnonymizedRevision}.
	 */
	private void linkParentNodes() {
		for (CommitTreeNode originalNode : nodesByRevision.values()) {
			Optional<CommitTreeNode> anonymizedNode = getAnonymizedNode(originalNode);
			if (anonymizedNode.isEmpty()) {
				continue;
			}
			// Parents with no anonymized counterpart yield an empty Optional, which flatMap drops,
			// so the copy then has fewer parents than the original.
			originalNode.getParents().stream().map(this::getAnonymizedNode).flatMap(Optional::stream)
					.forEach(anonymizedNode.get()::addParent);
		}
	}

	/**
	 * Calls {@link CommitTreeNode#adopt(CommitTree)} with the anonymized node
	 * for every node from {@link #nodesByRevision} in timestamp order. This
	 * also allows to visit every pair of original and anonymized node by the
	 * given consumer.
	 */
	private void adoptCommitTreeAndVisitAllNodes(CommitTree anonymizedTree,
			BiConsumer<CommitTreeNode, CommitTreeNode> commitTreeNodeVisitor) {
		// The sort key is the adjusted timestamp, falling back to the original one. For example, a
		// node with original 100 and adjusted 300 sorts after a node with original 200 and no
		// adjusted value, since their keys are 300 and 200.
		for (var entry : CollectionUtils.sort(nodesByRevision.entrySet(),
				Comparator.comparingLong(nodeEntry -> nodeEntry.getValue().getAdjustedTimestamp()
						.orElse(nodeEntry.getValue().getOriginalTimestamp())))) {
			CommitTreeNode originalNode = entry.getValue();
			Optional<CommitTreeNode> anonymizedNode = getAnonymizedNode(originalNode);
			if (anonymizedNode.isEmpty()) {
				continue;
			}
			anonymizedNode.get().adopt(anonymizedTree);
			commitTreeNodeVisitor.accept(originalNode, anonymizedNode.get());
		}
	}

	private static void copyAdjustedTimestamp(CommitTreeNode originalNode, CommitTreeNode anonymizedNode) {
		// Without an adjusted timestamp on the original, the setter is not called at all.
		if (originalNode.getAdjustedTimestamp().isEmpty()) {
			return;
		}
		anonymizedNode.setAdjustedTimestamp(originalNode.getAdjustedTimestamp().getAsLong());
	}

	/**
	 * Copies the injected parent, if any, with an anonymized branch name.
	 */
	private void copyInjectedParent(CommitTreeNode originalNode, CommitTreeNode anonymizedNode) {
		if (originalNode.getInjectedParent() == null) {
			return;
		}
		CommitDescriptor originalInjectedParent = originalNode.getInjectedParent();
		String anonymizedInjectedBranchName = branchNameAnonymizer.apply(originalInjectedParent.getBranchName());
		// The injected parent keeps its timestamp; only its branch name is replaced.
		CommitDescriptor anonymizedInjectedParent = new CommitDescriptor(anonymizedInjectedBranchName,
				originalInjectedParent.getTimestamp());
		anonymizedNode.setInjectedParent(anonymizedInjectedParent);
	}

	private Map<String, CommitTreeNode> anonymizeLatestContainedNodeByBranch() {
		Map<String, CommitTreeNode> anonymizedLatestContainedNodeByBranch = new HashMap<>();
		for (Entry<String, CommitTreeNode> entry : latestContainedNodeByBranch.entrySet()) {
			String originalBranchName = entry.getKey();
			CommitTreeNode originalNode = entry.getValue();
			// Each branch key is anonymized on its own, so two branches that map to the same
			// anonymized name leave only one entry.
			String anonymizedBranchName = branchNameAnonymizer.apply(originalBranchName);
			Optional<CommitTreeNode> anonymizedNode = getAnonymizedNode(originalNode);
			if (anonymizedNode.isEmpty()) {
				continue;
			}
			anonymizedLatestContainedNodeByBranch.put(anonymizedBranchName, anonymizedNode.get());
		}
		return anonymizedLatestContainedNodeByBranch;
	}

	private Map<CommitDescriptor, CommitTreeNode> anonymizeNodesByAdjustedCommit() {
		Map<CommitDescriptor, CommitTreeNode> anonymizedNodesByAdjustedCommit = new HashMap<>();
		for (Entry<CommitDescriptor, CommitTreeNode> entry : nodesByAdjustedCommit.entrySet()) {
			CommitDescriptor originalCommit = entry.getKey();
			CommitTreeNode originalNode = entry.getValue();
			// The key is rebuilt from the anonymized branch name and the unchanged timestamp, so
			// this key matches descriptors built the same way elsewhere in this class.
			String anonymizedBranchName = branchNameAnonymizer.apply(originalCommit.getBranchName());
			CommitDescriptor anonymizedCommit = new CommitDescriptor(anonymizedBranchName,
					originalCommit.getTimestamp());
			Optional<CommitTreeNode> anonymizedNode = getAnonymizedNode(originalNode);
			if (anonymizedNode.isEmpty()) {
				continue;
			}
			anonymizedNodesByAdjustedCommit.put(anonymizedCommit, anonymizedNode.get());
		}
		return anonymizedNodesByAdjustedCommit;
	}

	private Set<String> anonymizeLiveBranchNames() {
		// Collecting into a set merges branch names that the anonymizer maps to the same value.
		return liveBranchNames.stream().map(branchNameAnonymizer).collect(Collectors.toSet());
	}

	private Optional<CommitTreeNode> getAnonymizedNode(CommitTreeNode originalNode) {
		CommitTreeRevision originalRevision = originalNode.getRevision();
		// For a revision that was never in nodesByRevision, this lookup yields null, the node
		// lookup below then finds nothing, and the warning logs null as the revision.
		CommitTreeRevision anonymizedRevision = anonymizedRevisionsByOriginalRevision.get(originalRevision);
		CommitTreeNode anonymizedNode = anonymizedNodesByAnonymizedRevision.get(anonymizedRevision);
		if (anonymizedNode == null) {
			LOGGER.warn("Could not find anonymized node for revision {}", anonymizedRevision);
			return Optional.empty();
		}
		return Optional.of(anonymizedNode);
	}

}
