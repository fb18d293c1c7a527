package com.melnevo.index.repository.artifact_store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.ParameterizedMessage;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Helper class to collect the paths of those archives on a given branch that belong to the latest commit
 * timestamp.
 */
class LatestArchivesOnBranchCollector implements AutoCloseable {

    /**
     * Caps how many extraction error messages are kept so the log stays bounded; failures beyond
     * ten are dropped silently.
     */
    private static final int EXCEPTION_COLLECTION_LIMIT = 10;

    private final List<ArtifactStoreItemData> archiveFiles;

    private final ArtifactStoreRepositoryInfoBase info;

    private final String branchName;

    private final List<String> archivePaths = new ArrayList<>();

    private final Collection<String> extractionErrors = new ArrayList<>();

    private final IArtifactStoreCommitResolver commitResolver;

    private final Logger logger;

    /**
     * Most recent timestamp found so far.
     */
    private long latestTimestamp = 0;

    private LatestArchivesOnBranchCollector(List<ArtifactStoreItemData> archiveFiles,
                                            ArtifactStoreRepositoryInfoBase info,
                                            String branchName,
                                            IArtifactStoreCommitResolver commitResolver, Logger logger) {
        this.archiveFiles = archiveFiles;
        this.info = info;
        this.branchName = branchName;
        this.commitResolver = commitResolver;
        this.logger = logger;
    }

    /**
     * Collects the archive paths that were uploaded with the given branch name.
     *
     * @param connectorIdentifier identifier of the connector, used to create the commit resolver.
     * @param archiveFiles        List of archive files
     * @param info                Repository information of this repository
     * @param branchName          Name of the branch that should be included
     * @return List containing the latest version of all archives associated with the specified branch.
     */
    public static List<String> collect(String connectorIdentifier,
                                       List<ArtifactStoreItemData> archiveFiles,
                                       ArtifactStoreRepositoryInfoBase info,
                                       String branchName, Logger logger) throws RepositoryException {

        // try-with-resources closes the commit resolver even when collecting throws.
        try (LatestArchivesOnBranchCollector collector = new LatestArchivesOnBranchCollector(
                archiveFiles, info, branchName, info.createCommitResolver(connectorIdentifier), logger)) {
            return collector.collect();
        }
    }

    private List<String> collect() throws RepositoryException {
        for (ArtifactStoreItemData archiveFile : this.archiveFiles) {
            extractArchivePath(archiveFile);
        }

        // Errors are logged only after all archives are processed, because whether they count as
        // errors or warnings depends on whether any path was found.
        if (!extractionErrors.isEmpty()) {
            logExtractionErrors();
        }

        return this.archivePaths;
    }


    /**
     * Extracts the path of the <code>archiveFile</code> and adds it to {@link #archivePaths} if the branch name
     * determined from it is {@link #branchName}.
     *
     * @param archiveFile {@link ArtifactStoreItemData} instance describing the archive file.
     */
    private void extractArchivePath(ArtifactStoreItemData archiveFile)
            throws RepositoryException {
        String fullPath = archiveFile.getFullPath();
        // Archives whose branch cannot be determined, or whose branch differs, are skipped without
        // resolving a commit.
        Optional<String> pathBranch = getPathBranch(fullPath).filter(branchName::equals);
        if (pathBranch.isEmpty()) {
            return;
        }

        Optional<Pair<String, CommitDescriptor>> revisionAndTimestamp = this.commitResolver
                .resolveRevisionAndCommit(archiveFile, pathBranch.get());
        if (revisionAndTimestamp.isEmpty()) {
            return;
        }

        long currentTimestamp = revisionAndTimestamp.get().getSecond().getTimestamp();
        // Keeps only archives of the newest commit timestamp: an older one is ignored, a newer one
        // discards all paths collected so far, and an equal one is added alongside them. For
        // example, timestamps 5, 7, 7, 3 leave the two paths with 7.
        if (currentTimestamp < this.latestTimestamp) {
            return;
        } else if (currentTimestamp > this.latestTimestamp) {
            this.archivePaths.clear();
            this.latestTimestamp = currentTimestamp;
        }
        this.archivePaths.add(fullPath);
    }

    private @NonNull
    Optional<String> getPathBranch(String fullPath) throws RepositoryException {
        try {
            return Optional.of(info.determineBranchName(fullPath, this.branchName));
        } catch (ExtractionFailedException e) {
            if (this.extractionErrors.size() < EXCEPTION_COLLECTION_LIMIT) {
                this.extractionErrors.add(e.getMessage());
            }

            return Optional.empty();
        }
    }

    /**
     * Logs collected extraction errors, as errors if no archive path was found and as warnings otherwise.
     */
    private void logExtractionErrors() {

        Consumer<Message> warnOrErrorLogger;
        // With no archive path found, the failures probably explain the empty result, so they are
        // logged as errors after a general hint.
        if (this.archivePaths.isEmpty()) {
            logger.error("No files matched the given patterns. Maybe the connector is not configured correctly?");
            warnOrErrorLogger = logger::error;
        } else {
            warnOrErrorLogger = logger::warn;
        }

        warnOrErrorLogger
                .accept(new ParameterizedMessage("Some extractions failed (only showing the first {} messages):\n{}",
                        EXCEPTION_COLLECTION_LIMIT, String.join("\n", this.extractionErrors)));
    }

    @Override
    public void close() throws RepositoryException {
        this.commitResolver.close();
    }
}
