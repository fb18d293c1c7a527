package com.melnevo.index.repository.git.labeling;

import com.melnevo.index.repository.committree.IBranchRenameHandler;
import com.melnevo.index.repository.git.CommitGraphNode;
import com.melnevo.index.repository.git.CommitGraphTraversalUtils;
import com.melnevo.index.repository.git.GitMainRepository;
import com.melnevo.index.repository.git.gerrit.GerritUtils;

import java.io.IOException;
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
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.IdentitySetMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefDatabase;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Labels commits in a commit graph with branch names using a path building approach.
 * <p>
 * For all nodes given in branchNamesByHeadCommits we check if the existing labels combined with the {@link GitBranchPrioritizer.BranchNameSuggestions} create a coherent labeling with
 * the suggested branch names. If not we ignore the relevant entry in branchNamesByHeadCommits, after that we label the
 * commit graph and all nodes on the path to the head node with the given branch name that do not yet have a label or a
 * label that is of lower priority in the suggestions. If the path building fails, that means if there are conflicting
 * branch names, we just ignore the branch.
 */
public class PathBuildingBranchLabeler implements IBranchLabeler {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final Set<String> STRIPPED_PREFIXES = CollectionUtils.asHashSet("origin", "upstream",
			"remotes");

	private static final String GIT_REF = "refs/";

	private static final String GIT_REF_HEADS = GIT_REF + "heads/";

	private static final String GIT_REF_REMOTES = GIT_REF + "remotes/";

	/** Bonus to add for first-parent edges, to follow the main history despite length. */
	private static final int FIRST_PARENT_BONUS = 2;

	private final Map<String, String> branchNamesByCommitNameFromGitInfoIndex;

	private final Map<String, String> fixedCommitsToBranchName;

	private final SetMap<String, String> branchesToFixedCommits;

	private final Map<String, CommitGraphNode> nodesByName;

	/** Only populated after running {@link #setBranchesWithHeadCommit(Map)} */
	private Map<String, String> branchNamesByHeadNodes;

	private final GitBranchPrioritizer branchPrioritizer;

	private final Predicate<String> isBranchNameIncludedPredicate;

	private final GitMainRepository repository;

	private final IBranchRenameHandler branchRenameHandler;

	/** Stores the weights of the nodes so we don't have to recompute them. */
	private final Map<CommitGraphNode, Integer> nodeToWeight = new IdentityHashMap<>();

	private GitBranchPrioritizer.BranchNameSuggestions suggestions;

	private final MergeMessageParser mergeMessageParser;

	/** Constructor */
	public PathBuildingBranchLabeler(Map<String, String> branchNamesByCommitNameFromGitInfoIndex,
									 Map<String, String> fixedCommitsToBranchName, Map<String, CommitGraphNode> nodesByName,
									 GitBranchPrioritizer branchPrioritizer, Predicate<String> isBranchNameIncludedPredicate,
									 GitMainRepository repository) {
		this(branchNamesByCommitNameFromGitInfoIndex, fixedCommitsToBranchName, nodesByName,
				branchPrioritizer, isBranchNameIncludedPredicate, repository, null);

	}

	/** Constructor that also accepts a {@link IBranchRenameHandler}. */
	public PathBuildingBranchLabeler(Map<String, String> branchNamesByCommitNameFromGitInfoIndex,
									 Map<String, String> fixedCommitsToBranchName, Map<String, CommitGraphNode> nodesByName,
									 GitBranchPrioritizer branchPrioritizer, Predicate<String> isBranchNameIncludedPredicate,
									 GitMainRepository repository, @Nullable IBranchRenameHandler branchRenameHandler) {
		this.branchNamesByCommitNameFromGitInfoIndex = branchNamesByCommitNameFromGitInfoIndex;
		this.fixedCommitsToBranchName = fixedCommitsToBranchName;
		// Built once from the initial fixed names; entries are removed from it together with the
		// fixed map when commits are reset.
		this.branchesToFixedCommits = getBranchesToFixedCommits(fixedCommitsToBranchName);
		this.nodesByName = nodesByName;
		mergeMessageParser = MergeMessageParser.createInstance();
		this.branchPrioritizer = branchPrioritizer;
		this.isBranchNameIncludedPredicate = isBranchNameIncludedPredicate;
		this.repository = repository;
		this.branchRenameHandler = branchRenameHandler;

		// Excluded and Gerrit branch names from the index are removed at once from the given map,
		// so they never act as suggestions or weights.
		this.branchNamesByCommitNameFromGitInfoIndex.entrySet()
				.removeIf(entry -> !isBranchNameIncluded(entry.getValue()));
	}

	private static SetMap<String, String> getBranchesToFixedCommits(Map<String, String> fixedCommitsToBranchName) {
		SetMap<String, String> branchesWithFixedCommits = new SetMap<>();
		fixedCommitsToBranchName.forEach((key, value) -> branchesWithFixedCommits.add(value, key));
		return branchesWithFixedCommits;
	}

	@Override
	public void setBranchLabelsForCommits() throws RepositoryException {
		LOGGER.traceEntry();
		suggestions = createBranchNameSuggestions();
		setBranchesWithHeadCommit(extractBranchesWithHeadCommit(suggestions));

		doSetBranchLabelsForCommits();
	}

	@VisibleForTesting
	void forTestOnlySetBranchLabelsForCommits(PairList<String, String> branchesWithHeadCommit)
			throws RepositoryException {
		suggestions = createBranchNameSuggestions();
		setBranchesWithHeadCommit(branchesWithHeadCommit.inversed().toMap());

		doSetBranchLabelsForCommits();
	}

	/**
	 * Sets the branch names we have for branches together with their HEAD commits. If the branch of a head is
	 * prioritized and has a higher importance than the fixed branch name of the head commit, the fixed branch name is
	 * removed. Heads of excluded branches are skipped.
	 */
	private void setBranchesWithHeadCommit(Map<String, String> branchNamesByHeadNodes) {
		this.branchNamesByHeadNodes = new HashMap<>(branchNamesByHeadNodes.size());

		// A prioritized head outranking the fixed name of its commit drops that fixed entry, so
		// the commit may be relabeled. This removes entries from the map given to the constructor.
		branchNamesByHeadNodes.forEach((nodeName, branchName) -> {
			if (branchPrioritizer.isPrioritizedBranch(branchName) &&
					suggestions.hasHigherImportance(branchName, fixedCommitsToBranchName.get(nodeName))) {
				fixedCommitsToBranchName.remove(nodeName);
			}

			// Excluded branch names still take part in the fixed-name check above, but their heads
			// are not labeled.
			if (isBranchNameIncluded(branchName)) {
				this.branchNamesByHeadNodes.put(nodeName, branchName);
			}
		});
	}

	/**
	 * Perform setting the branch labels. This method assumes {@link #setBranchesWithHeadCommit(Map)} has been
	 * executed already, as that method sets fields necessary for performing the labeling.
	 */
	private void doSetBranchLabelsForCommits() {
		// Stale fixed commits must be removed before fixing names, or names from rewritten history
		// would be applied again.
		branchNamesByHeadNodes.forEach((commitId, branch) -> resetUnreachableFixedCommits(nodesByName.get(commitId), branch));

		fixBranchNamesForFixedNodes();

		labelBranchesWithHeadCommit();
		labelUnknownNodesByBranchFrequency();

		storeLabelsInGitIndex();
	}

	private void labelBranchesWithHeadCommit() {
		LOGGER.traceEntry();
		Map<String, Integer> headPointerRootDistanceByBranch = determineHeadPointerRootDistance();
		LOGGER.trace(headPointerRootDistanceByBranch);
		Set<Entry<String, String>> ignoredHeads = new HashSet<>();

		// Heads are first ordered by suggestion priority, then by distance to a root, with unknown
		// distances last. Labeling near-root heads first keeps commits of the main history from
		// being claimed by a branch that merely starts deep in the graph.
		List<Entry<String, String>> sortedNodeAndBranchNames = suggestions.sort(branchNamesByHeadNodes.entrySet(),
				Map.Entry::getValue, Comparator.comparing(branch -> headPointerRootDistanceByBranch.getOrDefault(branch, Integer.MAX_VALUE)));
			LOGGER.trace(sortedNodeAndBranchNames);sortedNodeAndBranchNames.forEach(nodeNameAndBranchName -> {
				CommitGraphNode node = nodesByName.get(nodeNameAndBranchName.getKey());
				if (node == null) {
					// The head commit is not part of the commit graph.
					LOGGER.trace("Adding to ignored heads: {}", nodeNameAndBranchName);
					ignoredHeads.add(nodeNameAndBranchName);
					return;
				}
				String branchName = nodeNameAndBranchName.getValue();
				CommitGraphNode startNode = weighBestPath(Collections.singleton(node), branchName);
				if (startNode != null) {
					labelNodesOnBestPath(startNode, branchName, nodeToWeight);
				}
			});

		if (!ignoredHeads.isEmpty()) {
			LOGGER.warn("Skipping labeling for branch pointers " + ignoredHeads + " which point to commits that" +
					" are not known in Melnevo.\n" +
					"This should be a rare scenario, but it means that the branches likely will not show up in the " +
					"Melnevo analysis. There are a number of possible scenarios that can cause this:\n" +
					"- Bare clone of a repository, where not all origin branches are present locally.\n" +
					"- Force pushing/rebasing a commit on a branch, without updating the corresponding branch " +
					"pointer.\n" +
					"- HEAD refs that are not connected to the main tree and only contain small, self contained " +
					"subtrees.\n" +
					"In these cases it is safe to ignore this message. This message is meant for debugging purposes, " +
					"as the exact cause of the problem is unclear. " +
					"Labeling for the additional branch pointers will continue regardless.");
		}
	}

	/**
	 * Determines the distance to the root for all heads of branches. We do this because we ideally want to label commits
	 * from the root upwards to the branch head. We sort the branch heads via this distance as otherwise uncommon
	 * commits on branches can lock the commits on the main branch to that match better with a branch than the
	 * possible main branches.
	 */
	private Map<String, Integer> determineHeadPointerRootDistance() {
		// Breadth-first pass from all root commits. A commit keeps the depth of the first time it
		// is reached, which is its shortest distance from any root; commits not reachable from a
		// root get no depth.
		Collection<CommitGraphNode> nodes = nodesByName.values();
		Map<String, Integer> commitNameToDepth = new HashMap<>();
		Queue<CommitGraphNode> nodesToProcess = new LinkedList<>();
		for (CommitGraphNode node : nodes) {
			if (node.getParents().isEmpty()) {
				commitNameToDepth.put(node.getName(), 0);
				nodesToProcess.add(node);
			}
		}

		while (!nodesToProcess.isEmpty()) {
			CommitGraphNode nextNode = nodesToProcess.poll();
			int childDepth = 1 + commitNameToDepth.get(nextNode.getName());
			for (CommitGraphNode child : nextNode.getSuccessors()) {
				if (!commitNameToDepth.containsKey(child.getName())) {
					commitNameToDepth.put(child.getName(), childDepth);
					nodesToProcess.add(child);
				}
			}
		}

		Map<String, Integer> headPointerRootDistance = new HashMap<>();

		// When several heads name the same branch, the last entry visited wins; the map iteration
		// order decides which one that is.
		for (Entry<String, String> entry : branchNamesByHeadNodes.entrySet()) {
			String branch = entry.getValue();
			String commitName = entry.getKey();
			if (commitNameToDepth.containsKey(commitName)) {
				headPointerRootDistance.put(branch, commitNameToDepth.get(commitName));
			}
		}
		return headPointerRootDistance;
	}

	/**
	 * Tries to label the remaining unlabelled {@link CommitGraphNode}s according to the possible branch names
	 * recorded in the initial pass. We sort the branches by the frequency they appear in the suggestions and use the
	 * best path method, which also handles the cases where there is no common parent reachable from all start nodes.
	 * This also handles the case when we have nodes that have multiple parents with different branch labels because
	 * some parents have not been labelled yet.
	 */
	private void labelUnknownNodesByBranchFrequency() {
		SetMap<String, CommitGraphNode> startNodesByBranch = suggestions.getBranchesToPossibleNodes();
		LOGGER.trace("branchNamesByHeadNodes: {}", branchNamesByHeadNodes);
		// Branches that have a head pointer were labeled in the previous step, so only branches
		// known from suggestions alone are labeled here.
		branchNamesByHeadNodes
				.forEach((ignored, branch) -> startNodesByBranch.removeCollection(branch));

		suggestions.sort(startNodesByBranch.getKeys()).forEach(branch -> {
				CommitGraphNode startNode = weighBestPath(startNodesByBranch.getCollection(branch), branch);
				if (startNode != null) {
					labelNodesOnBestPath(startNode, branch, nodeToWeight);
				}
			}
		);
	}

	/**
	 * Builds a {@link GitBranchPrioritizer.BranchNameSuggestions} for all {@link CommitGraphNode}s,
	 * based on the branch names already set on the nodes, the branch names from the git info index and the branch
	 * names extracted from the commit messages.
	 * <p>
	 * Branch names that clash with other branch names after branch renames are removed from the suggestions.
	 */
	private GitBranchPrioritizer.BranchNameSuggestions createBranchNameSuggestions() throws RepositoryException {
		LOGGER.traceEntry();
		IdentitySetMap<CommitGraphNode, String> map = new IdentitySetMap<>();
		CounterSet<String> branchNameFrequency = new CounterSet<>();

		// Labels already on nodes are moved into the suggestions and cleared, so the labeling
		// below starts from unlabeled nodes and treats earlier labels only as hints.
		for (CommitGraphNode node : nodesByName.values()) {
			if (node.hasBranchNameSet()) {
				LOGGER.trace("Adding branch name: node {}, name {}", node, node.getBranchName());
				map.add(node, node.getBranchName());
				node.setBranchName(null);
			}

			if (branchNamesByCommitNameFromGitInfoIndex.containsKey(node.getName())) {
				LOGGER.trace("Adding branch name: node {}, name {}", node,
						branchNamesByCommitNameFromGitInfoIndex.get(node.getName()));
				map.add(node, branchNamesByCommitNameFromGitInfoIndex.get(node.getName()));
			}

			// A new parser is made per node here while the field parser is used elsewhere; both
			// take this labeler to resolve branch names through lookupBranchName.
			Optional<String> branchName = MergeMessageParser.createInstance()
					.tryToGetBranchNameFromMergeMessage(node, this);

			if (branchName.isPresent()) {
				LOGGER.trace("Adding branch name: node {}, name {}", node, branchName.get());
				map.add(node, branchName.get());
				branchNameFrequency.inc(branchName.get());
				// the merge message is the first parents message, we assume it applies to everything until the next
				// branching node
				propagateExtractedBranchNameAlongLinearHistory(node, branchName.get(),
						map, branchNameFrequency);
			}

			//line is e.g. Merged PR #4 'remote-tracking_branch_name -> local_branch_name'"
			extractPossibleBranchNameAndBranchFrequencyFromCommitMessage(node, map, branchNameFrequency);
		}

		// Only names counted from merge messages are checked for rename clashes; the same names
		// are then removed from every node's possible names so no node is labeled with a shadowed
		// name.
		Set<String> shadowedBranchNames = determineBranchesShadowedByRenames(branchNameFrequency.getKeys());
		branchNameFrequency.removeAll(shadowedBranchNames);
		for (Entry<CommitGraphNode, Set<String>> possibleBranchNamesForNode : map) {
			possibleBranchNamesForNode.getValue().removeAll(shadowedBranchNames);
		}

		return LOGGER.traceExit(branchPrioritizer.createSuggestions(map, getAllBranches(), branchNameFrequency));
	}

	/**
	 * If branch renames leads to any branch name clashes, log a warning and exclude the clashing branch names from all
	 * branch name suggestions.
	 */
	private Set<String> determineBranchesShadowedByRenames(UnmodifiableSet<String> possibleBranchNames) {
		Set<String> shadowedBranches = new HashSet<>();
		if (branchRenameHandler == null) {
			return shadowedBranches;
		}

		for (String unrenamedBranch : possibleBranchNames)
		{
			String renamedBranch = branchRenameHandler.peekRenameBranch(unrenamedBranch);
			// A branch whose rename leaves it unchanged cannot clash with anything.
			if (unrenamedBranch.equals(renamedBranch)) {
				continue;
			}
			// Only the renamed target is removed, because another branch already uses that name;
			// the source name stays a candidate.
			if (!possibleBranchNames.contains(renamedBranch)) {
				continue;
			}
			shadowedBranches.add(renamedBranch);
			LOGGER.warn("Potential branch name overlap after renaming: '{}' is transformed to '{}' due to applicable branch transformation connector setting, but the resulting branch name already exists as a regular (non-transformed) branch name.\n" +
					"Removing '{}' from the set of considered branch names.", unrenamedBranch, renamedBranch, renamedBranch);
		}
		return shadowedBranches;
	}

	/**
	 * Propagates the {@code branchName} extracted from the commit message along the commit history, up to the next branching point.
	 *
	 * @param node          the commits whose history we want to inspect
	 * @param branchName    the branch we extracted from the merge message
	 * @param nodeToBranchNames the {@link SetMap} from commits to branch names extracted from merge messages
	 * @param frequencies   a counter set for the frequencies of branch names extracted from merge messages
	 */
	private static void propagateExtractedBranchNameAlongLinearHistory(CommitGraphNode node,
																	   String branchName,
																	   SetMap<CommitGraphNode, String> nodeToBranchNames,
																	   CounterSet<String> frequencies) {
		LOGGER.traceEntry("node: {}, \nname: {}, \nfrequencies: {}", node, branchName, frequencies);
		List<CommitGraphNode> linearHistory = CommitGraphTraversalUtils.getLongestLinearHistory(node);
		LOGGER.trace("Linear history: {}", linearHistory);
		//empty commits or cherry-picks to other branches
		linearHistory = shortenHistoryOnCherryPicks(linearHistory);
		LOGGER.trace("Shortened linear history: {}", linearHistory);
		for (CommitGraphNode commitGraphNode : linearHistory) {
			LOGGER.trace("Adding branch name: node {}, name {}", commitGraphNode, branchName);
			nodeToBranchNames.add(commitGraphNode, branchName);
			frequencies.inc(branchName);
		}
		LOGGER.traceExit();
	}

	/** Shortens the history before the first commit whose author time is after the author time of the first commit in
	 * the history. This is heuristically taken as a cherry-pick. */
	private static List<CommitGraphNode> shortenHistoryOnCherryPicks(@NonNull List<CommitGraphNode> linearHistory) {
		if (linearHistory.isEmpty()) {
			return linearHistory;
		}
		ZonedDateTime authorTime = linearHistory.get(0).getAuthorTime();
		for (int i = 0; i < linearHistory.size(); ++i) {
			CommitGraphNode node = linearHistory.get(i);
			// Equal author times are kept; only a strictly later time ends the history.
			if (node.getAuthorTime().isAfter(authorTime)) {
				// subList returns a view of the list, not a copy.
				return linearHistory.subList(0, i);
			}
		}
		return linearHistory;
	}

	/**
	 * Sets the branch names of all {@link CommitGraphNode}s which commit names are in {@link #fixedCommitsToBranchName},
	 * unless the commit is the head of a branch with a higher importance than the fixed branch name.
	 */
	private void fixBranchNamesForFixedNodes() {
		LOGGER.traceEntry();
		for (Map.Entry<String, String> entry : fixedCommitsToBranchName.entrySet()) {
			CommitGraphNode node = nodesByName.get(entry.getKey());
			LOGGER.trace(node);
			if (node == null) {
				// The fixed commit is not part of the commit graph.
				continue;
			}
			String branchName = entry.getValue();
			// A head whose branch outranks the fixed name keeps its commit open for labeling by
			// that branch.
			if (branchNamesByHeadNodes.containsKey(node.getName()) &&
					suggestions.hasHigherImportance(branchNamesByHeadNodes.get(node.getName()), branchName)) {
				LOGGER.trace("branchNamesByHeadNodes: {}, hasHigherImportance: {}", branchNamesByHeadNodes.containsKey(node.getName()), suggestions.hasHigherImportance(branchNamesByHeadNodes.get(node.getName()), branchName));
				continue;
			}

			Set<String> branchNames = suggestions.getPossibleBranchNames(node);
			LOGGER.debug("Fixing branch name for node {} to branch {}", node.getName(), branchName);
			// The node's possible names are reduced to the fixed name alone, so later weighing
			// treats it as that branch only.
			branchNames.clear();
			branchNames.add(branchName);
			node.setBranchName(branchName);
			// Logs the trace exit on every fixed node, not once per call.
			LOGGER.traceExit();
		}
	}

	private boolean isBranchNameIncluded(String branchName) {
		LOGGER.traceEntry("branchName: {}", branchName);
		boolean isGerritBranch = GerritUtils.isGerritBranch(branchName);
		boolean isBranchNameIncluded = isBranchNameIncludedPredicate.test(branchName);
		LOGGER.trace("isGerritBranch: {}, isBranchNameIncluded: {}", isGerritBranch, isBranchNameIncluded);
		return LOGGER.traceExit(!isGerritBranch && isBranchNameIncluded);
	}

	/**
	 * Extracts the branch names from the commit message lines of pull requests, e.g. "Merged PR #4 'remote-tracking_branch_name -> localBranchName'".
	 * Additionally, also updates the frequencies of the extracted branch names.
	 *
	 * @param node                        the commit, whose commit message might give a hint about the branch name
	 * @param nodeToBranchNames the map we insert the retrieved branch names and their commit into
	 * @param frequencies a counter set for the frequencies of branch names parsed from commit messages
	 */
	private void extractPossibleBranchNameAndBranchFrequencyFromCommitMessage(CommitGraphNode node, SetMap<CommitGraphNode, String> nodeToBranchNames, CounterSet<String> frequencies) {
		LOGGER.traceEntry();

		//line is e.g. Merged PR #4 'remote-tracking_branch_name -> local_branch_name'"
		Pair<Optional<String>, Optional<String>> firstAndSecondParentBranchNames = mergeMessageParser
				.tryToExtractParentsFromMergeMessage(node.getCommitMessage(), this);
		LOGGER.trace(firstAndSecondParentBranchNames);
		//If we found out that this commit comes from a branch different from its first parent, we register this
		//to the branch frequencies and to the map. We add it to all parents of the commit (except the first parent).
		if (firstAndSecondParentBranchNames.getFirst().isPresent()) {
			String firstParent = firstAndSecondParentBranchNames.getFirst().get();
			frequencies.inc(firstParent);
			LOGGER.trace("Adding branch name: node {}, name {}", node, firstParent);
			nodeToBranchNames.add(node, firstParent);
			if (node.getFirstParent() != null) {
				LOGGER.trace("Adding branch name: node {}, name {}", node.getFirstParent(), firstParent);
				nodeToBranchNames.add(node.getFirstParent(), firstParent);
				propagateExtractedBranchNameAlongLinearHistory(node.getFirstParent(), firstParent, nodeToBranchNames, frequencies);
			}
		}

		if (firstAndSecondParentBranchNames.getSecond().isPresent()) {
			String secondParent = firstAndSecondParentBranchNames.getSecond().get();
			frequencies.inc(secondParent);
			UnmodifiableList<CommitGraphNode> parents = node.getParents();
			for (int i = 1; i < parents.size(); ++i) {
				LOGGER.trace("Adding branch name: node {}, name {}", parents.get(i), secondParent);
				nodeToBranchNames.add(parents.get(i), secondParent);
				propagateExtractedBranchNameAlongLinearHistory(parents.get(i), secondParent, nodeToBranchNames,
						frequencies);
			}
		}
		LOGGER.traceExit();
	}

	/**
	 * Weighs paths to the given possibleStartNodes and finds the best start node to label all nodes between the found
	 * start node and all other available nodes with the branchName.
	 *
	 * @return the best start node for the given branchName, or null if there is no unlabeled start node among the
	 * possibleStartNodes.
	 */
	private @Nullable CommitGraphNode weighBestPath(Collection<CommitGraphNode> possibleStartNodes,
													 String branchName) {
		LOGGER.traceEntry("possibleStartNodes: {}, branchName: {}", possibleStartNodes, branchName);
		List<CommitGraphNode> unlabeledStartNodes = determineUnlabeledStartNodes(possibleStartNodes, branchName);
		LOGGER.trace(unlabeledStartNodes);
		if (unlabeledStartNodes.isEmpty()) {
			return null;
		}
		// The weight map is shared by all labeling runs and holds weights for one branch only, so
		// it is cleared before each branch is weighed; labelNodesOnBestPath must run before the
		// next call to this method.
		nodeToWeight.clear();
		Stack<CommitGraphNode> nodesToProcess = new Stack<>();
		nodesToProcess.addAll(unlabeledStartNodes);

		// Iterative post-order walk: a node is pushed back beneath its unweighted viable parents,
		// so its weight is computed only after all of them. Nodes already weighed are skipped,
		// which keeps each node at one computation even when it is shared by several paths.
		while (!nodesToProcess.isEmpty()) {
			CommitGraphNode nextNode = nodesToProcess.pop();
			if (nodeToWeight.containsKey(nextNode)) {
				continue;
			}
			boolean repushed = false;
			for (CommitGraphNode parent : nextNode.getParents()) {
				boolean isViableBranchName = suggestions.canBeLabeledWith(parent, branchName);
				boolean nodeWeightMapContainsParent = nodeToWeight.containsKey(parent);
				LOGGER.trace("isViableBranchName: {}, nodeWeightMapContainsParent: {}, repushed: {}", isViableBranchName, nodeWeightMapContainsParent, repushed);
				// A parent that cannot carry the branch is not pushed, but
				// determineAndStoreBestWeightPath may still read its weight when the branch
				// outranks the parent's label; the weight lookup then relies on that parent having
				// been weighed.
				if (isViableBranchName && !nodeWeightMapContainsParent) {
					if (!repushed) {
						nodesToProcess.push(nextNode);
						repushed = true;
					}
					nodesToProcess.push(parent);
				}
			}
			// Only a node with no pending parents is weighed; a re-pushed node is weighed when it
			// is popped again after its parents.
			if (!repushed) {
				determineAndStoreBestWeightPath(nextNode, branchName, nodeToWeight);
			}
		}
		return determineBestStartNode(branchName, unlabeledStartNodes, nodeToWeight);
	}

	/**
	 * Find the subset of commits that are existing commits on the specified branchName that do not yet have a label
	 * set. This is necessary because the initial set of nodes passed into this method might already be labelled and
	 * we only want to commit that have invalid or missing labels.
	 */
	private static List<CommitGraphNode> determineUnlabeledStartNodes(Collection<CommitGraphNode> possibleStartNodes,
			 String branchName) {
		if (CollectionUtils.isNullOrEmpty(possibleStartNodes)) {
			LOGGER.error("Encountered empty set of possible start nodes for branch '" + branchName + "' during " +
					"branch labeling phase. This will prevent analysis of the branch.");
			return Collections.emptyList();
		}
		return possibleStartNodes.stream()
				.filter(node -> node.isBranchNameUnsetOrEqualTo(branchName))
				.sorted(Comparator.comparing(CommitGraphNode::getName))
				.toList();
	}

	/**
	 * Compute and return the best starting node for the specified branch. This method assumes all weights have been
	 * determined already and are stored in the nodeToWeight map, as we want to find the remaining unlabeled commit with
	 * the highest weight to use it as the starting point.
	 */
	private static CommitGraphNode determineBestStartNode(String branchName,
														  List<CommitGraphNode> unlabeledStartNodes,
														  Map<CommitGraphNode, Integer> nodeToWeight)
			throws AssertionError {
		LOGGER.traceEntry();
		// The only caller returns early on an empty list, so this assertion guards against direct
		// misuse of this method.
		if (unlabeledStartNodes.isEmpty()) {
			CCSMAssert.fail("Possible start node for branch '" + branchName + "' must exist for non-empty set of " +
					"possible start node candidates: " + unlabeledStartNodes);
		}
		// Start nodes are sorted by name in determineUnlabeledStartNodes, so on equal weights the
		// node with the smallest name is chosen and the result is repeatable.
		CommitGraphNode bestStartNode = unlabeledStartNodes.get(0);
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
		int bestParentWeight = 0;
		for (CommitGraphNode parent : parents) {
			boolean parentHasSameOrEmptyBranchName = parent.isBranchNameUnsetOrEqualTo(branchName);
			boolean suggestionHasHigherImportanceThanCurrentBranchName = suggestions.hasHigherImportance(branchName,
					parent.getBranchName());
			LOGGER.trace("parent: {}, parentHasSameOrEmptyBranchName: {}, suggestionHasHigherImportanceThanCurrentBranchName: {}",
					parent, parentHasSameOrEmptyBranchName, suggestionHasHigherImportanceThanCurrentBranchName);
			if (!parentHasSameOrEmptyBranchName && !suggestionHasHigherImportanceThanCurrentBranchName) {
				continue;
			}
			// Weights are path sums: a node's weight is its own weight plus the best eligible
			// parent weight, never less than zero from the parents, so a root with no eligible
			// parents gets only its own weight.
			bestParentWeight = Math.max(bestParentWeight, nodeToWeight.get(parent));
		}
		LOGGER.trace(bestParentWeight);
		CommitGraphNode firstParent = node.getFirstParent();
		// Only merge commits get the first-parent bonus.
		if (firstParent != null && firstParent.isBranchNameUnsetOrEqualTo(branchName)
				&& parents.size() > 1) {
			bestParentWeight = Math.max(bestParentWeight, FIRST_PARENT_BONUS + nodeToWeight.get(firstParent));
			LOGGER.trace(bestParentWeight);
		}
		int ownWeight = determineNodeWeight(node, branchName);
		int bestPathWeight = ownWeight + bestParentWeight;
		nodeToWeight.put(node, bestPathWeight);
	}

	/**
	 * Determines the own weight of the node for the given branchName.
	 * <ul>
	 * <li>If the node is a fixed commit and the branchName is already set on the node the weight is 30.</li>
	 * <li>If the branchName is set in the git info index for the node the weight is 20.</li>
	 * <li>If the branchName is a possible branch for the node the weight is 10.</li>
	 * <li>If the node has no possible branch names the weight is 1.</li>
	 * <li>If the suggested branch has a higher importance according to the {@link GitBranchPrioritizer}
	 * suggestions than the fixed branch name, the branch name from the git info index or any of the node's possible
	 * branch names, the weight is zero.</li>
	 * <li>Otherwise the weight is -20.</li>
	 * </ul>
	 */
	private int determineNodeWeight(CommitGraphNode node, String branchName) {
		LOGGER.traceEntry();
		boolean isFixedCommit = fixedCommitsToBranchName.containsKey(node.getName());
		// A fixed commit carries its fixed name as label only when fixBranchNamesForFixedNodes set
		// it, so 30 marks the strongest evidence.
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
		// Nodes without any evidence get 1 so an unknown path still scores above zero and can be
		// labeled.
		if (possibleBranchNames.isEmpty()) {
			return LOGGER.traceExit(1);
		}
		// Zero lets the branch pass through a node it outranks without gaining or losing weight.
		if ((isFixedCommit && suggestions.hasHigherImportance(branchName, node.getBranchName())) ||
				suggestions.hasHigherImportance(branchName, nameFromIndex)) {
			return LOGGER.traceExit(0);
		}
		for (String possibleBranchName : possibleBranchNames) {
			if (suggestions.hasHigherImportance(branchName, possibleBranchName)) {
				return LOGGER.traceExit(0);
			}
		}
		// A node that belongs to a stronger or equal other branch costs 20, which steers paths
		// away from it.
		return LOGGER.traceExit(-20);
	}

	/**
	 * If there are fixed commits on the passed branch that are no longer reachable from startNode after a history rewrite
	 * (e.g. rebase or squash), then we need to remove the fixedCommitsToBranchName mapping for the affected commit
	 * together with all its succeeding commits.
	 */
	private void resetUnreachableFixedCommits(CommitGraphNode startNode, String branchName) {
		LOGGER.traceEntry();
		if (startNode == null) {
			LOGGER.debug("Encountered a missing start node for branch '{}'.", branchName);
			LOGGER.trace("Fixed nodes on branch '{}': \n{}", () -> branchName, () -> String.join("\n", branchesToFixedCommits.getCollectionOrEmpty(branchName)));
			return;
		}

		// A missing or empty set means the branch has no fixed commits, so nothing can be stale.
		Set<String> fixedCommitsOnBranch = branchesToFixedCommits.getCollection(branchName);
		if (fixedCommitsOnBranch == null || fixedCommitsOnBranch.isEmpty()) {
			return;
		}
		// Fixed commits are kept only if they are ancestors of the current head; others were
		// rewritten away.
		Set<String> reachableCommits = getCommitsReachableFrom(startNode);
		List<String> commitsToReset = fixedCommitsOnBranch.stream()
				.filter(fixedCommit -> !reachableCommits.contains(fixedCommit)).toList();
		LOGGER.trace(commitsToReset);
		// Successors of a stale fixed commit are reset too, because their labels were based on
		// that commit.
		Set<String> successorSetOffCommitsToReset = getCommitSucceedingCommitsToReset(commitsToReset);

		successorSetOffCommitsToReset.forEach(
				commit -> {
					fixedCommitsToBranchName.remove(commit);
					fixedCommitsOnBranch.remove(commit);
					if (nodesByName.containsKey(commit)) {
						nodesByName.get(commit).setBranchName(null);
						suggestions.removePossibleBranchForCommit(nodesByName.get(commit), branchName);
					}
				}
		);
		LOGGER.traceExit();
	}

	/** Traverses the {@link #nodesByName} from the given {@code commitsToReset} to find succeeding commit nodes. */
	private Set<String> getCommitSucceedingCommitsToReset(List<String> commitsToReset) {
		LOGGER.traceEntry();
		Set<String> allCommitsToReset = new HashSet<>();
		ArrayDeque<String> successorsToVisit = new ArrayDeque<>(commitsToReset);
		while (!successorsToVisit.isEmpty()) {
			String commitToVisit = successorsToVisit.pop();
			// The add doubles as a visited check, so merges reached twice are processed once and
			// the walk always ends.
			if (!nodesByName.containsKey(commitToVisit) || !allCommitsToReset.add(commitToVisit)) {
				continue;
			}
			CommitGraphNode node = nodesByName.get(commitToVisit);
			for (CommitGraphNode successor : node.getSuccessors()) {
				successorsToVisit.addLast(successor.getName());
			}
		}
		return LOGGER.traceExit(allCommitsToReset);
	}

	private static Set<String> getCommitsReachableFrom(CommitGraphNode startNode) {
		LOGGER.traceEntry("startNode: {}", startNode);
		Set<String> reachableCommits = new HashSet<>();
		ArrayDeque<CommitGraphNode> queue = new ArrayDeque<>();
		queue.add(startNode);

		while (!queue.isEmpty()) {
			CommitGraphNode node = queue.pop();
			// Each commit is expanded once, which bounds the walk on merges.
			if (reachableCommits.add(node.getName())) {
				queue.addAll(node.getParents());
			}
		}
		return LOGGER.traceExit(reachableCommits);
	}

	/**
	 * Labels all nodes starting from a given startNode, down to a root node or one that has already has a label, with
	 * the branchName. The labels are not set, if the existing label of the node is same as the current branchName.
	 * The weight map is used to determine the path to traverse.
	 */
	private void labelNodesOnBestPath(CommitGraphNode node, String branchName,
									  Map<CommitGraphNode, Integer> nodeToWeight) {
		LOGGER.traceEntry("node: {}, branchName: {}", node, branchName);

		CommitGraphNode nodeToLabelNext = node;

		// The walk stops at the first node already labeled with a branch of equal or higher
		// importance, so a path never overwrites a stronger label; a node carrying this same
		// branch also ends the walk after the start node.
		while (!nodeToLabelNext.hasBranchNameSet() || suggestions.hasHigherImportance(branchName,
				nodeToLabelNext.getBranchName())) {

			if (isBranchNameIncluded(branchName)) {
				// Label next node with the branch we are currently labeling unless the branch is excluded.
				LOGGER.trace("Setting branch name: {} -> {}", nodeToLabelNext, branchName);
				nodeToLabelNext.setBranchName(branchName);
			}

			// Find the highest weighted eligible parent.
			CommitGraphNode maxWeightParent = getParentWithHighestWeight(branchName, nodeToWeight, nodeToLabelNext);

			// Choose the next node to look at.
			if (maxWeightParent == null) {
				// If there are no valid parents, stop looking.
				LOGGER.traceExit();
				return;
			} else if (nodeToLabelNext.getFirstParent().isBranchNameUnsetOrEqualTo(branchName)
					&& FIRST_PARENT_BONUS + nodeToWeight.get(nodeToLabelNext.getFirstParent()) >=
					nodeToWeight.get(maxWeightParent)) {
				// First parent is preferred due to its weight unless it exists and has a different branch name than
				// branchName.
				nodeToLabelNext = nodeToLabelNext.getFirstParent();
				LOGGER.trace("nodeToLabelNext: {}", nodeToLabelNext);
			} else {
				// Otherwise the parent with the highest weight is explored next.
				nodeToLabelNext = maxWeightParent;
				LOGGER.trace("nodeToLabelNext: {}", nodeToLabelNext);
			}
		}
	}

	private @Nullable CommitGraphNode getParentWithHighestWeight(String branchName,
																 Map<CommitGraphNode, Integer> nodeToWeight, CommitGraphNode nodeToLabelNext) {
		LOGGER.traceEntry("nodeToLabelNext: {}, branchName: {}", nodeToLabelNext, branchName);
		CommitGraphNode highestWeightParent = null;
		// Starting at zero means parents with weight zero or less are never chosen, so the walk
		// ends instead of running into nodes that contradict the branch (own weight -20) or add
		// nothing.
		int highestWeight = 0;
		for (CommitGraphNode parent : nodeToLabelNext.getParents()) {
			if (!parent.isBranchNameUnsetOrEqualTo(branchName) && !suggestions
					.hasHigherImportance(branchName, parent.getBranchName())) {
				continue;
			}
			// Eligible parents were weighed in weighBestPath, so the lookup is expected to find a
			// value; unboxing a missing weight would throw.
			int parentWeight = nodeToWeight.get(parent);
			if (parentWeight > highestWeight) {
				highestWeightParent = parent;
				highestWeight = parentWeight;
			}
		}
		return LOGGER.traceExit(highestWeightParent);
	}

	public Map<String, String> extractBranchesWithHeadCommit() throws RepositoryException {
		return extractBranchesWithHeadCommit(createBranchNameSuggestions());
	}

	private Map<String, String> extractBranchesWithHeadCommit(GitBranchPrioritizer.BranchNameSuggestions suggestions) {
		LOGGER.traceEntry();

		List<Ref> branchRefsByFrequency = suggestions.getBranchHeadRefsByPriority();

		Map<String, String> branchNamesByHeadNodes = new HashMap<>();
		for (Ref branchRef : branchRefsByFrequency) {
			RefPeelResult peelResult = peelBranchRef(branchRef);
			if (peelResult == null) {
				continue;
			}

			String branchName = determineBranchName(peelResult.peeledBranchRef());
			// Refs arrive in priority order, so the first branch seen for a commit wins; later
			// branches on the same commit are dropped.
			if (isBranchNameIncluded(branchName) && !branchNamesByHeadNodes.containsKey(peelResult.commitName())) {
				branchNamesByHeadNodes.put(peelResult.commitName(), branchName);
			}
		}

		return LOGGER.traceExit(branchNamesByHeadNodes);
	}

	private List<Ref> getAllBranches() throws RepositoryException {
		LOGGER.traceEntry();
		// Symbolic refs such as HEAD are left out, since they only point at other refs.
		return LOGGER.traceExit(CollectionUtils.filter(repository.getAllBranches(), branch -> !branch.isSymbolic()));
	}

	/**
	 * Peels a branchRef to a standard {@link Ref}.
	 * Also determines the commit name of the commit associated with this ref. Peeling stops once the peeled object
	 * is the same as the previously referenced one.
	 *
	 * @return the peeled ref together with its commit name, or null if the ref could not be accessed.
	 */
	private RefPeelResult peelBranchRef(Ref branchRef) {
		LOGGER.traceEntry("branchRef: {}", branchRef);

		Ref peeledBranchRef = branchRef;
		try {
			String referencedCommitName = peeledBranchRef.getTarget().getObjectId().getName();
			LOGGER.trace(referencedCommitName);
			RefDatabase refDatabase = repository.getRepository().getRefDatabase();
			// Re-peel until the peeled id equals the id seen in the previous round, so a chain of
			// peelable objects is followed to its end; a ref with no peeled id ends the loop right
			// away and keeps the target's own id.
			while ((peeledBranchRef = refDatabase.peel(peeledBranchRef)).getPeeledObjectId() != null) {
				String peeledCommitName = peeledBranchRef.getPeeledObjectId().getName();
				LOGGER.trace(peeledCommitName);
				if (peeledCommitName.equals(referencedCommitName)) {
					// The peeled object is the same as the object pointed to by the ref.
					break;
				}
				referencedCommitName = peeledCommitName;
			}
			return LOGGER.traceExit(new RefPeelResult(referencedCommitName, peeledBranchRef));
		} catch (IOException e) {
			LOGGER.error("Unable to access Git ref or object space for " + peeledBranchRef
					+ ". Skipping ref: " + peeledBranchRef, e);
			return LOGGER.traceExit((RefPeelResult) null);
		}
	}

	/**
	 * Determine a simple name for the given {@link Ref}. Trims off any fully-qualified prefixes.
	 * Handles simple cases with and without prefixes, as well as weird edge cases
	 * that can occur with non-annotated tags.
	 */
	/* package */
	static String determineBranchName(Ref branch) {
		LOGGER.traceEntry("branch: {}", branch);
		String name = branch.getName();
		if (name.startsWith(GIT_REF_HEADS)) {
			return LOGGER.traceExit(StringUtils.stripPrefix(name, GIT_REF_HEADS));
		} else if (name.startsWith(GIT_REF_REMOTES)) {
			// Remote refs keep their remote part, e.g. refs/remotes/origin/main becomes
			// remotes/origin/main; lookupBranchName can strip it later.
			return LOGGER.traceExit(StringUtils.stripPrefix(name, GIT_REF));
		} else {
			// else we have e.g. a non-annotated tag, so take the last part of the ref name
			return LOGGER.traceExit(StringUtils.getLastPart(branch.getName(), '/'));
		}
	}

	/**
	 * Stores the calculated branch names in the {@link #branchNamesByCommitNameFromGitInfoIndex} to make them available
	 * to other modules.
	 */
	private void storeLabelsInGitIndex() {
		// The index map is replaced wholly by the new labels, so earlier entries for now unlabeled
		// commits disappear.
		branchNamesByCommitNameFromGitInfoIndex.clear();
		nodesByName.values().stream().filter(CommitGraphNode::hasBranchNameSet)
				.forEach(node -> branchNamesByCommitNameFromGitInfoIndex
						.put(node.getName(), node.getBranchName()));
	}

	/**
	 * Looks-up a possibly found branch name, to ignore certain prefixes of the branch. As we cannot merge the
	 * separated branches properly, we just strip off the prefix from the branch name and label all branch with the
	 * same last part of the branch name even with different prefixes as the branch.
	 */
	@Override
	public String lookupBranchName(String branchName) {
		int slashIndex = branchName.indexOf('/');
		if (slashIndex < 0) {
			return branchName;
		}

		String prefix = branchName.substring(0, slashIndex);
		if (STRIPPED_PREFIXES.contains(prefix)) {
			// Prefixes are stripped repeatedly, e.g. remotes/origin/main becomes main; other
			// prefixes such as feature/x stay as they are.
			return lookupBranchName(branchName.substring(slashIndex + 1));
		}

		return branchName;
	}

	public GitBranchPrioritizer.BranchNameSuggestions getSuggestions() {
		return suggestions;
	}

	/** Commit name and peeled ref of a branch ref. */
	private record RefPeelResult(String commitName, Ref peeledBranchRef) {
	}
}
