/*
 * Carries rescheduling instructions instead of commit contents: hints for post-revision triggers
 * to reschedule, an optional change retriever to reschedule, and a flag for post-build
 * completeness triggers. Both constructors hand the base class an unbranched descriptor created
 * from 0L. The static predicates let callers test any CommitDescriptor for these instructions, and
 * the merge combines two such descriptors into a new one.
 */
package com.melnevo.core.analysis.trigger;

import com.google.common.base.Preconditions;

import java.io.Serial;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass(containedInBackup = true)
public class PostRevisionCommitDescriptor extends CommitDescriptor {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Hints for post-revision triggers that should be rescheduled.
     */
    private final List<CommitDescriptor> postRevisionTriggerHints;

    /**
     * If present, the change retriever that should be rescheduled.
     */
    private final @Nullable String changeRetrieverToReschedule;

    /**
     * Whether to schedule post build completeness triggers.
     */
    private final boolean runPostBuildCompletenessTriggers;

    /**
     * Empty constructor is required for index serialization
     */
    @SuppressWarnings("unused")
    public PostRevisionCommitDescriptor() {
        // Leaves no hints, no retriever and the flag off, so both static predicates return false
        // for such an instance.
        super(CommitDescriptor.createUnbranchedDescriptor(0L));
        this.postRevisionTriggerHints = new ArrayList<>();
        this.changeRetrieverToReschedule = null;
        this.runPostBuildCompletenessTriggers = false;
    }

    public PostRevisionCommitDescriptor(List<CommitDescriptor> postRevisionTriggerHints,
                                        @Nullable String changeRetrieverToReschedule, boolean runPostBuildCompletenessTriggers) {
        super(CommitDescriptor.createUnbranchedDescriptor(0L));
        this.changeRetrieverToReschedule = changeRetrieverToReschedule;
        // The hints are copied, so later changes to the caller's list do not reach this
        // descriptor.
        this.postRevisionTriggerHints = new ArrayList<>(postRevisionTriggerHints);
        this.runPostBuildCompletenessTriggers = runPostBuildCompletenessTriggers;
    }

    public UnmodifiableList<CommitDescriptor> getPostRevisionTriggerHints() {
        return CollectionUtils.asUnmodifiable(postRevisionTriggerHints);
    }

    public @Nullable String getChangeRetrieverToReschedule() {
        return changeRetrieverToReschedule;
    }

    /**
     * Checks if the given {@link CommitDescriptor} is a {@link PostRevisionCommitDescriptor}, and if it's set to
     * reschedule post revision triggers.
     */
    public static boolean isReschedulePostRevisionTriggers(CommitDescriptor descriptor) {
        // Any other CommitDescriptor type gives false, and so does an empty hint list, whatever
        // the retriever or flag hold.
        return descriptor instanceof PostRevisionCommitDescriptor postRevisionCommitDescriptor &&
                !postRevisionCommitDescriptor.postRevisionTriggerHints.isEmpty();
    }

    /**
     * Checks if the given {@link CommitDescriptor} is a {@link PostRevisionCommitDescriptor} with the
     * {@link #runPostBuildCompletenessTriggers} flag enabled.
     */
    public static boolean isSchedulePostBuildCompletenessTriggers(CommitDescriptor descriptor) {
        // Only the flag decides this; hints and retriever are not consulted.
        return descriptor instanceof PostRevisionCommitDescriptor postRevisionCommitDescriptor &&
                postRevisionCommitDescriptor.runPostBuildCompletenessTriggers;
    }

    public static PostRevisionCommitDescriptor mergePostRevisionCommitDescriptors(
            PostRevisionCommitDescriptor commit1,
            PostRevisionCommitDescriptor commit2) {
        // Hints are combined as a set, so a hint present in both inputs appears once. The result
        // order follows that set rather than the input lists; for example, [A, B] and [B, C] merge
        // to the three hints A, B, C.
        Set<CommitDescriptor> mergedPostRevisionTriggerHints = CollectionUtils.unionSet(
                commit1.getPostRevisionTriggerHints(),
                commit2.getPostRevisionTriggerHints());
        String changeRetrieverToReschedule = getMergedChangeRetrieverToReschedule(commit1, commit2);

        // The completeness flag is on if either input has it on.
        return new PostRevisionCommitDescriptor(new ArrayList<>(mergedPostRevisionTriggerHints),
                changeRetrieverToReschedule,
                commit1.runPostBuildCompletenessTriggers || commit2.runPostBuildCompletenessTriggers);
    }

    private static @Nullable String getMergedChangeRetrieverToReschedule(
            PostRevisionCommitDescriptor commit1,
            PostRevisionCommitDescriptor commit2) {

        // Merging is allowed when at most one side names a retriever or both name the same one.
        // Two different names throw IllegalArgumentException.
        Preconditions.checkArgument(commit1.changeRetrieverToReschedule == null || commit2.changeRetrieverToReschedule == null ||
                        Objects.equals(commit1.changeRetrieverToReschedule, commit2.changeRetrieverToReschedule),
                "Requested to reschedule two different change retrievers; this is currently not supported.");

        final String changeRetrieverToReschedule;
        // commit1's name wins when present; otherwise commit2's is taken, which may be null. For
        // example, null and R give R, and R and R give R.
        if (commit1.changeRetrieverToReschedule != null) {
            changeRetrieverToReschedule = commit1.changeRetrieverToReschedule;
        } else {
            changeRetrieverToReschedule = commit2.changeRetrieverToReschedule;
        }
        return changeRetrieverToReschedule;
    }
}
