package com.melnevo.index.repository.git.labeling;

import com.melnevo.index.repository.committree.IBranchRenameHandler;
import com.melnevo.index.repository.git.BranchHeadRef;
import com.melnevo.index.repository.git.CommitGraphNode;
import com.melnevo.index.repository.git.CommitGraphTraversalUtils;
import com.melnevo.index.repository.git.gerrit.GerritUtils;

import java.time.ZonedDateTime;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.IdentitySetMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Labels the commits of a commit graph with branch names. Starting from the branch head pointers (as long as the name
 * is accepted by {@link #isBranchNameIncludedPredicate}), the best weighted path through the ancestors is determined
 * and labeled with the branch name. Afterwards, the remaining suggested branches are labeled in the same way, starting
 * from the nodes suggested for them.
 */
public class PathBuildingBranchLabeler implements IBranchLabeler {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Prefixes that are stripped from branch names during lookup. */
	private static final Set<String> STRIPPED_PREFIXES = CollectionUtils.asHashSet("origin", "upstream", "remotes");

	/**
	 * Weight modifier that is applied to the first parent of merges. So for commits on the mainline, where the first
	 * parent is on the mainline too, the weight is increased by two such that feature branches loose.
	 */
	private static final int FIRST_PARENT_BONUS = 2;

	/** Maps commit names to their corresponding branch name based on the git-info.index. */
	private final Map<String, String> branchNamesByCommitNameFromGitInfoIndex;

	/** Contains commit names for which we already know the branch name. */
	private final Map<String, String> fixedCommitsToBranchName;

	/**
	 * Allows to map from a given branch name to the corresponding commit names which are in the path {@link
	 * #fixedCommitsToBranchName}.
	 */
	private final SetMap<String, String> branchesToFixedCommits;

	/** Map from commit names to their corresponding node. */
	private final Map<String, CommitGraphNode> nodesByName;

	/** Contains branch names for which we know which commit they point to. */
	private Map<String, String> branchNamesByHeadNodes;

	/**
	 * Branch names that should be considered for labeling the commit tree. Unfiltered.
	 * <ul>
	 * <li>Must not be {@code null}.</li>
	 * </ul>
	 */
	private final Collection<BranchHeadRef> branchNames;

	/** Used to prioritize branches and to provide suggestions for labeling the commit tree. */
	private final GitBranchPrioritizer branchPrioritizer;

	/** Used to decide whether a branch name should be considered for labeling. */
	private final Predicate<String> isBranchNameIncludedPredicate;

	/**
	 * Handler to apply mappings from Melnevo branch name to real branch name.
	 * <ul>
	 * <li>Might be {@code null}.</li>
	 * </ul>
	 */
	private final IBranchRenameHandler branchRenameHandler;

	/** Facility for keeping track of branch weights while traversing the graph's paths. */
	private final Map<CommitGraphNode, Integer> nodeToWeight = new IdentityHashMap<>();

	/** Contains branch name suggestions. */
	private GitBranchPrioritizer.BranchNameSuggestions suggestions;

	/** Parses branch names from merge messages. */
	private final MergeMessageParser mergeMessageParser = MergeMessageParser.createInstance();

	/**
	 * @param isBranchNameIncludedPredicate predicate to check if a branch should be included in the analysis
	 */
	public PathBuildingBranchLabeler(Map<String, String> branchNamesByCommitNameFromGitInfoIndex,
									 Map<String, String> fixedCommitsToBranchName,
									 Map<String, CommitGraphNode> nodesByName,
									 Collection<BranchHeadRef> branchNames, GitBranchPrioritizer branchPrioritizer,
									 Predicate<String> isBranchNameIncludedPredicate) {
		this(branchNamesByCommitNameFromGitInfoIndex, fixedCommitsToBranchName, nodesByName,
				branchNames, branchPrioritizer, isBranchNameIncludedPredicate, null);
	}

	/**
	 * @param isBranchNameIncludedPredicate predicate to check if a branch should be included in the analysis
	 * @param branchRenameHandler           maps Melnevo branch names to real branch names or {@code null}
	 */
	public PathBuildingBranchLabeler(Map<String, String> branchNamesByCommitNameFromGitInfoIndex,
									 Map<String, String> fixedCommitsToBranchName,
									 Map<String, CommitGraphNode> nodesByName,
									 Collection<BranchHeadRef> branchNames,
									 GitBranchPrioritizer branchPrioritizer, Predicate<String> isBranchNameIncludedPredicate,
									 @Nullable IBranchRenameHandler branchRenameHandler) {
		this.branchNamesByCommitNameFromGitInfoIndex = branchNamesByCommitNameFromGitInfoIndex;
		this.fixedCommitsToBranchName = fixedCommitsToBranchName;
		this.branchesToFixedCommits = getBranchesToFixedCommits(fixedCommitsToBranchName);
		this.nodesByName = nodesByName;
		this.branchNames = branchNames;
		this.branchPrioritizer = branchPrioritizer;
		this.isBranchNameIncludedPredicate = isBranchNameIncludedPredicate;
		this.branchRenameHandler = branchRenameHandler;

		// filter the branch names in the index as well to work with filtered names in all places
		branchNamesByCommitNameFromGitInfoIndex.entrySet()
				.removeIf(entry -> entry.getValue() != null && !isBranchNameIncluded(entry.getValue()));
	}

	/**
	 * Inverts the commit-to-branch map so each branch lists its fixed commits. It is built once
	 * here and then shrinks as resetUnreachableFixedCommits removes commits.
	 */
	private static SetMap<String, String> getBranchesToFixedCommits(Map<String, String> fixedCommitsToBranchName) {
		SetMap<String, String> branchesWithFixedCommits = new SetMap<>();
		fixedCommitsToBranchName.forEach((key, value) -> branchesWithFixedCommits.add(value, key));
		return branchesWithFixedCommits;
	}

	@Override
	public void setBranchLabelsForCommits() {
		LOGGER.traceEntry();

		// Suggestions must exist before anything else, because head extraction, the removal of
		// fixed commits and all weighting consult them. Building them also clears every node's
		// branch name.
		suggestions = createBranchNameSuggestions();
		setBranchesWithHeadCommit(extractBranchesWithHeadCommit(suggestions));
		doSetBranchLabelsForCommits();
	}

	/** Test only entry point for setting branches with head */
	@VisibleForTesting
	void forTestOnlySetBranchLabelsForCommits(PairList<String, String> branchesWithHeadCommit) {
		suggestions = createBranchNameSuggestions();
		// The pairs are given as branch to head commit; they are inverted so the map is keyed by
		// commit name, like the one from extractBranchesWithHeadCommit.
		setBranchesWithHeadCommit(branchesWithHeadCommit.inversed().toMap());
		doSetBranchLabelsForCommits();
	}

	private void setBranchesWithHeadCommit(Map<String, String> branchNamesByHeadNodes) {
		this.branchNamesByHeadNodes = HashMap.newHashMap(branchNamesByHeadNodes.size());
		branchNamesByHeadNodes.forEach((nodeName, branchName) -> {
			// A prioritized branch whose head is on a fixed commit, and that outranks the commit's
			// fixed branch, takes that commit over. The fixed entry is dropped so the head's path
			// can label it.
			if (branchPrioritizer.isPrioritizedBranch(branchName) &&
				suggestions.hasHigherImportance(branchName, fixedCommitsToBranchName.get(nodeName))) {
				// Case: custom branch that has a higher importance, hence we want to ignore the former branch.
				fixedCommitsToBranchName.remove(nodeName);
			}
			// Excluded branches can still displace a fixed commit above, but they never become
			// heads themselves.
			if (isBranchNameIncluded(branchName)) {
				this.branchNamesByHeadNodes.put(nodeName, branchName);
			}
		});
	}

	private void doSetBranchLabelsForCommits() {
		// This runs before fixBranchNamesForFixedNodes, so fixed commits no longer reachable from
		// their branch head are unpinned before any fixed name is written onto a node.
		branchNamesByHeadNodes.forEach(
				(commitId, branch) -> resetUnreachableFixedCommits(nodesByName.get(commitId), branch));
		// Fixed names are written before any path labeling, so later paths stop at them unless
		// they outrank them.
		fixBranchNamesForFixedNodes();
		labelBranchesWithHeadCommit();
		// Branches without a head are labeled only after all head branches, so they can claim only
		// what is left or what they outrank.
		labelUnknownNodesByBranchFrequency();
		// Runs last so that the index holds the final labels only.
		storeLabelsInGitIndex();
	}

	/**
	 * Labels the best weighted path starting at each known branch head. Heads pointing to unknown commits are skipped.
	 */
	private void labelBranchesWithHeadCommit() {
		LOGGER.traceEntry();
		Map<String, Integer> headPointerRootDistanceByBranch = determineHeadPointerRootDistance();
		LOGGER.trace(headPointerRootDistanceByBranch);
		Set<Map.Entry<String, String>> ignoredHeads = new HashSet<>();

		// The branch heads are sorted by the suggestions, using their depth (root distance) for comparison.
		List<Map.Entry<String, String>> sortedNodeAndBranchNames = suggestions
				.sort(branchNamesByHeadNodes.entrySet(), Map.Entry::getValue, Comparator.comparing(
						branch -> headPointerRootDistanceByBranch.getOrDefault(branch, Integer.MAX_VALUE)));
		LOGGER.trace(sortedNodeAndBranchNames);
		sortedNodeAndBranchNames.forEach(nodeNameAndBranchName -> {
			CommitGraphNode node = nodesByName.get(nodeNameAndBranchName.getKey());
			if (node == null) {
				LOGGER.trace("Adding to ignored heads: {}", nodeNameAndBranchName);
				ignoredHeads.add(nodeNameAndBranchName);
				return;
			}

			String branchName = nodeNameAndBranchName.getValue();
			// The head is the only start candidate. A null result means the head commit already
			// carries another branch's name, and the branch is then not labeled.
			CommitGraphNode startNode = weighBestPath(Collections.singleton(node), branchName);
			if (startNode != null) {
				// labelNodesOnBestPath reads the weights that weighBestPath just left in
				// nodeToWeight, so it must run before the next branch is weighed.
				labelNodesOnBestPath(startNode, branchName, this.nodeToWeight);
			}
		});

		if (!ignoredHeads.isEmpty()) {
			LOGGER.debug(
					"Skipping labeling for branch pointers {} which point to commits that are not known in Melnevo.\n"
							+ "This should be a rare scenario, but it means that the branches likely will not show up in the Melnevo "
							+ "analysis. There are a number of possible scenarios that can cause this:\n"
							+ "- Bare clone of a repository, where not all origin branches are present locally.\n"
							+ "- Force pushing/rebasing a commit on a branch, without updating the corresponding branch pointer.\n"
							+ "- HEAD refs that are not connected to the main tree and only contain small, self contained subtrees.\n"
							+ "In these cases it is safe to ignore this message. This message is meant for debugging purposes, as "
							+ "the exact cause of the problem is unclear. Labeling for the additional branch pointers will continue "
							+ "regardless.",
					ignoredHeads);
		}
	}

	private Map<String, Integer> determineHeadPointerRootDistance() {
		Collection<CommitGraphNode> nodes = nodesByName.values();
		Map<String, Integer> commitNameToDepth = new HashMap<>();
		Queue<CommitGraphNode> nodesToProcess = new LinkedList<>();

		// Initialize. All nodes without parents have depth 0 (they are our roots).
		for (CommitGraphNode node : nodes) {
			// Every commit without parents is a root at depth 0, so graphs with several roots are
			// handled.
			if (node.getParents().isEmpty()) {
				commitNameToDepth.put(node.getName(), 0);
				nodesToProcess.add(node);
			}
		}

		while (!nodesToProcess.isEmpty()) {
			CommitGraphNode nextNode = nodesToProcess.poll();
			// In this breadth-first walk the first depth assigned to a commit is kept, which is
			// its shortest distance to any root. For example, a merge that is 3 steps from one
			// root and 5 from another gets depth 3.
			int childDepth = 1 + commitNameToDepth.get(nextNode.getName());
			for (CommitGraphNode child : nextNode.getSuccessors()) {
				if (!commitNameToDepth.containsKey(child.getName())) {
					commitNameToDepth.put(child.getName(), childDepth);
					nodesToProcess.add(child);
				}
			}
		}

		Map<String, Integer> headPointerRootDistance = new HashMap<>();
		for (Map.Entry<String, String> entry : branchNamesByHeadNodes.entrySet()) {
			String branch = entry.getValue();
			String commitName = entry.getKey();
			// Heads whose commit is not in the graph get no entry here and fall back to the
			// default in the sort.
			if (commitNameToDepth.containsKey(commitName)) {
				headPointerRootDistance.put(branch, commitNameToDepth.get(commitName));
			}
		}
		return headPointerRootDistance;
	}

	/**
	 * Labels the suggested branches that have no known head node, in the order given by the suggestions, starting from
	 * the best of the nodes suggested for each branch.
	 */
	private void labelUnknownNodesByBranchFrequency() {
		SetMap<String, CommitGraphNode> startNodesByBranch = suggestions.getBranchesToPossibleNodes();
		LOGGER.trace("branchNamesByHeadNodes: {}", branchNamesByHeadNodes);

		// Branches that have a head were already labeled from it, so their suggested start nodes
		// are dropped.
		branchNamesByHeadNodes.forEach((ignored, branch) -> startNodesByBranch.removeCollection(branch));
		suggestions.sortBranchNames(startNodesByBranch.getKeys()).forEach(branch -> {
			CommitGraphNode startNode =
					weighBestPath(startNodesByBranch.getCollection(branch), branch);
			if (startNode != null) {
				labelNodesOnBestPath(startNode, branch,
						this.nodeToWeight);
			}
		});
	}

	/** Creates branch name suggestions for nodes based on branch name frequencies. */
	private GitBranchPrioritizer.BranchNameSuggestions createBranchNameSuggestions() {
		LOGGER.traceEntry();
		SetMap<CommitGraphNode, String> branchNamesForNode = new IdentitySetMap<>();
		CounterSet<String> branchNameFrequency = new CounterSet<>();
		for (CommitGraphNode node : nodesByName.values()) {
			if (node.hasBranchNameSet()) {
				LOGGER.trace("Adding branch name from nodes by name: node {}, name {}", node, node.getBranchName());
				branchNamesForNode.add(node, node.getBranchName());
				// Names that were already on the nodes become only suggestions. The nodes start
				// unlabeled, and the labeling passes set them again.
				node.setBranchName(null);
			}
			if (branchNamesByCommitNameFromGitInfoIndex.containsKey(node.getName())) {
				String gitInfoBranch = branchNamesByCommitNameFromGitInfoIndex.get(node.getName());
				LOGGER.trace("Adding branch name from Git info index: node {}, name {}", node, gitInfoBranch);
				branchNamesForNode.add(node, gitInfoBranch);
			}
			// A name found in the node's own merge message counts once for the node and once more
			// for each node along its linear history.
			Optional<String> branchName = mergeMessageParser.tryToGetBranchNameFromMergeMessage(node, this);
			if (branchName.isPresent()) {
				LOGGER.trace("Adding branch name from merge message: node {}, name {}", node, branchName.get());
				branchNamesForNode.add(node, branchName.get());
				branchNameFrequency.inc(branchName.get());
				propagateExtractedBranchNameAlongLinearHistory(node, branchName.get(), branchNamesForNode,
						branchNameFrequency);
			}
			extractPossibleBranchNameAndBranchFrequencyFromCommitMessage(node, branchNamesForNode,
					branchNameFrequency);
		}

		// Only now, remove the branch names shadowed by renames from the frequencies and from the
		// possible branch names of each node, so they are not considered as suggestions.
		Set<String> shadowedBranchNames = determineBranchesShadowedByRenames(branchNameFrequency.getKeys());
		// Shadowed names are dropped from the frequencies and from every node's candidates, so
		// they are suggested nowhere.
		branchNameFrequency.removeAll(shadowedBranchNames);
		for (Map.Entry<CommitGraphNode, Set<String>> possibleBranchNamesForNode : branchNamesForNode) {
			possibleBranchNamesForNode.getValue().removeAll(shadowedBranchNames);
		}
		return LOGGER.traceExit(
				branchPrioritizer.createSuggestions(branchNamesForNode, branchNames, branchNameFrequency));
	}

	/**
	 * Detects overlapping branch names with a given set of possible branch names and a set of transformed
	 * ({@link #branchRenameHandler}) targets of the branch names. Overlaping names are considered to be shadowed,
	 * because they should not be used as regular branch name suggestions. Shadowed branches are returned.
	 */
	private Set<String> determineBranchesShadowedByRenames(UnmodifiableSet<String> possibleBranchNames) {
		Set<String> shadowedBranches = new HashSet<>();
		if (branchRenameHandler == null) {
			return shadowedBranches;
		}
		for (String unrenamedBranch : possibleBranchNames) {
			String renamedBranch = branchRenameHandler.peekRenameBranch(unrenamedBranch);
			// A name is shadowed only if renaming changes some other candidate into it and it is
			// also a candidate itself. Names that map to themselves are never shadowed.
			if (unrenamedBranch.equals(renamedBranch) || !possibleBranchNames.contains(renamedBranch)) {
				continue;
			} else {
				shadowedBranches.add(renamedBranch);
				LOGGER.warn("Potential branch name overlap after renaming: '{}' is transformed to '{}' due to " +
						"applicable branch transformation connector setting, but the resulting branch name already " +
						"exists as a regular (non-transformed) branch name.\n" +
						"Removing '{}' from the set of considered branch names.", unrenamedBranch, renamedBranch, renamedBranch);
			}
		}
		return shadowedBranches;
	}

	/**
	 * Adds the given branch name to all nodes on the longest linear history of the given node, cut off at
	 * cherry-picks, and counts it for each of them.
	 */
	private static void propagateExtractedBranchNameAlongLinearHistory(CommitGraphNode node, String branchName,
																	   SetMap<CommitGraphNode, String> branchNamesForNode,
																	   CounterSet<String> branchNameFrequency) {
		LOGGER.traceEntry("node: {}, \nname: {}, \nfrequencies: {}", node, branchName, branchNameFrequency);
		List<CommitGraphNode> linearHistory = CommitGraphTraversalUtils.getLongestLinearHistory(node);
		LOGGER.trace("Linear history: {}", linearHistory);
		// The history is cut before the propagation, so a cherry-picked older commit does not
		// carry the name onto unrelated history.
		linearHistory = shortenHistoryOnCherryPicks(linearHistory);
		LOGGER.trace("Shortened linear history: {}", linearHistory);
		for (CommitGraphNode commitGraphNode : linearHistory) {
			LOGGER.trace("Adding branch name from linear history: node {}, name {}", commitGraphNode, branchName);
			branchNamesForNode.add(commitGraphNode, branchName);
			branchNameFrequency.inc(branchName);
		}
		LOGGER.traceExit();
	}

	/**
	 * Prune history on first encountered later commit (in time). This needs to be done, because otherwise cherry-picks
	 * extend branch history onto custom branches.
	 */
	private static List<CommitGraphNode> shortenHistoryOnCherryPicks(@NonNull List<CommitGraphNode> linearHistory) {
		if (linearHistory.isEmpty()) {
			return linearHistory;
		}
		// The first node's author time is the reference. With times 10:00, 9:00, 9:30 the walk
		// stops at 9:30 and keeps only the first two nodes.
		ZonedDateTime authorTime = linearHistory.getFirst().getAuthorTime();
		for (int i = 0; i < linearHistory.size(); i++) {
			CommitGraphNode node = linearHistory.get(i);
			// Only a strictly later time cuts the list; equal times are kept.
			if (node.getAuthorTime().isAfter(authorTime)) {
				// a temporally "later" commit appeared => we've hit a cherry-pick
				return linearHistory.subList(0, i);
			}
		}
		return linearHistory;
	}

	/**
	 * {@link #fixedCommitsToBranchName} may contain commits which get assigned multiple, conflicting branch names. At
	 * this point, it has to be determined which branch takes precedence - so we consult {@link #suggestions}, which
	 * has to be somewhat consistent with other points in the labeling process.
	 */
	private void fixBranchNamesForFixedNodes() {
		LOGGER.traceEntry();
		for (Map.Entry<String, String> entry : fixedCommitsToBranchName.entrySet()) {
			CommitGraphNode node = nodesByName.get(entry.getKey());
			LOGGER.trace(node);
			if (node == null) {
				continue;
			}
			String branchName = entry.getValue();
			// If a head on this commit carries a branch that outranks the fixed one, the fixed
			// name is not written, and the head's labeling decides.
			if (branchNamesByHeadNodes.containsKey(node.getName()) &&
					suggestions.hasHigherImportance(branchNamesByHeadNodes.get(node.getName()), branchName)) {
				LOGGER.trace("branchNamesByHeadNodes: {}, hasHigherImportance: {}",
						branchNamesByHeadNodes.containsKey(node.getName()),
						suggestions.hasHigherImportance(branchNamesByHeadNodes.get(node.getName()), branchName));
				continue;
			}

			Set<String> branchNames = suggestions.getPossibleBranchNames(node);
			LOGGER.debug("Fixing branch name for node {} to branch {}", node.getName(), branchName);
			// The candidates of a fixed commit are reduced to its fixed name only, so later
			// weighting sees that name alone.
			branchNames.clear();
			branchNames.add(branchName);
			node.setBranchName(branchName);
			LOGGER.traceExit();
		}
	}

	/**
	 * Returns whether the given branch name should be included, i.e. it is no Gerrit branch and is accepted by
	 * {@link #isBranchNameIncludedPredicate}.
	 */
	private boolean isBranchNameIncluded(String branchName) {
		LOGGER.traceEntry("branchName: {}", branchName);
		// Gerrit branches are always excluded, whatever the predicate says.
		boolean isGerritBranch = GerritUtils.isGerritBranch(branchName);
		boolean isBranchNameIncluded = isBranchNameIncludedPredicate.test(branchName);
		LOGGER.trace("isGerritBranch: {}, isBranchNameIncluded: {}", isGerritBranch, isBranchNameIncluded);
		return LOGGER.traceExit(!isGerritBranch && isBranchNameIncluded);
	}

	/**
	 * Tries to infer the branch names of the parents from the merge message of the given node and adds them as
	 * possible branch names to the parents and their linear history.
	 */
	private void extractPossibleBranchNameAndBranchFrequencyFromCommitMessage(CommitGraphNode node,
																			  SetMap<CommitGraphNode, String> branchNamesForNode,
																			  CounterSet<String> branchNameFrequency) {
		LOGGER.traceEntry();
		MergeMessageParser.ParentMatchResult parentBranchNames = mergeMessageParser.tryToExtractParentsFromMergeMessage(node
				.getCommitMessage(), this);
		LOGGER.trace(parentBranchNames);
		// The name for the first parent is counted and added both to the merge commit and to the
		// first parent's linear history.
		if (parentBranchNames.firstParent().isPresent()) {
			String firstParent = parentBranchNames.firstParent().get();
			branchNameFrequency.inc(firstParent);
			LOGGER.trace("Adding branch name from first parent: node {}, name {}", node, firstParent);
			branchNamesForNode.add(node, firstParent);
			// A merge message can name a first parent even for a node without parents; then only
			// the node itself gets the name.
			if (node.getFirstParent() != null) {
				LOGGER.trace("Adding branch name from successor: node {}, name {}", node.getFirstParent(), firstParent);
				branchNamesForNode.add(node.getFirstParent(), firstParent);
				propagateExtractedBranchNameAlongLinearHistory(node.getFirstParent(), firstParent, branchNamesForNode,
						branchNameFrequency);
			}
		}

		if (parentBranchNames.secondParent().isPresent()) {
			String secondParent = parentBranchNames.secondParent().get();
			branchNameFrequency.inc(secondParent);
			UnmodifiableList<CommitGraphNode> parents = node.getParents();

			// all parents except the first one get the merged in branch name
			for (int i = 1; i < parents.size(); i++) {
				LOGGER.trace("Adding branch name: node {}, name {}", parents.get(i), secondParent);
				branchNamesForNode.add(parents.get(i), secondParent);
				propagateExtractedBranchNameAlongLinearHistory(parents.get(i), secondParent, branchNamesForNode,
						branchNameFrequency);
			}
		}
		LOGGER.traceExit();
	}

	/**
	 * Weight each commit in the path that goes from the most distant origin of the parent nodes to the given node.
	 * Return the node on the best path.
	 * <p>
	 * The best path is defined as the branch path with the highest calculated weight, where a commits weight depends
	 * on the most likely branch name it could be (see {@link #determineNodeWeight(CommitGraphNode, String)}). As the
	 * challenge lies in finding the right parents (branch origins), as they can be feature branch commits, the
	 * heuristic depends on the most distant parent, which depends on the most distant parent of a parent, and so on and
	 * on.
	 *
	 * @see #labelNodesOnBestPath(CommitGraphNode, String, Map)
	 */
	private @Nullable CommitGraphNode weighBestPath(Collection<CommitGraphNode> possibleStartNodes,
													String branchName) {
		LOGGER.traceEntry("possibleStartNodes: {}, branchName: {}", possibleStartNodes, branchName);

		// Candidates already carrying another branch's name are dropped. If none are left, the
		// branch gets no path.
		List<CommitGraphNode> unlabeledStartNodes = determineUnlabeledStartNodes(possibleStartNodes,
				branchName);
		LOGGER.trace(unlabeledStartNodes);
		if (unlabeledStartNodes.isEmpty()) {
			return null;
		}
		// Weights are kept for one branch only, so the previous branch's weights are discarded
		// here.
		nodeToWeight.clear();

		Stack<CommitGraphNode> nodesToProcess = new Stack<>();
		nodesToProcess.addAll(unlabeledStartNodes);
		while (!nodesToProcess.isEmpty()) {
			CommitGraphNode nextNode = nodesToProcess.pop();
			// A node is weighed only once. A node that was pushed again is skipped if it was
			// already weighed through another path.
			if (nodeToWeight.containsKey(nextNode)) {
				continue;
			}
			boolean repushed = false;
			for (CommitGraphNode parent : nextNode.getParents()) {
				boolean isViableBranchName = suggestions.canBeLabeledWith(parent,
						branchName);
				boolean nodeWeightMapContainsParent = nodeToWeight.containsKey(parent);
				LOGGER.trace("isViableBranchName: {}, nodeWeightMapContainsParent: {}, repushed: {}",
						isViableBranchName, nodeWeightMapContainsParent, repushed);
				// Only parents that can take this branch name are walked. Other parents are never
				// weighed for this branch.
				if (isViableBranchName && !nodeWeightMapContainsParent) {
					// push the node itself only once, before its first unweighted parent
					if (!repushed) {
						// The node is pushed below its parents, so the stack pops it again only
						// after all of them are weighed. This gives a post-order without
						// recursion, even on deep histories.
						nodesToProcess.push(nextNode);
						repushed = true;
					}
					nodesToProcess.push(parent);
				}
			}

			// we have added parents to traverse, so we must leave
			if (repushed) {
				// The node is weighed later, once it is popped again.
				continue;
			}
			// all parents previously known
			determineAndStoreBestWeightPath(nextNode, branchName, nodeToWeight);
		}

		// Every start candidate was pushed, so each has a weight here.
		return determineBestStartNode(branchName, unlabeledStartNodes, this.nodeToWeight);
	}

	private static List<CommitGraphNode> determineUnlabeledStartNodes(
			Collection<CommitGraphNode> possibleStartNodes, String branchName) {
		// An empty or null candidate set is logged and treated as "no start node".
		if (CollectionUtils.isNullOrEmpty(possibleStartNodes)) {
			LOGGER.error("Encountered empty set of possible start nodes for branch '{}' during branch labeling " +
					"phase. This will prevent analysis of the branch.", branchName);
			return Collections.emptyList();
		}
		// determine possible start nodes that are not already preassigned to a different branch
		return possibleStartNodes.stream().filter(node -> node.isBranchNameUnsetOrEqualTo(branchName))
				.sorted(Comparator.comparing(CommitGraphNode::getName)).toList();
	}

	/**
	 * Finds the node with highest weight in a list of unlabeled nodes. On ties, the first such node in the list is
	 * returned. Fails if the given list is empty.
	 *
	 * @param unlabeledStartNodes source list of nodes.
	 * @return node with highest weight out of the nodes.
	 */
	private static CommitGraphNode determineBestStartNode(String branchName,
														  List<CommitGraphNode> unlabeledStartNodes,
														  Map<CommitGraphNode, Integer> nodeToWeight) throws AssertionError {
		LOGGER.traceEntry();
		if (unlabeledStartNodes.isEmpty()) {
			CCSMAssert.fail("Possible start node for branch '" + branchName + "' must exist for non-empty set of possible start " +
					"node candidates: " + unlabeledStartNodes);
		}

		// The candidates are sorted by commit name, so on equal weights the node with the smallest
		// name wins, and the result does not depend on the order of the input collection.
		CommitGraphNode bestStartNode = unlabeledStartNodes.getFirst();
		int maxWeight = nodeToWeight.get(bestStartNode);
		LOGGER.trace("bestStartNode: {}, maxWeight: {}", bestStartNode, maxWeight);
		for (int i = 1; i < unlabeledStartNodes.size(); i++) {
			CommitGraphNode node = unlabeledStartNodes.get(i);
			int weight = nodeToWeight.get(node);
			if (weight > maxWeight) {
				maxWeight = weight;
				bestStartNode = node;
			}
		}

		return LOGGER.traceExit(bestStartNode);
	}

	private void determineAndStoreBestWeightPath(CommitGraphNode node, String branchName,
												 Map<CommitGraphNode, Integer> nodeToWeight) {
		LOGGER.traceEntry();
		UnmodifiableList<CommitGraphNode> parents = node.getParents();
		// Starting at 0 means a parent path with negative weight never lowers the node's own
		// weight. A root node's weight is just its own weight.
		int bestParentWeight = 0;

		// determines the weight of the most likely parent, assuming, all parents' weights
		// have already been answered.
		for (CommitGraphNode parent : parents) {
			boolean parentHasSameOrEmptyBranchName = parent.isBranchNameUnsetOrEqualTo(branchName);
			boolean suggestionHasHigherImportanceThanCurrentBranchName =
					suggestions.hasHigherImportance(branchName, parent.getBranchName());
			LOGGER.trace("parent: {}, " +
					"parentHasSameOrEmptyBranchName: {}, " +
					"suggestionHasHigherImportanceThanCurrentBranchName: {}", parent,
					parentHasSameOrEmptyBranchName, suggestionHasHigherImportanceThanCurrentBranchName);
			// A parent whose label is another branch only counts if this branch outranks that
			// label.
			if (parentHasSameOrEmptyBranchName || suggestionHasHigherImportanceThanCurrentBranchName) {
				bestParentWeight = Math.max(bestParentWeight, nodeToWeight.get(parent));
			}
		}
		LOGGER.trace(bestParentWeight);

		// now, considering only branch paths that include the first parent, check if this
		// branch weight is higher than the currently highest.
		CommitGraphNode firstParent = node.getFirstParent();
		// The bonus applies only to merges, and only if the first parent is unlabeled or already
		// on this branch. For example, with first parent weight 10 and second parent weight 11,
		// the bonus gives 12, so the first-parent line wins.
		if (firstParent != null && firstParent.isBranchNameUnsetOrEqualTo(branchName) &&
				parents.size() > 1) {
			bestParentWeight = Math.max(bestParentWeight, FIRST_PARENT_BONUS + nodeToWeight.get(firstParent));
			LOGGER.trace(bestParentWeight);
		}

		int ownWeight = determineNodeWeight(node, branchName);
		// The weight is cumulative along the best path. For example, own weight 10 plus a best
		// parent of 12 gives 22.
		int bestPathWeight = ownWeight + bestParentWeight;
		nodeToWeight.put(node, bestPathWeight);
	}

	/**
	 * Determines the weight of a commit node for the given branch name.
	 *
	 * <dl>
	 * <dt>Returns {@code 30} if</dt>
	 * <dd>this commit is a fixed commit and its branch name equals the requested one</dd>
	 * <dt>Returns {@code 20} if</dt>
	 * <dd>the git-info index annotated this commit with the same branch name</dd>
	 * <dt>Returns {@code 10} if</dt>
	 * <dd>the branch name is contained in the possible branch names for the commit</dd>
	 * <dt>Returns {@code 1} if</dt>
	 * <dd>there are no possible branch names for the commit</dd>
	 * <dt>Returns {@code 0} if</dt>
	 * <dd>the requested branch has higher importance than the fixed branch name, the name from the index or one of
	 * the possible branch names</dd>
	 * <dt>Returns {@code -20}</dt>
	 * <dd>otherwise</dd>
	 * </dl>
	 */
	private int determineNodeWeight(CommitGraphNode node, String branchName) {
		LOGGER.traceEntry();
		boolean isFixedCommit = fixedCommitsToBranchName.containsKey(node.getName());
		// A fixed commit gets the top weight only while its name on the node still matches the
		// branch.
		if (isFixedCommit && branchName.equals(node.getBranchName())) {
			return LOGGER.traceExit(30);
		}

		String nameFromIndex = branchNamesByCommitNameFromGitInfoIndex.get(node.getName());
		if (branchName.equals(nameFromIndex)) {
			return LOGGER.traceExit(20);
		}

		Set<String> possibleBranchNames = suggestions.getPossibleBranchNames(node);
		if (possibleBranchNames.contains(branchName)) {
			return LOGGER.traceExit(10);
		}

		// no branch name suggested for this node at all
		if (possibleBranchNames.isEmpty()) {
			return LOGGER.traceExit(1);
		}

		// A zero weight neither rewards nor penalizes commits this branch outranks. Otherwise the
		// commit belongs to another branch and costs 20.
		if ((isFixedCommit && suggestions.hasHigherImportance(branchName, node.getBranchName())) ||
				suggestions.hasHigherImportance(branchName, nameFromIndex)) {
			return LOGGER.traceExit(0);
		}

		for (String possibleBranchName : possibleBranchNames) {
			if (suggestions.hasHigherImportance(branchName, possibleBranchName)) {
				return LOGGER.traceExit(0);
			}
		}

		return LOGGER.traceExit(-20);
	}

	/**
	 * Resets fixed commits that are no longer reachable from the given branch's start node, together with their
	 * successors, so that they can be labeled by other branches.
	 *
	 * @param startNode  the starting node to traverse from
	 * @param branchName the branch name to check reachability for
	 */
	private void resetUnreachableFixedCommits(CommitGraphNode startNode, String branchName) {
		LOGGER.traceEntry();
		if (startNode == null) {
			LOGGER.debug("Encountered a missing start node for branch '{}'.", branchName);
			LOGGER.trace("Fixed nodes on branch '{}': \n{}", () -> branchName,
					() -> String.join("\n", branchesToFixedCommits.getCollectionOrEmpty(branchName)));
			return;
		}

		// Without fixed commits on the branch there is nothing to reset.
		Set<String> fixedCommitsOnBranch = branchesToFixedCommits.getCollection(branchName);
		if (fixedCommitsOnBranch == null || fixedCommitsOnBranch.isEmpty()) {
			return;
		}

		// traverse the graph to find all reachable fixed commits
		Set<String> reachableFixedCommits = findReachableFixedCommits(startNode, fixedCommitsOnBranch);

		// get list of unreachable commits
		List<String> commitsToReset = fixedCommitsOnBranch.stream()
				.filter(fixedCommit -> !reachableFixedCommits.contains(fixedCommit))
				.toList();
		LOGGER.trace(commitsToReset);

		// get unreachable commits and all commits that succeed them
		Set<String> successorSetOffCommitsToReset = getCommitSucceedingCommitsToReset(commitsToReset);

		successorSetOffCommitsToReset.forEach(commit -> {
			fixedCommitsToBranchName.remove(commit);
			fixedCommitsOnBranch.remove(commit);
			if (nodesByName.containsKey(commit)) {
				nodesByName.get(commit).setBranchName(null);
				// The branch is also removed from the commit's candidates, so later weighting no
				// longer rewards it there.
				suggestions.removePossibleBranchForCommit(nodesByName.get(commit),
						branchName);
			}
		});
		LOGGER.traceExit();
	}

	/**
	 * Rounds up all successors of given commitsToReset.
	 *
	 * @param commitsToReset the input list of commits for which all successors are to be determined
	 * @return all known given commits and all their successors
	 */
	private Set<String> getCommitSucceedingCommitsToReset(List<String> commitsToReset) {
		LOGGER.traceEntry();
		Set<String> allCommitsToReset = new HashSet<>();
		ArrayDeque<String> successorsToVisit = new ArrayDeque<>(commitsToReset);

		while (!successorsToVisit.isEmpty()) {
			String commitToVisit = successorsToVisit.pop();
			// Names missing from the graph are skipped and never returned.
			if (!nodesByName.containsKey(commitToVisit)) {
				continue;
			}
			// A commit can be reached through several children; it is expanded only once.
			if (!allCommitsToReset.add(commitToVisit)) {
				continue;
			}

			CommitGraphNode node = nodesByName.get(commitToVisit);

			for (CommitGraphNode successor : node.getSuccessors()) {
				successorsToVisit.addLast(successor.getName());
			}
		}

		return LOGGER.traceExit(allCommitsToReset);
	}

	/**
	 * Finds all reachable fixed commits in the graph traversal from starting node
	 */
	private static Set<String> findReachableFixedCommits(CommitGraphNode startNode,
														 Set<String> fixedCommitsOnBranch) {
		LOGGER.traceEntry("startNode: {}", startNode);
		Set<String> reachableFixedCommits = new HashSet<>();
		Set<CommitGraphNode> visited = Collections.newSetFromMap(new IdentityHashMap<>());
		ArrayDeque<CommitGraphNode> queue = new ArrayDeque<>();
		queue.add(startNode);

		int remainingToFind = fixedCommitsOnBranch.size();
		// The walk stops early once every fixed commit of the branch was found.
		while (!queue.isEmpty() && remainingToFind > 0) {
			CommitGraphNode node = queue.pop();
			if (!visited.add(node)) {
				continue;
			}

			if (fixedCommitsOnBranch.contains(node.getName())) {
				if (reachableFixedCommits.add(node.getName())) {
					remainingToFind--;
				}
			}

			queue.addAll(node.getParents());
		}

		return LOGGER.traceExit(reachableFixedCommits);
	}

	/**
	 * Traverses the graph upwards along the path weighed by {@link #weighBestPath(Collection, String)} and labels the
	 * nodes with the given branch name.
	 * <p>
	 * It stops as soon as a node already has a branch name set that is not less important than the given one, or no
	 * suitable parent is left.
	 */
	private void labelNodesOnBestPath(CommitGraphNode node, String branchName, Map<CommitGraphNode, Integer> nodeToWeight) {
		LOGGER.traceEntry("node: {}, branchName: {}", node, branchName);
		CommitGraphNode nodeToLabelNext = node;
		// label until we reach a node that already carries a label of at least the same importance
		while (!nodeToLabelNext.hasBranchNameSet() ||
				suggestions.hasHigherImportance(branchName, nodeToLabelNext.getBranchName())) {
			// the suggestion has higher importance... we can label the node.
			if (isBranchNameIncluded(branchName)) {
				LOGGER.trace("Setting branch name: {} -> {}", nodeToLabelNext, branchName);
				nodeToLabelNext.setBranchName(branchName);
			}

			CommitGraphNode maxWeightParent = getParentWithHighestWeight(branchName, nodeToWeight, nodeToLabelNext);
			if (maxWeightParent == null) {
				// no suitable parent with positive weight left
				LOGGER.traceExit();
				return;
			}

			// Bonus on traversing the first parent to suppress in optimal cases the sub-branches
			if (nodeToLabelNext.getFirstParent().isBranchNameUnsetOrEqualTo(branchName) &&
					(FIRST_PARENT_BONUS + nodeToWeight.get(nodeToLabelNext.getFirstParent())) >=
							nodeToWeight.get(maxWeightParent)) {
				// first parent is still on line with the branch
				nodeToLabelNext = nodeToLabelNext.getFirstParent();
				LOGGER.trace("First parent nodeToLabelNext: {}", nodeToLabelNext);
			} else {
				nodeToLabelNext = maxWeightParent;
				LOGGER.trace("Max weight parent nodeToLabelNext: {}", nodeToLabelNext);
			}
		}
	}

	private @Nullable CommitGraphNode getParentWithHighestWeight(String branchName,
																 Map<CommitGraphNode, Integer> nodeToWeight,
																 CommitGraphNode nodeToLabelNext) {
		LOGGER.traceEntry("nodeToLabelNext: {}, branchName: {}", nodeToLabelNext, branchName);
		CommitGraphNode highestWeightParent = null;
		// Starting at 0 means only parents with strictly positive weight can continue the path. A
		// parent with weight 0 or less ends the labeling.
		int highestWeight = 0;
		for (CommitGraphNode parent : nodeToLabelNext.getParents()) {
			if (parent.isBranchNameUnsetOrEqualTo(branchName) ||
					suggestions.hasHigherImportance(branchName, parent.getBranchName())) {
				int parentWeight = nodeToWeight.get(parent);
				// With a strict comparison, on equal weights the earliest parent in order wins.
				if (parentWeight > highestWeight) {
					highestWeightParent = parent;
					highestWeight = parentWeight;
				}
			}
		}
		return LOGGER.traceExit(highestWeightParent);
	}

	public Map<String, String> extractBranchesWithHeadCommit() {
		return extractBranchesWithHeadCommit(createBranchNameSuggestions());
	}

	private Map<String, String> extractBranchesWithHeadCommit(GitBranchPrioritizer.BranchNameSuggestions suggestions) {
		LOGGER.traceEntry();
		// filter so that in the case of conflicts we use the first one
		UnmodifiableList<BranchHeadRef> branchRefsByFrequency = suggestions.getBranchHeadRefsByPriority();
		Map<String, String> branchNamesByHeadNodes = new HashMap<>();
		for (BranchHeadRef branchHeadRef : branchRefsByFrequency) {
			if (isBranchNameIncluded(branchHeadRef.branchName()) &&
					!branchNamesByHeadNodes.containsKey(branchHeadRef.headRevision())) {
				branchNamesByHeadNodes.put(branchHeadRef.headRevision(), branchHeadRef.branchName());
			}
		}
		return LOGGER.traceExit(branchNamesByHeadNodes);
	}

	private void storeLabelsInGitIndex() {
		// The index is replaced wholesale by the final labels; unlabeled commits are dropped from
		// it.
		branchNamesByCommitNameFromGitInfoIndex.clear();
		nodesByName.values().stream().filter(node -> node.getBranchName() != null).forEach(
				node -> branchNamesByCommitNameFromGitInfoIndex.put(node.getName(), node.getBranchName()));
	}

	/**
	 * Strips the prefixes in {@link #STRIPPED_PREFIXES} (origin, upstream, remotes) from the beginning of the given
	 * branch name, repeatedly.
	 */
	@Override
	public String lookupBranchName(String branchName) {
		// For example, "origin/remotes/feature/x" becomes "feature/x", while "feature/origin/x"
		// stays unchanged because only leading prefixes are stripped.
		int slashIndex = branchName.indexOf('/');
		if (slashIndex < 0) {
			return branchName;
		}
		String prefix = branchName.substring(0, slashIndex);
		if (STRIPPED_PREFIXES.contains(prefix)) {
			// the rest may start with a stripped prefix itself
			return lookupBranchName(branchName.substring(slashIndex + 1));
		}
		return branchName;
	}

	/**
	 * Returns the {@link GitBranchPrioritizer.BranchNameSuggestions} or {@code null} if no suggestions have been
	 * created, yet.
	 */
	public GitBranchPrioritizer.BranchNameSuggestions getSuggestions() {
		// This stays null until a labeling run or extractBranchesWithHeadCommit() has been called.
		return suggestions;
	}

}
