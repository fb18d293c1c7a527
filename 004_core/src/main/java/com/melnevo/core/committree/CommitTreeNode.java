package com.melnevo.core.committree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.Set;
import java.util.Stack;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * A node in the {@link CommitTree}. This class is not thread-safe!
 */
public class CommitTreeNode implements ICommitTreeNode {

	/**
	 * Value used to indicate that a timestamp is not set.
	 */
	static final long NOT_SET = -1L;

	/**
	 * Specifies the key of this node. Immutable!
	 */
	private final CommitTreeRevision revision;

	/**
	 * The non-adjusted timestamp of the commit. Immutable!
	 */
	private final long originalTimestamp;

	/**
	 * The adjusted timestamp of the commit. See {@link #setAdjustedTimestamp(long)}.
	 */
	private long adjustedTimestamp = NOT_SET;

	/**
	 * Parent nodes.
	 */
	private final List<CommitTreeNode> parents = new ArrayList<>();

	/**
	 * Parent nodes that already got processed, lazily resolved, only access if {@link #state} is at an appropriate
	 * stage! Always access using {@link #getNonEmptyParents()}!
	 */
	private List<CommitTreeNode> nonEmptyParents = null;

	/** The parent injected by this node, or {@code null} if no dummy parent is injected. */
	private CommitDescriptor injectedParent;

	/**
	 * The state in which this node currently is.
	 */
	private ECommitTreeNodeState state = ECommitTreeNodeState.UNPROCESSED;

	/**
	 * The enclosing {@link CommitTree}; if {@code null} this is an isolated node. Set only once by
	 * {@link #adopt(CommitTree)}.
	 */
	private CommitTree commitTree;

	/**
	 * Timestamp when this commit was discovered while processing the branch checkpoints.
	 */
	private final long discoveryTimestamp;

	/**
	 * The logger.
	 */
	private static final Logger LOGGER = LogManager.getLogger();


	/** Construct with the {@code revision}, {@link #originalTimestamp}, and {@link #discoveryTimestamp}. */
	public CommitTreeNode(CommitTreeRevision revision, long originalTimestamp, long discoveryTimestamp) {
		this.revision = revision;
		this.originalTimestamp = originalTimestamp;
		this.discoveryTimestamp = discoveryTimestamp;
	}

	/** Add a parent to this node. */
	public void addParent(CommitTreeNode parent) {
		// A node may never list itself as a parent, as that would create a one-node cycle for the
		// graph walks below.
		CCSMAssert.isFalse(parent.getRevision().equals(revision),
				() -> "Parents may not contain revision: " + revision + " (Parent: " + parent + ")");
		parents.add(parent);
	}

	/**
	 * Forces the parents of multi-parent nodes to have the latest parent of the same branch as the first parent at
	 * first place.
	 */
	void forceLatestFirstParent() {
		// After the loop, index 0 holds the parent with the latest original timestamp among those
		// sharing the branch of the first parent; parents from other branches keep their
		// positions.
		for (int i = 1; i < parents.size(); i++) {
			if (parents.get(0).getBranchName().equals(parents.get(i).getBranchName())) {
				// Ties keep the current first parent, so equal timestamps never cause a swap.
				if (!(parents.get(0).getOriginalTimestamp() >= parents.get(i).getOriginalTimestamp())) {
					Collections.swap(parents, 0, i);
				}
			}
		}
	}

	/** The revision associated with the node. */
	@Override
	public CommitTreeRevision getRevision() {
		return revision;
	}

	/** The branch on which the node is located. */
	@Override
	public String getBranchName() {
		return revision.getBranchName();
	}

	/** The timestamp of the commit associated with this node. */
	@Override
	public long getOriginalTimestamp() {
		return originalTimestamp;
	}

	/**
	 * Adopts this node to a {@link CommitTree}. May only be called once.
	 */
	protected void adopt(CommitTree commitTree) {
		CCSMAssert.isTrue(this.commitTree == null, "May not adopt twice!");
		this.commitTree = commitTree;
	}

	/**
	 * Unmodifiable parent nodes.
	 */
	@Override
	public UnmodifiableList<CommitTreeNode> getParents() {
		return CollectionUtils.asUnmodifiable(parents);
	}

	/** Return the parent {@link CommitTreeRevision}s. */
	@Override
	public List<CommitTreeRevision> getParentRevisions() {
		return CollectionUtils.map(parents, CommitTreeNode::getRevision);
	}

	/**
	 * Returns the enclosing {@link CommitTree}. Fails for isolated nodes that were not adopted by a tree.
	 */
	private CommitTree accessCommitTree() throws AssertionError {
		CCSMAssert.isNotNull(commitTree, "Operation not support on isolated nodes!");
		return commitTree;
	}

	/** The current state the node is in. */
	@Override
	public ECommitTreeNodeState getState() {
		return state;
	}

	/**
	 * Sets the state to the given value, irrespective of prior values. This method should only be used with great care.
	 */
	void setStateUnchecked(ECommitTreeNodeState state) {
		this.state = state;
	}

	@Override
	public void copyState(ICommitTreeNode sourceNode) {
		setStateUnchecked(sourceNode.getState());
	}

	/** Returns the timestamp when this commit was discovered by the tree processing algorithm. */
	@Override
	public long getDiscoveryTimestamp() {
		return discoveryTimestamp;
	}

	/**
	 * Sets the adjusted timestamp, which may differ from the original timestamp of the commit, and forwards the update
	 * to the enclosing {@link CommitTree}.
	 */
	void setAdjustedTimestamp(long adjustedTimestamp) {
		// Rejecting negatives keeps NOT_SET (-1) reserved for "no adjusted timestamp".
		CCSMAssert.isTrue(adjustedTimestamp >= 0,
				"May not set adjusted timestamp to negative value!");

		this.adjustedTimestamp = adjustedTimestamp;

		// forward the adjustment to the tree
		accessCommitTree().updateAdjustment(this);
	}

	/** Return the non-empty parents of the commit. Call only if no parent is un-processed. */
	@Override
	public List<CommitTreeNode> getNonEmptyParents() {
		// Parents are only final once this node is scheduled, so the cached result below would be
		// wrong if computed earlier.
		CCSMAssert.isTrue(!ECommitTreeNodeState.isUnScheduledState(state),
				() -> "Attempted to retrieve non-empty parents for node which is in an unscheduled state: " + this);

		// return cached result if already resolved
		if (nonEmptyParents != null) {
			return nonEmptyParents;
		}

		List<CommitTreeNode> nonEmptyParents = new ArrayList<>();
		Deque<CommitTreeNode> parentsToProcess = new LinkedList<>(parents);
		// Identity-based tracking ensures every ancestor is enqueued at most once, even if it is
		// reachable through several empty or skipped parents.
		Set<CommitTreeNode> processedOrPendingParents = new IdentityHashSet<>(parents);

		// add all parents, but resolve empty parents recursively
		while (!parentsToProcess.isEmpty()) {
			CommitTreeNode currentParent = parentsToProcess.poll();
			LOGGER.debug("Processing parent node " + currentParent.revision + " with state " + currentParent.getState());
			switch (currentParent.getState()) {
			// Empty and skipped parents are replaced by their own parents, so the result contains
			// only processed commits.
			case EMPTY:
				// fall through
			case SKIPPED:
				// push in reverse order so that the first parent is processed first
				List<CommitTreeNode> reverseParents = CollectionUtils.reverse(currentParent.getParents());
				reverseParents.stream().filter(processedOrPendingParents::add).forEach(parentsToProcess::push);
				break;
			case PROCESSED:
				nonEmptyParents.add(currentParent);
				break;
			default:
				CCSMAssert.fail(
						"May not receive non-empty parents of " + this + ", as there are non-processed parent nodes, such as " + currentParent + ".");
				break;
			}
		}

		// Order matters: dropping transitive parents first can leave duplicates per branch, which
		// the next step removes before the same-branch parent is moved to the front.
		nonEmptyParents = eliminateTransitivelyDependentCommits(nonEmptyParents, revision.getBranchName(), getParents());
		nonEmptyParents = recoverFromMultipleParentsFromSameBranch(nonEmptyParents);

		// Runs last so that the first position reflects the final filtered list.
		ensureSameBranchIsFirstParent(nonEmptyParents, revision.getBranchName());

		this.nonEmptyParents = nonEmptyParents;
		return this.nonEmptyParents;
	}

	/** Brings the first commit parent in the same branch (if present) to the front to indicate a continuous history. */
	public static void ensureSameBranchIsFirstParent(List<CommitTreeNode> nonEmptyParents, String branchOfCurrentNode) {
		OptionalInt firstParentOfSameBranch = IntStream.range(0, nonEmptyParents.size())
				.filter(i -> nonEmptyParents.get(i).getBranchName().equals(branchOfCurrentNode)).findFirst();

		// Only the first same-branch parent moves; other parents keep their relative order.
		if (firstParentOfSameBranch.isPresent() && firstParentOfSameBranch.getAsInt() != 0) {
			CommitTreeNode firstParentFromSameBranch = nonEmptyParents.get(firstParentOfSameBranch.getAsInt());
			nonEmptyParents.remove(firstParentOfSameBranch.getAsInt());
			nonEmptyParents.add(0, firstParentFromSameBranch);
		}
	}

	/**
	 * A commit can sometimes end up with non-unique branch names for its parents during the procedure to eliminate
	 * parents causing transitive dependencies of this commit. We remove the duplicates in order to fix this problem
	 * while being very loud about this problem.
	 */
	public static List<CommitTreeNode> recoverFromMultipleParentsFromSameBranch(List<CommitTreeNode> nonEmptyParents) {
		long distinctBranchNames = nonEmptyParents.stream().map(x -> x.getRevision().getBranchName()).distinct().count();
		// Keeps the first parent per branch in list order and drops later ones.
		if(distinctBranchNames < nonEmptyParents.size()){
			// this should never happen, so we log an error
				LOGGER.error("Had multiple parents from same branch, which should not happen: "+ nonEmptyParents);
			Set<String> branchNamesOfAllParents = new HashSet<>();
			nonEmptyParents = CollectionUtils.filter(nonEmptyParents, commitTreeNode -> branchNamesOfAllParents.add(commitTreeNode.getRevision().getBranchName()));
			LOGGER.error("Continuing with reduced set: "+nonEmptyParents);
		}
		return nonEmptyParents;
	}

	/**
	 * Eliminates those nodes which are transitively reachable from the other given nodes via ancestors whose adjusted
	 * timestamp is not lower than the minimum adjusted timestamp of the given nodes.
	 */
	public static List<CommitTreeNode> eliminateTransitivelyDependentCommits(List<CommitTreeNode> nonEmptyParents, String branchOfCurrentNode, List<CommitTreeNode> originalParents) {
		if (nonEmptyParents.isEmpty()) {
			return nonEmptyParents;
		}

		// Every parent must already have an adjusted timestamp; an empty value here throws.
		long minAdjTimestamp = nonEmptyParents.stream().mapToLong(n -> n.getAdjustedTimestamp().getAsLong()).min()
				.getAsLong();

		Set<CommitTreeRevision> seenRevisions = new HashSet<>();
		Deque<CommitTreeNode> nodesToProcess = new LinkedList<>(nonEmptyParents);
		while (!nodesToProcess.isEmpty()) {
			CommitTreeNode currentParent = nodesToProcess.poll();
			LOGGER.debug(
					"Processing revision " + currentParent.getRevision() + " to eliminate transitively dependent commits");

			for (CommitTreeNode parentOfParent : currentParent.getParents()) {
				// Ancestors older than the oldest parent are not followed, which bounds the walk
				// to the recent part of the graph.
				if (parentOfParent.getAdjustedTimestamp().getAsLong() >= minAdjTimestamp) {
					if (seenRevisions.add(parentOfParent.getRevision())) {
						nodesToProcess.add(parentOfParent);
					}
				}
			}
		}

		// A parent already seen as an ancestor of another parent is dropped; the add also removes
		// later duplicates within the list itself.
		List<CommitTreeNode> result = CollectionUtils.filter(nonEmptyParents,
				node -> seenRevisions.add(node.getRevision()));

		Optional<CommitTreeNode> maxFirstOriginalParentFromSameBranch = Optional.empty();
		if (!originalParents.isEmpty()) {
			// Despite the name, this is simply the first original parent, whatever its branch.
			maxFirstOriginalParentFromSameBranch = Optional.of(originalParents.get(0));
		}
		ensureCommitFromBranchIsPreserved(nonEmptyParents, branchOfCurrentNode, result,
				maxFirstOriginalParentFromSameBranch);

		return result;

	}

	/**
	 * Ensures that this commit is capable of recovering history from the last commit of the same branch even if some of
	 * the parents were filtered out because of transitive dependencies. If the commit tree algorithm loses all parents
	 * on the same branch it connects the commit to the latest original parent in the same branch, or otherwise to the
	 * original first parent.
	 */
	public static void ensureCommitFromBranchIsPreserved(List<CommitTreeNode> nonEmptyParents,
			String branchOfCurrentNode, List<CommitTreeNode> result, Optional<CommitTreeNode> maxFirstOriginalParent) {
		// Acts only when filtering removed every parent of the current branch.
		if (!streamOfNodesWithBranchName(branchOfCurrentNode, result).findAny().isPresent()) {
			Optional<CommitTreeNode> maxParentFromSameBranch = streamOfNodesWithBranchName(branchOfCurrentNode,
					nonEmptyParents).max(Comparator.comparingLong(CommitTreeNode::getOriginalTimestamp));
			if (maxParentFromSameBranch.isPresent()) {
				// The re-added node goes to the front so it becomes the first parent.
				result.add(0, maxParentFromSameBranch.get());
			} else {
				// The fallback is used only if its branch is not yet represented and it was among
				// the resolved non-empty parents.
				if (maxFirstOriginalParent.isPresent()
						&& !streamOfNodesWithBranchName(maxFirstOriginalParent.get().getBranchName(), result)
						.findAny().isPresent()
						&& nonEmptyParents.contains(maxFirstOriginalParent.get())) {
					result.add(0, maxFirstOriginalParent.get());
				}
			}
		}
	}

	private static Stream<CommitTreeNode> streamOfNodesWithBranchName(String branchName,
			List<CommitTreeNode> inputListOfNodes) {
		return inputListOfNodes.stream().filter(n -> n.getRevision().getBranchName().equals(branchName));
	}


	@Override
	public CommitDescriptor getAdjustedCommitDescriptor() {
		return new CommitDescriptor(revision.getBranchName(), adjustedTimestamp);
	}

	/** Returns whether this node has parents at all. */
	public boolean hasParents() {
		return !parents.isEmpty();
	}


	/**
	 * Return {@link OptionalLong#empty()} in case no adjusted timestamp was set yet for this node.
	 */
	@Override
	public OptionalLong getAdjustedTimestamp() {
		// NOT_SET doubles as the marker, which is why negative adjusted timestamps are rejected.
		if (adjustedTimestamp == NOT_SET) {
			return OptionalLong.empty();
		}
		return OptionalLong.of(adjustedTimestamp);
	}

	/**
	 * Sets this node to be {@link ECommitTreeNodeState#ADJUSTED}.
	 *
	 * This will also forward the adjustment to the {@link CommitTree} (see
	 * {@link #accessCommitTree()}).
	 */
	public void setAdjusted(long adjustedTimestamp) {
		CCSMAssert.isTrue(adjustedTimestamp >= 0,
				"May not set adjusted timestamp to negative value!");
		// Adjusting is allowed exactly once, from UNPROCESSED only.
		CCSMAssert.isTrue(state == ECommitTreeNodeState.UNPROCESSED,
				() -> "Attempted to set node to state ADJUSTED which is not in state UNPROCESSED: " + this);

		this.adjustedTimestamp = adjustedTimestamp;
		this.state = ECommitTreeNodeState.ADJUSTED;

		// forward the adjustment to the tree
		accessCommitTree().updateAdjustment(this);
	}

	/**
	 * Sets the state of this node to the new state iff the current state is {@code expectedState}, throws otherwise.
	 */
	private void setStateChecked(ECommitTreeNodeState expectedState, ECommitTreeNodeState newState) {
		CCSMAssert.isTrue(state == expectedState,
				() -> "Attempted to set node to state " + newState + " which is not in state " + expectedState + ": "
						+ this);

		this.state = newState;
	}

	/**
	 * Sets this node to be {@link ECommitTreeNodeState#SKIPPED}.
	 */
	public void setSkipped() {
		// Skipping needs the same preconditions as scheduling: ADJUSTED state and no unfinished
		// ancestors.
		CCSMAssert.isTrue(isSchedulable(),
				() -> "Attempted to skip node which has unprocessed parents: " + this);

		setStateChecked(ECommitTreeNodeState.ADJUSTED, ECommitTreeNodeState.SKIPPED);
	}


	/**
	 * Sets this node to be {@link ECommitTreeNodeState#SCHEDULED}.
	 */
	public void setScheduled() {
		CCSMAssert.isTrue(isSchedulable(),
				() -> "Attempted to set node to state SCHEDULED which is not schedulable: " + this);

		setStateChecked(ECommitTreeNodeState.ADJUSTED, ECommitTreeNodeState.SCHEDULED);
	}

	/**
	 * Sets this node to be {@link ECommitTreeNodeState#EMPTY}.
	 */
	public void setEmpty() {
		setStateChecked(ECommitTreeNodeState.SCHEDULED, ECommitTreeNodeState.EMPTY);
	}

	/**
	 * Sets this node to be {@link ECommitTreeNodeState#PROCESSED}.
	 */
	public void setProcessed() {
		setStateChecked(ECommitTreeNodeState.SCHEDULED, ECommitTreeNodeState.PROCESSED);
	}

	/**
	 * Sets this node to be {@link ECommitTreeNodeState#ADJUSTED}.
	 */
	public void resetScheduledNode() {
		// Moves a node back from SCHEDULED to ADJUSTED so it can be scheduled again.
		CCSMAssert.isTrue(state == ECommitTreeNodeState.SCHEDULED,
				"Can only reset scheduled node.");
		setStateChecked(ECommitTreeNodeState.SCHEDULED, ECommitTreeNodeState.ADJUSTED);
	}

	/**
	 * Returns whether this node has a parent which is not processed, empty or skipped.
	 */
	public boolean hasUnprocessedParents() {
		return !CollectionUtils.allMatch(getParents(), CommitTreeNode::isProcessedOrEmptyOrSkipped);
	}

	/**
	 * True if this commit node is scheduleable, i.e. the {@link #state} is {@link ECommitTreeNodeState#ADJUSTED} and all
	 * parent nodes have been processed or calculated to be empty.
	 */
	public boolean isSchedulable() {
		if (state != ECommitTreeNodeState.ADJUSTED) {
			return false;
		}
		// Skipped parents are looked through to their own ancestors; any unprocessed, adjusted or
		// scheduled ancestor reached this way blocks scheduling.
		return hasOnlyProcessedAndEmptyParentsRecursively(this);
	}

	/**
	 * True if this commit node is pre-announceable, i.e. the {@link #state} is {@link ECommitTreeNodeState#ADJUSTED} and
	 * the node is a fork commit or has multiple parents of which at least one is processed or empty.
	 */
	public boolean isPreAnnounceable() {
		if (state != ECommitTreeNodeState.ADJUSTED) {
			return false;
		}

		// A node without parents counts as a fork commit, since allMatch holds on an empty list.
		return isForkCommit() || parents.size() > 1 && hasAnyProcessedOrEmptyParent(this);
	}

	/** Checks whether all parents of this node are from a different branch. */
	private boolean isForkCommit() {
		String myBranch = revision.getBranchName();
		return CollectionUtils.allMatch(parents, parent -> !parent.getRevision().getBranchName().equals(myBranch));
	}

	/**
	 * Returns if the given node has no parents that are unprocessed by checking its whole ancestor graph.
	 */
	private static boolean hasOnlyProcessedAndEmptyParentsRecursively(CommitTreeNode node) {
		// avoids processing ancestors twice (caused by skipped)
		Set<CommitTreeNode> processedParents = new HashSet<>();

		Stack<CommitTreeNode> parentsToProcess = new Stack<>();
		parentsToProcess.addAll(node.getParents());

		while (!parentsToProcess.isEmpty()) {
			// Depth-first walk; the set only guards ancestors reached through skipped nodes,
			// direct parents are pushed unconditionally.
			CommitTreeNode parent = parentsToProcess.pop();
			if (parent.getState() == ECommitTreeNodeState.SKIPPED) {
				addElementsToCollectionIfNotInSet(parent.getParents(), parentsToProcess, processedParents);
			} else if (!parent.isProcessedOrEmpty()) {
				return false;
			}
		}

		// all parents are empty or processed
		return true;
	}

	/**
	 * Adds all elements not already in {@code checkSet} to the {@code destinationList}.
	 */
	private static <T> void addElementsToCollectionIfNotInSet(List<T> elementsToAdd, Collection<T> destinationList,
			Set<T> checkSet) {
		for (T element : elementsToAdd) {
			if (checkSet.add(element)) {
				destinationList.add(element);
			}
		}
	}

	/**
	 * Returns if the given node has at least one processed or empty parent by checking all ancestors via the ancestor
	 * graph.
	 */
	private static boolean hasAnyProcessedOrEmptyParent(CommitTreeNode node) {
		// avoids processing ancestors twice (caused by skipped)
		Set<CommitTreeNode> processedParents = new HashSet<>();

		Stack<CommitTreeNode> parentsToProcess = new Stack<>();
		parentsToProcess.addAll(node.getParents());

		while (!parentsToProcess.isEmpty()) {
			CommitTreeNode parent = parentsToProcess.pop();
			if (parent.getState() == ECommitTreeNodeState.SKIPPED) {
				addElementsToCollectionIfNotInSet(parent.getParents(), parentsToProcess, processedParents);
			} else if (parent.isProcessedOrEmpty()) {
				// Returns at the first processed or empty ancestor found behind any chain of
				// skipped nodes.
				return true;
			}
		}

		return false;
	}

	/**
	 * Return true iff this node has at least one parent on another branch.
	 */
	public boolean hasParentOnOtherBranch() {
		String myBranch = revision.getBranchName();
		return CollectionUtils.anyMatch(parents,
				parent -> !parent.getRevision().getBranchName().equals(myBranch));
	}

	/** Whether the state of this node is processed, empty or skipped. */
	private boolean isProcessedOrEmptyOrSkipped() {
		return ECommitTreeNodeState.isProcessedState(state);
	}

	/** Whether the state of this node is processed or empty. */
	private boolean isProcessedOrEmpty() {
		return state == ECommitTreeNodeState.PROCESSED || state == ECommitTreeNodeState.EMPTY;
	}

	/** The parent injected by this node, or {@code null} if no dummy parent is injected. */
	public CommitDescriptor getInjectedParent() {
		return injectedParent;
	}

	/** The parent that is injected by this node. */
	void setInjectedParent(CommitDescriptor injectedParent) {
		this.injectedParent = injectedParent;
	}


	@Override
	public String toString() {
		return new StringBuilder().append("CommitTreeNode [").append("revision=").append(revision)
				.append(", originalTimestamp=").append(originalTimestamp)
				.append(", adjustedTimestamp=").append(adjustedTimestamp)
				.append(", parentRevisions=").append(getParentRevisions()).append(", state=").append(state).append(']')
				.toString();
	}

}
