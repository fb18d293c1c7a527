package com.melnevo.core.migration.migrators;

import com.melnevo.core.index.ICommitDescriptorSerializer;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IBatchStorageMigrator;

import java.util.List;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.branched.IBranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.ICommitLayeringDataLayout;
import org.solmerio.engine.persistence.store.branched.PlainCommitLayeringDataLayout;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.jspecify.annotations.NonNull;

/**
 * Base class and concrete classes for removing branched stores.
 * <p>
 * For each commit of the branched input store, the value stored under the commit key is written to the output store
 * under the serialized commit descriptor of that commit.
 */
@ThreadSafe
public abstract class MigrateVersion201RemoveBranchedStores implements IBatchStorageMigrator {

	/**
	 * Key read from each commit-specific view; commits with no value under it are skipped, so only
	 * this single entry per commit reaches the output.
	 */
	private static final byte @NonNull [] COMMIT_KEY = StringUtils.stringToBytes("#-#commit#-#");

	/** Name of store. */
	private final String storeName;
	/** Whether the 'to' and 'from' store should be compressed */
	private final boolean compressing;

	/**
	 * Creates a new migrator instance.
	 */
	protected MigrateVersion201RemoveBranchedStores(String storeName, boolean compressing) {
		this.storeName = storeName;
		this.compressing = compressing;
	}

	@Override
	public void migrate(IStore input, IStore output, IFactory<IStore, StorageException> tempStoreFactory) throws StorageException {
		// Both sides are wrapped the same way, so stored bytes are decompressed on read and
		// recompressed on write when compressing is set.
		input = getCompressedStoreIfNeeded(input);
		output = getCompressedStoreIfNeeded(output);

		ICommitLayeringDataLayout dataLayout = new PlainCommitLayeringDataLayout();
		CommitLayeringBranchingLayer branchingLayer = new CommitLayeringBranchingLayer(input, dataLayout);

		// Every commit is visited independently; no ordering or parent resolution is needed
		// because each output key is unique per commit descriptor.
		List<byte[]> commitKeys = branchingLayer.getCommitKeys();

		for (byte[] commitKey : commitKeys) {
			byte[] commitName = dataLayout.extractCommitNameFromCommitInfoKey(commitKey);
			IBranchCommitInfo branchInfo = branchingLayer.readCommit(commitName);

			// Exact-commit view: reads only entries written in this commit, not values inherited
			// from parent commits.
			IStore commitSpecificInputStore = branchingLayer.createExactCommitReadingStore(commitName);
			migrate(branchInfo, commitSpecificInputStore, output);
		}
	}

	/** Migrates a single commit that should be written to the output store. */
	protected void migrate(IBranchCommitInfo branchCommit, IStore commitSpecificInputStore, IStore output)
			throws StorageException {
		// A null result means the commit did not write this key itself, and nothing is copied for
		// it.
		byte[] data = commitSpecificInputStore.get(COMMIT_KEY);

		if (data == null) {
			return;
		}

		// The output key is the compact branch-and-timestamp serialization of the commit, so two
		// commits on different branches with the same timestamp stay distinct.
		output.put(ICommitDescriptorSerializer.BranchTimestamp.COMPACT.serialize(branchCommit.toCommitDescriptor()),
				data);
	}

	/**
	 * Returns a store from the given store. Returns a new {@link CompressingStore} in case the data is compressing,
	 * otherwise returns the given store.
	 */
	private IStore getCompressedStoreIfNeeded(IStore store) {
		// When compressing is false the caller's store is returned as is, without a wrapper.
		if (compressing) {
			return new CompressingStore(store);
		}

		return store;
	}

	@Override
	public String getStoreName() {
		return storeName;
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V201;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.PROJECT;
	}

	/**
	 * Migrator for "finding-blacklist-staging" stores.
	 */
	@ThreadSafe
	public static class MigrateFindingBlacklistStagingIndex extends MigrateVersion201RemoveBranchedStores {

		/** Creates a new migrator instance. */
		public MigrateFindingBlacklistStagingIndex() {
			super("finding-blacklist-staging", true);
		}
	}

	/**
	 * Migrator for the "element-review-uploads" store.
	 */
	@ThreadSafe
	public static class MigrateElementReviewUploadIndex extends MigrateVersion201RemoveBranchedStores {

		/** Creates a new migrator instance. */
		public MigrateElementReviewUploadIndex() {
			super("element-review-uploads", true);
		}
	}

	/**
	 * Migrator for the "external-architecture-uploads" store.
	 */
	@ThreadSafe
	public static class MigrateExternalArchitectureUploadIndex extends MigrateVersion201RemoveBranchedStores {

		/** Creates a new migrator instance. */
		public MigrateExternalArchitectureUploadIndex() {
			super("external-architecture-uploads", true);
		}

		@Override
		protected void migrate(IBranchCommitInfo branchCommit, IStore commitSpecificInputStore,
							   IStore output) throws StorageException {
			// Delegates unchanged; subclasses overriding this hook must still call super to keep
			// the copy.
			super.migrate(branchCommit, commitSpecificInputStore, output);
		}
	}
}
