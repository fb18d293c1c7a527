/*
 * Builds a deep copy of a commit tree in which every branch name is passed through a supplied
 * function, while revision strings and timestamps stay the same. The static deepCopy makes a
 * helper instance around the original maps and runs deepCopyInternal once. That method works in a
 * fixed order: create bare copied nodes, link their parents, build the new CommitTree from the
 * renamed maps and a fresh index, then visit the nodes in timestamp order to copy the remaining
 * per-node state. The two HashMaps filled in the first step are shared lookup state that every
 * later step reads through getAnonymizedNode.
 */
package com.melnevo.core.committree;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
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

/** Utility for {@link CommitTree#deepAnonymizedCopy}. */
@NullMarked
class CommitTreeCloneHelper {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Applied to every branch name the copy holds: revision branches, injected parents,
	 * latest-contained keys, adjusted-commit keys and live branch names.
	 */
	private final Function<String, String> branchNameAnonymizer;

	/**
	 * Filled by createAnonymizedRawNodes and handed as the node map of the new tree.
	 */
	private final Map<CommitTreeRevision, CommitTreeNode> anonymizedNodesByAnonymizedRevision = new HashMap<>();

	/**
	 * Maps each original revision to its renamed revision, so a node's copy is found in two
	 * lookups from its original revision.
	 */
	private final Map<CommitTreeRevision, CommitTreeRevision> anonymizedRevisionsByOriginalRevision = new HashMap<>();

	private final UnmodifiableMap<CommitTreeRevision, CommitTreeNode> nodesByRevision;

	private final UnmodifiableMap<String, CommitTreeNode> latestContainedNodeByBranch;

	private final UnmodifiableMap<CommitDescriptor, CommitTreeNode> nodesByAdjustedCommit;

	private final UnmodifiableSet<String> liveBranchNames;

	private final long lastExpandedTimestampInMs;

	private CommitTreeCloneHelper(Map<CommitTreeRevision, CommitTreeNode> nodesByRevision,
								  Map<String, CommitTreeNode> latestContainedNodeByBranch,
								  Map<CommitDescriptor, CommitTreeNode> nodesByAdjustedCommit,
								  Set<String> liveBranchNames, long lastExpandedTimestampInMs,
								  Function<String, String> branchNameAnonymizer) {

		// the following should not be modified, so we wrap them as unmodifiable
		this.nodesByRevision = CollectionUtils.asUnmodifiable(nodesByRevision);
		this.latestContainedNodeByBranch = CollectionUtils.asUnmodifiable(latestContainedNodeByBranch);
		this.nodesByAdjustedCommit = CollectionUtils.asUnmodifiable(nodesByAdjustedCommit);
		this.liveBranchNames = CollectionUtils.asUnmodifiable(liveBranchNames);
		this.lastExpandedTimestampInMs = lastExpandedTimestampInMs;

		this.branchNameAnonymizer = branchNameAnonymizer;
	}

	/**
	 * Each call builds its own helper, so the two working maps start empty for every copy.
	 */
	public static CommitTree deepCopy(Map<CommitTreeRevision, CommitTreeNode> nodesByRevision,
									  Map<String, CommitTreeNode> latestContainedNodeByBranch,
									  Map<CommitDescriptor, CommitTreeNode> nodesByAdjustedCommit,
									  Set<String> liveBranchNames, long lastExpandedTimestampInMs,
									  Function<String, String> branchNameAnonymizer) {
		return new CommitTreeCloneHelper(nodesByRevision, latestContainedNodeByBranch, nodesByAdjustedCommit,
				liveBranchNames, lastExpandedTimestampInMs, branchNameAnonymizer)
				.deepCopyInternal();
	}

	private CommitTree deepCopyInternal() {
		// Must run first, because parent linking, the map builders and the visit all find copies
		// through the maps filled here.
		createAnonymizedRawNodes();
		linkParentNodes();

		CommitTree anonymizedTree = new CommitTree(anonymizedNodesByAnonymizedRevision,
				anonymizeLatestContainedNodeByBranch(), anonymizeNodesByAdjustedCommit(), lastExpandedTimestampInMs,
				createCommitTreeIndex(), anonymizeLiveBranchNames());

		// Runs only after the tree exists, because each copied node has to adopt the new tree
		// before its state is copied.
		adoptCommitTreeAndVisitAllNodes(anonymizedTree, (originalNode, anonymizedNode) -> {
			anonymizedNode.copyState(originalNode);
			copyInjectedParent(originalNode, anonymizedNode);
			copyAdjustedTimestamp(originalNode, anonymizedNode);
		});
		return anonymizedTree;
	}

	private void createAnonymizedRawNodes() {
		for (Iterator<Entry<CommitTreeRevision, CommitTreeNode>> iterator = nodesByRevision.entrySet()
				.iterator(); iterator.hasNext();) {
			Entry<CommitTreeRevision, CommitTreeNode> entry = iterator.next();

			CommitTreeRevision revision = entry.getKey();
			CommitTreeNode node = entry.getValue();

			// Only the branch part changes: a revision ("abc", "feature-x") becomes ("abc",
			// f("feature-x")).
			CommitTreeRevision anonymizedRevision = new CommitTreeRevision(revision.getRevision(),
					branchNameAnonymizer.apply(revision.getBranchName()));
			anonymizedRevisionsByOriginalRevision.put(revision, anonymizedRevision);

			// The copy starts with only its original and discovery timestamps; parents, state,
			// injected parent and adjusted timestamp are added in later steps.
			CommitTreeNode anonymizedNode = new CommitTreeNode(anonymizedRevision, node.getOriginalTimestamp(),
					node.getDiscoveryTimestamp());
			anonymizedNodesByAnonymizedRevision.put(anonymizedRevision, anonymizedNode);
		}
	}

	private void linkParentNodes() {
		for (Iterator<Entry<CommitTreeRevision, CommitTreeNode>> iterator = nodesByRevision.entrySet()
				.iterator(); iterator.hasNext();) {
			Entry<CommitTreeRevision, CommitTreeNode> entry = iterator.next();

			CommitTreeRevision originalRevision = entry.getKey();
			CommitTreeNode originalNode = entry.getValue();

			CommitTreeRevision anonymizedRevision = anonymizedRevisionsByOriginalRevision.get(originalRevision);
			CommitTreeNode anonymizedNode = anonymizedNodesByAnonymizedRevision.get(anonymizedRevision);

			// A parent with no copy yields an empty Optional, so it is logged and left out of the
			// copy's parents.
			originalNode.getParents().stream().map(this::getAnonymizedNode).flatMap(Optional::stream)
					.forEach(anonymizedNode::addParent);
		}
	}

	private static CommitTreeIndex createCommitTreeIndex() {
		// The index is not copied: the new tree gets a new index backed by an empty in-memory
		// store.
		return new CommitTreeIndex(new InMemoryStore());
	}

	private void adoptCommitTreeAndVisitAllNodes(CommitTree anonymizedTree,
												 BiConsumer<CommitTreeNode, CommitTreeNode> commitTreeNodeVisitor) {
		// Orders by the adjusted timestamp when present, else the original one. For example, a
		// node with original 100 and adjusted 250 is visited after a node with original 200 and no
		// adjusted timestamp.
		for (Entry<CommitTreeRevision, CommitTreeNode> entry : CollectionUtils.sort(nodesByRevision.entrySet(),
				Comparator.comparingLong(rawNode -> rawNode.getValue().getAdjustedTimestamp()
						.orElse(rawNode.getValue().getOriginalTimestamp())))) {
			CommitTreeNode originalNode = entry.getValue();
			Optional<CommitTreeNode> anonymizedNode = getAnonymizedNode(originalNode);
			if (anonymizedNode.isEmpty()) {
				continue;
			}
			// Adoption comes before the visitor, so copyState and the setters act on a node
			// already bound to the new tree.
			anonymizedNode.get().adopt(anonymizedTree);
			commitTreeNodeVisitor.accept(originalNode, anonymizedNode.get());
		}
	}

	private static void copyAdjustedTimestamp(CommitTreeNode originalNode, CommitTreeNode anonymizedNode) {
		if (originalNode.getAdjustedTimestamp().isEmpty()) {
			return;
		}
		// Copied only when present, so a node without an adjusted timestamp keeps none in the
		// copy.
		anonymizedNode.setAdjustedTimestamp(originalNode.getAdjustedTimestamp().getAsLong());
	}

	private void copyInjectedParent(CommitTreeNode originalNode, CommitTreeNode anonymizedNode) {
		if (originalNode.getInjectedParent() == null) {
			return;
		}

		CommitDescriptor originalInjectedParent = originalNode.getInjectedParent();
		// The injected parent is rebuilt with the renamed branch and the same timestamp.
		String anonymizedInjectedBranchName = branchNameAnonymizer.apply(originalInjectedParent.getBranchName());
		CommitDescriptor anonymizedInjectedParent = new CommitDescriptor(anonymizedInjectedBranchName,
				originalInjectedParent.getTimestamp());
		anonymizedNode.setInjectedParent(anonymizedInjectedParent);
	}

	private Map<String, CommitTreeNode> anonymizeLatestContainedNodeByBranch() {
		Map<String, CommitTreeNode> anonymizedLatestContainedNodeByBranch = new HashMap<>();
		for (Iterator<Entry<String, CommitTreeNode>> iterator = latestContainedNodeByBranch.entrySet()
				.iterator(); iterator.hasNext();) {
			Entry<String, CommitTreeNode> entry = iterator.next();
			String originalBranchName = entry.getKey();
			CommitTreeNode originalNode = entry.getValue();

			String anonymizedBranchName = branchNameAnonymizer.apply(originalBranchName);
			Optional<CommitTreeNode> anonymizedNode = getAnonymizedNode(originalNode);
			// An entry whose node has no copy is dropped from the new map.
			if (anonymizedNode.isEmpty()) {
				continue;
			}

			anonymizedLatestContainedNodeByBranch.put(anonymizedBranchName, anonymizedNode.get());
		}
		return anonymizedLatestContainedNodeByBranch;
	}

	private Map<CommitDescriptor, CommitTreeNode> anonymizeNodesByAdjustedCommit() {
		Map<CommitDescriptor, CommitTreeNode> anonymizedNodesByAdjustedCommit = new HashMap<>();
		for (Iterator<Entry<CommitDescriptor, CommitTreeNode>> iterator = nodesByAdjustedCommit.entrySet()
				.iterator(); iterator.hasNext();) {
			Entry<CommitDescriptor, CommitTreeNode> entry = iterator.next();

			CommitDescriptor originalCommit = entry.getKey();
			CommitTreeNode originalNode = entry.getValue();

			// The key is rebuilt with the renamed branch and the original timestamp, matching how
			// copyInjectedParent renames descriptors.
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
		// Collected into a set, so two live names that map to the same value become one entry.
		return liveBranchNames.stream().map(branchNameAnonymizer).collect(Collectors.toSet());
	}

	private Optional<CommitTreeNode> getAnonymizedNode(CommitTreeNode originalNode) {
		CommitTreeRevision originalRevision = originalNode.getRevision();

		// If the original revision was never seen, both lookups give null, and the warning logs
		// null as the revision.
		CommitTreeRevision anonymizedRevision = anonymizedRevisionsByOriginalRevision.get(originalRevision);
		CommitTreeNode anonymizedNode = anonymizedNodesByAnonymizedRevision.get(anonymizedRevision);
		if (anonymizedNode == null) {
			LOGGER.warn("Could not find anonymized node for revision {}", anonymizedRevision);
			return Optional.empty();
		}

		return Optional.of(anonymizedNode);
	}

}
