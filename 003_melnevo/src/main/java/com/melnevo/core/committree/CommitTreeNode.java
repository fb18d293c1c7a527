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
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.jspecify.annotations.Nullable;

/**
 * Representation of a node in the commit tree.
 * <p>
 * The revision is the internal id of the commit in the DVCS. The timestamp is
 * the commit timestamp reported by the DVCS of the given commit.
 */
public class CommitTreeNode implements ICommitTreeNode {

	/** Constant indicating an unset tree order. */
	/* package */ static final long NOT_SET = -1;

	/** The revision. */
	private final CommitTreeRevision revision;

	/** The timestamp associated with the commit according to the DVCS. */
	private final long originalTimestamp;

	/**
	 * "Timestamp" used for all commit tree operations. This is adjusted to ensure
	 * that the commit tree property of updated timestamps is satisfied, i.e. the
	 * child has a newer timestamp than all its parents.
	 */
	private long adjustedTimestamp = NOT_SET;

	/** The parent commit description. */
	private final List<CommitTreeNode> parents = new ArrayList<>();

	/** The non-empty parents, as seen by the Melnevo */
	private List<CommitTreeNode> nonEmptyParents = null;

	/**
	 * If this is not null, this contains the commit descriptor that must always be
	 * inserted as a parent or preceding commit to the server.
	 */
	private CommitDescriptor injectedParent;

	/** The state of this node. */
	private ECommitTreeNodeState state = ECommitTreeNodeState.UNPROCESSED;

	/** The {@link CommitTree} reference. */
	private CommitTree commitTree;

	/** The timestamp at which the node was discovered. */
	private final long discoveryTimestamp;

	/** The required revision. */
	private final String requiredRevision;

	/** The {@link Logger} for this class. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Constructor. */
	public CommitTreeNode(CommitTreeRevision revision, long originalTimestamp, long discoveryTimestamp,
			@Nullable String requiredRevision) {
		this.revision = revision;
		this.originalTimestamp = originalTimestamp;
		this.discoveryTimestamp = discoveryTimestamp;
		this.requiredRevision = requiredRevision;
	}

	/** Adds the given node as a parent of <em>this</em>. */
	public void addParent(CommitTreeNode parent) {
		// A node that lists itself as a parent would create a cycle, so the traversals in this
		// class would never reach a root.
		CCSMAssert.isFalse(parent.getRevision().equals(revision),
				() -> "Parents may not contain revision: " + revision + " (Parent: " + parent + ")");

		parents.add(parent);
	}

	/**
	 * Force the first parent of this commit to be the parent with the latest
	 * timestamp.
	 * <p>
	 * We want this, as otherwise we always prefer the parents depending on the
	 * children when traversing branches. This leads to multiple linear pieces of
	 * the repositories (that have the same child) to be analyzed consecutively,
	 * leading to a large number of small intervals and to redundant analysis
	 * results.
	 * <p>
	 * Producing a linear history is important in reducing the number of
	 * incremental, but identical change retriever calls. Therefore, when
	 * traversing backwards in time, Melnevo will always prefer the first parent,
	 * and when the child is on the same branch this means that we will have a
	 * nicely unique change retriever call available (as this branch is already live
	 * and continues along the same trajectory).
	 * <p>
	 * When branching off, we could have multiple children, that will each be
	 * forwarded to separate branches, and we would prefer the oldest child, to
	 * avoid re-analysis of that common parent. This gets all wrong when trying to
	 * re-create the history using branching logs.
	 */
	void forceLatestFirstParent() {
		// Only parents on the same branch as the current first parent compete, and each swap
		// immediately changes what later ones are compared against. For parents [A(t=5), B(t=9),
		// C(t=7)] on one branch, B is swapped to the front, C loses to B, and A ends up in B's old
		// slot.
		for (int i = 1; i < parents.size(); i++) {
			if (parents.getFirst().getBranchName().equals(parents.get(i).getBranchName())) {
				if (parents.getFirst().getOriginalTimestamp() < parents.get(i).getOriginalTimestamp()) {
					Collections.swap(parents, 0, i);
				}
			}
		}
	}

	/** Returns the {@link CommitTreeRevision}. */
	@Override
	public CommitTreeRevision getRevision() {
		return revision;
	}

	@Override
	public String getBranchName() {
		return revision.getBranchName();
	}

	/** Returns the timestamp of this node. */
	@Override
	public long getOriginalTimestamp() {
		return originalTimestamp;
	}

	/**
	 * Returns the required revision that this commit has. That means that this
	 * commit must always be inserted as a parent or preceding commit to the server.
	 */
	@Override
	public @Nullable String getRequiredRevision() {
		return requiredRevision;
	}

	/**
	 * Registers this node as being part of the given tree.
	 */
	protected void adopt(CommitTree commitTree) {
		// A node belongs to exactly one tree, because timestamp updates are reported back to it
		// through updateAdjustment.
		CCSMAssert.isTrue(this.commitTree == null, "May not adopt twice!");
		this.commitTree = commitTree;
	}

	/** Returns the parent commits of this node. */
	@Override
	public UnmodifiableList<CommitTreeNode> getParents() {
		return CollectionUtils.asUnmodifiable(parents);
	}

	/** Returns the parent commits of this node. */
	@Override
	public List<CommitTreeRevision> getParentRevisions() {
		return CollectionUtils.map(parents, CommitTreeNode::getRevision);
	}

	/** Accesses the {@link #commitTree} field, asserting != null. */
	private CommitTree accessCommitTree() throws AssertionError {
		CCSMAssert.isNotNull(commitTree, "Operation not support on isolated nodes!");
		return commitTree;
	}

	/** Returns the current state of this node. */
	@Override
	public ECommitTreeNodeState getState() {
		return state;
	}

	/** We do not check the state transition when setting it unchecked */
	void setStateUnchecked(ECommitTreeNodeState state) {
		this.state = state;
	}

	@Override
	public void copyState(ICommitTreeNode sourceNode) {
		setStateUnchecked(sourceNode.getState());
	}

	/**
	 * The timestamp at which this node was discovered
	 */
	@Override
	public long getDiscoveryTimestamp() {
		return discoveryTimestamp;
	}

	/** Sets the new timestamp for tree order. */
	void setAdjustedTimestamp(long adjustedTimestamp) {
		CCSMAssert.isTrue(adjustedTimestamp >= 0, "May not set adjusted timestamp to negative value!");
		this.adjustedTimestamp = adjustedTimestamp;

		// The tree is notified after the field is written, so it always sees the new value. This
		// throws if the node was never adopted.
		accessCommitTree().updateAdjustment(this);
	}

	/**
	 * Retrieves a list containing, in order:
	 * <ol>
	 * <li>The first parent if it is non-empty, or its first non-empty ancestor in
	 * the first-parent paths.</li>
	 * <li>The second parent if it is non-empty, or its first non-empty ancestor in
	 * the first-parent paths.</li>
	 * <li>etc.</li>
	 * </ol>
	 * The hierarchy (i.e. cases where one parent can reach the other over non empty
	 * commits) is stripped.
	 * <p>
	 * Note that this may not always have as many elements as there are parents if
	 * the first-parent paths from several parents meet or the first-parent paths
	 * from a parent include parents coming from merges. As long as the parents form
	 * a tree, any vertex will be included at most once.
	 */
	@Override
	public List<CommitTreeNode> getNonEmptyParents() {
		// Results are memoized, so they may only be computed once every parent is final. Computing
		// earlier would cache a list built from parents that may still change.
		CCSMAssert.isTrue(!ECommitTreeNodeState.isUnScheduledState(state),
				() -> "Attempted to retrieve non-empty parents for node which is in an unscheduled state: " + this);

		// The cached list is returned without rechecking. Later state changes of ancestors are not
		// reflected in it.
		if (nonEmptyParents != null) {
			return nonEmptyParents;
		}

		List<CommitTreeNode> processedParents = new ArrayList<>();

		Deque<CommitTreeNode> nodesToProcess = new LinkedList<>(parents);
		// The identity set stops an ancestor reached along two paths through empty or skipped
		// commits from being queued twice.
		Set<CommitTreeNode> seen = new IdentityHashSet<>(parents);
		while (!nodesToProcess.isEmpty()) {
			CommitTreeNode current = nodesToProcess.poll();
			LOGGER.debug("Processing parent node {} with state {}", current.revision, current.getState());
			switch (current.getState()) {
			case EMPTY:
			case SKIPPED:
				// The parents are pushed in reverse so that the first parent ends up at the front
				// of the deque and is visited next. This keeps the first-parent path ahead of
				// other merge parents.
				CollectionUtils.reverse(current.getParents()).stream().filter(seen::add)
						.forEach(nodesToProcess::push);
				break;
			// can only handle processed nodes here. If any parent node is reported with
			// UNPROCESSED or ADJUSTED states, this means that the parent nodes are not all
			// scheduled, and this should never happen for commits which are currently
			// schedulable.
			case PROCESSED:
				processedParents.add(current);
				break;
			default:
				CCSMAssert.fail("May not receive non-empty parents of " + this
						+ ", as there are non-processed parent nodes, such as " + current + ".");
			}
		}

		// Branch reduction and reordering both run on the reduced list, so their result is what
		// gets cached.
		List<CommitTreeNode> reducedParents = eliminateTransitivelyDependentCommits(processedParents,
				revision.getBranchName(), getParents());
		nonEmptyParents = recoverFromMultipleParentsFromSameBranch(reducedParents);

		ensureSameBranchIsFirstParent(nonEmptyParents, revision.getBranchName());

		return nonEmptyParents;
	}

	/**
	 * Ensures that the parent on the same branch (if there is one) is the first
	 * parent.
	 */
	private static void ensureSameBranchIsFirstParent(List<CommitTreeNode> nonEmptyParents,
			String branchOfCurrentNode) {
		// The search uses the first match only. Duplicate branches were already removed by
		// recoverFromMultipleParentsFromSameBranch.
		OptionalInt indexOfParentOnSameBranch = IntStream.range(0, nonEmptyParents.size())
				.filter(i -> nonEmptyParents.get(i).getBranchName().equals(branchOfCurrentNode)).findFirst();
		if (indexOfParentOnSameBranch.isEmpty() || indexOfParentOnSameBranch.getAsInt() == 0) {
			return;
		}
		CommitTreeNode parentOnSameBranch = nonEmptyParents.get(indexOfParentOnSameBranch.getAsInt());
		nonEmptyParents.remove(indexOfParentOnSameBranch.getAsInt());
		nonEmptyParents.addFirst(parentOnSameBranch);
	}

	private static List<CommitTreeNode> recoverFromMultipleParentsFromSameBranch(List<CommitTreeNode> reducedParents) {
		// If there are fewer distinct branches than parents, some branch occurs twice. In that
		// case only the first parent seen per branch is kept, and the call continues instead of
		// failing.
		long branchCount = reducedParents.stream().map(x -> x.getRevision().getBranchName()).distinct().count();
		if (branchCount < reducedParents.size()) {
			LOGGER.error("Had multiple parents from same branch, which should not happen: {}", reducedParents);
			Set<String> branches = new HashSet<>();
			reducedParents = CollectionUtils.filter(reducedParents,
					parent -> branches.add(parent.getRevision().getBranchName()));
			LOGGER.error("Continuing with reduced set: {}", reducedParents);
		}
		return reducedParents;
	}

	/**
	 * Eliminates parents from which there still is a first-parent path to another
	 * parent in the nodes and removes duplicate revisions.
	 * <p>
	 * The adjusted timestamp of a commit A is smaller than that of another commit B
	 * if A is a parent of B. We can hence limit the traversal to all nodes with a
	 * timestamp not smaller than the minimal timestamp of the nodes provided here.
	 */
	private static List<CommitTreeNode> eliminateTransitivelyDependentCommits(List<CommitTreeNode> nodes,
			String preserveBranchName, List<CommitTreeNode> originalParents) {
		// With no nodes there is no minimum timestamp, and orElseThrow would throw on an empty
		// stream.
		if (nodes.isEmpty()) {
			return nodes;
		}

		// We can only eliminate commits younger than or at this commit
		long minAdjustedTimestamp = nodes.stream().mapToLong(node -> node.getAdjustedTimestamp().orElseThrow()).min()
				.orElseThrow();

		Set<CommitTreeRevision> seenRevisions = new HashSet<>();
		Deque<CommitTreeNode> toBeProcessed = new LinkedList<>(nodes);
		while (!toBeProcessed.isEmpty()) {
			CommitTreeNode node = toBeProcessed.poll();
			LOGGER.debug("Processing revision {} to eliminate transitively dependent commits", node.revision);
			for (CommitTreeNode parent : node.getParents()) {
				// The set doubles as a visited set and as a record of all revisions reachable from
				// the candidates.
				if (parent.getAdjustedTimestamp().orElseThrow() >= minAdjustedTimestamp
						&& seenRevisions.add(parent.getRevision())) {
					toBeProcessed.add(parent);
				}
			}
		}

		// A candidate is dropped if another candidate reaches it. The add also removes a repeated
		// revision after its first occurrence.
		List<CommitTreeNode> result = CollectionUtils.filter(nodes, node -> seenRevisions.add(node.getRevision()));

		CommitTreeNode originalFirstParent = null;
		if (!originalParents.isEmpty()) {
			originalFirstParent = originalParents.getFirst();
		}
		ensureCommitFromBranchIsPreserved(nodes, preserveBranchName, result, originalFirstParent);

		return result;
	}

	private static void ensureCommitFromBranchIsPreserved(List<CommitTreeNode> nodes, String preserveBranchName,
			List<CommitTreeNode> result,
			@Nullable CommitTreeNode originalFirstParent) {
		// Elimination may remove this node's own branch. It is put back at the front so that the
		// same-branch parent survives: the newest by original timestamp, or else the original
		// first parent if its branch is missing too.
		if (streamOfNodesWithBranchName(preserveBranchName, result).findAny().isPresent()) {
			return;
		}

		Optional<CommitTreeNode> additionalParent = streamOfNodesWithBranchName(preserveBranchName, nodes)
				.max(Comparator.comparingLong(CommitTreeNode::getOriginalTimestamp));

		if (additionalParent.isPresent()) {
			result.addFirst(additionalParent.get());
		} else if (originalFirstParent != null
				&& streamOfNodesWithBranchName(originalFirstParent.getBranchName(), result).findAny().isEmpty()) {
			// Try to preserve the original first parent
			if (nodes.contains(originalFirstParent)) {
				result.addFirst(originalFirstParent);
			}
		}
	}

	private static Stream<CommitTreeNode> streamOfNodesWithBranchName(String branchName, List<CommitTreeNode> result) {
		return result.stream().filter(node -> node.getRevision().getBranchName().equals(branchName));
	}

	/** Returns <code>true</code> if this node has parents. */
	public boolean hasParents() {
		return !parents.isEmpty();
	}

	/**
	 * Returns the adjusted timestamp, if the commit is not state {@link #NOT_SET}
	 * (and hence, if adjustment has occurred).
	 */
	@Override
	public OptionalLong getAdjustedTimestamp() {
		// A value of -1 means not adjusted. The setters assert that timestamps are non-negative,
		// so no real value can collide with it.
		if (adjustedTimestamp == NOT_SET) {
			return OptionalLong.empty();
		}

		return OptionalLong.of(adjustedTimestamp);
	}

	/**
	 * Sets the given adjusted timestamp on the node, and sets it to
	 * {@link ECommitTreeNodeState#ADJUSTED}
	 * 
	 * @throws AssertionError if the current state is not
	 *                        {@link ECommitTreeNodeState#UNPROCESSED}.
	 */
	public void setAdjusted(long adjustedTimestamp) {
		CCSMAssert.isTrue(adjustedTimestamp >= 0, "May not set adjusted timestamp to negative value!");
		// Adjustment is allowed only once, from UNPROCESSED. Re-adjusting later would have to go
		// through setAdjustedTimestamp.
		CCSMAssert.isTrue(state == ECommitTreeNodeState.UNPROCESSED,
				() -> "Attempted to set node to state ADJUSTED which is not in state UNPROCESSED: " + this);

		this.adjustedTimestamp = adjustedTimestamp;
		this.state = ECommitTreeNodeState.ADJUSTED;

		accessCommitTree().updateAdjustment(this);
	}

	@Override
	public CommitDescriptor getCommitDescriptorWithAdjustedTimestamp() {
		return new CommitDescriptor(revision.getBranchName(), getAdjustedTimestamp()
				.orElseThrow(() -> new IllegalStateException("Cannot get adjusted timestamp of node " + this
						+ " which is not adjusted yet!")));
	}

	@Override
	public CommitDescriptor getCommitDescriptorWithOriginalTimestamp() {
		return new CommitDescriptor(revision.getBranchName(), originalTimestamp);
	}

	/**
	 * Returns this {@link CommitTreeNode} as a {@link ParentedCommitDescriptor},
	 * potentially with one injected parent.
	 */
	public ParentedCommitDescriptor getSchedulingCommitDescriptor() {
		// The injected parent is appended after the real non-empty parents, and only when it is
		// set.
		List<CommitDescriptor> parentCommits = Stream
				.concat(getNonEmptyParents().stream().map(CommitTreeNode::getCommitDescriptorWithAdjustedTimestamp),
						Stream.ofNullable(getInjectedParent()))
				.collect(Collectors.toList());
		return new ParentedCommitDescriptor(getCommitDescriptorWithAdjustedTimestamp(), parentCommits);
	}

	private void setStateChecked(ECommitTreeNodeState expectedState, ECommitTreeNodeState newState) {
		CCSMAssert.isTrue(state == expectedState,
				() -> "Attempted to set node to state " + newState + " which is not in state " + expectedState + ": "
						+ this);

		state = newState;
	}

	public void setSkipped() {
		// Both transitions require ADJUSTED plus all ancestors done. This is checked recursively
		// through skipped nodes.
		CCSMAssert.isTrue(isSchedulable(),
				() -> "Attempted to skip node which has unprocessed parents: " + this);
		setStateChecked(ECommitTreeNodeState.ADJUSTED, ECommitTreeNodeState.SKIPPED);
	}

	public void setScheduled() {
		CCSMAssert.isTrue(isSchedulable(),
				() -> "Attempted to set node to state SCHEDULED which is not schedulable: " + this);
		setStateChecked(ECommitTreeNodeState.ADJUSTED, ECommitTreeNodeState.SCHEDULED);
	}

	public void setEmpty() {
		setStateChecked(ECommitTreeNodeState.SCHEDULED, ECommitTreeNodeState.EMPTY);
	}

	public void setProcessed() {
		setStateChecked(ECommitTreeNodeState.SCHEDULED, ECommitTreeNodeState.PROCESSED);
	}

	/**
	 * Resets a scheduled node to the adjusted state, so that it can be scheduled
	 * again.
	 */
	public void resetScheduledNode() {
		// setStateChecked enforces the same condition, so this earlier assert only gives a clearer
		// message.
		CCSMAssert.isTrue(state == ECommitTreeNodeState.SCHEDULED, "Can only reset scheduled node.");
		setStateChecked(ECommitTreeNodeState.SCHEDULED, ECommitTreeNodeState.ADJUSTED);
	}

	/**
	 * Does this node have any parents which have not yet been processed
	 */
	public boolean hasUnprocessedParents() {
		return !CollectionUtils.allMatch(getParents(), CommitTreeNode::isProcessedOrEmptyOrSkipped);
	}

	/**
	 * Is this node currently schedulable? I.e. is it adjusted and do all its parents
	 * recursively have been processed or are empty?
	 */
	public boolean isSchedulable() {
		if (state != ECommitTreeNodeState.ADJUSTED) {
			return false;
		}
		return hasOnlyProcessedAndEmptyParentsRecursively(this);
	}

	/**
	 * Is it allowed to set the state of this commit to pre-announced?
	 * <p>
	 * This requires that this commit is adjusted and that it is a fork commit or
	 * has multiple parents, at least one of which is processed or empty.
	 */
	public boolean isPreAnnounceable() {
		if (state != ECommitTreeNodeState.ADJUSTED) {
			return false;
		}

		// A merge qualifies only if at least one parent path already leads to a processed or empty
		// commit through skipped nodes.
		return isForkCommit() || (parents.size() > 1 && hasAnyProcessedOrEmptyParent(this));
	}

	/**
	 * Is this a fork commit, i.e., does it have no predecessor on the same branch
	 * which may be analyzed before this commit?
	 */
	private boolean isForkCommit() {
		String branchName = revision.getBranchName();
		return CollectionUtils.allMatch(parents, parent -> !parent.getRevision().getBranchName().equals(branchName));
	}

	/**
	 * Checks if the given node only has parents recursively that are
	 * {@link ECommitTreeNodeState#EMPTY}, {@link ECommitTreeNodeState#PROCESSED}, or
	 * {@link ECommitTreeNodeState#SKIPPED} commits
	 */
	private static boolean hasOnlyProcessedAndEmptyParentsRecursively(CommitTreeNode node) {
		// Skipped nodes are transparent: the walk looks through them to their parents. Any other
		// state except processed or empty makes the result false.
		Set<CommitTreeNode> seenNodes = new HashSet<>();
		Stack<CommitTreeNode> parentsToCheck = new Stack<>();
		parentsToCheck.addAll(node.getParents());
		while (!parentsToCheck.isEmpty()) {
			CommitTreeNode parent = parentsToCheck.pop();
			// Only skipped nodes are expanded. Seen nodes guard against revisiting shared
			// ancestors.
			if (parent.getState() == ECommitTreeNodeState.SKIPPED) {
				addElementsToCollectionIfNotInSet(parent.getParents(), parentsToCheck, seenNodes);
			} else if (!parent.isProcessedOrEmpty()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Adds all elements to the destination collection that are newly added to the
	 * check set.
	 */
	private static <T> void addElementsToCollectionIfNotInSet(List<T> elementsToAdd, Collection<T> destinationList, Set<T> checkSet) {
		for (T element : elementsToAdd) {
			if (checkSet.add(element)) {
				destinationList.add(element);
			}
		}
	}

	private static boolean hasAnyProcessedOrEmptyParent(CommitTreeNode node) {
		Set<CommitTreeNode> seenNodes = new HashSet<>();
		Stack<CommitTreeNode> parentsToCheck = new Stack<>();
		parentsToCheck.addAll(node.getParents());
		while (!parentsToCheck.isEmpty()) {
			CommitTreeNode parent = parentsToCheck.pop();
			if (parent.getState() == ECommitTreeNodeState.SKIPPED) {
				addElementsToCollectionIfNotInSet(parent.getParents(), parentsToCheck, seenNodes);
			} else if (parent.isProcessedOrEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if this node has parents from another branch that is not the same
	 * branch as this node is part of.
	 */
	public boolean hasParentOnOtherBranch() {
		String branchName = revision.getBranchName();
		return CollectionUtils.anyMatch(parents, parent -> !parent.getRevision().getBranchName().equals(branchName));
	}

	private boolean isProcessedOrEmptyOrSkipped() {
		return ECommitTreeNodeState.isProcessedState(state);
	}

	private boolean isProcessedOrEmpty() {
		return state == ECommitTreeNodeState.PROCESSED || state == ECommitTreeNodeState.EMPTY;
	}

	public CommitDescriptor getInjectedParent() {
		return injectedParent;
	}

	void setInjectedParent(CommitDescriptor injectedParent) {
		this.injectedParent = injectedParent;
	}

	@Override
	public String toString() {
		return "CommitTreeNode [revision=" + revision + ", originalTimestamp=" + originalTimestamp
				+ ", adjustedTimestamp=" + adjustedTimestamp + ", parentRevisions=" + getParentRevisions() + ", state="
				+ state + "]";
	}
}
