package com.melnevo.core.committree;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An {@link Index} storing a {@link CommitTree} that contains all commits of interest and their parent
 * relationships.
 */
@Index(name = "(dynamic)", options = {EStorageOption.COMPRESSED}, valueClasses = { CommitTree.class,
	EnumMap.class, ECommitTreeNodeState.class, Integer.class, Serializable.class })
public class CommitTreeIndex extends ProjectIndexWithDynamicNameBase implements IRollbackableIndex {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Name suffix to identify all commit tree indexes of external analysis projects. */
	public static final String EXTERNAL_ANALYSIS_INDEX_NAME = "external-analysis-commit-tree";

	/** Base name of the index. */
	public static final String BASE_NAME = "commit-tree";

	/** Key of the serialized {@link CommitTree} in the store. */
	private static final byte[] COMMIT_TREE_KEY = Objects.requireNonNull(StringUtils.stringToBytes("#-tree-#"));

	/** Key prefix for the status summary of the {@link CommitTree}. */
	private static final byte[] STATUS_SUMMARY_KEY = Objects.requireNonNull(StringUtils.stringToBytes("#-status-#"));

	/** Prefix used for marking additional data stored in the commit tree index store. */
	private static final byte[] ADDITIONAL_DATA_PREFIX = Objects.requireNonNull(StringUtils.stringToBytes("#-add-#"));

	/** Constructor operating on the given {@link IStore}. */
	public CommitTreeIndex(IStore store) {
		// The store is expected to be the one opened under the name from getIndexNameForRepository
		// or another dynamic name of this index.
		super(store);
	}

	/** Returns the store name for the commit tree index for the given repository. */
	public static String getIndexNameForRepository(String repositoryIdentifier) {
		// Example: repository "repo1" gives the store name "repo1-commit-tree".
		return repositoryIdentifier + "-" + BASE_NAME;
	}

	/** Returns a {@link PairList} associating store names with commit trees for the given project. */
	public static PairList<String, ICommitTree> listCommitTrees(ProjectStorageSystem projectStorage)
			throws StorageException {
		PairList<String, ICommitTree> commitTrees = new PairList<>();
		IndexSchema schema = projectStorage.getSchema();
		Iterator<String> iter = schema.getEntryNames().iterator();
		while (iter.hasNext()) {
			String storeName = iter.next();
			Class<?> indexClass;
			try {
				// Entries whose index class cannot be loaded are logged and skipped, so one stale
				// schema entry does not stop listing the other trees.
				indexClass = Class.forName(schema.getEntry(storeName).getIndexClass());
			} catch (ClassNotFoundException e) {
				LOGGER.fatal("Unable to load index class", e);
				continue;
			}

			// Subclasses of this index also count, so external analysis commit trees are listed as
			// well.
			if (CommitTreeIndex.class.isAssignableFrom(indexClass)) {
				@SuppressWarnings("unchecked")
				Class<? extends CommitTreeIndex> cti = (Class<? extends CommitTreeIndex>) indexClass
						.asSubclass(CommitTreeIndex.class);
				CommitTreeIndex index = projectStorage.openProjectIndex(cti, storeName, null);
				// Each tree is loaded through a freshly opened index, so the returned trees are
				// bound to that index for later persisting.
				commitTrees.add(storeName, index.loadTree());
			}
		}
		return commitTrees;
	}

	/**
	 * Loads the {@link CommitTree} from the store, must first be persisted using
	 * {@link #storeTree(CommitTree)}. Returns a new empty tree if none is stored.
	 */
	public CommitTree loadTree() throws StorageException {
		CommitTree tree;

		byte[] data = store.get(COMMIT_TREE_KEY);
		// A missing key yields null here, which is mapped to a new empty tree below.
		tree = StorageUtils.deserialize(data);
		if (tree == null) {
			tree = new CommitTree(this);
		} else {
			// The deserialized tree has to be re-bound to this index before nodes can forward
			// adjustments or the tree can persist itself.
			tree.initAfterDeserialization(this);
		}
		return tree;
	}

	/** Serialize the tree to the store, load by {@link #loadTree()}. */
	public void storeTree(CommitTree commitTree) throws StorageException {
		// The tree is written before the summary; the summary is recomputed from the tree being
		// stored, so the two keys match as long as both puts succeed.
		store.put(COMMIT_TREE_KEY, StorageUtils.serialize(commitTree));
		EnumMap<ECommitTreeNodeState, Integer> stateCount = new EnumMap<>(ECommitTreeNodeState.class);
		// Counts only states that occur; states with no nodes are absent from the map rather than
		// zero.
		commitTree.getAllRawNodes().forEach(n -> stateCount.merge(n.getState(), 1, Integer::sum));
		store.put(STATUS_SUMMARY_KEY, StorageUtils.serialize(stateCount));
	}

	/** Returns the stored count for each state of the commits in the tree. */
	public Map<ECommitTreeNodeState, Integer> getStateCount() throws StorageException {
		byte[] data = store.get(STATUS_SUMMARY_KEY);
		@SuppressWarnings("unchecked")
		EnumMap<ECommitTreeNodeState, Integer> stateCount = (EnumMap<ECommitTreeNodeState, Integer>) StorageUtils
				.deserialize(data);
		// No summary stored yet means an empty map, never null.
		if (stateCount == null) {
			return new EnumMap<>(ECommitTreeNodeState.class);
		}
		return stateCount;
	}

	@Override
	public void performRollback(Map<String, Long> eliminationTimestampsBranch, UUID jobId) throws StorageException {
		CommitTree commitTree = loadTree();
		// The rollback works on the tree as loaded from the store and writes the result back, so
		// unsaved in-memory trees are not affected.
		commitTree.performRollback(eliminationTimestampsBranch);
		commitTree.persist();
	}

	/** Serialize additional data to the store. */
	public void storeAdditionalData(String key, Serializable additionalData) throws StorageException {
		store.put(createAdditionalDataKey(key), StorageUtils.serialize(additionalData));
	}

	/** Returns the additional data for the given key, if present. */
	public Serializable getAdditionalData(String key) throws StorageException {
		byte[] data = store.get(createAdditionalDataKey(key));
		return (Serializable) StorageUtils.deserialize(data);
	}

	private static byte[] createAdditionalDataKey(String key) {
		// Keys are prefixed so additional data cannot collide with the tree and status summary
		// keys.
		return ByteArrayUtils.concat(new byte[][]{ADDITIONAL_DATA_PREFIX, StringUtils.stringToBytes(key)});
	}
}
