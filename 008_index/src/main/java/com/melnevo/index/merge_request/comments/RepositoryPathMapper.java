/*
 * Turns uniform paths into repository paths and re-targets review comments at them. A constructor
 * collects every uniform path that the later comments will need and resolves them in one call to
 * the original-path view, keeping the result in a single map. The remove methods then drop
 * findings, untested methods or alerts whose path has no repository path.
 * mapCommentsToRepositoryPaths wraps each remaining comment in a RepositoryReviewComment that
 * carries the repository path, so the mapper must be built before any of these calls.
 */
package com.melnevo.index.merge_request.comments;

import com.melnevo.index.commit_alert.CommitAlert;
import com.melnevo.index.merge_request.comments.comments.IReviewComment;
import com.melnevo.index.repository.RepositoryOriginalPathIndex;
import com.melnevo.index.repository.RepositoryOriginalPathIndex.RepositoryOriginalPathView;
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

/**
 * Gets comments that are ready for upload and resolves the uniform paths to repository paths. Before actual review
 * comments are constructed the paths are mapped. That way we can reuse the same {@link RepositoryOriginalPathIndex} view
 * for all review comment factories.
 */
public class RepositoryPathMapper {

	/**
	 * Used only to report comments whose uniform path could not be mapped.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Maps uniform path to repository original paths if they exist otherwise null. */
	private final Map<String, String> uniformPathsToRepositoryPaths;

	/** Constructor used when findings are not yet available (e.g. when creating review comments for test gaps) */
	public RepositoryPathMapper(RepositoryOriginalPathView originalPathView, Set<String> uniformPaths)
			throws StorageException {
		// The view takes a list, so the set is copied; the resulting map is keyed by the same
		// uniform path strings that are later looked up.
		uniformPathsToRepositoryPaths = originalPathView.getRepositoryPaths(List.copyOf(uniformPaths));
	}

	/**
	 * Collects both primary and secondary location paths, because architecture and kube-score
	 * comments are later re-targeted to their first secondary location, whose path must also be in
	 * the map. Example: a finding at "a" with a secondary location at "b" resolves both "a" and
	 * "b".
	 */
	public RepositoryPathMapper(RepositoryOriginalPathView originalPathView, List<TrackedFinding> findings)
			throws StorageException {
		Set<String> uniformPaths = CollectionUtils.mapToSet(findings, finding -> finding.getLocation().getUniformPath());

		Set<String> secondaryLocationUniformPaths = findings.stream()
				.flatMap(finding -> finding.getSecondaryLocations().stream()).map(ElementLocation::getUniformPath)
				.collect(Collectors.toSet());
		// Merging into one set means a path that is both primary and secondary is looked up only
		// once.
		uniformPaths.addAll(secondaryLocationUniformPaths);

		uniformPathsToRepositoryPaths = originalPathView.getRepositoryPaths(List.copyOf(uniformPaths));
	}

	/**
	 * Resolves against the main view first and uses the secondary view only as a fallback for
	 * paths the main view maps to null.
	 */
	public RepositoryPathMapper(RepositoryOriginalPathView mainOriginalPathView,
								   RepositoryOriginalPathView secondaryOriginalPathView, Set<String> uniformPaths) throws StorageException {
		List<String> uniformPathsAsList = List.copyOf(uniformPaths);
		uniformPathsToRepositoryPaths = mainOriginalPathView.getRepositoryPaths(uniformPathsAsList);
		Map<String, String> secondaryRepositoryPaths = secondaryOriginalPathView.getRepositoryPaths(uniformPathsAsList);

		// Only keys returned by the main view are visited, and non-null main values are kept.
		// Example: main gives x→null and secondary gives x→"src/x", so x ends up as "src/x".
		uniformPathsToRepositoryPaths.forEach((key, value) -> {
			if (value == null && secondaryRepositoryPaths.containsKey(key)) {
				uniformPathsToRepositoryPaths.put(key, secondaryRepositoryPaths.get(key));
			}
		});
	}

	/**
	 * Filters on the primary location only; secondary paths are not checked here.
	 */
	public List<TrackedFinding> removeFindingsWithUnknownPaths(List<TrackedFinding> findings) {
		return findings.stream().filter(finding -> isKnownPath(finding.getLocation().getUniformPath()))
				.collect(Collectors.toList());
	}

	public List<AssessedTgaData.AssessedMethodData> removeMethodsWithUnknownPaths(
			List<AssessedTgaData.AssessedMethodData> methods) {
		// Uses the migration-frontier string form so the lookup key matches the form in which the
		// method paths were collected when the mapper was built.
		return methods.stream()
				.filter(method -> isKnownPath(method.getLocation().getUniformPath().toStringAsMigrationFrontier()))
				.collect(Collectors.toList());
	}

	public List<CommitAlert> removeAlertsWithUnknownPaths(List<CommitAlert> alerts) {
		return alerts.stream()
				.filter(alert -> isKnownPath(alert.getContext().getExpectedCloneLocation().getUniformPath()))
				.collect(Collectors.toList());
	}

	/**
	 * Both a missing mapping (null) and an empty repository path count as unknown.
	 */
	public boolean isKnownPath(String uniformPath) {
		return !StringUtils.isEmpty(uniformPathsToRepositoryPaths.get(uniformPath));
	}

	/**
	 * Comments whose path maps to null are logged and dropped, while an empty mapped path still
	 * passes this filter. Input order is kept.
	 */
	public List<RepositoryReviewComment> mapCommentsToRepositoryPaths(List<IReviewComment> reviewComments) {
		Stream<IReviewComment> reviewCommentsWithKnownLocations = reviewComments.stream().filter(comment -> {
			String uniformPath = comment.getLocation().getUniformPath();
			if (uniformPathsToRepositoryPaths.get(uniformPath) != null) {
				return true;
			} else {
				LOGGER.error("Cannot map uniform path: {}", uniformPath);
				return false;
			}
		});

		List<RepositoryReviewComment> repositoryReviewComments = new ArrayList<>();
		reviewCommentsWithKnownLocations
				.forEach(reviewComment -> addToRepositoryReviewComments(reviewComment, repositoryReviewComments));
		return repositoryReviewComments;
	}

	private void addToRepositoryReviewComments(IReviewComment reviewComment,
			List<RepositoryReviewComment> repositoryReviewComments) {
		// Architecture and kube-score comments with secondary locations are anchored at their
		// secondary location instead of their primary one.
		if (reviewComment.hasSecondaryLocations() && (
				reviewComment.isArchitectureReviewComment() || reviewComment.isKubernetesReviewComment())) {
			// Only the first secondary location is used; any others stay reachable through
			// getSecondaryLocations.
			ElementLocation secondaryLocation = reviewComment.getSecondaryLocations().getFirst();
			String secondaryLocationPath = uniformPathsToRepositoryPaths.get(secondaryLocation.getUniformPath());
			repositoryReviewComments.add(new RepositoryReviewComment(reviewComment, secondaryLocationPath,
					secondaryLocation));
		} else {

			String primaryLocationPath = uniformPathsToRepositoryPaths.get(reviewComment.getLocation().getUniformPath());
			repositoryReviewComments.add(new RepositoryReviewComment(reviewComment, primaryLocationPath));
		}
	}

	/**
	 * Enriches an {@link IReviewComment}  with information about the repository paths instead of the
	 * {@link org.solmerio.lib.commons.uniformpath.UniformPath} that is used by the indices.
	 */
	public static class RepositoryReviewComment implements IReviewComment {

		/**
		 * The wrapped comment supplies every value except the location.
		 */
		private final IReviewComment comment;
		/**
		 * A newly built location that keeps the original offsets and lines but carries the
		 * repository path.
		 */
		private final ElementLocation location;

		/** Copies a review comment but replaces its {@link ElementLocation} (and its sub-types) creating a new one
		 * with the correct path*/
		private RepositoryReviewComment(IReviewComment comment, String repositoryPath) {
			// Keeps the comment's own location, so only the path changes.
			this(comment, repositoryPath, comment.getLocation());
		}

		private RepositoryReviewComment(IReviewComment comment, String repositoryPath,
										   ElementLocation commentLocation) {
			this.comment = comment;
			this.location = createLocation(commentLocation, repositoryPath);
		}

		/**
		 * Rebuilds a text-region location with the same raw offsets and lines, and reduces any
		 * other location type to a plain ElementLocation holding only the path.
		 */
		private static ElementLocation createLocation(ElementLocation commentLocation, String repositoryPath) {
			if (commentLocation instanceof TextRegionLocation) {
				TextRegionLocation textRegionLocation = (TextRegionLocation) commentLocation;
				return new TextRegionLocation(repositoryPath, textRegionLocation.getRawStartOffset(),
						textRegionLocation.getRawEndOffset(), textRegionLocation.getRawStartLine(),
						textRegionLocation.getRawEndLine());
			} else {
				return new ElementLocation(repositoryPath);
			}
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
		public String getTextWithoutLinks() {
			return comment.getTextWithoutLinks();
		}

		@Override
		public String getMarkdownText() {
			return comment.getMarkdownText();
		}

		/**
		 * Taken from the wrapped comment, not from the replaced location, so it does not follow a
		 * re-target to a secondary location.
		 */
		@Override
		public int getEndLine() {
			return comment.getEndLine();
		}

		@Override
		public String getMelnevoDetailsUrl() {
			return comment.getMelnevoDetailsUrl();
		}

		/**
		 * Gives callers access to the unwrapped comment, for example to reach its concrete type.
		 */
		public IReviewComment getComment() {
			return comment;
		}
	}
}
