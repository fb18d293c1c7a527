/*
 * Rewrites the "external-architecture-uploads" store commit by commit so that each commit keeps
 * only included architecture uploads whose content differs from what the first parent's branch
 * last recorded, and only included deletions of architectures that branch holds. Each commit is
 * read from the input store at its timestamp, minimized, and written at the same timestamp to the
 * output store. A branch→path→content table shared across all branches records what was written.
 * Later commits' change checks read it, and deletions remove entries from it.
 */
package com.melnevo.index.external.tools;

import com.melnevo.index.architecture.external.ArchitectureUploadInfo;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.options.Option;

/**
 * Tool that minimizes an architecture upload index. Only included
 * architectures are kept, and only in commits where they changed compared to
 * the parent branch. Optionally, the finding-creation attribute of the kept
 * architectures is overwritten.
 */
public class ExternalArchitectureUploadIndexMinimizer extends StoreModifierBase {

	/**
	 * Schema used to open the index both for reading input commits and for writing output commits.
	 */
	public static final SchemaEntry EXTERNAL_ARCHITECTURE_UPLOAD_INDEX_SCHEMA = new SchemaEntry(
			ExternalArchitectureUploadIndex.class);

	/**
	 * Uniform paths set via the 'a' option; while empty, every path counts as included.
	 */
	private final Set<String> includedArchitectures = new HashSet<>();

	/**
	 * Stays null unless the 'c' option is given, in which case architecture content is written
	 * unchanged.
	 */
	private String findingCreation = null;

	public static void main(String[] args) {
		LoggingUtils.initLogger();
		execute(ExternalArchitectureUploadIndexMinimizer::new, args);
	}

	@Override
	protected Set<String> getChangedStoreNames() {
		// Only this store is passed to modifyStore.
		return Set.of("external-architecture-uploads");
	}

	@Override
	protected void modifyStore(String storeName, CompressingStore inputStore, CompressingStore outputStore,
			Map<String, List<ParentedCommitDescriptor>> commitsByBranch) throws StorageException {
		// Filled while commits are rewritten and read when later commits are compared, so it is
		// shared across every branch rather than reset per branch.
		TwoDimHashMap<String, String, String> architectureByBranchAndPath = new TwoDimHashMap<>();

		for (List<ParentedCommitDescriptor> commits : commitsByBranch.values()) {
			// The counter restarts for each branch, so progress reads as "Commit 3 of 10" within
			// the current branch.
			int count = 0;
			for (ParentedCommitDescriptor commitDescriptor : commits) {
				count++;
				printInfo("  Commit " + count + " of " + commits.size());

				// Opens a read view of the input index at exactly this commit's timestamp, so
				// getCommitInfo returns that commit's own upload, not the branch head.
				ExternalArchitectureUploadIndex index = new ExternalArchitectureUploadIndex(
						HistoryAccessOption.readTimestamp(commitDescriptor.getBranchName(),
										commitDescriptor.getTimestamp())
								.createStore(inputStore, EXTERNAL_ARCHITECTURE_UPLOAD_INDEX_SCHEMA));
				ArchitectureUploadInfo commit = index.getCommitInfo();
				printlnCommit("in:  ", commit);

				printlnCommit("out: ", rewriteCommit(commit, commitDescriptor, outputStore, architectureByBranchAndPath));
			}
		}
	}

	private ArchitectureUploadInfo rewriteCommit(ArchitectureUploadInfo uploadInfo,
			ParentedCommitDescriptor commit, CompressingStore outputStore,
			TwoDimHashMap<String, String, String> architectureByBranchAndPath) throws StorageException {
		String branchName = commit.getBranchName();
		// Null when the commit has no first parent; the parent branch may also be the commit's own
		// branch.
		String parentBranchName = getParentBranchName(commit);

		// Deletions run before the uploads, so a path deleted and re-uploaded in the same commit
		// ends up recorded in the table.
		List<String> deletedArchitectures = calculateDeletedArchitectures(uploadInfo, architectureByBranchAndPath,
				branchName, parentBranchName);

		ArchitectureUploadInfo newCommit = createMinimizedArchitectureUploadCommit(uploadInfo,
				architectureByBranchAndPath, branchName, parentBranchName, deletedArchitectures);

		// Writes at the original commit's timestamp on the same branch, keeping the output history
		// aligned with the input.
		ExternalArchitectureUploadIndex outputIndex = new ExternalArchitectureUploadIndex(
				HistoryAccessOption.readHeadWriteTimestamp(commit.getBranchName(), commit.getTimestamp())
						.createStore(outputStore, EXTERNAL_ARCHITECTURE_UPLOAD_INDEX_SCHEMA));
		outputIndex.setCommitInfo(newCommit);

		return newCommit;
	}

	private static String getParentBranchName(ParentedCommitDescriptor commit) {
		CommitDescriptor firstParentCommit = commit.getFirstParentCommit();
		if (firstParentCommit != null) {
			return firstParentCommit.getBranchName();
		}
		return null;
	}

	private ArchitectureUploadInfo createMinimizedArchitectureUploadCommit(ArchitectureUploadInfo commit,
			TwoDimHashMap<String, String, String> architectureByBranchAndPath, String branchName,
			String parentBranchName, List<String> deletedArchitectures) {
		List<String> architectures = new ArrayList<>();
		List<String> uniformPaths = new ArrayList<>();

		List<String> uniformPathsInCommit = commit.getUniformPaths();
		for (int i = 0; i < uniformPathsInCommit.size(); i++) {
			String path = uniformPathsInCommit.get(i);
			// Relies on getArchitectures being index-aligned with getUniformPaths.
			String architecture = commit.getArchitectures().get(i);

			// A commit without a parent keeps every included upload. Otherwise only uploads whose
			// content differs from the parent branch's recorded value are kept.
			if (isArchitectureIncluded(path) && (parentBranchName == null || architectureHasChanged(architecture, path,
					parentBranchName, architectureByBranchAndPath))) {
				uniformPaths.add(path);
				String changedArchitecture = changeFindingCreation(architecture);
				architectures.add(changedArchitecture);
				// Stores the rewritten content, so later comparisons see what was actually
				// written.
				architectureByBranchAndPath.putValue(branchName, path, changedArchitecture);
			}
		}
		return new ArchitectureUploadInfo(commit.getUsername(), commit.getMessage(), uniformPaths, architectures,
				deletedArchitectures);
	}

	private static boolean architectureHasChanged(String architecture, String path, String parentBranchName,
			TwoDimHashMap<String, String, String> architectureByBranchAndPath) {
		// A path the parent branch never recorded yields null, and equals(null) is false, so a
		// first upload counts as changed.
		return !architecture.equals(architectureByBranchAndPath.getValue(parentBranchName, path));
	}

	private List<String> calculateDeletedArchitectures(ArchitectureUploadInfo commit,
			TwoDimHashMap<String, String, String> architectureByBranchAndPath, String branchName,
			String parentBranchName) {
		List<String> deletedArchitectures = new ArrayList<>();

		for (String deletedArchitecturePath : commit.getDeletedArchitectures()) {
			// A deletion is kept only if the parent branch has recorded the path. With no parent,
			// every deletion is dropped.
			if (isArchitectureIncluded(deletedArchitecturePath) && parentBranchName != null
					&& architectureByBranchAndPath.getValue(parentBranchName, deletedArchitecturePath) != null) {
				// Removes the entry from the current branch, even though the check above looked at
				// the parent branch.
				architectureByBranchAndPath.remove(branchName, deletedArchitecturePath);
				deletedArchitectures.add(deletedArchitecturePath);
			}
		}

		return deletedArchitectures;
	}

	private String changeFindingCreation(String architecture) {
		if (findingCreation == null) {
			return architecture;
		}
		// Replaces the quoted value of every finding-creation attribute. For example,
		// finding-creation="x" becomes finding-creation="y" when the option is "y".
		return architecture.replaceAll("finding-creation=\"[^\"]*\"", "finding-creation=\"" + findingCreation + "\"");
	}

	private boolean isArchitectureIncluded(String architecturePath) {
		return includedArchitectures.isEmpty() || includedArchitectures.contains(architecturePath);
	}

	/**
	 * May be given repeatedly, and each value adds one path.
	 */
	@Option(shortName = 'a', longName = "architecture", description = "Adds an architecture uniform path that should be kept.")
	public void addIncludedArchitecture(String architecturePath) {
		includedArchitectures.add(architecturePath);
	}

	@Option(shortName = 'c', longName = "finding-creation", description = "Sets the finding-creation attribute of all included architectures to this value.")
	public void setFindingCreation(String findingCreation) {
		this.findingCreation = findingCreation;
	}

	private static void printlnCommit(String prefix, ArchitectureUploadInfo commit) {
		// Prints the kept uniform paths followed by the kept deletions, for comparing input with
		// output.
		printInfo("    " + prefix + commit.getUniformPaths() + " - "
				+ commit.getDeletedArchitectures());
	}
}
