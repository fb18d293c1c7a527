package com.melnevo.core.runtime.api.rollback;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Event that signals that an executed job should be rolled back to a certain commit.
 *
 * @param rollbackCommits commits that were requested to rollback to by the triggering plugin. May differ from the
 *                        actually scheduled rollback commit in the case of multiple rollbacks at once.
 * @param reason          error message describing the reason for the rollback
 * @param id              For external identification.
 * @param neverPostpone   for internal use only, defines whether the analysis should be queued when using the external
 *                        scheduling mechanism
 */
public record RollbackRequest(
        Set<CommitDescriptor> rollbackCommits,
        String reason,
        UUID id,
        boolean neverPostpone
) {

    /**
     * Pseudo branch name standing for all branches.
     */
    public static final String ALL_BRANCHES = "###all-branches###";
    /**
     * Branch name of {@link #ROLLBACK_REQUESTED_COMMIT}, used if the plugin requested multiple rollbacks to be carried
     * out at once.
     */
    private static final String ROLLBACK_REQUEST_BRANCH_NAME = "###rollback-to###";

    /**
     * The {@link #schedulingCommit()} if a plugin requests to roll back multiple commits.
     */
    public static final CommitDescriptor ROLLBACK_REQUESTED_COMMIT = new CommitDescriptor(
            ROLLBACK_REQUEST_BRANCH_NAME,
            1L
    );

    /**
     * Goes through the validating constructor, so a builder without any rollback commit or reason
     * fails there.
     */
    private RollbackRequest(Builder builder) {
        this(builder.rollbackCommits, builder.reason, builder.id, builder.neverPostpone);
    }

    public RollbackRequest(
            Set<CommitDescriptor> rollbackCommits,
            String reason,
            @Nullable UUID id,
            boolean neverPostpone
    ) {
        // An empty set would leave schedulingCommit with no meaningful commit.
        if (rollbackCommits.isEmpty()) {
            throw new IllegalArgumentException("Cannot request rollback to no commits");
        }
        if (StringUtils.isEmpty(reason)) {
            throw new IllegalArgumentException("reason must not be empty");
        }

        // The copy is immutable, so later changes to the caller's or builder's set do not affect
        // this request; it also rejects null elements.
        this.rollbackCommits = Set.copyOf(rollbackCommits);
        this.reason = reason;
        // Every request gets an ID; a random one is generated when none was given.
        this.id = Objects.requireNonNullElseGet(id, UUID::randomUUID);
        this.neverPostpone = neverPostpone;
    }

    /**
     * Returns the commit at which to start the rollback.
     * <p>
     * {@link #ROLLBACK_REQUESTED_COMMIT} if more than one {@link #rollbackCommits} have been added, otherwise the single
     * element in {@link #rollbackCommits}.
     */
    public CommitDescriptor schedulingCommit() {
        // The set is never empty, so the default branch only covers sizes of two or more.
        return switch (rollbackCommits.size()) {
            case 1 -> rollbackCommits.iterator().next();
            default -> ROLLBACK_REQUESTED_COMMIT;
        };
    }

    /**
     * Returns a builder for the {@link RollbackRequest}
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Defines whether adding a commit to a {@link RollbackRequest} also rolls back that commit itself
     * ({@link #INCLUSIVE}) or only the commits after it ({@link #EXCLUSIVE}).
     */
    public enum ERollbackInclusiveness {
        INCLUSIVE,
        EXCLUSIVE
    }

    /**
     * The builder for a {@link RollbackRequest} to used for rollback. {@link #withRollbackCommit} or
     * {@link #withRollbackCommits} have to be minimally called once if this builder is used.
     */
    public static final class Builder {

        private final Set<CommitDescriptor> rollbackCommits;
        private String reason;
        private @Nullable UUID id;
        private boolean neverPostpone;

        private Builder() {
            // A set, so adding the same resolved commit twice counts once and cannot push the size
            // to two.
            this.rollbackCommits = new HashSet<>();
            // Empty on purpose: build fails unless withReason sets a non-empty value.
            this.reason = "";
        }

        /**
         * Specifies a single commit to roll back to. Minimally has to be called once.
         */
        public Builder withRollbackCommit(CommitDescriptor commit, ERollbackInclusiveness inclusiveness) {
            Objects.requireNonNull(commit, "commit");
            Objects.requireNonNull(inclusiveness, "inclusiveness");

            CommitDescriptor rollbackResolvedCommit = switch (inclusiveness) {
                // Rolling back to just before the commit makes the commit itself part of the
                // rollback.
                case INCLUSIVE -> commit.cloneWithDecrementedTimestamp();
                case EXCLUSIVE -> commit;
            };
            this.rollbackCommits.add(rollbackResolvedCommit);
            return this;
        }

        /**
         * Specifies multiple commits to roll back to. Minimally has to be called once.
         */
        public Builder withRollbackCommits(Collection<CommitDescriptor> commits, ERollbackInclusiveness inclusivity) {
            // An empty collection adds nothing; build then fails if no other commit was added.
            for (CommitDescriptor commit : commits) {
                withRollbackCommit(commit, inclusivity);
            }
            return this;
        }

        /**
         * Sets the reason for the rollback.
         */
        public Builder withReason(String reason) {
            this.reason = Objects.requireNonNull(reason, "reason");
            return this;
        }

        /**
         * Sets an external ID. Optional.
         */
        public Builder withId(UUID id) {
            this.id = Objects.requireNonNull(id, "id");
            return this;
        }

        /**
         * Internal use only. Signals to the external scheduling mechanism that the rollback must never be postponed.
         */
        public Builder neverPostpone() {
            this.neverPostpone = true;
            return this;
        }

        public RollbackRequest build() {
            return new RollbackRequest(this);
        }

    }

}
