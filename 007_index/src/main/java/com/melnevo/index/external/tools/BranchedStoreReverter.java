/*
 * Command-line tool that rewrites a backup so that the named branched stores lose every commit
 * later than the end timestamp. The base class copies the backup and imports each store whose
 * entry name ends in one of the names given with --store. It then calls processStore, which trims
 * the commits and exports the store into the new archive. Afterwards, the head pointer of each
 * touched branch is recomputed.
 */
package com.melnevo.index.external.tools;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.branched.PlainCommitLayeringDataLayout;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.options.Option;

/**
 * This tool reverts the given branched stores to a specific given end
 * timestamp (See
 * {@link com.melnevo.index.external.tools.BackupModifierToolBase#endTimestamp}).
 * It deletes all commits who are younger than this end timestamp.
 */
public class BranchedStoreReverter extends BackupModifierToolBase {

	private final Set<String> storeNames = new HashSet<>();

	@Override
	protected File checkPreconditions() {
		// This check runs before the base checks, so a missing store name stops the tool before
		// the backup file is inspected.
		exitIfTrue(getChangedStoreNames().isEmpty(), "Must provide name of a store to modify!");
		return super.checkPreconditions();
	}

	@Override
	protected Set<String> getChangedStoreNames() {
		return CollectionUtils.asUnmodifiable(storeNames);
	}

	@Override
	protected void processStore(String storeName, IStore store, ZipArchiveOutputStream zos, StoreFactory storeFactory)
			throws StorageException, IOException {
		CompressingStore compressedInputStore = new CompressingStore(store);
		// The branching layer works on the compressing view, while the export below reads the
		// wrapped store directly.
		deleteCommitsAfter(compressedInputStore, endTimestamp);
		writeOutputStore(zos, store);
	}

	/** Deletes all commits after the desired end timestamp. */
	private static void deleteCommitsAfter(IStore store, long timestamp) throws StorageException {
		CommitLayeringBranchingLayer branchingLayer = new CommitLayeringBranchingLayer(store,
				new PlainCommitLayeringDataLayout());
		Set<String> branchesToRecalculateHeadPointers = new HashSet<>();

		for (byte[] commitKey : branchingLayer.getCommitKeys()) {
			Pair<String, Long> branchNameAndTimestamp = branchingLayer.parseCommitKey(commitKey);
			String branchName = branchNameAndTimestamp.getFirst();
			long commitTimestamp = branchNameAndTimestamp.getSecond();
			// With an end of 100, commits at 90, 100 and 110 are kept, unsealed and deleted
			// respectively; with the default end of Long.MAX_VALUE, nothing is deleted.
			if (commitTimestamp > timestamp) {
				branchingLayer.deleteCommit(commitKey);
				branchesToRecalculateHeadPointers.add(branchName);
			} else if (commitTimestamp == timestamp) {
				branchingLayer.unsealCommit(commitKey);
				branchesToRecalculateHeadPointers.add(branchName);
			}
		}

		// Head pointers are recalculated only after all deletions and only once per affected
		// branch, since the set drops duplicate branch names.
		for (String branch : branchesToRecalculateHeadPointers) {
			branchingLayer.recalculateHeadCommitPointer(branch);
		}
	}

	// Options

	@Option(shortName = 's', longName = "store", description = "Add the name of a store to revert. Can be present multiple times.")
	public void addStoreName(String storeName) {
		// Duplicate store names collapse into one entry in the set.
		storeNames.add(storeName);
	}

	/**
	 * Main method for running the tool.
	 */
	public static void main(String[] args) {

		LoggingUtils.initLogger();

		execute(BranchedStoreReverter::new, args);
	}
}
