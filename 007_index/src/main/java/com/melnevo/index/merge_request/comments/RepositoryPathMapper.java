package com.melnevo.index.merge_request.comments;

import com.melnevo.index.commit_alert.CommitAlert;
import com.melnevo.index.merge_request.comments.comments.IReviewComment;
import com.melnevo.index.repository.RepositoryOriginalPathIndex;
import com.melnevo.index.testgap.assessment.AssessedTgaData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Maps uniform paths to the repository paths and prevents {@link IReviewComment IReviewComments} for which no
 * repository path could be determined.
 */
public class RepositoryPathMapper {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Maps uniform path to repository path. A null or empty value means the path is unknown and
	 * its items are filtered out.
	 */
	private final Map<String, String> repositoryPaths;

	public RepositoryPathMapper(RepositoryOriginalPathIndex.RepositoryOriginalPathView originalPathView,
			Set<String> uniformPaths) throws StorageException {
		repositoryPaths = originalPathView.getRepositoryPaths(List.copyOf(uniformPaths));
	}

	/**
	 * Builds a repository path mapper from a list of all uniform paths existing in the given findings. This includes
	 * both {@link org.solmerio.engine.index.shared.IndexFinding#getLocation() the primary locations} and the
	 * {@link org.solmerio.engine.index.shared.IndexFinding#getSecondaryLocations secondary locations} of the findings.
	 */
	public RepositoryPathMapper(RepositoryOriginalPathIndex.RepositoryOriginalPathView originalPathView,
			List<TrackedFinding> findings) throws StorageException {
		// Both primary and secondary location paths are collected, because comments may later be
		// placed on a secondary location and need its repository path.
		Set<String> uniformPaths = CollectionUtils.mapToSet(findings, it -> it.getLocation().getUniformPath());
		Set<String> secondaryLocationUniformPaths =
				findings.stream().flatMap(it -> it.getSecondaryLocations().stream()).map(ElementLocation::getUniformPath).collect(Collectors.toSet());
		uniformPaths.addAll(secondaryLocationUniformPaths);

		repositoryPaths = originalPathView.getRepositoryPaths(List.copyOf(uniformPaths));
	}

	/**
	 * Builds a repository path mapper that maps uniform paths via the main original path view and falls back to the
	 * secondary one for paths the main view cannot map.
	 */
	public RepositoryPathMapper(RepositoryOriginalPathIndex.RepositoryOriginalPathView mainOriginalPathView,
								RepositoryOriginalPathIndex.RepositoryOriginalPathView secondaryOriginalPathView, Set<String> uniformPaths) throws StorageException {
		List<String> uniformPathsAsList = List.copyOf(uniformPaths);

		repositoryPaths = mainOriginalPathView.getRepositoryPaths(uniformPathsAsList);
		Map<String, String> secondaryRepositoryPaths = secondaryOriginalPathView.getRepositoryPaths(uniformPathsAsList);
		// Entries are only replaced, never added, during iteration, so the map structure does not
		// change. Only paths the main view mapped to null fall back to the secondary view.
		repositoryPaths.forEach((key, value) -> {
			if (value == null && secondaryRepositoryPaths.containsKey(key)) {
				repositoryPaths.put(key, secondaryRepositoryPaths.get(key));
			}
		});
	}

	/**
	 * Removes {@link TrackedFinding TrackedFindings} whose uniform paths we cannot map to repository paths.
	 */
	public List<TrackedFinding> removeFindingsWithUnknownPaths(List<TrackedFinding> findings) {
		return findings.stream().filter(it -> isKnownPath(it.getLocation().getUniformPath()))
				.collect(Collectors.toList());
	}

	/**
	 * Removes test gap methods whose uniform paths we cannot map to repository paths.
	 */
	public List<AssessedTgaData.AssessedMethodData> removeMethodsWithUnknownPaths(List<AssessedTgaData.AssessedMethodData> methods) {
		return methods.stream().filter(it -> isKnownPath(it.getLocation().getUniformPath()))
				.collect(Collectors.toList());
	}

	/**
	 * Removes {@link CommitAlert CommitAlerts} with unknown paths.
	 */
	public List<CommitAlert> removeAlertsWithUnknownPaths(List<CommitAlert> alerts) {
		return alerts.stream()
				.filter(it -> isKnownPath(it.getContext().getExpectedCloneLocation().getUniformPath()))
				.collect(Collectors.toList());
	}

	/**
	 * Returns whether we can map the given path.
	 */
	public boolean isKnownPath(String uniformPath) {
		// Empty and null mappings are both treated as unknown here.
		return !StringUtils.isEmpty(repositoryPaths.get(uniformPath));
	}

	/**
	 * Maps the uniform paths of the comments to repository paths and prevents comments which reference paths we cannot
	 * map.
	 */
	public List<RepositoryReviewComment> mapCommentsToRepositoryPaths(List<IReviewComment> reviewComments) {
		Stream<IReviewComment> reviewCommentsWithKnownLocations = reviewComments.stream().filter(it -> {
			String uniformPath = it.getLocation().getUniformPath();
			// This check only rejects null, unlike isKnownPath, so a path mapped to an empty
			// string passes and keeps its empty repository path.
			if (repositoryPaths.get(uniformPath) != null) {
				return true;
			}
			LOGGER.error("Cannot map uniform path: {}", uniformPath);
			return false;
		});

		List<RepositoryReviewComment> repositoryReviewComments = new ArrayList<>();
		reviewCommentsWithKnownLocations
				.forEach(it -> addToRepositoryReviewComments(it, repositoryReviewComments));

		return repositoryReviewComments;
	}

	private void addToRepositoryReviewComments(IReviewComment reviewComment,
			List<RepositoryReviewComment> repositoryReviewComments) {
		// Architecture and Kubernetes comments with secondary locations are anchored at the first
		// secondary location instead of the primary one. All other comments stay at the primary
		// location.
		if (reviewComment.hasSecondaryLocations() &&
				(reviewComment.isArchitectureReviewComment() || reviewComment.isKubernetesReviewComment())) {
			ElementLocation secondaryLocation = reviewComment.getSecondaryLocations().getFirst();
			// The secondary path was not part of the filter above, so it can be null if the mapper
			// was built without secondary paths.
			String secondaryLocationPath = repositoryPaths.get(secondaryLocation.getUniformPath());
			repositoryReviewComments.add(
					new RepositoryReviewComment(reviewComment, secondaryLocationPath, secondaryLocation));
		} else {
			String primaryLocationPath = repositoryPaths.get(reviewComment.getLocation().getUniformPath());
			repositoryReviewComments.add(new RepositoryReviewComment(reviewComment, primaryLocationPath));
		}
	}

	/**
	 * Like an {@link IReviewComment}, but with an {@link ElementLocation} that references a repository path instead of
	 * a uniform path.
	 */
	public static class RepositoryReviewComment implements IReviewComment {
		private final IReviewComment comment;
		private final ElementLocation location;

		/**
		 * Creates a {@link RepositoryReviewComment} whose location has no repository path.
		 */
		@VisibleForTesting
		public RepositoryReviewComment(IReviewComment comment) {
			this(comment, null);
		}

		private RepositoryReviewComment(IReviewComment comment, String repositoryPath) {
			this(comment, repositoryPath, comment.getLocation());
		}

		private RepositoryReviewComment(IReviewComment comment, String repositoryPath, ElementLocation commentLocation) {
			this.comment = comment;
			this.location = createLocation(commentLocation, repositoryPath);
		}

		/**
		 * Only the path is swapped; offsets and lines are kept from the original location, so the
		 * region stays the same within the mapped file.
		 */
		private static ElementLocation createLocation(ElementLocation commentLocation, String repositoryPath) {
			if (commentLocation instanceof TextRegionLocation) {
				TextRegionLocation textRegionLocation = (TextRegionLocation) commentLocation;
				return new TextRegionLocation(repositoryPath, textRegionLocation.getRawStartOffset(),
						textRegionLocation.getRawEndOffset(), textRegionLocation.getRawStartLine(),
						textRegionLocation.getRawEndLine());
			}

			return new ElementLocation(repositoryPath);
		}

		@Override
		public ETrafficLightColor getAssessment() {
			return comment.getAssessment();
		}

		@Override
		public String getCategory() {
			return comment.getCategory();
		}

		@Override
		public String getGroup() {
			return comment.getGroup();
		}

		@Override
		public ElementLocation getLocation() {
			return location;
		}

		@Override
		public List<ElementLocation> getSecondaryLocations() {
			return comment.getSecondaryLocations();
		}

		@Override
		public String getText() {
			return comment.getText();
		}

		@Override
		public String getMarkdownText() {
			return comment.getMarkdownText();
		}

		@Override
		public String getMelnevoCommitDetailUrl() {
			return comment.getMelnevoCommitDetailUrl();
		}

		public IReviewComment getComment() {
			return comment;
		}
	}
}
