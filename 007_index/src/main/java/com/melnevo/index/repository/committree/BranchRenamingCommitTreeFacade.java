package com.melnevo.index.repository.committree;

import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ECommitTreeNodeState;
import com.melnevo.core.committree.IChangeRetrieverCommitTree;
import com.melnevo.core.committree.ICommitTreeNode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.pattern.StringTransformation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Decorates an {@link IChangeRetrieverCommitTree} with branch-renaming-transformations.
 *
 * If you want to access (read/write) {@link CommitTreeRevision}s you can rename / unrename them with
 * {@link #renameBranch(CommitTreeRevision)} / {@link #unrenameBranch(CommitTreeRevision)}.
 *
 * Nodes read from this tree are wrapped in {@link BranchRenamingCommitTreeNode}s, which return the un-renamed branch
 * names. The revision of any node can be unwrapped with {@link #unrenameBranch(ICommitTreeNode)}.
 *
 * The class uses a simple cache / on-the-fly-mapping to hide the mapping operations from its user.
 *
 */
public class BranchRenamingCommitTreeFacade implements IChangeRetrieverCommitTree, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/**
	 * The commit tree we're decorating. Any tree we save to or retrieve from an index should always have renamed
	 * branch names!
	 */
	private IChangeRetrieverCommitTree commitTree;

	/**
	 * Resolves the mapping between renamed and un-renamed branch names.
	 */
	private IBranchRenameHandler branchRenameHandler;

	/**
	 * Used for loading and storing the rename mapping. Not written to the serialization stream and reset to
	 * {@code null} on deserialization.
	 */
	private CommitTreeIndex commitTreeIndex;

	/**
	 * Creates a new instance that loads the given commit tree from the index.
	 */
	public BranchRenamingCommitTreeFacade(StringTransformation branchTransformation, CommitTreeIndex commitTreeIndex)
			throws StorageException {
		// The tree is loaded from the index before the mapping, so both come from the same index.
		this(commitTreeIndex.loadTree(), branchTransformation, commitTreeIndex);
	}

	/**
	 * Creates a new instance, using the given commit tree instance.
	 */
	public BranchRenamingCommitTreeFacade(IChangeRetrieverCommitTree commitTree, StringTransformation branchTransformation,
			CommitTreeIndex commitTreeIndex) throws StorageException {
		this.commitTree = commitTree;
		this.commitTreeIndex = commitTreeIndex;

		// Without transformations, a no-op handler is used and the stored mapping is never read.
		if (branchTransformation.containsTransformations()) {
			// Mappings from earlier runs are preloaded so that a branch keeps the renamed name it
			// was given before, and renamed names already in the tree can be un-renamed.
			PairList<String, String> sortedRenameMapping = loadSortedRenameMapping();
			this.branchRenameHandler = new CachingBranchRenameHandler(branchTransformation, sortedRenameMapping);
		} else {
			this.branchRenameHandler = new NopBranchRenameHandler();
		}
	}

	private BranchRenamingCommitTreeFacade(IChangeRetrieverCommitTree commitTree, IBranchRenameHandler branchRenameHandler,
										   CommitTreeIndex commitTreeIndex) {
		this.commitTree = commitTree;
		this.branchRenameHandler = branchRenameHandler;
		this.commitTreeIndex = commitTreeIndex;
	}

	private PairList<String, String> loadSortedRenameMapping() throws StorageException {
		return loadSortedRenameMapping(commitTreeIndex);
	}

	/**
	 * Loads the sorted rename mapping of the given index from the repository. Returns an empty list if none for the
	 * given key can be found.
	 */
	@SuppressWarnings("unchecked")
	public static PairList<String, String> loadSortedRenameMapping(CommitTreeIndex commitTreeIndex) throws StorageException {
		// The mapping is stored as additional data keyed by this class's simple name; the same key
		// must be used in persist.
		PairList<String, String> sortedRenameMapping = (PairList<String, String>) commitTreeIndex
				.getAdditionalData(BranchRenamingCommitTreeFacade.class.getSimpleName());

		if (sortedRenameMapping == null) {
			return new PairList<>();
		}

		return sortedRenameMapping;
	}

	@Override
	public UnmodifiableSet<String> getLiveBranchNames() {
		// The result is copied into a HashSet, so names that un-rename to the same value appear
		// only once.
		return CollectionUtils.asUnmodifiable(new HashSet<>(CollectionUtils.map(commitTree.getLiveBranchNames(), this::unrenameBranch)));
	}

	public IBranchRenameHandler getBranchRenameHandler() {
		return branchRenameHandler;
	}

	@Override
	public void setLiveBranchNames(Collection<String> branchNames) {
		commitTree.setLiveBranchNames(CollectionUtils.map(branchNames, this::renameBranch));
	}

	@Override
	public void persist() throws StorageException {
		// The tree is persisted first, then the mapping as it stands now, which includes names
		// cached since loading. If the index is null after deserialization, this step fails.
		commitTree.persist();

		// store the rename mapping to disk, as it looks right now
		PairList<String, String> sortedRenameMapping = branchRenameHandler.getSortedMapping();
		commitTreeIndex.storeAdditionalData(BranchRenamingCommitTreeFacade.class.getSimpleName(),
				sortedRenameMapping);
	}

	@Override
	public boolean nodeExists(CommitTreeRevision revision) {
		return commitTree.nodeExists(renameBranch(revision));
	}

	@Override
	public List<ICommitTreeNode> getAllNodes() {
		return CollectionUtils.map(commitTree.getAllNodes(), BranchRenamingCommitTreeNode::new);
	}

	@Override
	public List<CommitTreeNode> getAllRawNodes() {
		return commitTree.getAllRawNodes();
	}

	@Override
	public ICommitTreeNode addNode(CommitTreeRevision revision, long timestamp,
								   List<CommitTreeRevision> parentRevisions, Consumer<String> errorHandler, CommitDescriptor injectedParent,
								   long commitDiscoveryTime) {
		// The revision, the parent revisions and the injected parent are all mapped to renamed
		// names before they reach the underlying tree.
		return commitTree.addNode(renameBranch(revision), timestamp, renameBranch(parentRevisions), errorHandler,
				renameBranch(injectedParent), commitDiscoveryTime);
	}

	@Override
	public Optional<String> getLatestContainedRevisionForBranch(String branchName) {
		return commitTree.getLatestContainedRevisionForBranch(renameBranch(branchName));
	}

	@Override
	public Optional<String> getLatestContainedRevisionForBranch(ICommitTreeNode commitTreeNode) {
		// we get the un-renamed branch as well as a renamed node. That way, we don't
		// have to do any unrenaming.
		return commitTree.getLatestContainedRevisionForBranch(commitTreeNode);
	}

	@Override
	public Set<String> getAllKnownBranchNames() {
		return CollectionUtils.mapToSet(commitTree.getAllKnownBranchNames(), this::unrenameBranch);
	}

	@Override
	public boolean isEmpty() {
		return commitTree.isEmpty();
	}

	@Override
	public Optional<String> resolveLatestRevisionBefore(String branchName, long timestamp) {
		return commitTree.resolveLatestRevisionBefore(renameBranch(branchName), timestamp);
	}

	// The underlying tree works with the renamed branch names, while the users of
	// this facade work with the original ones.

	/** Renames the {@link CommitDescriptor#getBranchName() branch}. */
	private CommitDescriptor renameBranch(CommitDescriptor commitDescriptor) {
		return branchRenameHandler.renameBranch(commitDescriptor);
	}

	/**
	 * @see IBranchRenameHandler#renameBranch(String)
	 */
	public String renameBranch(String branchName) {
		return branchRenameHandler.renameBranch(branchName);
	}

	/**
	 * @see IBranchRenameHandler#unrenameBranch(String)
	 */
	public String unrenameBranch(String branchName) {
		return branchRenameHandler.unrenameBranch(branchName);
	}

	/**
	 * Renames the {@link CommitTreeRevision#getBranchName() branchName}, if the given {@link CommitTreeRevision} is not
	 * renamed yet. Otherwise, the revision is returned.
	 */
	private CommitTreeRevision renameBranch(CommitTreeRevision revision) {
		// A revision whose branch is already a renamed target is passed through, so renaming twice
		// does not apply the transformation twice.
		if (isRenamed(revision)) {
			return revision;
		}
		return branchRenameHandler.renameBranch(revision);
	}

	public CommitTreeRevision unrenameBranch(CommitTreeRevision revision) {
		// Revisions whose branch name is not a known renamed name are returned unchanged rather
		// than failing the handler lookup.
		if (!isRenamed(revision)) {
			return revision;
		}
		return branchRenameHandler.unrenameBranch(revision);
	}

	private List<CommitTreeRevision> renameBranch(List<CommitTreeRevision> revisions) {
		return CollectionUtils.map(revisions, this::renameBranch);
	}

	private List<CommitTreeRevision> unrenameBranch(List<CommitTreeRevision> revisions) {
		return CollectionUtils.map(revisions, this::unrenameBranch);
	}

	/** Unwraps the {@link CommitTreeRevision} of the given node. */
	public CommitTreeRevision unrenameBranch(ICommitTreeNode node) {
		// wrapped nodes already return the un-renamed revision
		if (node instanceof BranchRenamingCommitTreeNode) {
			// A wrapped node already un-renames its revision; un-renaming again would look up an
			// original name as if it were renamed.
			return node.getRevision();
		}
		return unrenameBranch(node.getRevision());
	}

	@Override
	public CommitTreeNode findScheduledNodeByAdjustedCommitDescriptor(CommitDescriptor commit) throws RepositoryNeedsRollbackException {
		// The descriptor is passed through unchanged; adjusted descriptors are not mapped here.
		return commitTree.findScheduledNodeByAdjustedCommitDescriptor(commit);
	}

	@Override
	public boolean hasSchedulableNodes() {
		return commitTree.hasSchedulableNodes();
	}

	@Override
	public void extractAndUpdateSchedulableCommits(List<CommitDescriptor> schedulableCommits, List<CommitDescriptor> schedulingAnnouncements, Predicate<CommitTreeNode> skipOracle) {
		this.commitTree.extractAndUpdateSchedulableCommits(schedulableCommits, schedulingAnnouncements, skipOracle);
	}

	@Override
	public CommitTreeNode getNextSchedulableNode() {
		return this.commitTree.getNextSchedulableNode();
	}

	@Override
	public boolean hasScheduledNodes() {
		return this.commitTree.hasScheduledNodes();
	}

	@Override
	public ICommitTreeNode getNodeByBranchAndAdjustedTimestamp(String branchName, long timestamp) {
		ICommitTreeNode node = commitTree.getNodeByBranchAndAdjustedTimestamp(renameBranch(branchName), timestamp);
		// A missing node is returned as null rather than wrapped.
		if (node == null) {
			return null;
		}
		return new BranchRenamingCommitTreeNode(node);
	}

	@Override
	public @Nullable ICommitTreeNode getNodeByRevision(CommitTreeRevision commitTreeRevision) {
		ICommitTreeNode node = commitTree.getNodeByRevision(renameBranch(commitTreeRevision));
		if (node == null) {
			return null;
		}
		return new BranchRenamingCommitTreeNode(node);
	}

	@Override
	public void setLastExpanded(long expansionTimestamp) {
		this.commitTree.setLastExpanded(expansionTimestamp);
	}

	@Override
	public void resetLastExpandedTimestamp() {
		this.commitTree.resetLastExpandedTimestamp();
	}

	@Override
	public boolean wasExpandedWithinTimespan(int timespanSeconds) {
		return this.commitTree.wasExpandedWithinTimespan(timespanSeconds);
	}

	@Override
	public boolean isForceExpansionPending() {
		return this.commitTree.isForceExpansionPending();
	}

	private boolean isRenamed(CommitTreeRevision revision) {
		return branchRenameHandler.isRenamed(revision);
	}

	private class BranchRenamingCommitTreeNode implements ICommitTreeNode {

		// The node we are wrapping
		private final ICommitTreeNode node;

		private BranchRenamingCommitTreeNode(ICommitTreeNode node) {
			this.node = node;
		}

		@Override
		public CommitTreeRevision getRevision() {
			return unrenameBranch(node.getRevision());
		}

		/**
		 * This method does not have the same semantics as
		 * {@link CommitTreeNode#getParents()}, it maps all parents to
		 * {@link BranchRenamingCommitTreeNode}s.
		 */
		@Override
		public UnmodifiableList<ICommitTreeNode> getParents() {
			return CollectionUtils.asUnmodifiable(
					CollectionUtils.map(node.getParents(), BranchRenamingCommitTreeNode::new));
		}

		@Override
		public String getBranchName() {
			return unrenameBranch(node.getBranchName());
		}

		@Override
		public long getOriginalTimestamp() {
			return node.getOriginalTimestamp();
		}

		@Override
		public List<CommitTreeRevision> getParentRevisions() {
			return unrenameBranch(node.getParentRevisions());
		}

		@Override
		public List<ICommitTreeNode> getNonEmptyParents() {
			return CollectionUtils.map(node.getNonEmptyParents(), BranchRenamingCommitTreeNode::new);
		}

		@Override
		public OptionalLong getAdjustedTimestamp() {
			return node.getAdjustedTimestamp();
		}

		@Override
		public CommitDescriptor getAdjustedCommitDescriptor() {
			return node.getAdjustedCommitDescriptor();
		}

		@Override
		public ECommitTreeNodeState getState() {
			return node.getState();
		}

		@Override
		public String toString() {
			String unrenamedBranch = unrenameBranch(node.getRevision().getBranchName());
			// If the branch name is unchanged by un-renaming, the wrapped node's own text is
			// returned; otherwise both forms are shown.
			if (unrenamedBranch.equals(node.getRevision().getBranchName())) {
				return node.toString();
			}

			// @formatter:off
			return "BranchRenamingCommitTreeNode [revision=" + node.getRevision() + ", unrenamedRevision="
					+ this.getRevision() + ", originalTimestamp=" + node.getOriginalTimestamp()
					+ ", adjustedTimestamp=" + node.getAdjustedTimestamp() + ", parentRevisions="
					+ node.getParentRevisions() + ", unrenamedParentRevisions=" + this.getParentRevisions() + ", state="
					+ node.getState() + "]";
			// @formatter:on
		}

		@Override
		public void copyState(ICommitTreeNode sourceNode) {
			node.copyState(sourceNode);
		}

		@Override
		public long getDiscoveryTimestamp() {
			return node.getDiscoveryTimestamp();
		}

	}

	@Override
	public BranchRenamingCommitTreeFacade clone() throws CloneNotSupportedException {
		// super.clone() is called only so that Object.clone performs its Cloneable check; its
		// result is discarded. The tree is cloned, but the rename handler and index are shared
		// with the copy.
		super.clone();
		return new BranchRenamingCommitTreeFacade(this.commitTree.clone(), this.branchRenameHandler,
				this.commitTreeIndex);
	}

	// Only the commit tree and the rename handler are serialized, not the index
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(this.commitTree);
		out.writeObject(this.branchRenameHandler);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		this.commitTree = (IChangeRetrieverCommitTree) in.readObject();
		this.branchRenameHandler = (IBranchRenameHandler) in.readObject();
		// The index is not serialized; a deserialized facade needs an index set again before
		// persist can be used.
		this.commitTreeIndex = null;
	}
}
