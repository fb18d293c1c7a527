package com.melnevo.index.repository.committree;

import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.core.committree.CommitSchedulingResult;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ECommitTreeNodeState;
import com.melnevo.core.committree.IChangeRetrieverCommitTree;
import com.melnevo.core.committree.ICommitTreeNode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.core.pattern.StringTransformation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.jspecify.annotations.Nullable;

/**
 * A delegating {@link IChangeRetrieverCommitTree} that is able to consistently
 * rename branches throughout the returned structure. This class is able to
 * rename incoming references based on {@link CommitTreeRevision}s and
 * outgoing ones based on {@link CommitTreeNode}. Additionally, this class stores
 * the branch rename mapping in the commit tree index to enable caching of the
 * renamed ones.
 */
public class BranchRenamingCommitTreeFacade implements IChangeRetrieverCommitTree {

	private static final long serialVersionUID = 1L;

	/** The actual commit tree. */
	private IChangeRetrieverCommitTree commitTree;

	/** The branch rename handler */
	private IBranchRenameHandler branchRenameHandler;

	/** The repository specific commit tree index. */
	private CommitTreeIndex commitTreeIndex;

	/**
	 * @param branchTransformation the {@link StringTransformation} to apply.
	 */
	public BranchRenamingCommitTreeFacade(StringTransformation branchTransformation, CommitTreeIndex commitTreeIndex)
			throws StorageException {
		// The tree is loaded from the index before construction, so a StorageException here means
		// no facade is created.
		this(commitTreeIndex.loadTree(), branchTransformation, commitTreeIndex);
	}

	/**
	 * Creates a new branch renaming facade for a given (preloaded)
	 * IChangeRetrieverCommitTree.
	 */
	public BranchRenamingCommitTreeFacade(IChangeRetrieverCommitTree commitTree,
			StringTransformation branchTransformation, CommitTreeIndex commitTreeIndex) throws StorageException {
		this.commitTree = commitTree;
		this.commitTreeIndex = commitTreeIndex;

		// With no transformations configured, a no-op handler skips the mapping load entirely. Any
		// mapping stored earlier is left untouched in the index until persist() overwrites it with
		// the no-op handler's mapping.
		if (branchTransformation.containsTransformations()) {
			PairList<String, String> sortedRenameMapping = loadSortedRenameMapping();
			this.branchRenameHandler = new CachingBranchRenameHandler(branchTransformation, sortedRenameMapping);
		} else {
			this.branchRenameHandler = new NopBranchRenameHandler();
		}
	}

	/** For cloning. */
	private BranchRenamingCommitTreeFacade(IChangeRetrieverCommitTree commitTree,
			IBranchRenameHandler branchRenameHandler, CommitTreeIndex commitTreeIndex) {
		this.commitTree = commitTree;
		this.branchRenameHandler = branchRenameHandler;
		this.commitTreeIndex = commitTreeIndex;
	}

	/**
	 * Loads the sorted branch rename mapping from the store if it exists. This
	 * returns an empty list otherwise.
	 */
	private PairList<String, String> loadSortedRenameMapping() throws StorageException {
		return loadSortedRenameMapping(commitTreeIndex);
	}

	/** Loads the sorted branch rename mapping. */
	public static PairList<String, String> loadSortedRenameMapping(CommitTreeIndex commitTreeIndex)
			throws StorageException {
		// The stored value is cast without a check. Whatever was stored under this key must be a
		// PairList of strings, or a ClassCastException follows.
		PairList<String, String> sortedRenameMapping = (PairList<String, String>) commitTreeIndex
				.getAdditionalData(BranchRenamingCommitTreeFacade.class.getSimpleName());

		// No mapping has been stored yet, for example on the first run or with a fresh index. An
		// empty mapping lets the caching handler start from scratch.
		if (sortedRenameMapping == null) {
			return new PairList<>();
		}
		return sortedRenameMapping;
	}

	@Override
	public UnmodifiableSet<String> getLiveBranchNames() {
		// Copied into a HashSet because two renamed names may unrename to the same original name,
		// so duplicates collapse.
		return CollectionUtils
				.asUnmodifiable(new HashSet<>(CollectionUtils.map(commitTree.getLiveBranchNames(), this::unrenameBranch)));
	}

	public IBranchRenameHandler getBranchRenameHandler() {
		return branchRenameHandler;
	}

	@Override
	public void setLiveBranchNames(Collection<String> branchNames) {
		// Incoming names are renamed before they reach the delegate; getLiveBranchNames reverses
		// this on the way out.
		commitTree.setLiveBranchNames(CollectionUtils.map(branchNames, this::renameBranch));
	}

	@Override
	public void persist() throws StorageException {
		// The tree is persisted before the mapping. The mapping is stored under this class's
		// simple name, the same key loadSortedRenameMapping reads, so renaming or moving the class
		// orphans stored mappings.
		commitTree.persist();

		// persist the mapping
		PairList<String, String> sortedRenameMapping = branchRenameHandler.getSortedMapping();
		commitTreeIndex.storeAdditionalData(BranchRenamingCommitTreeFacade.class.getSimpleName(), sortedRenameMapping);
	}

	@Override
	public boolean nodeExists(CommitTreeRevision revision) {
		return commitTree.nodeExists(renameBranch(revision));
	}

	@Override
	public List<ICommitTreeNode> getAllNodes() {
		// we must instantiate a new BranchRenamingCommitTreeNode object
		return CollectionUtils.map(commitTree.getAllNodes(), BranchRenamingCommitTreeNode::new);
	}

	@Override
	public List<CommitTreeNode> getAllRawNodes() {
		// Raw nodes are returned unwrapped and still carry renamed branch names.
		return commitTree.getAllRawNodes();
	}

	@Override
	public ICommitTreeNode addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions,
								   Consumer<String> errorHandler, CommitDescriptor injectedParent, long commitDiscoveryTime) {
		// Every incoming reference is renamed: the revision, all parents and the injected parent.
		// This keeps the delegate tree consistent under renamed names.
		return commitTree.addNode(renameBranch(revision), timestamp, renameBranch(parentRevisions), errorHandler,
				renameBranch(injectedParent), commitDiscoveryTime);
	}

	@Override
	public void removeUnprocessedNodes() {
		commitTree.removeUnprocessedNodes();
	}

	@Override
	public Optional<String> getLatestContainedRevisionForBranch(String branchName) {
		return commitTree.getLatestContainedRevisionForBranch(renameBranch(branchName));
	}

	@Override
	public Optional<String> getLatestContainedRevisionForBranch(ICommitTreeNode commitTreeNode) {
		// The node is passed through unchanged, so a wrapper node reaches the delegate as is.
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

	/**
	 * Renames the branch in the given {@link CommitDescriptor} and returns a new
	 * {@link CommitDescriptor}.
	 */
	private CommitDescriptor renameBranch(CommitDescriptor commitDescriptor) {
		return branchRenameHandler.renameBranch(commitDescriptor);
	}

	public String renameBranch(String branchName) {
		return branchRenameHandler.renameBranch(branchName);
	}

	public String unrenameBranch(String branchName) {
		return branchRenameHandler.unrenameBranch(branchName);
	}

	private CommitTreeRevision renameBranch(CommitTreeRevision revision) {
		// Rename only once. A revision already renamed by this handler is passed through
		// unchanged, so renaming twice can never stack transformations. unrenameBranch uses the
		// same check the other way round.
		if (isRenamed(revision)) {
			return revision;
		}

		return branchRenameHandler.renameBranch(revision);
	}

	/**
	 * Un-renames the branch in the given {@link CommitTreeRevision} and returns a
	 * new instance.
	 */
	public CommitTreeRevision unrenameBranch(CommitTreeRevision revision) {
		if (!isRenamed(revision)) {
			return revision;
		}

		return branchRenameHandler.unrenameBranch(revision);
	}

	private List<CommitTreeRevision> renameBranch(Collection<CommitTreeRevision> revisions) {
		return CollectionUtils.map(revisions, this::renameBranch);
	}

	private List<CommitTreeRevision> unrenameBranch(List<CommitTreeRevision> revisions) {
		return CollectionUtils.map(revisions, this::unrenameBranch);
	}

	public CommitTreeRevision unrenameBranch(ICommitTreeNode node) {
		// Wrapper nodes already return the unrenamed revision, so unrenaming again would apply the
		// reverse mapping twice. Raw nodes from the delegate still carry renamed names.
		if (node instanceof BranchRenamingCommitTreeNode) {
			// the revision is already unrenamed!
			return node.getRevision();
		}
		return unrenameBranch(node.getRevision());
	}

	@Override
	public CommitTreeNode findScheduledNodeByAdjustedCommitDescriptor(CommitDescriptor commit, @Nullable UUID rollbackId)
			throws RepositoryNeedsRollbackException {
		// No renaming is applied here. The descriptor goes to the delegate exactly as given, as do
		// the scheduling methods below, which return raw delegate nodes.
		return commitTree.findScheduledNodeByAdjustedCommitDescriptor(commit, rollbackId);
	}

	@Override
	public boolean hasSchedulableNodes() {
		return commitTree.hasSchedulableNodes();
	}

	@Override
	public CommitSchedulingResult extractAndUpdateSchedulableCommits(Predicate<CommitTreeNode> skipOracle) {
		return commitTree.extractAndUpdateSchedulableCommits(skipOracle);
	}

	@Override
	public CommitTreeNode getNextSchedulableNode() {
		return commitTree.getNextSchedulableNode();
	}

	@Override
	public boolean hasScheduledNodes() {
		return commitTree.hasScheduledNodes();
	}

	@Override
	public ICommitTreeNode getNodeByBranchAndAdjustedTimestamp(String branchName, long timestamp) {
		// Lookup uses the renamed name because the delegate stores only renamed names; a found
		// node is wrapped so callers see original names.
		branchName = renameBranch(branchName);

		ICommitTreeNode node = commitTree.getNodeByBranchAndAdjustedTimestamp(branchName, timestamp);

		if (node == null) {
			return null;
		}

		// we must instantiate a new BranchRenamingCommitTreeNode object
		return new BranchRenamingCommitTreeNode(node);
	}

	@Override
	public @Nullable
	ICommitTreeNode getNodeByRevision(CommitTreeRevision commitTreeRevision) {
		// Null from the delegate is passed on rather than wrapped, so callers can still test for
		// absence.
		ICommitTreeNode node = commitTree.getNodeByRevision(renameBranch(commitTreeRevision));

		if (node == null) {
			return null;
		}

		return new BranchRenamingCommitTreeNode(node);
	}

	/**
	 * Checks if the given revision was already renamed by this facade before.
	 */
	private boolean isRenamed(CommitTreeRevision revision) {
		return branchRenameHandler.isRenamed(revision);
	}

	/**
	 * A delegating implementation of the {@link ICommitTreeNode} that unrenames
	 * any branch names on return.
	 */
	private class BranchRenamingCommitTreeNode implements ICommitTreeNode {

		/** Delegates. */
		private final ICommitTreeNode node;

		/**
		 * @param node the delegate.
		 */
		private BranchRenamingCommitTreeNode(ICommitTreeNode node) {
			this.node = node;
		}

		@Override
		public CommitTreeRevision getRevision() {
			// Unrenames on every call; the wrapped node itself keeps renamed names.
			return unrenameBranch(node.getRevision());
		}

		@Override
		public UnmodifiableList<ICommitTreeNode> getParents() {
			// Parents are wrapped too, so walking up the tree never exposes renamed names.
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
			// we must instantiate a new BranchRenamingCommitTreeNode object
			return CollectionUtils.map(node.getNonEmptyParents(), BranchRenamingCommitTreeNode::new);
		}

		@Override
		public OptionalLong getAdjustedTimestamp() {
			return node.getAdjustedTimestamp();
		}

		@Override
		public CommitDescriptor getCommitDescriptorWithAdjustedTimestamp() {
			// Descriptors are passed through without unrenaming, so they carry the delegate's
			// branch names.
			return node.getCommitDescriptorWithAdjustedTimestamp();
		}

		@Override
		public CommitDescriptor getCommitDescriptorWithOriginalTimestamp() {
			return node.getCommitDescriptorWithOriginalTimestamp();
		}

		@Override
		public ECommitTreeNodeState getState() {
			return node.getState();
		}

		@Override
		public String toString() {
			String unrenamedBranch = unrenameBranch(node.getRevision().getBranchName());
			// Nodes whose branch the handler leaves unchanged print like the delegate. Otherwise
			// both renamed and unrenamed forms are shown.
			if (unrenamedBranch.equals(node.getRevision().getBranchName())) {
				// branch not renamed
				return node.toString();
			}
			return "BranchRenamingCommitTreeNode [revision=" + node.getRevision() + ", unrenamedRevision="
					+ getRevision() + ", originalTimestamp=" + node.getOriginalTimestamp() + ", adjustedTimestamp="
					+ node.getAdjustedTimestamp() + ", parentRevisions=" + node.getParentRevisions()
					+ ", unrenamedParentRevisions=" + getParentRevisions() + ", state=" + node.getState() + "]";
		}

		@Override
		public void copyState(ICommitTreeNode sourceNode) {
			// The source node is handed to the delegate as is, wrapper or not.
			node.copyState(sourceNode);
		}

		@Override
		public long getDiscoveryTimestamp() {
			return node.getDiscoveryTimestamp();
		}
	}

	/**
	 * The copy shares this handler instance and does not write into this index. Persisting the
	 * copy goes only to the in-memory store.
	 */
	@Override
	public BranchRenamingCommitTreeFacade deepAnonymizedCopy(Function<String, String> branchNameAnonymizer) {
		// The copy keeps the rename handler but uses a fresh in-memory index
		return new BranchRenamingCommitTreeFacade(commitTree.deepAnonymizedCopy(branchNameAnonymizer),
				branchRenameHandler, new CommitTreeIndex(new InMemoryStore()));
	}

	/**
	 * Instead of using internal fields of this class, we output the commit tree
	 * and the branch rename handler. The commit tree index is not serialized.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Only these two objects are written, in this order. The index is left out because it
		// gives access to the store; readObject depends on this order.
		out.writeObject(commitTree);
		out.writeObject(branchRenameHandler);
	}

	/**
	 * Reads the object from its serialized form. See
	 * {@link #writeObject(ObjectOutputStream)}.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Must read in the same order writeObject wrote: first the tree, then the rename handler.
		// After deserialization commitTreeIndex is null, so persist() and a mapping reload would
		// fail on such an instance.
		commitTree = (IChangeRetrieverCommitTree) in.readObject();
		branchRenameHandler = (IBranchRenameHandler) in.readObject();

		// This removes any access to the store.
		commitTreeIndex = null;
	}

}
