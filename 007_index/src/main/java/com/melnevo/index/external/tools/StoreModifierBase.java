package com.melnevo.index.external.tools;

import com.melnevo.core.utils.HistoryUtils;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.branched.PlainCommitLayeringDataLayout;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * This class provides infrastructure for editing store *.zip backups: It applies the abstract modifyStore method to
 * each processed store and writes the modified store to the output.
 */
public abstract class StoreModifierBase extends BackupModifierToolBase {

	/**
	 * @param prefix prefix to print such as "commit: " or "deleting commit: ".
	 */
	protected static void printlnCommit(String prefix, ExternalAnalysisCommitInfo commit) {
		// Prints the raw timestamp and a readable date next to the partition and the counts of
		// added or changed and deleted keys.
		printInfo("    " + prefix + commit.getTimestamp() + " (" + new Date(commit.getTimestamp()) + "): "
				+ commit.getPartition() + ", +" + commit.getFileDelta().getAddedOrChangedKeys().size() + ", -"
				+ commit.getFileDelta().getDeletedKeys().size());
	}

	@Override
	protected void processStore(String storeName, IStore store, ZipArchiveOutputStream zos,
			StoreFactory storeFactory) throws StorageException, IOException {

		// Both stores are wrapped in CompressingStore so that subclasses read and write the same
		// compressed form as the backup.
		CompressingStore compressedInputStore = new CompressingStore(store);
		List<ParentedCommitDescriptor> commits = HistoryUtils
				.extractCommitDescriptorsFromRawBranchedStore(
						new CommitLayeringBranchingLayer(compressedInputStore, new PlainCommitLayeringDataLayout()));
		// Groups the commits by branch name; the order within each branch follows the extracted
		// list.
		Map<String, List<ParentedCommitDescriptor>> commitsByBranch = commits.stream()
				.collect(Collectors.groupingBy(CommitDescriptor::getBranchName));

		IStore outputStore = storeFactory.createNewStore();
		try {
			CompressingStore compressedOutputStore = new CompressingStore(outputStore);
			// implemented by sub-class
			modifyStore(storeName, compressedInputStore, compressedOutputStore, commitsByBranch);
			// The output is written only if modifyStore succeeds; on an exception nothing from
			// this store reaches the zip.
			writeOutputStore(zos, outputStore);
		} finally {
			// The temporary output store is removed in every case, even when modifying or writing
			// fails.
			storeFactory.removeStore(outputStore);
		}
	}

	/**
	 * Subclasses must implement this method to perform the actual modification, editing the given inputStore and writing
	 * a modified version into the outputStore.
	 */
	protected abstract void modifyStore(String storeName, CompressingStore inputStore,
			CompressingStore outputStore, Map<String, List<ParentedCommitDescriptor>> commitsByBranch)
			throws StorageException;

	/**
	 * Takes the last added commit descriptor and the next commit descriptor as an input and corrects (i.e. adapts) the
	 * preceding commits if they don't match. It creates a new descriptor instead of mutating the given
	 * {@link ParentedCommitDescriptor}.
	 *
	 * @param lastAddedCommitDescriptor The last commit descriptor that has been added to the modified history.
	 * @param commitDescriptor The next commit in the original history that we want to write into the new history.
	 * @return A new {@link ParentedCommitDescriptor} with the same timestamp and branch but fixed predecessor if
	 * necessary or the {@code commitDescriptor} if no adaption is necessary. In case of a required adaption but
	 * {@code lastAddedCommitDescriptor = null}, this method returns a copy of the {@code commitDescriptor} but without
	 * any predecessors.
	 */
	public static ParentedCommitDescriptor fixParentCommits(ParentedCommitDescriptor lastAddedCommitDescriptor,
			ParentedCommitDescriptor commitDescriptor) throws AssertionError {
		CommitDescriptor parentCommit = commitDescriptor.getFirstParentCommit();
		// External commits are expected to have at most one parent; only the first parent is
		// compared below.
		CCSMAssert.isTrue(commitDescriptor.getParentCommits().size() <= 1,
				"did not expect more than one parent in an external commit.");

		// A commit with no parent, or whose parent already is the last added commit, is returned
		// unchanged.
		if (parentCommit != null && !parentCommit.equals(lastAddedCommitDescriptor)) {
			// When no commit was added yet but the original had a parent, it becomes the first
			// commit of the history and gets no parent at all.
			if (lastAddedCommitDescriptor == null) {
				// this is the new FIRST commit
				return new ParentedCommitDescriptor(commitDescriptor, Collections.emptyList());
			}

			// the parent needs to be replaced
			return new ParentedCommitDescriptor(commitDescriptor, Collections.singletonList(lastAddedCommitDescriptor));
		}
		return commitDescriptor;
	}

}
