/*
 * Turns findings, untested methods and commit alerts into review comments whose locations carry
 * repository paths. Each public entry point follows the same order. It builds a
 * RepositoryPathMapper for the paths involved and drops inputs whose path cannot be mapped. It
 * then creates the comments and maps them through the same mapper, which logs and drops any
 * comment whose location is still unmapped. For findings, clustering happens between these steps:
 * all stored findings at each affected path are loaded and clustered. Instances come only from
 * create, which bundles the indexes and helpers into one shared parameter object.
 */
package com.melnevo.index.merge_request.comments;

import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.commit_alert.CommitAlert;
import com.melnevo.index.commit_alert.CommitAlerts;
import com.melnevo.index.merge_request.comments.cluster.FindingCluster;
import com.melnevo.index.merge_request.comments.cluster.IFindingClusterStrategy;
import com.melnevo.index.merge_request.comments.comments.CommitAlertReviewComment;
import com.melnevo.index.merge_request.comments.comments.FindingsForReviewComment;
import com.melnevo.index.merge_request.comments.comments.IReviewComment;
import com.melnevo.index.merge_request.comments.comments.IReviewCommentFactory;
import com.melnevo.index.merge_request.comments.comments.ReviewCommentFactoryParameters;
import com.melnevo.index.merge_request.comments.comments.TestGapReviewComment;
import com.melnevo.index.repository.RepositoryOriginalPathIndex;
import com.melnevo.index.testgap.assessment.AssessedTgaData;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.TokenElementLineInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Engine that retrieves all data that is needed to create review comments from a given set of findings and also
 * provides the functionality to create those review comments.
 */
public class ReviewCommentEngine {

	/**
	 * Shared by every comment built here. It carries the commented commit, the indexes, the path
	 * view and the link provider.
	 */
	private final ReviewCommentFactoryParameters parameters;
	private final IFindingClusterStrategy findingClusterStrategy;

	private ReviewCommentEngine(ReviewCommentFactoryParameters parameters,
								IFindingClusterStrategy findingClusterStrategy) {
		this.parameters = parameters;
		this.findingClusterStrategy = findingClusterStrategy;
	}

	/**
	 * Creates all review comments that should be created for the given list of findings.
	 */
	public List<RepositoryPathMapper.RepositoryReviewComment> getReviewComments(List<TrackedFinding> findings) throws StorageException {
		// The mapper covers both primary and secondary locations of the findings, so their
		// secondary paths also get repository paths.
		RepositoryPathMapper repositoryPathMapper = new RepositoryPathMapper(parameters.originalPathView(), findings);
		// Filtering before clustering keeps findings with unmapped primary paths out of the
		// matched sets below.
		findings = repositoryPathMapper.removeFindingsWithUnknownPaths(findings);

		List<FindingsForReviewComment> findingsForReviewComments = getFindingsForReviewComments(findings);

		List<IReviewComment> reviewComments = new ArrayList<>();
		for (FindingsForReviewComment findingsForReviewComment : findingsForReviewComments) {
			// The cluster type chooses the factory, so each kind of cluster gets its own comment
			// type. One comment is created per cluster.
			IReviewCommentFactory commentProviderFactory =
					findingsForReviewComment.getFindingClusterType().createCommentProviderFactory();
			reviewComments.add(commentProviderFactory.create(findingsForReviewComment, parameters));
		}

		// Comments whose location maps to no repository path are logged and dropped here rather
		// than failing the whole call.
		return repositoryPathMapper.mapCommentsToRepositoryPaths(reviewComments);
	}

	/**
	 * Creates all review comments for the given list of untested methods.
	 */
	public List<RepositoryPathMapper.RepositoryReviewComment> getReviewCommentsForTestGaps(List<AssessedTgaData.AssessedMethodData> untestedMethods)
			throws StorageException {
		RepositoryPathMapper repositoryPathMapper =
				new RepositoryPathMapper(parameters.originalPathView(), untestedMethods.stream().map(
						it -> it.getLocation().getUniformPath()).collect(
						Collectors.toSet()));
		untestedMethods = repositoryPathMapper.removeMethodsWithUnknownPaths(untestedMethods);
		List<IReviewComment> reviewComments = new ArrayList<>();
		for (AssessedTgaData.AssessedMethodData untestedMethod : untestedMethods) {
			// Line info is looked up from each method's own path. A file with several untested
			// methods is therefore looked up once per method.
			TokenElementLineInfo lineInfo =
					parameters.tokenElementLineInfoIndex().getLineInfo(untestedMethod.getLocation().getUniformPath());
			reviewComments.add(new TestGapReviewComment(untestedMethod, parameters, lineInfo));
		}
		return repositoryPathMapper.mapCommentsToRepositoryPaths(reviewComments);
	}

	/**
	 * Creates all {@link CommitAlertReviewComment CommitAlertReviewComments} for a list of {@link CommitAlert
	 * CommitAlerts}.
	 */
	public List<RepositoryPathMapper.RepositoryReviewComment> getReviewCommentsForAlerts(CommitAlerts commitAlerts) throws StorageException {
		// The expected clone location is the only path per alert that the mapper resolves. The
		// same path is used to filter the alerts below.
		RepositoryPathMapper repositoryPathMapper =
				new RepositoryPathMapper(parameters.originalPathView(), commitAlerts.getCommitAlerts().stream().map(
						it -> it.getContext().getExpectedCloneLocation().getUniformPath()).collect(
						Collectors.toSet()));
		List<CommitAlert> alerts =
				repositoryPathMapper.removeAlertsWithUnknownPaths(commitAlerts.getCommitAlerts());

		List<IReviewComment> reviewComments = new ArrayList<>();
		for (CommitAlert alert : alerts) {
			reviewComments.add(new CommitAlertReviewComment(alert, parameters.commentedCommit(),
					commitAlerts.getCommit(), parameters.linkProvider()));
		}

		return repositoryPathMapper.mapCommentsToRepositoryPaths(reviewComments);
	}

	/**
	 * Clusters are built from all findings stored for each path, not only the given ones. For each
	 * cluster, the given findings it contains become matched findings and the rest become related
	 * findings. For example, cluster {a, b, c, d} with given findings a and c yields matched {a,
	 * c} and related {b, d}. Clusters that hold none of the given findings are skipped.
	 */
	private List<FindingsForReviewComment> getFindingsForReviewComments(List<TrackedFinding> findings)
			throws StorageException {
		List<UniformPath> uniformPaths = getDistinctPathsWithFindings(findings);
		// The result lists line up with uniformPaths by position. A null entry is treated below as
		// a path with nothing to cluster.
		List<List<TrackedFinding>> findingsForPaths = parameters.trackedFindingsIndex().getFindings(uniformPaths);

		List<FindingsForReviewComment> findingClustersForPaths = new ArrayList<>();
		CollectionUtils.forEachWithException(uniformPaths, findingsForPaths, ((uniformPath, trackedFindings) -> {
			if (trackedFindings == null) {
				return;
			}

			List<FindingCluster> findingClusters = findingClusterStrategy.getFindingClusters(uniformPath,
					trackedFindings);
			for (FindingCluster findingCluster : findingClusters) {
				Set<TrackedFinding> findingsFromCluster = findingCluster.getFindings();

				// Matching relies on equality between the findings loaded from the index and the
				// given findings.
				Set<TrackedFinding> matchedFindings = CollectionUtils.intersectionSet(findingsFromCluster, findings);
				if (matchedFindings.isEmpty()) {
					continue;
				}
				Set<TrackedFinding> relatedFindings = CollectionUtils.differenceSet(findingsFromCluster,
						matchedFindings);

				FindingsForReviewComment findingsForReviewComment =
						new FindingsForReviewComment(findingCluster.getFindingClusterType(),
								new ArrayList<>(matchedFindings), new ArrayList<>(relatedFindings));
				findingClustersForPaths.add(findingsForReviewComment);
			}
		}));

		return findingClustersForPaths;
	}

	/**
	 * Duplicate paths are removed so each path is loaded and clustered once; otherwise the same
	 * cluster would produce duplicate comments. The order follows each path's first appearance in
	 * the input.
	 */
	private static List<UniformPath> getDistinctPathsWithFindings(List<TrackedFinding> findings) {
		return findings.stream().map(it -> UniformPathCompatibilityUtil.convert(it.getLocation().getUniformPath()))
				.distinct().collect(Collectors.toList());
	}

	/**
	 * @param commentedCommit             The commit on which the source code will be commented upon.
	 */
	public static ReviewCommentEngine create(ReviewCommentEngineParameters reviewCommentTriggerParameters,
											 IFindingClusterStrategy findingClusterStrategy,
											 RepositoryOriginalPathIndex.RepositoryOriginalPathView originalPathView,
											 CommitDescriptor commentedCommit,
											 MelnevoCommitLinkProvider linkProvider) {
		// The commit, the four indexes from the trigger parameters, the path view and the link
		// provider are bundled once and reused by every comment.
		ReviewCommentFactoryParameters parameters = new ReviewCommentFactoryParameters(commentedCommit,
				reviewCommentTriggerParameters.getTrackedFindingsByIdIndex(),
				reviewCommentTriggerParameters.getTrackedFindingsIndex(),
				reviewCommentTriggerParameters.getMethodInfoIndex(),
				reviewCommentTriggerParameters.getTokenElementLineInfoIndex(), originalPathView,
				linkProvider);

		return new ReviewCommentEngine(parameters, findingClusterStrategy);
	}
}
