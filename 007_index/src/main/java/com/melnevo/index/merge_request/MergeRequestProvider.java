package com.melnevo.index.merge_request;

import com.google.common.base.Preconditions;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranch;
import com.melnevo.index.repository.git.cross_repo_merge_requests.ICrossRepositoryMergeRequestHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Provider of merge requests.
 *
 * @param <PlatformSpecificMergeRequest>   The platform specific type of merge requests that the provider can provide.
 * @param <PlatformSpecificBuildJob> The platform specific type of merge request build jobs that are reported on
 *                                   if voting requires the build to be complete.
 */
public abstract class MergeRequestProvider<PlatformSpecificMergeRequest, PlatformSpecificBuildJob> {

    /**
     * Handler used to determine the local source branch of a merge request that concerns two different
     * repositories. See {@link #convertToMergeRequest(PlatformSpecificMergeRequest)}.
     * <p>
     * If {@code null}, the merge request provider does not support merge requests that span
     * multiple repositories. Such merge requests are not reported as supported.
     */
    private final @Nullable ICrossRepositoryMergeRequestHandler<PlatformSpecificMergeRequest> crossRepoMergeRequestHandler;

    /**
     * If null, build completeness is never required before voting, and the include/exclude
     * patterns default to an empty set.
     */
    private final @Nullable MergeRequestBuildJobHandler<PlatformSpecificBuildJob> mergeRequestBuildJobsHandler;

    protected MergeRequestProvider(
            @Nullable ICrossRepositoryMergeRequestHandler<PlatformSpecificMergeRequest> crossRepoMergeRequestHandler,
            @Nullable MergeRequestBuildJobHandler<PlatformSpecificBuildJob> mergeRequestBuildJobsHandler
    ) {
        this.crossRepoMergeRequestHandler = crossRepoMergeRequestHandler;
        this.mergeRequestBuildJobsHandler = mergeRequestBuildJobsHandler;
    }

    /**
     * Gets a merge request by its id. If none could be found with the given id, null is returned.
     *
     * @throws ServiceCallException if unable to fetch merge requests from the platform.
     */
    public abstract @Nullable PlatformSpecificMergeRequest getPlatformMergeRequest(long id) throws ServiceCallException;


    /**
     * @throws ServiceCallException if unable to fetch merge requests from the platform.
     * @return the merge requests this provider can provide.
     */
    protected abstract List<PlatformSpecificMergeRequest> getPlatformMergeRequests() throws ServiceCallException;

    /**
     * @return the merge requests that Melnevo supports.
     */
    public List<MergeRequest> getSupportedMergeRequests() throws ServiceCallException {
        // Filtering runs first, so unsupported cross-repository merge requests are never
        // converted; conversion would otherwise have no way to resolve their source branch.
        return convertToMergeRequests(CollectionUtils.filterWithException(this.getPlatformMergeRequests(), this::isMergeRequestSupported));
    }

    /**
     * @return the merge request with the given id, if it exists and is supported by Melnevo. Otherwise, null.
     */
    public MergeRequest getMergeRequest(long id) throws ServiceCallException {
        PlatformSpecificMergeRequest mergeRequest = getPlatformMergeRequest(id);
        // A platform merge request that exists but is unsupported yields null, the same as one
        // that is not found.
        if (mergeRequest != null && isMergeRequestSupported(mergeRequest)) {
            return convertToMergeRequest(mergeRequest);
        }

        return null;
    }

    /**
     * @throws ServiceCallException if an error occurred when retrieving information about the merge request.
     */
    public @NonNull MergeRequest convertToMergeRequest(@NonNull PlatformSpecificMergeRequest mergeRequest) throws ServiceCallException {
        IMergeRequestAdapter converter = createMergeRequestAdapter(mergeRequest);

        // For cross-repository merge requests this is the local branch name rather than the
        // platform's branch. The commit always comes from the platform adapter.
        SourceBranchAndCommit sourceBranchAndCommit =
                new SourceBranchAndCommit(getSourceBranch(mergeRequest, converter), converter.getCommit());

        return new MergeRequest(
                converter.getIdentifier(),
                converter.getStatus(),
                converter.getTitle(),
                sourceBranchAndCommit,
                converter.getTargetBranch(),
                converter.getUrl(),
                converter.getCreatedAt(),
                converter.getUpdatedAt(),
                new MergeRequestUser(), CollectionUtils.emptyList(), CollectionUtils.emptyList(),
                createMergeRequestBuildPipelineInfo(sourceBranchAndCommit.sourceCommitHash())
        );
    }

    /**
     * Requires both a handler and that handler's own setting to be enabled.
     */
    protected boolean requiresBuildCompletenessBeforeVoting() {
        return mergeRequestBuildJobsHandler != null && mergeRequestBuildJobsHandler.requiresBuildCompletenessBeforeVoting();
    }

    private MergeRequestBuildPipelineInfo createMergeRequestBuildPipelineInfo(String commitHash) throws ServiceCallException {
        // Without the requirement, no build jobs are fetched and the pipeline info carries an
        // empty job list.
        if (!requiresBuildCompletenessBeforeVoting()) {
            return new MergeRequestBuildPipelineInfo(false, Collections.emptyList());
        }

        return new MergeRequestBuildPipelineInfo(true, getMergeRequestBuildJobs(commitHash));
    }

    protected @NonNull IncludeExcludeRegexSupport getConfiguredBuildJobIncludeExcludePatterns() {
        if (mergeRequestBuildJobsHandler == null) {
            return new IncludeExcludeRegexSupport();
        }

        return mergeRequestBuildJobsHandler.buildIncludeExcludeRegexSupport;
    }

    private List<MergeRequestBuildJob> getMergeRequestBuildJobs(String mergeRequestSourceHead) throws ServiceCallException {
        List<PlatformSpecificBuildJob> buildJobs = new ArrayList<>();

        // The check repeats the caller's condition so this method stays correct on its own. When
        // the requirement is off, the result is an empty list.
        if (requiresBuildCompletenessBeforeVoting()) {
            Preconditions.checkArgument(mergeRequestBuildJobsHandler != null, "%s should not be null.".formatted("mergeRequestBuildJobsHandler"));
            buildJobs = mergeRequestBuildJobsHandler.getPlatformMergeRequestBuildJobs(mergeRequestSourceHead);
        }

        return buildJobs.stream()
                .map(this::convertToMergeRequestBuildJob)
                .toList();
    }

    /**
     * The default adapter factory returns null. A subclass whose handler requires build
     * completeness must override it, or this precondition fails.
     */
    private MergeRequestBuildJob convertToMergeRequestBuildJob(PlatformSpecificBuildJob buildJob) {
        IMergeRequestBuildJobAdapter buildJobAdapter = createMergeRequestBuildJobAdapter(buildJob);
        Preconditions.checkArgument(buildJobAdapter != null, "%s should not be null.".formatted("buildJobAdapter"));

        return new MergeRequestBuildJob(buildJobAdapter.getName(), buildJobAdapter.getStatus());
    }

    private String getSourceBranch(PlatformSpecificMergeRequest mergeRequest, IMergeRequestAdapter converter)
            throws ServiceCallException {
        Optional<CrossRepositoryMergeRequestSourceBranch> crossRepositorySourceBranch =
                getCrossRepositorySourceBranch(mergeRequest);
        // A cross-repository branch takes precedence over the adapter's source branch whenever a
        // handler recognizes the merge request.
        if (crossRepositorySourceBranch.isPresent()) {
            return crossRepositorySourceBranch.get().localBranchName();
        }
        return converter.getSourceBranch();
    }

    /**
     * Returns the relevant information about the source branch of the given merge request if it
     * should be analyzed locally, because it crosses repositories.
     */
    public Optional<CrossRepositoryMergeRequestSourceBranch> getCrossRepositorySourceBranch(@Nullable PlatformSpecificMergeRequest mergeRequest) {
        // Checking for a handler first guards the dereferences that follow, since the handler
        // field may be null.
        if (mergeRequest != null && supportsCrossRepositoryMergeRequests()
                && crossRepoMergeRequestHandler.isCrossRepositoryMergeRequest(mergeRequest)) {
            return Optional.of(crossRepoMergeRequestHandler.getSourceBranch(mergeRequest));
        }

        return Optional.empty();
    }

    /**
     * Creates the {@link IMergeRequestAdapter} whose methods are used in {@link #convertToMergeRequest(PlatformSpecificMergeRequest)}.
     */
    protected abstract IMergeRequestAdapter createMergeRequestAdapter(@Nullable PlatformSpecificMergeRequest mergeRequest);

    protected @Nullable IMergeRequestBuildJobAdapter createMergeRequestBuildJobAdapter(PlatformSpecificBuildJob buildJob) {
        return null;
    }

    public List<MergeRequest> convertToMergeRequests(List<PlatformSpecificMergeRequest> mergeRequests) throws ServiceCallException {
        return CollectionUtils.mapWithException(mergeRequests, this::convertToMergeRequest);
    }

    /**
     * Returns true if Melnevo supports the merge request with the given API response.
     * Cross-repository merge requests are not supported if the provider does not have a handler that provides additional
     * information about the source branch necessary for local analysis in {@link #convertToMergeRequest}.
     *
     * @throws ServiceCallException if an error occurred when retrieving information about the merge request.
     */
    public boolean isMergeRequestSupported(@NonNull PlatformSpecificMergeRequest mergeRequest) throws ServiceCallException {
        // With a handler, every merge request is supported. Without one, only merge requests
        // within a single repository are supported.
        return supportsCrossRepositoryMergeRequests() || !isCrossRepositoryMergeRequest(mergeRequest);
    }

    private boolean supportsCrossRepositoryMergeRequests() {
        return crossRepoMergeRequestHandler != null;
    }

    /**
     * @return Whether the given merge request spans multiple repositories, i.e. its source project is different
     * from its target project.
     */
    protected abstract boolean isCrossRepositoryMergeRequest(@NonNull PlatformSpecificMergeRequest mergeRequest) throws ServiceCallException;

    /**
     * Returns the name of the repository this provider is for.
     */
    public abstract String getRepositoryName();

    /**
     * Convenience alias storing the source branch and source commit of a merge request past the point in
     * {@link #convertToMergeRequest}
     * where it can also refer to a cross-repository source branch instead of the source branch of the merge request as
     * returned by the platform API.
     */
    public record SourceBranchAndCommit(String sourceBranchName, String sourceCommitHash) implements Serializable {

        private static final long serialVersionUID = 1L;
    }

    protected interface IMergeRequestAdapter {
        MergeRequestIdentifier getIdentifier() throws ServiceCallException;

        EMergeRequestStatus getStatus() throws ServiceCallException;

        String getTitle() throws ServiceCallException;

        String getSourceBranch() throws ServiceCallException;

        String getCommit() throws ServiceCallException;

        String getTargetBranch() throws ServiceCallException;

        String getUrl() throws ServiceCallException;

        Long getCreatedAt();

        Long getUpdatedAt();
    }

    protected interface IMergeRequestBuildJobAdapter {
        EMergeRequestBuildStatus getStatus();

        @NonNull String getName();
    }
}
