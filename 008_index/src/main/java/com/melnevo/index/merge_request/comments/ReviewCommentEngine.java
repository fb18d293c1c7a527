/*
 * Builds review comments ready for upload from three sources: tracked findings, untested methods
 * and commit alerts. Each public method first builds a RepositoryPathMapper over the uniform paths
 * it needs. It then drops inputs whose path is unknown, creates the comments, and passes them back
 * through the same mapper to get repository paths. For findings, the engine reloads all findings
 * of each affected path from the tracked findings index. It groups them with the cluster strategy
 * and turns each cluster that contains at least one given finding into one comment, using the
 * factory of that cluster's type. Instances are made through create, which bundles the indices,
 * view, commit and link provider into shared factory parameters.
 */
package com.melnevo.index.merge_request.comments;

import com.melnevo.index.commit_alert.CommitAlert;
import com.melnevo.index.commit_alert.CommitAlerts;
import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.merge_request.comments.RepositoryPathMapper.RepositoryReviewComment;
import com.melnevo.index.merge_request.comments.cluster.FindingCluster;
import com.melnevo.index.merge_request.comments.cluster.IFindingClusterStrategy;
import com.melnevo.index.merge_request.comments.comments.CommitAlertReviewComment;
import com.melnevo.index.merge_request.comments.comments.FindingsForReviewComment;
import com.melnevo.index.merge_request.comments.comments.IReviewComment;
import com.melnevo.index.merge_request.comments.comments.IReviewCommentFactory;
import com.melnevo.index.merge_request.comments.comments.ReviewCommentFactoryParameters;
import com.melnevo.index.merge_request.comments.comments.TestGapReviewComment;
import com.melnevo.index.repository.RepositoryOriginalPathIndex.RepositoryOriginalPathView;
import com.melnevo.index.testgap.assessment.AssessedTgaData;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

public class ReviewCommentEngine {

    /**
     * Shared by every comment factory and comment built by this engine; it also holds the
     * original-path view and the findings index.
     */
    private final ReviewCommentFactoryParameters parameters;
    private final IFindingClusterStrategy findingClusterStrategy;

    /**
     * Private, so construction goes through create.
     */
    private ReviewCommentEngine(ReviewCommentFactoryParameters parameters, IFindingClusterStrategy findingClusterStrategy) {
        this.parameters = parameters;
        this.findingClusterStrategy = findingClusterStrategy;
    }

    public List<RepositoryReviewComment> getReviewComments(List<TrackedFinding> findings) throws StorageException {
        RepositoryPathMapper repositoryPathMapper =
                new RepositoryPathMapper(parameters.originalPathView(), findings);
        // Filtering before clustering means no comment is built for a finding whose file has no
        // repository path.
        findings = repositoryPathMapper.removeFindingsWithUnknownPaths(findings);
        List<FindingsForReviewComment> findingsForReviewComments = getFindingsForReviewComments(findings);

        List<IReviewComment> reviewComments = new ArrayList<>();
        for (FindingsForReviewComment findingsForReviewComment : findingsForReviewComments) {
            // The cluster type decides which factory builds the comment, so each cluster yields
            // exactly one comment.
            IReviewCommentFactory commentProviderFactory =
                    findingsForReviewComment.getFindingClusterType().createCommentProviderFactory();
            reviewComments.add(commentProviderFactory.create(findingsForReviewComment, parameters));
        }

        return repositoryPathMapper.mapCommentsToRepositoryPaths(reviewComments);
    }

    public List<RepositoryReviewComment> getReviewCommentsForTestGaps(
            List<AssessedTgaData.AssessedMethodData> untestedMethods, MergeRequestIdentifier mergeRequestIdentifier)
            throws StorageException {
        // The mapper is keyed by the migration-frontier string form, the same form used when
        // filtering the methods.
        RepositoryPathMapper repositoryPathMapper = new RepositoryPathMapper(parameters.originalPathView(),
                untestedMethods.stream().map(method -> method.getLocation().getUniformPath().toStringAsMigrationFrontier())
                        .collect(Collectors.toSet()));
        untestedMethods = repositoryPathMapper.removeMethodsWithUnknownPaths(untestedMethods);
        List<IReviewComment> reviewComments = new ArrayList<>();
        for (AssessedTgaData.AssessedMethodData untestedMethod : untestedMethods) {
            reviewComments.add(new TestGapReviewComment(untestedMethod, parameters.linkProvider(), mergeRequestIdentifier));
        }

        return repositoryPathMapper.mapCommentsToRepositoryPaths(reviewComments);
    }

    public List<RepositoryReviewComment> getReviewCommentsForAlerts(CommitAlerts commitAlerts) throws StorageException {
        // Alerts are located by their expected clone location, so only those paths are resolved.
        RepositoryPathMapper repositoryPathMapper = new RepositoryPathMapper(parameters.originalPathView(),
                commitAlerts.getCommitAlerts().stream()
                        .map(alert -> alert.getContext().getExpectedCloneLocation().getUniformPath())
                        .collect(Collectors.toSet()));

        List<CommitAlert> alerts = repositoryPathMapper.removeAlertsWithUnknownPaths(commitAlerts.getCommitAlerts());
        List<IReviewComment> reviewComments = new ArrayList<>();
        for (CommitAlert alert : alerts) {
            // Passes both the commit being commented on and the commit the alerts belong to.
            reviewComments.add(new CommitAlertReviewComment(alert, parameters.commentedCommit(), commitAlerts.getCommit(),
                    parameters.linkProvider()));
        }

        return repositoryPathMapper.mapCommentsToRepositoryPaths(reviewComments);
    }

    private List<FindingsForReviewComment> getFindingsForReviewComments(List<TrackedFinding> findings)
            throws StorageException {
        List<UniformPath> uniformPaths = getDistinctPathsWithFindings(findings);
        // The index returns one entry per requested path in the same order, and
        // forEachWithException pairs them by position.
        List<List<TrackedFinding>> findingsForPaths = parameters.trackedFindingsIndex().getFindings(uniformPaths);

        List<FindingsForReviewComment> findingClustersForPaths = new ArrayList<>();
        CollectionUtils.forEachWithException(uniformPaths, findingsForPaths, (uniformPath, trackedFindings) -> {
            // A path with no findings in the index produces no comments.
            if (trackedFindings == null) {
                return;
            }
            List<FindingCluster> findingClusters = findingClusterStrategy.getFindingClusters(uniformPath, trackedFindings);
            for (FindingCluster findingCluster : findingClusters) {
                Set<TrackedFinding> findingsFromCluster = findingCluster.getFindings();
                // The findings of the cluster that are among the given findings become the primary findings of the
                // comment, the remaining findings of the cluster are the related findings.
                Set<TrackedFinding> matchedFindings = CollectionUtils.intersectionSet(findingsFromCluster, findings);
                if (matchedFindings.isEmpty()) {
                    // No relevant findings in this cluster.
                    continue;
                }
                // Example: cluster {A, B, C} with given findings {A, D} gives matched {A} and
                // related {B, C}; a cluster without A would be skipped.
                Set<TrackedFinding> relatedFindings = CollectionUtils.differenceSet(findingsFromCluster, matchedFindings);

                FindingsForReviewComment findingsForReviewComment =
                        new FindingsForReviewComment(findingCluster.getFindingClusterType(), new ArrayList<>(matchedFindings)
                                , new ArrayList<>(relatedFindings));
                findingClustersForPaths.add(findingsForReviewComment);
            }

        });

        return findingClustersForPaths;
    }

    private static List<UniformPath> getDistinctPathsWithFindings(List<TrackedFinding> findings) {
        // distinct keeps first-occurrence order, so findings on paths a, b, a lead to the lookup
        // list [a, b], with one index lookup per file.
        return findings.stream()
                .map(finding -> UniformPathCompatibilityUtil.convert(finding.getLocation().getUniformPath()))
                .distinct().collect(Collectors.toList());
    }

    /**
     * Shared parameters are built once here and passed to every factory and comment that the
     * engine creates.
     */
    public static ReviewCommentEngine create(ReviewCommentEngineParameters reviewCommentTriggerParameters,
                                             IFindingClusterStrategy findingClusterStrategy,
                                             RepositoryOriginalPathView originalPathView,
                                             CommitDescriptor commentedCommit, MelnevoCommitLinkProvider linkProvider) {
        ReviewCommentFactoryParameters parameters =
                new ReviewCommentFactoryParameters(commentedCommit,
                        reviewCommentTriggerParameters.getTrackedFindingsByIdIndex(),
                        reviewCommentTriggerParameters.getTrackedFindingsIndex(),
                        reviewCommentTriggerParameters.getMethodInfoIndex(), originalPathView,
                        linkProvider);
        return new ReviewCommentEngine(parameters, findingClusterStrategy);
    }
}
