package com.melnevo.index.repository.artifact_store;

import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.index.repository.artifact_store.revision_interpretation.ERevisionType;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Helper class to collect all revisions for a given list of remote paths, e.g. stored in S3
 */
class RemoteArtifactStoreRevisionCollector<T extends ArtifactStoreRepositoryInfoBase> {

	/** A revision with a type indicating how it was resolved from the path. */
	private record ArtifactStoreRevisionWithType(
			ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision artifactStoreRevision,
			ERevisionType type) {
	}

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Progressively increasing delays for retry attempts to match unmatched paths, ranging from 10 seconds to 2 hours.
	 */
	private static final List<Duration> UNMATCHED_PATH_RETRY_DELAYS = List.of(Duration.ofSeconds(10),
			Duration.ofSeconds(30), Duration.ofMinutes(2), Duration.ofMinutes(5), Duration.ofMinutes(10),
			Duration.ofMinutes(30), Duration.ofHours(1), Duration.ofHours(2));

	/**
	 * Revision types that indicate safer / more precise resolution of commits. I.e. whenever the same commit is matched
	 * by multiple paths, use the revision of one of these types to minimize the risk of incorrect code revision being
	 * used for analysis.
	 */
	private static final Set<ERevisionType> PREFERRED_REVISION_TYPES = Set.of(ERevisionType.GIT, ERevisionType.SVN,
			ERevisionType.MULTIPLE, ERevisionType.OTHER);

	/**
	 * The names already seen for each commit. This allows removal of duplicates (see
	 * {@link #isDuplicateInRevision(String, ArtifactStoreItemData, CommitDescriptor, SetMap)})
	 */
	private final SetMap<CommitDescriptor, String> knownSimpleNamesByCommit = new SetMap<>();

	private final ArtifactStoreRepositoryConnectionBase.RemoteExternalDataRevisions remoteRevisions = new ArtifactStoreRepositoryConnectionBase.RemoteExternalDataRevisions();

	/** Maps each commit to the best revision found so far for that commit. */
	private final Map<CommitDescriptor, ArtifactStoreRevisionWithType> artifactStoreRevisionByCommit = new HashMap<>();

	private final T repositoryInfo;
	private final IArtifactStoreCommitResolver commitResolver;
	private final List<ArtifactStoreItemData> items;
	private final String defaultBranchName;
	private final Predicate<String> isBranchIncluded;

	private RemoteArtifactStoreRevisionCollector(T repositoryInfo, IArtifactStoreCommitResolver commitResolver,
												 List<ArtifactStoreItemData> items, String defaultBranchName,
												 Predicate<String> isBranchIncluded) {
		this.repositoryInfo = repositoryInfo;
		this.commitResolver = commitResolver;
		this.items = items;
		this.defaultBranchName = defaultBranchName;
		this.isBranchIncluded = isBranchIncluded;
	}

	/**
	 * Takes a list of items and tries to collect all revisions from their paths, returning them as a new
	 * {@link ArtifactStoreRepositoryConnectionBase.RemoteExternalDataRevisions} object.
	 */
	public static <T extends ArtifactStoreRepositoryInfoBase> ArtifactStoreRepositoryConnectionBase.RemoteExternalDataRevisions collectRevisions(
			T repositoryInfo, IArtifactStoreCommitResolver commitResolver, List<ArtifactStoreItemData> items, String defaultBranchName,
			Predicate<String> isBranchIncluded)
			throws RepositoryException, RescheduleRequestedException {
		return new RemoteArtifactStoreRevisionCollector<>(repositoryInfo, commitResolver, items, defaultBranchName, isBranchIncluded)
				.collect();
	}

	/**
	 * Collects all revisions from the given list of items and inserts them into a new
	 * {@link ArtifactStoreRepositoryConnectionBase.RemoteExternalDataRevisions} object that is returned. Paths that
	 * could not be resolved are handled by {@link #handleUnmatchedPaths}, which may request re-scheduling.
	 */
	private ArtifactStoreRepositoryConnectionBase.RemoteExternalDataRevisions collect()
			throws RepositoryException, RescheduleRequestedException {
		// Newest items come first, so that duplicate filtering keeps the newest archive per commit
		// and name. Sorting ascending would keep the oldest one instead.
		List<ArtifactStoreItemData> itemsNewestFirst = CollectionUtils.sort(items,
				Comparator.comparingLong(ArtifactStoreItemData::getCreationTimestamp).reversed());

		List<String> unmatchedPaths = new ArrayList<>();

		for (ArtifactStoreItemData item : itemsNewestFirst) {
			// Any item for which no revision resolves, whether filtered out or unresolvable, is
			// collected as unmatched.
			resolveRevision(item).ifPresentOrElse(revision -> insertRevision(item.getFullPath(), revision, item.getContentLength()),
					() -> unmatchedPaths.add(item.getFullPath()));
		}

		if (!unmatchedPaths.isEmpty()) {
			handleUnmatchedPaths(items, remoteRevisions, unmatchedPaths);
		}

		return remoteRevisions;
	}

	/** Resolves the revision for a single item (filtered by validity and duplication, then commit resolver). */
	private Optional<ArtifactStoreRevisionWithType> resolveRevision(ArtifactStoreItemData item)
			throws RepositoryException {
		String fullPath = item.getFullPath();
		if (!pathSuffixMatches(fullPath)) {
			return Optional.empty();
		}
		if (!foreignConnectorIdentifierMatches(fullPath)) {
			return Optional.empty();
		}
		Optional<IArtifactStoreCommitResolver.ResolveRevisionResult> revisionResult = commitResolver.resolveRevision(item);
		if (revisionResult.isEmpty()) {
			return Optional.empty();
		}
		// A branch that fails to extract or is excluded becomes null rather than rejecting the
		// item. The commit is then resolved without a branch.
		String branchName = getBranchName(fullPath).orElse(null);
		IArtifactStoreCommitResolver.ResolveRevisionResult result = revisionResult.get();
		Optional<CommitDescriptor> commit = resolveCommit(fullPath, result.revision(), branchName);
		if (commit.isEmpty()) {
			return Optional.empty();
		}
		// Duplicate checking runs only after a commit is resolved, because names are tracked per
		// commit. It also records the name as a side effect, so a later item with the same name on
		// the same commit is rejected.
		if (isDuplicateInRevision(fullPath, item, commit.get(), knownSimpleNamesByCommit)) {
			return Optional.empty();
		}
		ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision artifactStoreRevision = new ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision(result.revision(),
				commit.get());
		return Optional.of(new ArtifactStoreRevisionWithType(artifactStoreRevision, result.revisionType()));
	}

	private Optional<CommitDescriptor> resolveCommit(String fullPath, String revision, @Nullable String branchName)
			throws RepositoryException {
		Optional<CommitDescriptor> commit = commitResolver.resolveCommit(revision, branchName);
		if (commit.isEmpty()) {
			LOGGER.debug("Full path '{}' -> failed to extract revision and timestamp using resolver '{}'.", fullPath,
					commitResolver.getClass().getSimpleName());
		}
		return commit;
	}

	private void insertRevision(String fullPath, ArtifactStoreRevisionWithType newRevision, long contentLength) {
		CommitDescriptor commit = newRevision.artifactStoreRevision().getCommitDescriptor();
		ArtifactStoreRevisionWithType existing = artifactStoreRevisionByCommit.get(commit);

		if (existing == null) {
			artifactStoreRevisionByCommit.put(commit, newRevision);
			remoteRevisions.insertRevisionAndPath(newRevision.artifactStoreRevision(), fullPath, contentLength);
			logPathInsertion(fullPath, newRevision.artifactStoreRevision(), "inserted as");
			return;
		}

		ArtifactStoreRevisionWithType preferred = selectPreferredRevision(existing, newRevision);
		// The types of already stored and new revisions are compared, and the new revision
		// replaces the stored one only when it has a preferred type and the stored one does not.
		// Paths that were attached earlier move with it through replaceRevision.
		if (preferred != existing) {
			remoteRevisions.replaceRevision(existing.artifactStoreRevision(), preferred.artifactStoreRevision());
			artifactStoreRevisionByCommit.put(commit, preferred);
		}
		// In both cases the path is attached to whichever revision now represents the commit, so
		// no path is dropped when revisions merge.
		remoteRevisions.addPathToRevision(preferred.artifactStoreRevision(), fullPath, contentLength);
		logPathInsertion(fullPath, preferred.artifactStoreRevision(), "merged into");
	}

	private void logPathInsertion(String fullPath, ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision artifactStoreRevision, String action) {
		String description = artifactStoreRevision.getTimestamp() + "@" + artifactStoreRevision.getBranchName() + "/"
				+ artifactStoreRevision.getRevision();
		LOGGER.debug("Full path '{}' {} {}", fullPath, action, description);
	}

	/**
	 * Selects which of two revisions for the same commit should be used. Prefers revisions resolved via explicit
	 * {@link ERevisionType#GIT}, {@link ERevisionType#SVN}, {@link ERevisionType#MULTIPLE} or {@link ERevisionType#OTHER}
	 * revision type over other revision types.
	 */
	private static ArtifactStoreRevisionWithType selectPreferredRevision(ArtifactStoreRevisionWithType existing,
			ArtifactStoreRevisionWithType candidate) {
		// When both revisions are preferred, or neither is, the existing one wins. Since items
		// arrive newest first, that is the newer item.
		if (!PREFERRED_REVISION_TYPES.contains(existing.type()) && PREFERRED_REVISION_TYPES.contains(candidate.type())) {
			return candidate;
		}
		return existing;
	}

	/**
	 * Instructs the given {@link ArchiveIndexBase} about the unmatched paths (so it knows how often a given set of paths
	 * remained unmatched). Then checks whether the retrieval process may need to be re-scheduled so said unmatched paths
	 * can be retried. If so, a RescheduleRequestedException is thrown with a progressive delay to avoid blocking the
	 * retrieval process for a task for too long.
	 * <p>
	 * No re-scheduling is requested once the number of retries or the configured maximum accumulated blocking time is
	 * exceeded.
	 *
	 * @throws RescheduleRequestedException if the change retriever should be run again later
	 */
	private void handleUnmatchedPaths(List<ArtifactStoreItemData> items,
									  ArtifactStoreRepositoryConnectionBase.RemoteExternalDataRevisions remoteRevisions,
									  List<String> unmatchedPaths)
			throws RescheduleRequestedException {
		ArchiveIndexBase archiveIndex = repositoryInfo.getArchiveIndex();
		// The Supplier defers building the joined and truncated string until info logging is
		// enabled. The message is cut at 2000 characters.
		LOGGER.info("Unable to match paths: {}", (Supplier<?>) () -> StringUtils.truncateWithThreeDots(String.join(", ", unmatchedPaths), 2000));

		try {
			// Resolvers that report no need for a reschedule stop here, before anything is
			// registered in the archive index, so no retry counter grows for them.
			if (!commitResolver.mayRequireReschedule()) {
				return;
			}

			// A reschedule is requested only when nothing at all resolved. If even one revision
			// resolved, the unmatched paths are logged and left for a later run.
			if (items.isEmpty() || !remoteRevisions.getRevisions().isEmpty()) {
				return; // no items or at least one revision resolved, hence it is not necessary to re-schedule the change retriever
			}

			// Registration may throw StorageException. That failure is only logged below, and the
			// run then proceeds without a reschedule.
			int retryCount = archiveIndex.registerUnmatchedPaths(unmatchedPaths);
			// Going by the shown arithmetic, retryCount counts the current attempt, starting at 1.
			// Count 1 uses the 10 s delay, and count 8 uses the 2 h delay. Once it reaches 9, no
			// delay is left and the retries stop.
			if (retryCount > UNMATCHED_PATH_RETRY_DELAYS.size()) {
				LOGGER.warn(
						"Exceeded maximum number of retry attempts to match paths. The change retriever will no longer be re-scheduled proactively to pick these up. If the information required to match the paths should appear at a later point (e.g., by integrating additional code repository revisions), then the paths will still be matched at that time (potentially resulting in a rollback).");
				return;
			}

			// the last element of the sub list is the next planned delay
			List<Duration> delayTimeHistoryIncludingNextPlannedDelay = UNMATCHED_PATH_RETRY_DELAYS.subList(0, retryCount);
			long accumulatedDelayTimeInSeconds = delayTimeHistoryIncludingNextPlannedDelay.stream()
					.mapToLong(Duration::toSeconds).sum();
			long allowedMaximumDelayTimeInSeconds = Duration
					.ofMinutes(Objects.requireNonNull(MelnevoSystemProperties.S3_CHANGE_RETRIEVER_MAXIMUM_BLOCK_TIME_MINUTES.getValue())).toSeconds();

			// Rescheduling happens only while the summed delay stays within the configured
			// maximum. With a 60 minute limit (3600 s), count 6 sums to 3420 s and is still
			// allowed, but count 7 sums to 7020 s and is not.
			if (allowedMaximumDelayTimeInSeconds >= accumulatedDelayTimeInSeconds) {
				Duration nextPlannedDelay = delayTimeHistoryIncludingNextPlannedDelay.getLast();
				Instant earliestNextScheduleInstant = DateTimeUtils.now().plus(nextPlannedDelay);
				throw new RescheduleRequestedException(
						"Failed to resolve revisions. This may happen shortly after project import and should be resolved on the next run.",
						earliestNextScheduleInstant);
			} else {
				LOGGER.warn(
						"Exceeded maximum accumulated blocking time for retry attempts to match paths\n(planned: {}s, allowed: {}s).\nThe change retriever will no longer be re-scheduled proactively to pick\nthese up. If the information required to match the paths should appear at\na later point (e.g., by integrating additional code repository revisions),\nthen the paths will still be matched at that time (potentially resulting\nin a rollback).",
						accumulatedDelayTimeInSeconds, allowedMaximumDelayTimeInSeconds);
			}
		} catch (StorageException e) {
			LOGGER.warn("Failed to register unmatched paths", e);
		}
	}

	/**
	 * Returns whether the passed in archive file is a duplicate that should be skipped, i.e. whether an archive with the
	 * same name was already seen for the same commit. As items are processed newest first, the newest archive is kept.
	 * Only applies if duplicate filtering is enabled.
	 */
	private boolean isDuplicateInRevision(String fullPath, ArtifactStoreItemData item, CommitDescriptor commit,
										  SetMap<CommitDescriptor, String> knownSimpleNamesByCommit) throws RepositoryException {
		if (repositoryInfo.isFilterDuplicateArchivesPerRevision()) {
			// SetMap.add returns false when the name is already recorded for this commit. That
			// return value is how the duplicate is detected.
			if (!knownSimpleNamesByCommit.add(commit, determineNameForDuplicationFiltering(item))) {
				LOGGER.debug("Full path '{}' was discarded due to newer archive for {}/{}",
						fullPath, commit, determineNameForDuplicationFiltering(item));
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if the connector identifier in the string matches the connector identifier set in this revision
	 * interpretation. If no repository can be determined from the path it will always match.
	 */
	private boolean foreignConnectorIdentifierMatches(String fullPath) throws RepositoryException {
		Optional<String> repository = repositoryInfo.determineRepository(fullPath);
		// An empty result from determineRepository counts as a match, so only paths naming a
		// different connector are rejected.
		if (!repository.isEmpty() && !repository.get().equals(repositoryInfo.getForeignConnectorIdentifier())) {
			LOGGER.debug(
					"Full path '{}' -> connector identifier {} did not match connector identifier for revision interpretation {}.",
					fullPath, repository.get(), repositoryInfo.getForeignConnectorIdentifier());
			return false;
		}
		return true;
	}

	/**
	 * Filter out all paths that do not match the configured path suffix of the revision interpretation (that is, if one
	 * is configured).
	 */
	private boolean pathSuffixMatches(String fullPath) {
		// Without a configured suffix every path passes this check.
		if (repositoryInfo.hasPathSuffix() && !fullPath.endsWith(repositoryInfo.getPathSuffix())) {
			LOGGER.debug("Full path '{}' did not match configured path suffix {}, hence ignored",
					fullPath, repositoryInfo.getPathSuffix());
			return false;
		}
		return true;
	}

	/**
	 * Returns the name to be used for duplication filtering.
	 * <p>
	 * This is based on the name, prefixed by file prefix for disambiguation.
	 */
	private String determineNameForDuplicationFiltering(ArtifactStoreItemData item) throws RepositoryException {
		// The prefix keeps archives with the same name under different prefixes apart. Items
		// without a prefix share the "#NONE#" bucket.
		return repositoryInfo.determineFilePrefix(item.getFullPath()).orElse("#NONE#") + ":" +
				item.name;
	}

	private Optional<String> getBranchName(String fullPath) throws RepositoryException {
		String branchName;
		try {
			branchName = repositoryInfo.determineBranchName(fullPath, defaultBranchName);
		} catch (ExtractionFailedException e) {
			LOGGER.atDebug().withThrowable(e).log("Failed to determine branch for {}. Continuing without branch.",
					fullPath);
			return Optional.empty();
		}

		if (!isBranchIncluded.test(branchName)) {
			LOGGER.debug("Failed to determine branch for {}: Branch name {} is not included.",
					fullPath, branchName);
			return Optional.empty();
		}

		return Optional.of(branchName);
	}
}
