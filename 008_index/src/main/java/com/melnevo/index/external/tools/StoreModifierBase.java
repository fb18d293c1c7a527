package com.melnevo.index.external.tools;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.CompressingStore;

/**
 * Abstract base class for tools that modify the content of backups.
 */
public abstract class StoreModifierBase extends BackupModifierToolBase {

	/** Prints commit meta data. */
	protected static void printlnCommit(String prefix, ExternalAnalysisCommitInfo commit) {
		printInfo("    " + prefix + commit.getTimestamp() + " (" + new Date(commit.getTimestamp()) + "): " +
				commit.getPartition() + ", "
				+ commit.getContainedFilePaths().size());
	}

	/** Processes all commits of all branches of the given store. */
	@Override
	protected void processStore(String storeName, IStore store, ZipArchiveOutputStream zos,
			StoreFactory storeFactory)
			throws StorageException, IOException {

		var compressedInputStore = new CompressingStore(store);

		var commits = getCommits(storeName, compressedInputStore);
		// Sorting before grouping keeps each branch's list in the descriptors' natural order.
		Map<String, List<ParentedCommitDescriptor>> commitsByBranch = commits.stream()
				.sorted()
				.collect(Collectors.groupingBy(ParentedCommitDescriptor::getBranchName));

		// The output store is temporary; it is removed in the finally block even when modifying or
		// writing fails, so it never outlives this call.
		var outputStore = storeFactory.createNewStore();
		try {
			var compressedOutputStore = new CompressingStore(outputStore);

			modifyStore(storeName, compressedInputStore, compressedOutputStore, commitsByBranch);

			// The modified store is written to the archive only after modifyStore has completed.
			writeOutputStore(zos, outputStore);
		} finally {
			storeFactory.removeStore(outputStore);
		}
	}
	
	/** Modifies the input store's content and writes the result to the output store. */
	protected abstract void modifyStore(String storeName, CompressingStore inputStore, CompressingStore outputStore,
			Map<String, List<ParentedCommitDescriptor>> commitsByBranch) throws StorageException;

	/** Returns the store's commits. */
	protected abstract List<ParentedCommitDescriptor> getCommits(String storeName, IStore store) throws StorageException;
}
