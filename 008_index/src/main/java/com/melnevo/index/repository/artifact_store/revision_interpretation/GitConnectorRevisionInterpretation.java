/*
 * Resolves revision identifiers against the commit tree of another, Git-based connector and
 * reports whether the matching commit has already been processed in the own repository. On the
 * first lookup, every node of the foreign tree is turned into a commit and stored by its revision
 * string. Each later lookup is served from that map, so the foreign tree is read once per
 * instance. A revision missing from the map counts as not yet available. A revision that is found
 * is content ready if the revision index says the commit is processed, and content pending
 * otherwise.
 */
package com.melnevo.index.repository.artifact_store.revision_interpretation;

import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ICommitTree;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.artifact_store.CommitResolutionResult;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A revision interpretation that resolves revision identifiers using the commit tree of another connector. A commit is
 * only reported as ready once it has been processed.
 */
final class GitConnectorRevisionInterpretation extends BranchNameIndependentRevisionInterpretationBase {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Called at most once per instance. The cache field is set before this is invoked, so it is
     * never invoked again, even if the call fails.
     */
    private final SupplierWithException<ICommitTree, RepositoryException> foreignCommitTreeSupplier;

    private final RepositoryRevisionIndex revisionIndex;

    /**
     * May be null. It is passed unchanged to the processed-commit check, which also receives the
     * revision and its commit.
     */
    private final @Nullable String foreignRepositoryIdentifier;

    /**
     * Stays null until the first lookup and is never rebuilt afterwards.
     */
    @SuppressWarnings("NullAway.Init")
    private Map<String, CommitDescriptor> commitsByRevision = null;

    /**
     * Creates the instance.
     *  @param foreignCommitTreeSupplier the supplier for the foreign commit tree.
     * @param revisionIndex             the {@link RepositoryRevisionIndex} for the own {@link com.melnevo.index.repository.Repository}.
     */
    public GitConnectorRevisionInterpretation(@NonNull SupplierWithException<ICommitTree, RepositoryException> foreignCommitTreeSupplier,
                                              RepositoryRevisionIndex revisionIndex, @Nullable String foreignRepositoryIdentifier) {
        this.foreignCommitTreeSupplier = foreignCommitTreeSupplier;
        this.revisionIndex = revisionIndex;
        this.foreignRepositoryIdentifier = foreignRepositoryIdentifier;
    }

    private Map<String, CommitDescriptor> getCommitsByRevisionLazy() throws RepositoryException {
        if (commitsByRevision != null) {
            return commitsByRevision;
        }
        // The map must be assigned to the field before the loop, because the lambda below writes
        // into the field rather than into a local variable.
        commitsByRevision = new HashMap<>();

        foreignCommitTreeSupplier.get().getAllNodes().forEach(node -> {
            CommitTreeRevision revision = node.getRevision();
            // Nodes that yield no commit are left out of the map. If two nodes share a revision
            // string, the node visited later replaces the earlier one.
            ConnectorRevisionInterpretation.getCommitForAdjustedTimestamp(revision.getBranchName(), node)
                    .ifPresent(commit -> this.commitsByRevision.put(revision.getRevision(), commit));
        });

        return commitsByRevision;
    }

    @Override
    protected CommitResolutionResult interpretRevisionBranchNameIndependent(String revision) throws RepositoryException {
        CommitDescriptor commit = this.getCommitsByRevisionLazy().get(revision);
        // A revision that is absent from the foreign tree gives NotYetAvailable rather than
        // Unresolvable, because the connector may simply not cover it.
        if (commit == null) {
            LOGGER.debug(
                    "Revision {} not contained in foreign commit tree. Can happen if the revision is outside the " +
                            "analysis scope of the connector.",
                    revision);
            return new CommitResolutionResult.NotYetAvailable("Revision '%s' not in foreign commit tree".formatted(revision));
        }

        try {
            // The revision and its commit, together with the foreign repository id, decide whether
            // the result is ContentReady or ContentPending.
            if (revisionIndex.isCommitProcessed(revision, commit, foreignRepositoryIdentifier)) {
                return new CommitResolutionResult.ContentReady(commit);
            }
        } catch (StorageException e) {
            // Storage failures from the index are rethrown as RepositoryException, so callers only
            // have to handle the one checked type.
            throw new RepositoryException(e);
        }

        return new CommitResolutionResult.ContentPending(commit);
    }

    @Override
    public ERevisionType getRevisionType() {
        return ERevisionType.GIT;
    }
}
