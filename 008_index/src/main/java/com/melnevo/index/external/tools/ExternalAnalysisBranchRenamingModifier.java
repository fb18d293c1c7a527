/*
 * Copies three external-upload stores from an input store to an output store, renaming branches
 * through regex mappings and dropping uploads whose branch is listed for deletion. Command-line
 * options fill branchMappings and branchesToDelete, and initFromCommandLine then builds
 * branchRenameHandler from the mappings, so it must run before modifyStore, which reads that
 * handler. modifyStore picks a migrator by store name and hands it the handler plus a read-only
 * view of the deletion set. The two upload stores are copied branch by branch and commit by commit
 * from the commitsByBranch map. The session store walks its own session ids and ignores that map,
 * which is why getCommits returns no commits for it.
 */
package com.melnevo.index.external.tools;

import com.google.common.collect.Lists;
import com.melnevo.index.architecture.external.ArchitectureUploadInfo;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisUploadIndex;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisImportSessionModifier;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.repository.committree.CachingBranchRenameHandler;
import com.melnevo.index.repository.committree.IBranchRenameHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.core.pattern.StringTransformation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.options.Option;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Modifies branch names for all stores relating to external uploads: {@link
 * ExternalAnalysisUploadIndex},
 * {@link ExternalArchitectureUploadIndex} and the {@link ExternalAnalysisImportSessionIndex}.
 */
public class ExternalAnalysisBranchRenamingModifier extends StoreModifierBase {

	/**
	 * Both switches below must handle each of these names, since any other name makes them throw
	 * UnsupportedOperationException.
	 */
	private static final Set<String> SUPPORTED_STORES = Set.of(
			"external-architecture-uploads",
			"external-analysis-uploads",
			"external-analysis-session"
	);

	/** The branch renames to apply to each commit. */
	private final StringTransformation branchMappings = new StringTransformation();

	/** These branches should be removed. */
	private final Set<String> branchesToDelete = new HashSet<>();

	/** The branch rename handler that will apply the given string transformations. */
	private IBranchRenameHandler branchRenameHandler;

	/**
	 * Logging is initialized before the tool runs so that the printInfo progress output has
	 * somewhere to go.
	 */
	public static void main(String[] args) {
		LoggingUtils.initLogger();
		execute(ExternalAnalysisBranchRenamingModifier::new, args);
	}

	@Option(shortName = 'm', longName = "branch-mapping",
			description = "Mappings for changing the branches.\n"
					+ "Format is \"<old_branch_pattern>:<replacement>\" where the <old_branch_pattern> is interpreted as regular expression.\n"
					+ "The <replacement> may contain references to groups of the <old_branch_pattern>.\n"
					+ "This allows dynamic renaming such as \"unwanted-prefix-(.*):$1\" which removes the \"unwanted-prefix-\" from "
					+ "any matching branch.\n")
	public void addBranchMapping(String remapping)
			throws SolmeRioException {
		// Splitting on every colon means a pattern or replacement that itself contains ":" gives
		// more than two parts and is rejected. Java's split also drops trailing empty strings, so
		// "a:" gives one part and is rejected too. For example, "unwanted-prefix-(.*):$1" splits
		// into the two parts "unwanted-prefix-(.*)" and "$1".
		String[] split = remapping.split(":");
		if (split.length == 2) {
			branchMappings.add(split[0], split[1]);
		} else {
			exitWithMessage(
					"Incorrect branch mapping: \"" + remapping + "\". Must be in the format: <old_branch_pattern>:<replacement>"
			);
		}
	}

	@Option(shortName = 'd', longName = "delete", description = "Delete uploads based on the given branch")
	public void addBranchDeletion(String branch) {
		// Repeating the option accumulates names, and a duplicate name has no further effect.
		branchesToDelete.add(branch);
	}

	@Override
	protected Set<String> getChangedStoreNames() {
		return SUPPORTED_STORES;
	}

	@Override
	protected List<ParentedCommitDescriptor> getCommits(String storeName, IStore store)
			throws StorageException {
		// Commits are listed only for the two upload stores, and each one is wrapped without
		// parent information. The session store returns an empty list because its migrator
		// enumerates sessions directly.
		return switch (storeName) {
			case "external-architecture-uploads" -> new ExternalArchitectureUploadIndex(store).getCommits().stream()
					.map(commit -> new ParentedCommitDescriptor(commit)).toList();
			case "external-analysis-uploads" -> new ExternalAnalysisUploadIndex(store).getCommits().stream()
					.map(commit -> new ParentedCommitDescriptor(commit)).toList();
			case "external-analysis-session" -> Collections.emptyList();
			default -> throw new UnsupportedOperationException(
					"Unexpected store %s. Expected one of: %s".formatted(storeName, SUPPORTED_STORES));
		};
	}

	@Override
	protected void modifyStore(String storeName, CompressingStore inputStore, CompressingStore outputStore,
							   Map<String, List<ParentedCommitDescriptor>> commitsByBranch) throws StorageException {
		printInfo("Migrating store: " + storeName);
		IStoreMigrator migrator = getBranchMigrator(storeName);
		// The deletion set is passed as an unmodifiable view, so migrators can read it but not
		// change it.
		migrator.modifyStore(inputStore, outputStore, commitsByBranch, branchRenameHandler,
				CollectionUtils.asUnmodifiable(branchesToDelete));
	}

	/**
	 * Creates a new, stateless migrator for each store that is processed.
	 */
	private static IStoreMigrator getBranchMigrator(String storeName) {
		return switch (storeName) {
			case "external-architecture-uploads" -> new ArchitectureUploadStoreMigrator();
			case "external-analysis-uploads" -> new ExternalAnalysisResulIndexMigrator();
			case "external-analysis-session" -> new ExternalAnalysisSessionStoreMigrator();
			default -> throw new UnsupportedOperationException(
					"Unexpected store %s. Expected one of: %s".formatted(storeName, SUPPORTED_STORES));
		};
	}

	/**
	 * Formats progress as, for example, "(3/10) Commit" for count 3 of total 10.
	 */
	private static void logProgress(int count, int total, String message) {
		printInfo("(%s/%s) %s".formatted(count, total, message));
	}

	@Override
	protected void initFromCommandLine(String[] unprocessedArguments) {
		super.initFromCommandLine(unprocessedArguments);
		// Stops the tool when neither a mapping nor a deletion was given, since the copy would
		// then change nothing.
		exitIfTrue(!branchMappings.containsTransformations() && branchesToDelete.isEmpty(),
				"No branch transformation or branch to delete provided");
		// The handler wraps the collected mappings and an empty PairList as its second argument.
		branchRenameHandler = new CachingBranchRenameHandler(branchMappings, new PairList<>());
	}

	/**
	 * Each implementation receives the same handler and deletion set, whatever store it copies.
	 */
	private interface IStoreMigrator {

		/**
		 * Reads all data from the {@code inputStore} and writes it to the {@code outputStore}.
		 *
		 * @param branchesToDelete a set of branch names that should be excluded from the output.
		 */
		void modifyStore(CompressingStore inputStore, CompressingStore outputStore,
						 Map<String, List<ParentedCommitDescriptor>> commitsByBranch, IBranchRenameHandler branchRenameHandler,
						 Set<String> branchesToDelete)
				throws StorageException;
	}

	/**
	 * Visits every branch in commitsByBranch and skips a deleted branch entirely, so none of its
	 * commits reach the output store. The branch counter advances on both paths, so with three
	 * branches where the second is deleted the log reads (1/3), (2/3) Removing branch, (3/3).
	 * Every commit of a kept branch is passed to modifyCommit with the branch name already renamed
	 * once for the whole branch.
	 */
	private abstract static class CommitBasedStoreMigrator implements IStoreMigrator {

		@Override
		public void modifyStore(CompressingStore inputStore, CompressingStore outputStore,
								Map<String, List<ParentedCommitDescriptor>> commitsByBranch,
								IBranchRenameHandler branchRenameHandler, Set<String> branchesToDelete)
				throws StorageException {
			int branchIndex = 1;
			int totalBranches = commitsByBranch.size();
			for (Map.Entry<String, List<ParentedCommitDescriptor>> branchWithCommits : commitsByBranch.entrySet()) {
				String branch = branchWithCommits.getKey();
				if (branchesToDelete.contains(branch)) {
					logProgress(branchIndex++, totalBranches, "Removing branch: " + branch);
					continue;
				}
				String renamedBranch = branchRenameHandler.renameBranch(branch);
				logProgress(branchIndex++, totalBranches, branch + " -> " + renamedBranch);
				List<ParentedCommitDescriptor> commits = branchWithCommits.getValue();
				int commitIndex = 1;
				int totalCommits = commits.size();
				for (ParentedCommitDescriptor commit : commits) {
					logProgress(commitIndex++, totalCommits, "Commit");
					modifyCommit(inputStore, outputStore, commit, renamedBranch);
				}
			}
		}

		/**
		 * Implementations copy the data of one commit from inputStore to outputStore under the
		 * commit cloned with renamedBranch.
		 */
		protected abstract void modifyCommit(CompressingStore inputStore, CompressingStore outputStore,
											 ParentedCommitDescriptor commit, String renamedBranch) throws StorageException;
	}

	private static class ArchitectureUploadStoreMigrator extends CommitBasedStoreMigrator {

		@Override
		protected void modifyCommit(CompressingStore inputStore, CompressingStore outputStore,
									ParentedCommitDescriptor commit, String renamedBranch) throws StorageException {
			// The index wrappers are created anew for each commit. The upload is read under the
			// original commit key and written under the clone that carries the new branch name.
			ExternalArchitectureUploadIndex inputIndex = new ExternalArchitectureUploadIndex(inputStore);
			ExternalArchitectureUploadIndex outputIndex = new ExternalArchitectureUploadIndex(outputStore);
			ArchitectureUploadInfo externalUpload = inputIndex.getExternalUpload(commit.getCommit());

			outputIndex.setExternalUpload(commit.getCommit().cloneWithBranchName(renamedBranch), externalUpload);
		}
	}

	private static class ExternalAnalysisResulIndexMigrator extends CommitBasedStoreMigrator {

		@Override
		protected void modifyCommit(CompressingStore inputStore, CompressingStore outputStore,
									ParentedCommitDescriptor commit, String renamedBranch) throws StorageException {
			ExternalAnalysisUploadIndex inputIndex = new ExternalAnalysisUploadIndex(inputStore);
			ExternalAnalysisUploadIndex outputIndex = new ExternalAnalysisUploadIndex(outputStore);
			// The cast and orElseThrow assume that every commit listed by getCommits has info of
			// this type. A missing entry throws NoSuchElementException and aborts the run.
			ExternalAnalysisCommitInfo inputCommitInfo =
					(ExternalAnalysisCommitInfo) inputIndex.getCommitInfo(commit.getCommit()).orElseThrow();
			// The commit metadata is copied into a new registration on the renamed commit. The
			// returned info is then the key under which the results are written.
			ExternalAnalysisCommitInfo outputCommitInfo = outputIndex.registerCommit(
					commit.getCommit().cloneWithBranchName(renamedBranch),
					inputCommitInfo.getUsername(),
					inputCommitInfo.getMessage(),
					inputCommitInfo.getPartition(),
					inputCommitInfo.getSessionId(),
					inputCommitInfo.getUploadTimestamp());
			// Paths go in slices of 1000, so 2500 paths are copied as 1000, 1000 and 500. In each
			// slice, a path is paired with the result at the same position in the list returned
			// for that slice.
			List<String> paths = new ArrayList<>(inputCommitInfo.getContainedFilePaths());
			// Copy the results in batches to limit the amount of data held in memory
			for (List<String> pathBatch : Lists.partition(paths, 1000)) {
				outputIndex.setAnalysisResults(outputCommitInfo,
						PairList.zip(pathBatch, inputIndex.getAnalysisResults(inputCommitInfo, pathBatch)));
			}
		}
	}

	/**
	 * Iterates every session id in the input store rather than using commitsByBranch. Each session
	 * that is kept is written to the output with its import infos, under a session info whose
	 * branch has been renamed where the handler changes the name.
	 */
	private static class ExternalAnalysisSessionStoreMigrator implements IStoreMigrator {

		@Override
		public void modifyStore(CompressingStore inputStore, CompressingStore outputStore,
								Map<String, List<ParentedCommitDescriptor>> commitsByBranch, IBranchRenameHandler branchRenameHandler,
								Set<String> branchesToDelete)
				throws StorageException {
			ExternalAnalysisImportSessionIndex inputIndex = new ExternalAnalysisImportSessionIndex(inputStore);
			ExternalAnalysisImportSessionModifier outputIndexModifier =
					new ExternalAnalysisImportSessionModifier(new ExternalAnalysisImportSessionIndex(outputStore));

			Collection<String> sessionIds = inputIndex.getAllSessionIds();
			int total = sessionIds.size();
			int count = 1;
			for (String id : sessionIds) {
				Optional<ExternalAnalysisSessionInfo> opt = inputIndex.getSessionInfo(id);
				// A session whose info cannot be read is skipped without advancing count, so the
				// final count can stay below total.
				if (opt.isEmpty()) {
					continue;
				}
				ExternalAnalysisSessionInfo info = opt.get();
				String branchName = info.getCommit().getBranchName();
				if (branchesToDelete.contains(branchName)) {
					logProgress(count++, total, "Removing upload to " + branchName);
					continue;
				}
				Set<String> paths = inputIndex.getUniformPathsInSession(info);
				Map<String, ExternalAnalysisImportInfos> importInfos = inputIndex.getImportInfos(info, paths);
				String renamedBranch = branchRenameHandler.renameBranch(branchName);
				// Only a session whose name actually changes gets a new session info and a log
				// line. An unchanged session is stored with its original info, and count still
				// advances.
				if (!Objects.equals(branchName, renamedBranch)) {
					logProgress(count++, total, branchName + " -> " + renamedBranch);
					outputIndexModifier.storeImportInfosForSession(
							createInfoWithNewBranch(info, renamedBranch), importInfos.values());
				} else {
					count++;
					outputIndexModifier.storeImportInfosForSession(info, importInfos.values());
				}
			}
		}
	}

	/**
	 * Builds a copy of the session info whose commit is replaced by a new CommitDescriptor with
	 * the new branch name and the original commit's timestamp.
	 */
	@VisibleForTesting
	static ExternalAnalysisSessionInfo createInfoWithNewBranch(ExternalAnalysisSessionInfo info,
															   String newBranch) {
		return info.newBuilder().withCommit(new CommitDescriptor(newBranch, info.getCommit().getTimestamp())).build();
	}

}
