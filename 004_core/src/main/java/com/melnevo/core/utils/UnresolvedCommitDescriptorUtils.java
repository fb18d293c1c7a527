/*
 * Turns commit strings from service calls into unresolved descriptors, and resolves those into
 * concrete commits of a project. Parsing splits the string into an optional branch, a timestamp or
 * HEAD, and an optional parent count. Resolution fills a missing branch from the project's default
 * branch, then walks first parents through the commit index. HEAD stays as Long.MAX_VALUE unless a
 * caller supplies a fallback timestamp.
 */
package com.melnevo.core.utils;

import com.melnevo.core.index.CommitDescriptorIndex;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.factory.IFactory;

public class UnresolvedCommitDescriptorUtils {

    /**
     * Pattern for strings that refer to a timestamp in a service call.
     *  The string may contain either a timestamp (a number) or the literal {@code HEAD}.
     *  The string may be prefixed by a branch name, for example
     *  {@code master:1470737804000}.
     *
     *  The string may also end with "p" followed by an integer. See
     *  {@link #parseParentIndex(Matcher)} for details.
     */
    public static final Pattern SERVICE_COMMIT_PATTERN =
            Pattern.compile("(?:(.+):)?(HEAD|\\d+)(?:p(\\d+))?");

    public static UnresolvedCommitDescriptor parseCommit(String commitString) throws IllegalArgumentException {

        // Null input is not an error; it maps straight to the default head descriptor.
        if (commitString == null) {
            return UnresolvedCommitDescriptor.DEFAULT_HEAD;
        }

        Matcher matcher = SERVICE_COMMIT_PATTERN.matcher(commitString);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid timestamp format: " + commitString + " (expecting "
                    + SERVICE_COMMIT_PATTERN.pattern() + ")");
        }

        // Group 1 is greedy, so in a:b:123 the branch is a:b; it is null when there is no colon
        // prefix.
        String branchName = matcher.group(1);

        return new UnresolvedCommitDescriptor(branchName, parseTimestamp(commitString, matcher),
                parseParentIndex(matcher));
    }

    private static long parseTimestamp(String commitString, Matcher matcher) {
        // HEAD becomes Long.MAX_VALUE, the latest possible time;
        // resolveCommitWithFallbackTimestamp looks for that value to apply its fallback.
        if ("HEAD".equals(matcher.group(2))) {
            return Long.MAX_VALUE;
        }

        try {
            // The pattern allows only digits here, so parsing fails only on overflow, such as a
            // twenty-digit number; zero is rejected below.
            long timestamp = Long.parseLong(matcher.group(2));
            if (timestamp <= 0) {
                throw new IllegalArgumentException("Timestamp must be positive: " + commitString);
            }
            return timestamp;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid timestamp: " + commitString);
        }
    }

    /**
     * Parses an optional parent parameter. If not provided, 0 is returned.
     */
    private static int parseParentIndex(Matcher matcher) {
        // For master:1000p2 group 3 is 2; a value beyond int range makes Integer.parseInt throw
        // NumberFormatException, which is an IllegalArgumentException.
        return Optional.ofNullable(matcher.group(3)).map(Integer::parseInt).orElse(0);
    }

    /** Resolves the given commit to the exact {@link CommitDescriptor} in the given project. */
    public static CommitDescriptor resolveExact(UnresolvedCommitDescriptor unresolvedCommit,
            ProjectStorageSystem projectStorageSystem) throws StorageException, UnresolvableCommitDescriptorException {
        return ExactCommitResolver.resolve(unresolvedCommit, projectStorageSystem);
    }

    public static @NonNull CommitDescriptor resolve(UnresolvedCommitDescriptor unresolvedCommitDescriptor, IFactory<ProjectStorageSystem, StorageException> projectStorageSystemFactory) throws StorageException {
        String branchName = unresolvedCommitDescriptor.getBranchName();
        // Only an absent branch costs a storage lookup; an explicit branch is used as given,
        // without checking it.
        if(branchName == null){
            branchName = getDefaultBranchName(projectStorageSystemFactory);
        }

        long timestamp = unresolvedCommitDescriptor.getTimestamp();
        CommitDescriptor commit = new CommitDescriptor(branchName, timestamp);

        int parentIndex = unresolvedCommitDescriptor.getParentIndex();
        // The index is opened only when parents are requested, and at most 1000 steps are walked,
        // so p5000 resolves the same as p1000.
        if(parentIndex > 0) {
            // resolve parents

            CommitDescriptorIndex commitDescriptorIndex = projectStorageSystemFactory.create().openProjectIndex(CommitDescriptorIndex.class, null);
            for (int i = 0; i < Math.min(parentIndex, 1000); i++) {
                commit = resolveParent(commit, commitDescriptorIndex);
            }
        }

        return commit;
    }

    public static CommitDescriptor resolveCommitWithFallbackTimestamp(UnresolvedCommitDescriptor commit, long fallbackTimestamp, IFactory<ProjectStorageSystem, StorageException> projectStorageSystemFactory) throws StorageException {
        CommitDescriptor commitDescriptor = resolve(commit, projectStorageSystemFactory);
        // Only a timestamp still at Long.MAX_VALUE after the parent walk is replaced; the branch
        // is kept.
        if(commitDescriptor.getTimestamp() == Long.MAX_VALUE){
            return new CommitDescriptor(commitDescriptor.getBranchName(), fallbackTimestamp);
        }
        return commitDescriptor;
    }

    public static @NonNull CommitDescriptor resolveParent(CommitDescriptor commit, CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
        ParentedCommitDescriptor parentedCommit = commitDescriptorIndex.getCommit(commit);
        // When a commit has several parents, only the first is taken.
        if (parentedCommit != null && !parentedCommit.getParentCommits().isEmpty()) {
            return parentedCommit.getParentCommits().getFirst();
        }
        // reaching this case means that the index has no information about the parent of the given commit
        return new CommitDescriptor(commit.getBranchName(), 1L);
    }

    private static String getDefaultBranchName(IFactory<ProjectStorageSystem, StorageException> projectStorageSystemFactory) throws StorageException {
        // Each call creates a new storage system from the factory before opening the meta index.
        return projectStorageSystemFactory.create().openProjectIndex(MetaIndex.class, null).getDefaultBranchName();
    }

    public static CommitDescriptor parseAndResolveCommit(String commitString, IFactory<ProjectStorageSystem, StorageException> projectStorageSystemFactory) throws StorageException {
        // Parse errors surface as IllegalArgumentException before any storage access.
        return resolve(parseCommit(commitString), projectStorageSystemFactory);
    }
}
