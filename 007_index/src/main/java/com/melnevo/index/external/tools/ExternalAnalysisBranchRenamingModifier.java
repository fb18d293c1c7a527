/*
 * Renames branches in stored external-analysis data and drops data on chosen branches, copying
 * each supported store from the input store to the output store. Command-line options collect
 * regex mappings and exact branch names to delete. initFromCommandLine then stops the run if
 * neither was given and builds a caching rename handler from the mappings. For each store,
 * modifyStore picks a migrator by store name: session data is re-inserted one session at a time
 * with a rewritten commit, while commit-layered stores are copied commit by commit into the
 * renamed branch. The result index additionally rewrites the branch held in its stored commit
 * info.
 */
package com.melnevo.index.external.tools;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.ExternalStorageBackendResolvedCommitAndRevision;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.repository.committree.CachingBranchRenameHandler;
import com.melnevo.index.repository.committree.IBranchRenameHandler;

import java.util.Collection;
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
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.branched.PlainCommitLayeringDataLayout;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.options.Option;

public class ExternalAnalysisBranchRenamingModifier extends StoreModifierBase {

    /**
     * The three store names this tool accepts; getBranchMigrator has a case for each, and any
     * other name makes it throw UnsupportedOperationException.
     */
    private static final Set<String> SUPPORTED_STORES = Set.of(
            "external-architecture-uploads",
            "external-analysis-results",
            "external-analysis-session"
    );

    /**
     * Holds the pattern-to-replacement pairs from each -m option; handed to the rename handler
     * only after all options are parsed.
     */
    private final StringTransformation branchMappings = new StringTransformation();
    /**
     * Exact branch names from -d options; migrators compare them with the original branch name,
     * before any renaming.
     */
    private final Set<String> branchesToDelete = new HashSet<>();
    /**
     * Assigned only in initFromCommandLine, so modifyStore needs the command line to have been
     * parsed first.
     */
    private IBranchRenameHandler branchRenameHandler;

    public static void main(String[] args) {
        LoggingUtils.initLogger();
        execute(ExternalAnalysisBranchRenamingModifier::new, args);
    }

    @Option(shortName = 'm', longName = "branch-mapping", description = "Mappings for changing the branches.\n"
            + "Format is \"<old_branch_pattern>:<replacement>\" where the <old_branch_pattern> is interpreted as "
            + "regular expression.\n" + "The <replacement> may contain references to groups of the "
            + "<old_branch_pattern>.\n" + "This allows dynamic renaming such as"
            + " \"unwanted-prefix-(.*):$1\" which removes the \"unwanted-prefix-\" from any matching branch.\n")
    public void addBranchMapping(String remapping) throws SolmeRioException {
        // Splitting on every colon means a pattern or replacement that itself contains a colon
        // gives more than two parts and is rejected. For example, "old-(.*):new-$1" gives
        // ["old-(.*)", "new-$1"] and is accepted. "x:" gives just ["x"], because split drops
        // trailing empty strings, so it is rejected as well.
        String[] split = remapping.split(":");
        if (split.length == 2) {
            branchMappings.add(split[0], split[1]);
        } else {
            exitWithMessage(String.format(
                    "Incorrect branch mapping: \"%s\". Must be in the format: <old_branch_pattern>:<replacement>",
                    remapping));
        }
    }

    @Option(shortName = 'd', longName = "delete", description = "Delete uploads based on the given branch")
    public void addBranchDeletion(String branch) {
        branchesToDelete.add(branch);
    }

    @Override
    protected Set<String> getChangedStoreNames() {
        return SUPPORTED_STORES;
    }

    @Override
    protected void modifyStore(String storeName, CompressingStore inputStore, CompressingStore outputStore,
                               Map<String, List<ParentedCommitDescriptor>> commitsByBranch) throws StorageException {
        printInfo("Migrating store: " + storeName);
        // Every store gets the same rename handler and deletion set, so a given branch ends up
        // with the same new name in all three stores.
        IStoreMigrator migrator = getBranchMigrator(storeName);
        migrator.modifyStore(inputStore, outputStore, commitsByBranch, branchRenameHandler,
                CollectionUtils.asUnmodifiable(branchesToDelete));
    }

    private static IStoreMigrator getBranchMigrator(String storeName) {
        IStoreMigrator migrator;
        switch (storeName) {
            case "external-architecture-uploads":
                migrator = new CommitLayeringBranchLayerStoreMigrator();
                break;
            case "external-analysis-results":
                migrator = new ExternalAnalysisResulIndexMigrator();
                break;
            case "external-analysis-session":
                migrator = new ExternalAnalysisSessionStoreMigrator();
                break;
            default:
                throw new UnsupportedOperationException(
                        "Unexpected store %s. Expected one of: %s".formatted(storeName, SUPPORTED_STORES));
        }
        return migrator;
    }

    /**
     * Prints progress such as "(3/10) Commit"; callers pass a count that starts at 1.
     */
    private static void logProgress(int count, int total, String message) {
        printInfo(String.format("(%s/%s) %s", count, total, message));
    }

    @Override
    protected void initFromCommandLine(String[] args) {
        super.initFromCommandLine(args);
        // A run with no mapping and no deletion would only copy data unchanged, so it is stopped
        // here.
        exitIfTrue(!branchMappings.containsTransformations() && branchesToDelete.isEmpty(),
                "No branch transformation or branch to delete provided");
        // Built after super.initFromCommandLine has run, because the option methods fill
        // branchMappings during parsing.
        branchRenameHandler = new CachingBranchRenameHandler(branchMappings, new PairList<>());
    }

    private interface IStoreMigrator {
        void modifyStore(CompressingStore inputStore, CompressingStore outputStore,
                         Map<String, List<ParentedCommitDescriptor>> commitsByBranch,
                         IBranchRenameHandler branchRenameHandler, Set<String> branchesToDelete)
                throws StorageException;
    }

    /**
     * Walks the session index directly by session id; the commitsByBranch map is not used by this
     * migrator.
     */
    private static class ExternalAnalysisSessionStoreMigrator implements IStoreMigrator {
        @Override
        public void modifyStore(CompressingStore inputStore, CompressingStore outputStore,
                                Map<String, List<ParentedCommitDescriptor>> commitsByBranch,
                                IBranchRenameHandler branchRenameHandler, Set<String> branchesToDelete)
                throws StorageException {
            ExternalAnalysisImportSessionIndex inputIndex = new ExternalAnalysisImportSessionIndex(inputStore);
            ExternalAnalysisImportSessionIndex outputIndex = new ExternalAnalysisImportSessionIndex(outputStore);
            Collection<String> sessionIds = inputIndex.getAllSessionIds();
            int total = sessionIds.size();
            int count = 1;
            for (String id : sessionIds) {
                // Ids without session info are skipped and nothing is written for them.
                Optional<ExternalAnalysisSessionInfo> opt = inputIndex.getSessionInfo(id);
                if (opt.isEmpty()) {
                    continue;
                }
                ExternalAnalysisSessionInfo info = opt.get();
                String branchName = info.getCommit().getBranchName();
                // A session on a deleted branch is simply left out of the output index.
                if (branchesToDelete.contains(branchName)) {
                    logProgress(count++, total, "Removing upload to " + branchName);
                    continue;
                }
                // The import infos for every uniform path of the session are copied unchanged;
                // only the commit in the session info may change.
                Set<String> paths = inputIndex.getUniformPathsInSession(info);
                Map<String, ExternalAnalysisImportInfos> importInfos = inputIndex.getImportInfos(info, paths);
                String renamedBranch = branchRenameHandler.renameBranch(branchName);
                // When the handler returns the same name, the original info object is inserted as
                // it is.
                if (!Objects.equals(branchName, renamedBranch)) {
                    logProgress(count++, total, branchName + " -> " + renamedBranch);
                    outputIndex.insertImportInfos(createInfoWithNewBranch(info, renamedBranch), importInfos.values());
                } else {
                    count++;
                    outputIndex.insertImportInfos(info, importInfos.values());
                }
            }
        }

        private static ExternalAnalysisSessionInfo createInfoWithNewBranch(ExternalAnalysisSessionInfo info,
                                                                           String branch) throws StorageException {
            // Only the branch is replaced; keeping the timestamp keeps the session at the same
            // point in the branch history.
            CommitDescriptor newCommit = new CommitDescriptor(branch, info.getCommit().getTimestamp());
            // Every other session field is carried over unchanged from the old info.
            return new ExternalAnalysisSessionInfo(info.getSessionId(), info.getTargetStorage(),
                    new ExternalStorageBackendResolvedCommitAndRevision(newCommit, info.getRevision(),
                            info.getRepository()),
                    info.getUsername(), info.getMessage(), info.getPartition(), info.shouldMoveUploadToLastCommit(),
                    info.getUploadTimestamp()
            );
        }
    }

    /**
     * Copies each commit of each branch by opening a commit-layered view of the input at that
     * commit and a view of the output on the renamed branch.
     */
    private static class CommitLayeringBranchLayerStoreMigrator implements IStoreMigrator {
        @Override
        public void modifyStore(CompressingStore inputStore, CompressingStore outputStore,
                                Map<String, List<ParentedCommitDescriptor>> commitsByBranch,
                                IBranchRenameHandler branchRenameHandler, Set<String> branchesToDelete)
                throws StorageException {
            int branchIndex = 1;
            int totalBranches = commitsByBranch.size();
            for (var branchWithCommits : commitsByBranch.entrySet()) {
                String branch = branchWithCommits.getKey();
                // A deleted branch is skipped as a whole, so none of its commits reach the output.
                if (branchesToDelete.contains(branch)) {
                    logProgress(branchIndex++, totalBranches, "Removing branch: " + branch);
                    continue;
                }
                // Renamed once per branch, so all of its commits land on the same output branch.
                // If two source branches map to one name, both write into that branch.
                String renamedBranch = branchRenameHandler.renameBranch(branch);
                logProgress(branchIndex++, totalBranches, branch + " -> " + renamedBranch);
                List<ParentedCommitDescriptor> commits = branchWithCommits.getValue();
                int commitIndex = 1;
                int totalCommits = commits.size();
                for (var commit : commits) {
                    logProgress(commitIndex++, totalCommits, "Commit");
                    // The input view is read at the commit's own branch and timestamp.
                    IStore commitInputStore = new CommitLayeringBranchingLayer(inputStore,
                            new PlainCommitLayeringDataLayout()).openStore(
                            HistoryAccessOption.readTimestamp(commit.getBranchName(),
                                    commit.getTimestamp()));
                    // Writes use the original timestamp on the renamed branch, so commit times and
                    // their order are preserved.
                    IStore commitOutputStore = new CommitLayeringBranchingLayer(outputStore,
                            new PlainCommitLayeringDataLayout()).openStore(
                            HistoryAccessOption.readHeadWriteTimestamp(renamedBranch,
                                    commit.getTimestamp()));
                    modifyCommit(branchRenameHandler, commitInputStore, commitOutputStore);
                }
            }
        }

        protected void modifyCommit(IBranchRenameHandler branchRenameHandler, IStore commitInputStore,
                                    IStore commitOutputStore) throws StorageException {
            // The base case is a plain copy of everything visible in the commit's input view.
            StorageUtils.copyStore(commitInputStore, commitOutputStore);
        }
    }

    /**
     * The result index stores its own commit descriptor inside its commit info, so copying alone
     * would keep the old branch name there.
     */
    private static class ExternalAnalysisResulIndexMigrator extends CommitLayeringBranchLayerStoreMigrator {
        @Override
        protected void modifyCommit(IBranchRenameHandler branchRenameHandler, IStore commitInputStore,
                                    IStore commitOutputStore) throws StorageException {
            // The copy must come first; setCommitInfo below then overwrites the commit info that
            // was just copied.
            super.modifyCommit(branchRenameHandler, commitInputStore, commitOutputStore);
            ExternalAnalysisResultIndex inputIndex = new ExternalAnalysisResultIndex(commitInputStore);
            ExternalAnalysisResultIndex outputIndex = new ExternalAnalysisResultIndex(commitOutputStore);
            ExternalAnalysisCommitInfo commitInfo = inputIndex.getCommitInfo();
            // Uses the same rename handler as the branch layer and keeps the original timestamp.
            commitInfo.setCommit(new CommitDescriptor(
                    branchRenameHandler.renameBranch(commitInfo.getCommit().getBranchName()),
                    commitInfo.getCommit().getTimestamp()));
            outputIndex.setCommitInfo(commitInfo);
        }
    }
}
