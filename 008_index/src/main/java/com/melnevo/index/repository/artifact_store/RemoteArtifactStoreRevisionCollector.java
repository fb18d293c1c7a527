package com.melnevo.index.repository.artifact_store;

import com.melnevo.core.analysis.trigger.ArtifactPathsByRevision;
import com.melnevo.index.repository.artifact_store.revision_interpretation.ERevisionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Collects/groups polled {@link ArtifactStoreItemData items} into {@link ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision ArtifactStoreRevisions}, constructs a
 * {@link ArtifactStoreRepositoryConnectionBase.RemoteExternalDataRevisions}.
 */
class RemoteArtifactStoreRevisionCollector<T extends ArtifactStoreRepositoryInfoBase> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The number of warnings to show before silencing deferral warnings for a path.
	 */
	private static final int WARNING_SUPPRESSION_THRESHOLD = 3;

	/**
	 * When deduplicating different entries for one commit, we prefer revisions determined via these revision types
	 * over revisions determined via any other type.
	 */
	private static final Set<ERevisionType> PREFERRED_REVISION_TYPES = Set.of(ERevisionType.GIT, ERevisionType.SVN,
			ERevisionType.MULTIPLE, ERevisionType.OTHER);

	private final SetMap<CommitDescriptor, String> knownSimpleNamesByCommit = new SetMap<>();
	private final ArtifactStoreRepositoryConnectionBase.RemoteExternalDataRevisions remoteRevisions = new ArtifactStoreRepositoryConnectionBase.RemoteExternalDataRevisions();
	private final ArtifactPathsByRevision knownArtifactPathsByRevision = new ArtifactPathsByRevision();
	private final List<DeferredArtifact> deferredArtifacts = new ArrayList<>();
	private final Map<CommitDescriptor, ArtifactStoreRevisionWithType> artifactStoreRevisionByCommit = new HashMap<>();

	private final T repositoryInfo;
	private final IArtifactStoreCommitResolver commitResolver;
	private final Collection<ArtifactStoreItemData> items;
	private final String defaultBranchName;
	private final Predicate<String> isBranchIncluded;
	/**
	 * Warning counts from the previous run, used to suppress repeated deferral warnings. Only items
	 * that have been deferred at least once are included. Other items get a count of 0, whose deferral is only
	 * logged at debug level.
	 */
	private final Map<String, Integer> previousWarningCounts;

	/**
	 * Associates an {@link ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision} with the revision type it was determined via.
	 */
	private record ArtifactStoreRevisionWithType(ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision artifactStoreRevision,
												 ERevisionType type) {
	}

	private RemoteArtifactStoreRevisionCollector(T repositoryInfo, IArtifactStoreCommitResolver commitResolver,
												 Collection<ArtifactStoreItemData> items, String defaultBranchName,
												 Predicate<String> isBranchIncluded,
												 Map<String, Integer> previousWarningCounts) {
		this.repositoryInfo = repositoryInfo;
		this.commitResolver = commitResolver;
		this.items = items;
		this.defaultBranchName = defaultBranchName;
		this.isBranchIncluded = isBranchIncluded;
		this.previousWarningCounts = previousWarningCounts;
	}

	/**
	 * Iterates over the (by creation time, latest to earliest) sorted data items from the polled storage and groups
	 * them into revisions, resolving revisions and commits via the given commit resolver. Items whose commit is not
	 * available yet are deferred.
	 */
	public static <T extends ArtifactStoreRepositoryInfoBase> RevisionCollectionResult collectRevisions(
			T repositoryInfo,
			IArtifactStoreCommitResolver commitResolver, Collection<ArtifactStoreItemData> items,
			String defaultBranchName, Predicate<String> isBranchIncluded,
			Map<String, Integer> previousWarningCounts) throws RepositoryException {
		return new RemoteArtifactStoreRevisionCollector<>(repositoryInfo, commitResolver, items, defaultBranchName, isBranchIncluded, previousWarningCounts).collect();
	}

	private RevisionCollectionResult collect() throws RepositoryException {
		// Newest items are processed first, so with duplicate filtering on, the first archive seen
		// for a commit and simple name wins and older ones are discarded as duplicates.
		List<ArtifactStoreItemData> itemsNewestFirst =
				CollectionUtils.sort(items, Comparator.comparingLong(ArtifactStoreItemData::getCreationTimestamp)
						.reversed());

		for (ArtifactStoreItemData item : itemsNewestFirst) {
			classifyAndProcessItem(item);
		}

		return new RevisionCollectionResult(remoteRevisions, deferredArtifacts, knownArtifactPathsByRevision);
	}

	private void classifyAndProcessItem(ArtifactStoreItemData item) throws RepositoryException {
		String fullPath = item.getFullPath();

		if (!pathSuffixMatches(fullPath)) {
			return;
		}

		if (!foreignConnectorIdentifierMatches(fullPath)) {
			return;
		}

		// An empty result means no revision could be read from the item; it is skipped silently
		// with no deferral.
		Optional<IArtifactStoreCommitResolver.ResolveRevisionResult> revisionResult = commitResolver.resolveRevision(item);
		if (revisionResult.isEmpty()) {
			return;
		}
		IArtifactStoreCommitResolver.ResolveRevisionResult result = revisionResult.get();
		// The path is recorded before commit resolution, so the index also holds paths that are
		// later deferred, dropped as unresolvable or discarded as duplicates.
		knownArtifactPathsByRevision.add(result.revision(), fullPath);

		Optional<CommitResolutionResult> resolutionResult = tryResolveCommit(result.revision(), fullPath);
		if (resolutionResult.isEmpty()) {
			return;
		}

		switch (resolutionResult.get()) {
			case CommitResolutionResult.ContentReady ready -> {
				CommitDescriptor commit = ready.commit();
				// The duplicate check runs only for content-ready commits. Deferred items
				// therefore do not reserve their simple name for the commit.
				if (isDuplicateInRevision(fullPath, item, commit)) {
					return;
				}
				ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision artifactStoreRevision =
						new ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision(result.revision(), commit);
				ArtifactStoreRevisionWithType revisionWithType = new ArtifactStoreRevisionWithType(
						artifactStoreRevision, result.revisionType());
				insertRevision(fullPath, revisionWithType, item.getContentLength());
			}
			case CommitResolutionResult.ContentPending ignored -> {
				deferItem(item, fullPath, result.revision(), "commit not yet processed");
			}
			case CommitResolutionResult.NotYetAvailable notYetAvailable -> {
				deferItem(item, fullPath, result.revision(), notYetAvailable.reason());
			}
			case CommitResolutionResult.Unresolvable unresolvable -> {
				LOGGER.warn("Dropping item '{}' (revision '{}'): {}", fullPath, result.revision(), unresolvable.reason());
			}
		}
	}

	private void deferItem(ArtifactStoreItemData item, String fullPath, String revision, String reason) {
		int warningCount = nextWarningCount(fullPath);
		logDeferral(fullPath, reason, warningCount);
		deferredArtifacts.add(new DeferredArtifact(item, revision, warningCount));
	}

	private Optional<CommitResolutionResult> tryResolveCommit(String revision, String fullPath)
			throws RepositoryException {
		String branchName = getBranchName(fullPath).orElse(null);
		try {
			// A null branch means the commit is resolved without a branch, either because
			// extraction failed or because the branch was excluded.
			return Optional.of(commitResolver.resolveCommit(revision, branchName));
		} catch (RepositoryException e) {
			// A resolver failure drops only this item and does not abort collection of the
			// remaining items.
			LOGGER.warn("Failed to resolve commit for '{}' (revision '{}'). Dropping item.", fullPath, revision, e);
			return Optional.empty();
		}
	}

	private int nextWarningCount(String fullPath) {
		// Paths absent from the previous counts start at 0, so a first deferral is logged at debug
		// only; a path deferred once before gets 1, and so on. The returned count is carried in
		// the DeferredArtifact for the next poll.
		return previousWarningCounts.getOrDefault(fullPath, -1) + 1;
	}

	private static void logDeferral(String fullPath, String reason, int warningCount) {
		// Counts 1 and 2 warn, count 3 warns once with a suppression notice, and counts above 3
		// log nothing at all.
		if (warningCount == 0) {
			LOGGER.debug("Full path '{}' -> deferred: {}", fullPath, reason);
		} else if (warningCount < WARNING_SUPPRESSION_THRESHOLD) {
			LOGGER.warn("Full path '{}' -> deferred: {}", fullPath, reason);
		} else if (warningCount == WARNING_SUPPRESSION_THRESHOLD) {
			LOGGER.warn("Full path '{}' -> deferred: {}."
					+ " Further deferral warnings for this path will be suppressed.", fullPath, reason);
		}
	}

	/**
	 * Inserts the given artifact store revision, deduplicating against revisions previously inserted for the same
	 * commit. If no revision for the same commit was inserted yet, a new revision is inserted and added to
	 * {@link #remoteRevisions}. If a revision for the same commit exists, the preferred of both revisions is kept in
	 * {@link #remoteRevisions} and the given path is added to it.
	 *
	 * @param newRevision the artifact store revision to insert
	 */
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
		// Identity comparison suffices because selectPreferredRevision always returns one of its
		// two arguments. The map and remoteRevisions are only updated when the candidate displaces
		// the existing entry.
		if (preferred != existing) {
			remoteRevisions.replaceRevision(existing.artifactStoreRevision(), preferred.artifactStoreRevision());
			artifactStoreRevisionByCommit.put(commit, preferred);
		}
		// The path is always added to whichever revision ends up preferred, so no path of the
		// commit is lost when revisions are merged.
		remoteRevisions.addPathToRevision(preferred.artifactStoreRevision(), fullPath, contentLength);
		logPathInsertion(fullPath, preferred.artifactStoreRevision(), "merged into");
	}

	private static void logPathInsertion(String fullPath,
										 ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision artifactStoreRevision, String action) {
		String description = artifactStoreRevision.getTimestamp() + "@" + artifactStoreRevision.getBranchName() + "/"
				+ artifactStoreRevision.getRevision();
		LOGGER.debug("Full path '{}' {} {}", fullPath, action, description);
	}

	/**
	 * Select the preferred {@link ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision} from two revisions for
	 * the same {@link CommitDescriptor}, based on {@link #PREFERRED_REVISION_TYPES}.
	 */
	private static ArtifactStoreRevisionWithType selectPreferredRevision(
			ArtifactStoreRevisionWithType existing, ArtifactStoreRevisionWithType candidate) {
		// The candidate only wins when it upgrades from a non-preferred to a preferred type. On a
		// tie, the earlier inserted revision, which belongs to the newer item, is kept.
		if (!PREFERRED_REVISION_TYPES.contains(existing.type())
					&& PREFERRED_REVISION_TYPES.contains(candidate.type())) {
			return candidate;
		}
		return existing;
	}

	/**
	 * Determines whether the given full path corresponds to a duplicate entry for the same commit. Returns true if the
	 * simple name of the given item was found before for the same commit. If duplicate filtering is not enabled,
	 * this method always returns false.
	 */
	private boolean isDuplicateInRevision(String fullPath, ArtifactStoreItemData item,
										  CommitDescriptor commit) throws RepositoryException {
		String duplicationName = determineNameForDuplicationFiltering(item);

		// The name is added to the set only when filtering is enabled, because the short-circuit
		// skips the add otherwise.
		if (repositoryInfo.isFilterDuplicateArchivesPerRevision()
					&& !knownSimpleNamesByCommit.add(commit, duplicationName)) {
			LOGGER.debug("Full path '{}' was discarded due to newer archive for {}/{}", fullPath, commit,
					duplicationName);
			return true;
		}

		return false;
	}

	private boolean foreignConnectorIdentifierMatches(String fullPath) throws RepositoryException {
		Optional<String> repository = repositoryInfo.determineRepository(fullPath);
		// A path from which no repository can be determined is accepted; only an explicit mismatch
		// excludes it.
		if (!repository.isEmpty() && !repository.get().equals(repositoryInfo.getForeignConnectorIdentifier())) {
			LOGGER.debug(
					"Full path '{}' -> connector identifier {} did not match connector identifier for revision interpretation {}.",
					fullPath, repository.get(), repositoryInfo.getForeignConnectorIdentifier());
			return false;
		}
		return true;
	}

	private boolean pathSuffixMatches(String fullPath) {
		if (repositoryInfo.hasPathSuffix() && !fullPath.endsWith(repositoryInfo.getPathSuffix())) {
			LOGGER.debug("Full path '{}' did not match configured path suffix {}, hence ignored", fullPath,
					repositoryInfo.getPathSuffix());
			return false;
		}
		return true;
	}

	/**
	 * Gets a name for duplication filtering, combining file prefix and base name.
	 */
	private String determineNameForDuplicationFiltering(ArtifactStoreItemData item) throws RepositoryException {
		// Items without a file prefix share the "#NONE#" prefix, so they are deduplicated by base
		// name alone within a commit.
		return repositoryInfo.determineFilePrefix(item.getFullPath())
				.orElse("#NONE#") + ":" + item.name;
	}

	/**
	 * Determines the branch for the item's full path. If the branch cannot be determined or it is excluded by the
	 * configured include/exclude patterns, {@link Optional#empty()} is returned and the commit is resolved without a
	 * branch.
	 */
	private Optional<String> getBranchName(String fullPath) throws RepositoryException {
		String branchName;
		try {
			branchName = repositoryInfo.determineBranchName(fullPath, defaultBranchName);
		} catch (ExtractionFailedException e) {
			LOGGER.atDebug()
					.withThrowable(e)
					.log("Failed to determine branch for {}. Continuing without branch.", fullPath);
			return Optional.empty();
		}
		if (!isBranchIncluded.test(branchName)) {
			LOGGER.debug("Branch '{}' excluded for path '{}' via include/exclude patterns.", branchName, fullPath);
			return Optional.empty();
		}
		return Optional.of(branchName);
	}
}
