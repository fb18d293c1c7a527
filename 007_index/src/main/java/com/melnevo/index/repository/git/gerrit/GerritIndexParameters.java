package com.melnevo.index.repository.git.gerrit;

import com.melnevo.core.analysis.BranchingLayerAccess;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.merge_request.MergeRequestDeltaIndex;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import com.melnevo.index.tracking.index.FindingChurnListIndex;

import java.util.function.Supplier;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * A simple parameter class that can be shared between several Gerrit Jobs using the same indices.
 */
public class GerritIndexParameters {

    /**  The {@link CommitDescriptorIndex} is used to get the last commit of a branch. */
    @IndexAccess(EIndexAccessMode.READ_ONLY)
    public CommitDescriptorIndex commitDescriptorIndex;

    /** The {@link RepositoryLogIndex} is used to get date information of a commit */
    @IndexAccess(EIndexAccessMode.READ_ONLY)
    public RepositoryLogIndex repositoryLogIndex;

    /** The {@link RepositoryLogFileIndex} is used to check if a file has been modified since the last commit. */
    @IndexAccess(EIndexAccessMode.READ_ONLY)
    public RepositoryLogFileIndex repositoryLogFileIndex;

    /** The {@link FindingChurnListIndex} is used to access the churn list of findings. */
    @IndexAccess(EIndexAccessMode.READ_ONLY)
    public FindingChurnListIndex findingChurnListIndex;

    /** {@link FindingBlacklistIndex} is used to read the state of the finding blacklist for the processed commit. */
    @IndexAccess(EIndexAccessMode.READ_ONLY)
    public FindingBlacklistIndex findingBlacklistIndex;

    /** The {@link MergeRequestIndex} is used to get meta info about the MR: the source branch of the commit, ... */
    @IndexAccess(EIndexAccessMode.READ_WRITE)
    public MergeRequestIndex mergeRequestIndex;

    /** The {@link MergeRequestDeltaIndex} is used to get the delta of the MR - the diff between the source and target
     * branch. */
    @IndexAccess(EIndexAccessMode.READ_WRITE)
    public MergeRequestDeltaIndex mergeRequestDeltaIndex;

    /** {@link MetaIndex} is used to read the connectors of the project. */
    @IndexAccess(EIndexAccessMode.READ_ONLY)
    public MetaIndex metaIndex;

    /**
     * Stays null when the supplier-only constructor is used; the getters then return null.
     */
    private ProjectStorageSystem projectStorageSystem;
    private GlobalStorageSystem globalStorageSystem;

    /**
     * Held as a supplier so the executor can be resolved lazily when no indices are opened.
     */
    private final Supplier<IParallelTaskExecutor> parallelTaskExecutor;

    /** The {@link IBranchingLayer} that provides access to the element history. */
    @BranchingLayerAccess(ElementHistoryIndex.class)
    private IBranchingLayer elementHistoryBranchingLayer;

    /**
     * Opens all indices from the given project storage system.
     */
    public GerritIndexParameters(ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem,
            HistoryAccessOption historyAccessOption, IParallelTaskExecutor parallelTaskExecutor)
            throws StorageException {
        commitDescriptorIndex = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null);
        repositoryLogIndex = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);
        repositoryLogFileIndex = projectStorageSystem.openProjectIndex(RepositoryLogFileIndex.class, null);
        findingChurnListIndex = projectStorageSystem.openProjectIndex(FindingChurnListIndex.class, null);
        // Only the finding blacklist index is opened with the history access option; the other
        // indices are opened with null and so are not tied to that commit.
        findingBlacklistIndex = projectStorageSystem.openProjectIndex(FindingBlacklistIndex.class, historyAccessOption);
        mergeRequestIndex = projectStorageSystem.openProjectIndex(MergeRequestIndex.class, null);
        mergeRequestDeltaIndex = projectStorageSystem.openProjectIndex(MergeRequestDeltaIndex.class, null);
        // The element history is kept as a branching layer so each commit can open its own store
        // later.
        elementHistoryBranchingLayer = projectStorageSystem.openBranchingLayer(ElementHistoryIndex.class);
        metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);

        this.projectStorageSystem = projectStorageSystem;
        this.globalStorageSystem = globalStorageSystem;
        // The executor given here is fixed, wrapped so both constructors share the supplier field.
        this.parallelTaskExecutor = () -> parallelTaskExecutor;
    }

    /**
     * Creates parameters without opening any indices.
     */
    public GerritIndexParameters(Supplier<IParallelTaskExecutor> parallelTaskExecutor) {
        // No index or branching layer is opened here; the index fields and
        // elementHistoryBranchingLayer stay null until set elsewhere, so openElementHistoryIndex
        // needs them filled first.
        this.parallelTaskExecutor = parallelTaskExecutor;
    }

    /**
     * Opens the {@link ElementHistoryIndex} for the given commit descriptor in read only mode.
     */
    public ElementHistoryIndex openElementHistoryIndex(CommitDescriptor commit) throws StorageException {
        // Each call opens a fresh store reading the element history as of the commit's branch and
        // timestamp.
        HistoryAccessOption accessOption = HistoryAccessOption.readTimestamp(commit.getBranchName(),
                commit.getTimestamp());
        IStore storeWithAccessOption = elementHistoryBranchingLayer.openStore(accessOption);
        return new ElementHistoryIndex(storeWithAccessOption);
    }

    /** Returns the project storage system of this parameters object. */
    public ProjectStorageSystem getProjectStorageSystem() {
        return projectStorageSystem;
    }

    /** Returns the global storage system of this parameters object. */
    public GlobalStorageSystem getGlobalStorageSystem() {
        return globalStorageSystem;
    }

    /** Returns the parallel task executor of this parameters object. */
    public IParallelTaskExecutor getParallelTaskExecutor() {
        // Resolved on each call, so a supplier may return a different executor over time.
        return parallelTaskExecutor.get();
    }
}
