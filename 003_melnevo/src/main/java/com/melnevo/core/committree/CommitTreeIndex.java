package com.melnevo.core.committree;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.rollback.IBranchTimestampRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Persists a {@link CommitTree} for a repository.
 *
 * Read/write access to the stored tree runs under a lock.
 */
@Index(name = CommitTreeIndex.PLACEHOLDER, options = EStorageOption.COMPRESSED, valueClasses =
		{ CommitTree.class, EnumMap.class, ECommitTreeNodeState.class, Integer.class, Serializable.class })
public class CommitTreeIndex extends ProjectIndexWithDynamicNameBase implements IBranchTimestampRollbackableIndex {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String COMMIT_TREE_BASE_NAME = "commit-tree";

	public static final String COMMIT_TREE_BASE_NAME_SUFFIX = "-" + COMMIT_TREE_BASE_NAME;

	public static final String PLACEHOLDER = COMMIT_TREE_BASE_NAME + "-placeholder";

	private static final String LOCK = "update";

	/**
	 * Key used for storing the commit tree in this index.
	 */
	private static final byte[] COMMIT_TREE_KEY = Objects.requireNonNull(StringUtils.stringToBytes("#-tree-#"));

	// Holds a count of nodes per state, written next to the tree on each persist so the counts can
	// be read without deserializing the whole tree.
	private static final byte[] STATUS_SUMMARY_KEY = Objects.requireNonNull(StringUtils.stringToBytes("#-status-#"));

	// Prefix for keys of additional data, so caller-given keys are stored apart from the tree and
	// status keys.
	private static final byte[] ADDITIONAL_DATA_PREFIX = Objects.requireNonNull(StringUtils.stringToBytes("#-add-#"));

	public CommitTreeIndex(IStore store) {
		super(store);
	}

	/**
	 * Utility for creating an index name to reference a commit tree index.
	 *
	 * @param repositoryIdentifier
	 * 		the identifier of the repository for which the tree is created
	 * @return index name
	 */
	public static String getIndexNameForRepository(String repositoryIdentifier) {
		// The placeholder base name stands in for the real index name, which is derived per
		// repository.
		return IProjectIndexWithDynamicName.createIndexName(repositoryIdentifier, PLACEHOLDER);
	}

	/**
	 * Reads all commit trees in the given storage.
	 *
	 * @param projectStorageSystem
	 * 		the project storage system in which the commit tree indices of multiple
	 * 		repositories are located
	 * @return all commit trees in the given storage together with their names.
	 */
	public static PairList<String, ICommitTree> listCommitTrees(ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		PairList<String, ICommitTree> trees = new PairList<>();
		IndexSchema schema = projectStorageSystem.getSchema();
		for (String storeName : schema.getEntryNames()) {
			Class<?> indexClass;
			try {
				// Index classes that cannot be loaded are logged and skipped, so one bad schema
				// entry does not stop listing the other trees.
				indexClass = Class.forName(schema.getEntry(storeName).getIndexClass());
			} catch (ClassNotFoundException e) {
				LOGGER.fatal("Unable to load index class", e);
				continue;
			}
			if (CommitTreeIndex.class.isAssignableFrom(indexClass)) {
				Class<? extends CommitTreeIndex> subclass = indexClass.asSubclass(CommitTreeIndex.class);
				// The tree is read with loadTree outside the update lock.
				trees.add(storeName, projectStorageSystem.openProjectIndex(subclass, storeName, null).loadTree());
			}
		}
		return trees;
	}

	/**
	 * Loads the stored {@link CommitTree}. If none is stored, an empty tree is
	 * returned.
	 */
	public CommitTree loadTree() throws StorageException {
		// A missing key deserializes to null here, which yields an empty tree instead of an error.
		CommitTree commitTree = StorageUtils.deserialize(store.get(COMMIT_TREE_KEY));
		if (commitTree == null) {
			commitTree = new CommitTree();
		}
		return commitTree;
	}

	public Map<ECommitTreeNodeState, Integer> getStateCount() throws StorageException {
		EnumMap<ECommitTreeNodeState, Integer> stateCount = StorageUtils
				.deserialize(store.get(STATUS_SUMMARY_KEY));
		if (stateCount == null) {
			// With no stored summary, an empty map is returned, not null.
			return new EnumMap<>(ECommitTreeNodeState.class);
		}
		return stateCount;
	}

	/**
	 * Runs the given operation with an open {@link LockedCommitTreeAccess}.
	 * This can be used for atomic read/write operations on the
	 * {@link CommitTree}.
	 */
	public <E extends Exception> void runLocked(LockedOperation<E> operation) throws E {
		// All locked access uses the same lock name, so operations and computations on one index
		// run one at a time.
		runLocked(LOCK, () -> operation.run(new LockedCommitTreeAccess()));
	}

	/**
	 * Runs the given operation with an open {@link LockedCommitTreeAccess}.
	 * This can be used for atomic read/write operations on the
	 * {@link CommitTree}s.
	 */
	public <T, E extends Exception> T computeLocked(LockedComputation<T, E> computation) throws E {
		return computeLocked(LOCK, () -> computation.compute(new LockedCommitTreeAccess()));
	}

	/**
	 * Performs lock-safe access to the {@link CommitTree}.
	 */
	public final class LockedCommitTreeAccess {

		private LockedCommitTreeAccess() {
		}

		/**
		 * Loads the stored {@link CommitTree}. If none is stored, an empty tree
		 * is returned.
		 */
		public CommitTree loadTree() throws StorageException {
			return CommitTreeIndex.this.loadTree();
		}

		/**
		 * Stores the given {@link CommitTree}.
		 */
		public void persist(CommitTree commitTree) throws StorageException {
			// The tree is written before the summary; both puts run under the caller's lock, so
			// readers holding the lock see the two keys in step.
			store.put(COMMIT_TREE_KEY, StorageUtils.serialize(commitTree));
			EnumMap<ECommitTreeNodeState, Integer> stateCount = new EnumMap<>(ECommitTreeNodeState.class);
			// Counts each node once by state, e.g. three nodes in one state and one in another
			// give counts 3 and 1; states with no nodes have no entry.
			commitTree.getAllRawNodes().forEach(node -> stateCount.merge(node.getState(), 1, Integer::sum));
			store.put(STATUS_SUMMARY_KEY, StorageUtils.serialize(stateCount));
		}

		/**
		 * Stores additional data by the given key.
		 */
		public void storeAdditionalData(String key, Serializable value) throws StorageException {
			store.put(createAdditionalDataKey(key), StorageUtils.serialize(value));
		}
	}

	/**
	 * Allows running locked operations on the {@link CommitTreeIndex}.
	 */
	@FunctionalInterface
	public interface LockedOperation<E extends Exception> {
		void run(LockedCommitTreeAccess commitTreeAccess) throws E;
	}

	/**
	 * Allows running locked operations on the {@link CommitTreeIndex}.
	 */
	@FunctionalInterface
	public interface LockedComputation<T, E extends Exception> {
		T compute(LockedCommitTreeAccess commitTreeAccess) throws E;
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		// Load, rollback and persist run under one lock so no other update can land between
		// reading and writing the tree.
		this.runLocked(commitTreeAccess -> {
			CommitTree commitTree = commitTreeAccess.loadTree();
			commitTree.performRollback(timestampByBranch);
			commitTreeAccess.persist(commitTree);
		});
	}

	/**
	 * See {@link LockedCommitTreeAccess#storeAdditionalData}.
	 */
	public Serializable getAdditionalData(String key) throws StorageException {
		return StorageUtils.deserialize(store.get(createAdditionalDataKey(key)));
	}

	private static byte[] createAdditionalDataKey(String key) {
		// The caller key is appended to the prefix; different keys give different stored keys as
		// long as their byte forms differ.
		return ByteArrayUtils.concat(ADDITIONAL_DATA_PREFIX, StringUtils.stringToBytes(key));
	}
}
