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
 * Project index that stores the commit tree of a repository together with a summary of its node states.
 * <p>
 * Rollback is delegated to the commit tree (see {@link CommitTree#performRollback(Map)}).
 * </p>
 */
@Index(name = CommitTreeIndex.PLACEHOLDER, options = EStorageOption.COMPRESSED, valueClasses = {
		CommitTree.class, EnumMap.class, ECommitTreeNodeState.class, Integer.class, Serializable.class })
public class CommitTreeIndex extends ProjectIndexWithDynamicNameBase implements IBranchTimestampRollbackableIndex {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The type name to allow identification via system index. */
	public static final String PLACEHOLDER = "commit-tree-placeholder";

	/** Key to store the commit tree. */
	private static final byte[] COMMIT_TREE_KEY = Objects.requireNonNull(StringUtils.stringToBytes("#-tree-#"));

	/** Key to store the status summary. */
	private static final byte[] STATUS_SUMMARY_KEY = Objects.requireNonNull(StringUtils.stringToBytes("#-status-#"));

	/** Prefix to store additional data */
	private static final byte[] ADDITIONAL_DATA_PREFIX = Objects.requireNonNull(StringUtils.stringToBytes("#-add-#"));

	/** Constructor. */
	public CommitTreeIndex(IStore store) {
		// Index names are dynamic, so one store can hold a separate commit tree for each
		// repository (see getIndexNameForRepository).
		super(store);
	}

	/**
	 * Returns the name to use for the project index.
	 */
	public static String getIndexNameForRepository(String repositoryIdentifier) {
		return IProjectIndexWithDynamicName.createIndexName(repositoryIdentifier, PLACEHOLDER);
	}

	/**
	 * Lists all {@link ICommitTree}s stored within the given {@link ProjectStorageSystem}.
	 */
	public static PairList<String, ICommitTree> listCommitTrees(ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		PairList<String, ICommitTree> trees = new PairList<>();
		IndexSchema schema = projectStorageSystem.getSchema();
		for (String storeName : schema.getEntryNames()) {
			Class<?> indexClass;
			try {
				// Any schema entry whose class cannot be loaded is logged and skipped, so listing
				// continues with the other stores.
				indexClass = Class.forName(schema.getEntry(storeName).getIndexClass());
			} catch (ClassNotFoundException e) {
				LOGGER.fatal("Unable to load index class", e);
				continue;
			}
			// The check uses isAssignableFrom, so subclasses of this index are listed too and are
			// opened with their own class.
			if (CommitTreeIndex.class.isAssignableFrom(indexClass)) {
				Class<? extends CommitTreeIndex> subclass = indexClass.asSubclass(CommitTreeIndex.class);
				trees.add(storeName,
						projectStorageSystem.openProjectIndex(subclass, storeName, null).loadTree());
			}
		}
		return trees;
	}

	/**
	 * Loads the commit tree stored in the index, or creates a new one if none is stored.
	 * <p>
	 * A newly created tree is not stored automatically; use {@link #storeTree(CommitTree)} for that.
	 * </p>
	 */
	public CommitTree loadTree() throws StorageException {
		// If nothing is stored, a new empty tree bound to this index is returned, not null. That
		// tree is not persisted until storeTree is called.
		CommitTree commitTree = StorageUtils.deserialize(store.get(COMMIT_TREE_KEY));
		if (commitTree == null) {
			commitTree = new CommitTree(this);
		} else {
			// A deserialized tree must be bound back to this index before use, for example before
			// persist is called on it.
			commitTree.initAfterDeserialization(this);
		}
		return commitTree;
	}

	/**
	 * Stores a commit tree in the index together with the number of nodes for each {@link ECommitTreeNodeState}.
	 */
	public void storeTree(CommitTree commitTree) throws StorageException {
		store.put(COMMIT_TREE_KEY, StorageUtils.serialize(commitTree));

		// States with no nodes do not appear in the summary map; they are absent rather than
		// mapped to zero.
		EnumMap<ECommitTreeNodeState, Integer> stateCount = new EnumMap<>(ECommitTreeNodeState.class);
		commitTree.getAllRawNodes()
				.forEach(node -> stateCount.merge(node.getState(), 1, Integer::sum));
		store.put(STATUS_SUMMARY_KEY, StorageUtils.serialize(stateCount));
	}

	/**
	 * Returns the number of nodes for each {@link ECommitTreeNodeState}
	 */
	public Map<ECommitTreeNodeState, Integer> getStateCount() throws StorageException {
		EnumMap<ECommitTreeNodeState, Integer> stateCount = StorageUtils
				.deserialize(store.get(STATUS_SUMMARY_KEY));
		if (stateCount == null) {
			// If no summary has been stored yet, an empty map is returned instead of null.
			return new EnumMap<>(ECommitTreeNodeState.class);
		}
		return stateCount;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Lets the tree handle the rollback (see {@link CommitTree#performRollback(Map)}) and persists it afterwards.
	 */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		CommitTree commitTree = loadTree();
		commitTree.performRollback(timestampByBranch);
		// rollbackId is not used; the rolled-back tree is written back through the tree's own
		// persist.
		commitTree.persist();
	}

	/** Stores additional data at the given key. */
	public void storeAdditionalData(String key, Serializable value) throws StorageException {
		store.put(createAdditionalDataKey(key), StorageUtils.serialize(value));
	}

	/** Retrieves the additional data stored at the given key. */
	public Serializable getAdditionalData(String key) throws StorageException {
		return StorageUtils.deserialize(store.get(createAdditionalDataKey(key)));
	}

	/** Creates a supported key for custom data. */
	private static byte[] createAdditionalDataKey(String key) {
		// The prefix keeps additional-data keys apart from the tree and summary keys, as long as a
		// caller key does not make the prefixed bytes equal to one of those.
		return ByteArrayUtils.concat(ADDITIONAL_DATA_PREFIX, StringUtils.stringToBytes(key));
	}
}
