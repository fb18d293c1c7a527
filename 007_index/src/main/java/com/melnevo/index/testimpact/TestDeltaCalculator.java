package com.melnevo.index.testimpact;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.index.repository.CommitResolutionException;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.repository.MergeBaseResolver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Helper class for analysis steps that need to work on all unmerged tests and to compute the delta with their parent
 * tests.
 */
public class TestDeltaCalculator {

    /**
     * Get the set of tests affected by all commits that need to be merged at the current (merge) commit, i.e. all
     * tests changed or deleted in those commits.
     *
     * @param currentCommit               The current commit.
     * @param commitDescriptorIndex       The commit descriptor index.
     * @param testwiseCoverageChangeIndex The testwise coverage change index.
     */
    @SuppressWarnings("deprecation")
    public static Set<PartitionAndPath> getTestDelta(ParentedCommitDescriptor currentCommit,
                                                     CommitDescriptorIndex commitDescriptorIndex,
                                                     CoverageUnitChangeIndex testwiseCoverageChangeIndex)
            throws StorageException, CommitResolutionException {
        // Empty for commits with a single parent, which then yield an empty delta.
        List<ParentedCommitDescriptor> unmergedCommits = getUnmergedCommits(currentCommit, commitDescriptorIndex);
        // Commits without a stored change entry give null, which is dropped here rather than
        // treated as an error.
        List<CoverageUnitChangeEntry> testChangeEntries =
                CollectionUtils.filterNullEntries(testwiseCoverageChangeIndex.getEntries(unmergedCommits));

        // A set, so a test touched in several unmerged commits is counted once; changed and
        // deleted tests are not distinguished in the result.
        Set<PartitionAndPath> changedOrDeletedTests = new HashSet<>();
        for (CoverageUnitChangeEntry testChangeEntry : testChangeEntries) {
            changedOrDeletedTests.addAll(testChangeEntry.getChangedTests());
            changedOrDeletedTests.addAll(testChangeEntry.getDeletedTests());
        }

        return changedOrDeletedTests;
    }

    /**
     * Determines all unmerged commits, i.e. commits from feature branches that still need to be processed.
     */
    public static List<ParentedCommitDescriptor> getUnmergedCommits(ParentedCommitDescriptor currentCommit,
                                                                    CommitDescriptorIndex commitDescriptorIndex)
            throws StorageException, CommitResolutionException {
        List<ParentedCommitDescriptor> unmergedCommits = new ArrayList<>();
        UnmodifiableList<CommitDescriptor> parentCommits = currentCommit.getParentCommits();
        // Starts at index 1 because the first parent is the merge target; every further parent is
        // a branch being merged into it.
        for (int i = 1; i < parentCommits.size(); i++) {
            // Results of several merged parents are concatenated without removing duplicates, so a
            // commit reachable from two parents can appear twice.
            unmergedCommits.addAll(getCommitsToBeMerged(currentCommit.getFirstParentCommit(),
                    parentCommits.get(i), commitDescriptorIndex));
        }

        return unmergedCommits;
    }

    private static List<ParentedCommitDescriptor> getCommitsToBeMerged(CommitDescriptor targetCommit,
                                                                       CommitDescriptor sourceCommit,
                                                                       CommitDescriptorIndex commitDescriptorIndex)
            throws StorageException, CommitResolutionException {
        // Note the argument order: source first, then target.
        Optional<MergeBaseInfo> mergeBaseInfo = MergeBaseResolver.computeMergeBaseInfo(sourceCommit, targetCommit,
                commitDescriptorIndex);
        if (mergeBaseInfo.isPresent()) {
            // With a merge base, only the source-side commits not yet in the target are taken.
            return mergeBaseInfo.get().getAncestorsOfSource();
        }
        // Without a merge base the whole history of the source is used, as the source shares
        // nothing with the target; this can be large.
        return commitDescriptorIndex.getCommitHistory(sourceCommit, 0L);
    }

}
