package com.melnevo.index.merge_request;

import com.google.common.base.Preconditions;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranch;
import com.melnevo.index.repository.git.cross_repo_merge_requests.ICrossRepositoryMergeRequestHandler;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Base class for code review providers, with optional cross-repository merge request support.
 *
 * @param <PLATFORM_SPECIFIC_MERGE_REQUEST>  The platform-specific type that is used to represent merge requests in the platform.
 * @param <PLATFORM_SPECIFIC_BUILD_JOB>      The platform-specific type that is used to represent build jobs in the platform.
 */
public abstract class MergeRequestProvider<PLATFORM_SPECIFIC_MERGE_REQUEST, PLATFORM_SPECIFIC_BUILD_JOB> {

    private static final Logger LOGGER = LogManager.getLogger();

    private final @Nullable ICrossRepositoryMergeRequestHandler<PLATFORM_SPECIFIC_MERGE_REQUEST> crossRepoMergeRequestHandler;
    private final @Nullable MergeRequestBuildJobHandler<PLATFORM_SPECIFIC_BUILD_JOB> mergeRequestBuildJobsHandler;

    protected MergeRequestProvider(
            @Nullable ICrossRepositoryMergeRequestHandler<PLATFORM_SPECIFIC_MERGE_REQUEST> crossRepoMergeRequestHandler,
            @Nullable MergeRequestBuildJobHandler<PLATFORM_SPECIFIC_BUILD_JOB> mergeRequestBuildJobsHandler) {
        this.crossRepoMergeRequestHandler = crossRepoMergeRequestHandler;
        this.mergeRequestBuildJobsHandler = mergeRequestBuildJobsHandler;
    }

    /**
     * Fetches merge request info from the code review platform.
     */
    public abstract @Nullable PLATFORM_SPECIFIC_MERGE_REQUEST getPlatformMergeRequest(long mergeRequestIid)
            throws ServiceCallException;

    /**
     * Gets all open merge requests.
     */
    protected abstract List<PLATFORM_SPECIFIC_MERGE_REQUEST> getAllOpenPlatformMergeRequests()
            throws ServiceCallException;

    /**
     * Gets all supported open merge requests.
     */
    public List<PLATFORM_SPECIFIC_MERGE_REQUEST> getAllSupportedOpenPlatformMergeRequests()
            throws ServiceCallException {
        // A merge request is dropped only when it is cross-repository and no cross-repository
        // handler was supplied.
        return CollectionUtils.filterWithException(getAllOpenPlatformMergeRequests(),
                this::isMergeRequestSupported);
    }

    /**
     * Retrieves all supported open {@link MergeRequest}s for the given repository and returns them as a list.
     */
    public List<MergeRequest> getAllSupportedOpenMergeRequests() throws ServiceCallException {
        return convertToMergeRequests(getAllSupportedOpenPlatformMergeRequests());
    }


    /**
     * Retrieves a {@link MergeRequest} for the given repository.
     */
    public MergeRequest getMergeRequest(long mergeRequestIid) throws ServiceCallException {
        PLATFORM_SPECIFIC_MERGE_REQUEST mergeRequest = getPlatformMergeRequest(mergeRequestIid);
        // A merge request that is missing or unsupported yields null, even though this method is
        // not annotated nullable.
        if (mergeRequest != null && isMergeRequestSupported(mergeRequest)) {
            return convertToMergeRequest(mergeRequest);
        }

        return null;
    }

    /**
     * Converts the given platform-specific merge request to a {@link MergeRequest}.
     */
    @Contract("null -> null")
    public @Nullable MergeRequest convertToMergeRequest(@Nullable PLATFORM_SPECIFIC_MERGE_REQUEST mergeRequest)
            throws ServiceCallException {
        if (mergeRequest == null) {
            return null;
        }

        // The source branch may be replaced by the local branch name of a cross-repository source,
        // while the commit always comes from the adapter.
        IMergeRequestAdapter converter = createMergeRequestAdapter(mergeRequest);
        SourceBranchAndCommit sourceBranchAndCommit = new SourceBranchAndCommit(
                getSourceBranch(mergeRequest, converter), converter.getCommit());

        return new MergeRequest(converter.getIdentifier(), converter.getStatus(), converter.getTitle(),
                sourceBranchAndCommit, converter.getTargetBranch(), converter.getUrl(), converter.getCreatedAt(),
                converter.getUpdatedAt(), converter.getAuthor(), converter.getAssignees(), converter.getReviewers(),
                createMergeRequestBuildPipelineInfo(sourceBranchAndCommit.sourceCommitHash()));
    }

    protected boolean requiresBuildCompletenessBeforeVoting() {
        // Without a build job handler, completeness is never required and pipeline info stays
        // empty.
        return mergeRequestBuildJobsHandler != null && mergeRequestBuildJobsHandler.requiresBuildCompletenessBeforeVoting();
    }

    private MergeRequestBuildPipelineInfo createMergeRequestBuildPipelineInfo(String commitHash)
            throws ServiceCallException {
        if (!requiresBuildCompletenessBeforeVoting()) {
            return MergeRequestBuildPipelineInfo.empty();
        }
        IncludeExcludeRegexSupport patterns = getConfiguredBuildJobIncludeExcludePatterns();

        // Skip build status retrieval for merge requests with null/empty commit hash
        if (StringUtils.isEmpty(commitHash)) {
            LOGGER.error(
                    "Skipping build status retrieval for merge request with null/empty commit hash. This indicates an incomplete merge request that should have been filtered earlier.");
            // An empty commit hash still returns the configured patterns but no jobs, so the
            // platform is never queried with a blank hash.
            return new MergeRequestBuildPipelineInfo(Collections.emptyList(), patterns.getIncludePatterns(),
                    patterns.getExcludePatterns());
        }

        return new MergeRequestBuildPipelineInfo(getMergeRequestBuildJobs(commitHash),
                patterns.getIncludePatterns(), patterns.getExcludePatterns());

    }

    /**
     * Returns the include and exclude patterns for build jobs configured on the {@link MergeRequestBuildJobHandler}.
     * In case no handler is present an empty instance will be returned.
     */
    protected @NonNull IncludeExcludeRegexSupport getConfiguredBuildJobIncludeExcludePatterns() {
        if (mergeRequestBuildJobsHandler == null) {
            // A fresh empty pattern set is returned, so callers always get a non-null value.
            return new IncludeExcludeRegexSupport();
        }

        return mergeRequestBuildJobsHandler.buildIncludeExcludeRegexSupport;
    }

    /**
     * Retrieves the build jobs of a merge request for the given source head commit.
     *
     * @param mergeRequestSourceHead the commit hash of the merge request's source branch
     */
    private List<MergeRequestBuildJob> getMergeRequestBuildJobs(String mergeRequestSourceHead)
            throws ServiceCallException {
        List<PLATFORM_SPECIFIC_BUILD_JOB> buildJobs = new ArrayList<>();

        // The check is repeated here, so build jobs are fetched only when completeness is
        // required. Otherwise the empty list is converted.
        if (requiresBuildCompletenessBeforeVoting()) {
            Preconditions.checkArgument(mergeRequestBuildJobsHandler != null,
                    "%s should not be null.".formatted("mergeRequestBuildJobsHandler"));
            buildJobs = mergeRequestBuildJobsHandler.getPlatformMergeRequestBuildJobs(mergeRequestSourceHead);
        }

        return buildJobs.stream().map(this::convertToMergeRequestBuildJob).toList();
    }

    private MergeRequestBuildJob convertToMergeRequestBuildJob(PLATFORM_SPECIFIC_BUILD_JOB buildJob) {
        IMergeRequestBuildJobAdapter buildJobAdapter = createMergeRequestBuildJobAdapter(buildJob);
        // The default adapter factory returns null, so a subclass whose handler yields build jobs
        // must override createMergeRequestBuildJobAdapter or this check throws.
        Preconditions.checkArgument(buildJobAdapter != null, "%s should not be null.".formatted("buildJobAdapter"));
        return new MergeRequestBuildJob(buildJobAdapter.getName(), buildJobAdapter.getStatus());
    }

    private String getSourceBranch(PLATFORM_SPECIFIC_MERGE_REQUEST mergeRequest, IMergeRequestAdapter converter) {
        Optional<CrossRepositoryMergeRequestSourceBranch> crossRepositorySourceBranch = getCrossRepositorySourceBranch(
                mergeRequest);
        // For cross-repository merge requests the commits live in a local branch, whose name
        // replaces the platform's source branch.
        if (crossRepositorySourceBranch.isPresent()) {
            return crossRepositorySourceBranch.get().localBranchName();
        }
        return converter.getSourceBranch();
    }

    /**
     * Returns the {@link CrossRepositoryMergeRequestSourceBranch} for a merge request if it is a cross-repository merge request.
     */
    public Optional<CrossRepositoryMergeRequestSourceBranch> getCrossRepositorySourceBranch(
            @Nullable PLATFORM_SPECIFIC_MERGE_REQUEST mergeRequest) {
        // The handler is null-checked through supportsCrossRepositoryMergeRequests before it is
        // dereferenced, so the order of these conditions matters.
        if (mergeRequest == null || !supportsCrossRepositoryMergeRequests() || !crossRepoMergeRequestHandler.isCrossRepositoryMergeRequest(mergeRequest)) {
            return Optional.empty();
        }

        return Optional.of(this.crossRepoMergeRequestHandler.getSourceBranch(mergeRequest));
    }

    /**
     * Creates a {@link IMergeRequestAdapter} for the given merge request.
     */
    protected abstract IMergeRequestAdapter createMergeRequestAdapter(
            @Nullable PLATFORM_SPECIFIC_MERGE_REQUEST mergeRequest);

    /**
     * Creates a {@link IMergeRequestBuildJobAdapter} for the given build job.
     */
    protected @Nullable IMergeRequestBuildJobAdapter createMergeRequestBuildJobAdapter(PLATFORM_SPECIFIC_BUILD_JOB buildJob) {
        return null;
    }

    /**
     * Converts a list of {@code PLATFORM_SPECIFIC_MERGE_REQUEST} to a list of {@link MergeRequest}s for the given
     * repository.
     */
    public List<MergeRequest> convertToMergeRequests(List<PLATFORM_SPECIFIC_MERGE_REQUEST> mergeRequests)
            throws ServiceCallException {
        return CollectionUtils.mapWithException(mergeRequests, this::convertToMergeRequest);
    }

    /**
     * Returns whether the given merge request is supported or not.
     */
    public boolean isMergeRequestSupported(@NonNull PLATFORM_SPECIFIC_MERGE_REQUEST mergeRequest)
            throws ServiceCallException {
        return supportsCrossRepositoryMergeRequests() || !isCrossRepositoryMergeRequest(mergeRequest);
    }

    private boolean supportsCrossRepositoryMergeRequests() {
        return this.crossRepoMergeRequestHandler != null;
    }

    protected abstract boolean isCrossRepositoryMergeRequest(@NonNull PLATFORM_SPECIFIC_MERGE_REQUEST mergeRequest)
            throws ServiceCallException;

    public abstract String getRepositoryPath();

    /**
     * Interface for adapting a platform-specific merge request to a {@link MergeRequest}.
     */
    protected interface IMergeRequestAdapter {

        MergeRequestIdentifier getIdentifier();

        EMergeRequestStatus getStatus();

        String getTitle();

        String getSourceBranch();

        String getCommit() throws ServiceCallException;

        String getTargetBranch();

        String getUrl();

        Long getCreatedAt();

        Long getUpdatedAt();

        MergeRequestUser getAuthor();

        List<MergeRequestUser> getReviewers();

        List<MergeRequestUser> getAssignees();
    }

    /**
     * Interface for adapting a platform-specific build job to a {@link MergeRequestBuildJob}.
     */
    protected interface IMergeRequestBuildJobAdapter {
        EMergeRequestBuildStatus getStatus();

        @NonNull String getName();
    }

    /**
     * Contains source branch name [holding the merge request commit(s) in the local repository]
     * and source branch commit.
     */
    public record SourceBranchAndCommit(String sourceBranchName, String sourceCommitHash) implements Serializable {
        @Serial
        private static final long serialVersionUID = 1L;
    }

}
