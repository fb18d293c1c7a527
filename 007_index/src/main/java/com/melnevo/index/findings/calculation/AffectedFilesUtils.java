package com.melnevo.index.findings.calculation;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.CommitResolver;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.index.issues.PathIssueIndex;
import com.melnevo.index.repository.ECommitType;
import com.melnevo.index.repository.FirstLastCommit;
import com.melnevo.index.repository.RepositoryCommitIssueMappingIndex;
import com.melnevo.index.repository.RepositoryLogFileEntry;
import com.melnevo.index.repository.RepositoryLogFileHistoryEntry;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.RepositoryLogFileUtils;
import com.melnevo.index.repository.history.EChangeEntryOrigin;
import com.melnevo.index.repository.history.EElementHistoryChangeType;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import com.melnevo.index.resource.ContainerIndex;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;

/** Helper functions to extract information about files changed between commits. */
public class AffectedFilesUtils {

	/**
	 * Lower index means higher priority. aggregateLogFileEntryChangeType keeps the predecessor's
	 * type when the current entry's index is not lower, so on a tie or a later-listed type the
	 * earlier change type survives. Reordering this list changes which type the aggregated entry
	 * reports.
	 */
	private static final List<EElementHistoryChangeType> CHANGE_TYPE_ORDER = List.of(
			EElementHistoryChangeType.DELETE, // deletes always win
			EElementHistoryChangeType.ADD, // ADD overrides COPY and MOVE
			EElementHistoryChangeType.COPY,
			EElementHistoryChangeType.MOVE,
			EElementHistoryChangeType.EDIT,
			EElementHistoryChangeType.EXTERNAL_ANALYSIS_UPLOAD // Commit always wins
	);

	/**
	 * Returns information about which files were affected (added, edited, deleted, ...) in the given list of
	 * {@code commitDescriptors}.
	 */
	public static List<TokenElementChurnWithOriginInfo> getAffectedFiles(
			ProjectStorageSystem projectStorageSystem,
			List<CommitDescriptor> commitDescriptors,
			@Nullable ECommitType commitType
	) throws StorageException {
		RepositoryLogFileIndex repositoryLogFileIndex =
				projectStorageSystem.openProjectIndex(RepositoryLogFileIndex.class, null);

		List<TokenElementChurnWithOriginInfo> result = new ArrayList<>();

		// group the log file entries by commits, this allows reading the element history once per commit.
		ListMap<CommitDescriptor, RepositoryLogFileEntry> entriesByCommit = new ListMap<>();
		// A null commitType keeps entries of every commit type.
		repositoryLogFileIndex.getEntriesByCommits(commitDescriptors).stream()
				.filter(entry -> commitType == null || entry.getCommitType() == commitType)
				.forEach(entry -> entriesByCommit.add(entry.getCommit(), entry));

		// Each commit opens its own element history index because the index is read at that
		// commit.
		for (CommitDescriptor commit : entriesByCommit.getKeys()) {
			List<RepositoryLogFileEntry> entries = entriesByCommit.getCollection(commit);

			// IMPORTANT: element history indices are dependent on their commit information because
			// they will not contain information about deleted elements.
			// We need it for any sort of mapping from path to hash, since hashes of deleted files
			// are not readable by normal means.
			ElementHistoryIndex historyIndex =
					projectStorageSystem.openProjectIndex(ElementHistoryIndex.class, HistoryAccessOption.readCommit(commit));

			// The per-commit results are concatenated here and deduplicated per path only by
			// aggregateChurnEntries.
			result.addAll(convertAll(RepositoryLogFileUtils.augmentWithHistoryInformation(entries, historyIndex)));
		}

		// IMPORTANT: We need to aggregate the result in order to deal correctly with cases in which
		// a logFileHistoryEntry has changeType x and logFileHistoryEntry_(timestamp-i) has changeType y.
		// Those could be e.g. ADD (a.java) -> MOVE (b.java -> a.java) or similar.
		return aggregateChurnEntries(result);
	}

	/** Similar to {@link #getAffectedFiles} but filters for commits that changed any code (rather any file). */
	public static List<TokenElementChurnWithOriginInfo> getAffectedCodeFiles(
			ProjectStorageSystem projectStorageSystem,
			List<CommitDescriptor> commitDescriptors
	) throws StorageException {
		return getAffectedFiles(projectStorageSystem, commitDescriptors, ECommitType.CODE_COMMIT);
	}

	/**
	 * Returns all files that were changed by a given issue.
	 */
	public static List<TokenElementChurnWithOriginInfo> getAffectedFilesForIssue(
			MelnevoIssueId issueId, ProjectStorageSystem projectStorageSystem
	) throws StorageException {
		RepositoryCommitIssueMappingIndex commitMappingIndex =
				projectStorageSystem.openProjectIndex(RepositoryCommitIssueMappingIndex.class, null);
		Optional<FirstLastCommit> firstAndLastCommitForIssue = commitMappingIndex.getFirstAndLastCommitForIssue(issueId);
		// An issue with no mapped commits yields an empty list without opening further indices.
		if (firstAndLastCommitForIssue.isEmpty()) {
			return Collections.emptyList();
		}
		CommitDescriptor startCommit = firstAndLastCommitForIssue.get().firstCommit;
		CommitDescriptor endCommit = firstAndLastCommitForIssue.get().lastCommit;

		CommitDescriptorIndex commitIndex = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null);
		// Subtracting 1 from the start timestamp makes the start commit itself part of the
		// history.
		List<ParentedCommitDescriptor> commitsInTimeRange = commitIndex.getCommitHistoryWithFirstParentCommits(
				endCommit, startCommit.getTimestamp() - 1
		);
		List<CommitDescriptor> commitsForIssue = commitMappingIndex.getCommitsForIssue(issueId);

		// The delta between start and end can only be used when every issue commit lies on the
		// first-parent history up to the end commit. Otherwise each commit is evaluated on its
		// own.
		if (AffectedFilesUtils.commitsAreConnected(commitsInTimeRange, commitsForIssue)) {
			return deriveAffectedFilesFromDelta(
					projectStorageSystem, commitIndex, startCommit, endCommit, commitsInTimeRange, issueId
			);
		}

		// This fallback path only counts code commits, because it goes through
		// getAffectedCodeFiles.
		return deriveAffectedFilesFromCommits(projectStorageSystem, commitsForIssue);
	}

	private static List<TokenElementChurnWithOriginInfo> deriveAffectedFilesFromDelta(
			ProjectStorageSystem projectStorageSystem,
			CommitDescriptorIndex commitIndex,
			CommitDescriptor startCommit,
			CommitDescriptor endCommit,
			List<ParentedCommitDescriptor> commitsInTimeRange,
			MelnevoIssueId issueId
	) throws StorageException {
		PathIssueIndex pathIssueIndexAtEnd =
				projectStorageSystem.openProjectIndex(PathIssueIndex.class, HistoryAccessOption.readCommit(endCommit));
		List<String> referencedPaths = pathIssueIndexAtEnd.getReferencedPaths(issueId);

		// Hashes are read at the parent of the start commit, so that changes made by the start
		// commit count toward the delta.
		CommitDescriptor parentOfStartCommit =
				UnresolvedCommitDescriptorUtils.resolveParent(startCommit, commitIndex);

		Map<String, String> startPathToContentHash =
				getUniformPathToHashMapping(projectStorageSystem, referencedPaths, parentOfStartCommit);
		Map<String, String> endPathToContentHash =
				getUniformPathToHashMapping(projectStorageSystem, referencedPaths, endCommit);

		return AffectedFileDeltaCalculator.calculateTokenElementChurnWithOriginInfo(
				projectStorageSystem, startPathToContentHash, endPathToContentHash, startCommit, endCommit
				, commitsInTimeRange, EChangeEntryOrigin.REPOSITORY_COMMIT
		);
	}

	private static List<TokenElementChurnWithOriginInfo> deriveAffectedFilesFromCommits(
			ProjectStorageSystem projectStorageSystem,
			List<CommitDescriptor> commitsForIssue
	) throws StorageException {
		// Merge commits are dropped so that changes merged in from other branches are not
		// attributed to the issue.
		commitsForIssue = CollectionUtils.filterWithException(
				commitsForIssue,
				commit -> !isMergeCommit(commit, projectStorageSystem)
		);
		return getAffectedCodeFiles(projectStorageSystem, commitsForIssue);
	}

	private static boolean commitsAreConnected(List<ParentedCommitDescriptor> commitsBetweenStartAndEnd,
											   List<CommitDescriptor> commitsForIssue) {
		Set<CommitDescriptor> commitDescriptorsBetweenStartAndEnd = new HashSet<>();
		for (ParentedCommitDescriptor commitBetweenStartAndEnd : commitsBetweenStartAndEnd) {
			// Each entry is converted to a plain CommitDescriptor so that contains() compares
			// against the issue's descriptors.
			commitDescriptorsBetweenStartAndEnd.add(new CommitDescriptor(commitBetweenStartAndEnd));
		}

		// An empty issue commit list counts as connected.
		for (CommitDescriptor commitFromIssue : commitsForIssue) {
			if (!commitDescriptorsBetweenStartAndEnd.contains(commitFromIssue)) {
				return false;
			}
		}
		return true;
	}

	private static Map<String, String> getUniformPathToHashMapping(
			ProjectStorageSystem projectStorageSystem, @Nullable List<String> uniformFilePaths, CommitDescriptor commit
	) throws StorageException {
		// A null or empty path list returns an empty map without opening the container index.
		if (uniformFilePaths == null || uniformFilePaths.isEmpty()) {
			return Collections.emptyMap();
		}

		ContainerIndex containerIndex = projectStorageSystem.openProjectIndex(
				ContainerIndex.class,
				"dir",
				HistoryAccessOption.readCommit(commit)
		);
		Map<String, String> uniformPathToHashMapping = new HashMap<>();
		for (String uniformPath : uniformFilePaths) {
			String hash = AffectedFileDeltaCalculator.getHashFromParentContainer(uniformPath, containerIndex, commit);
			// Paths with no hash at this commit are left out of the map, so they are absent rather
			// than mapped to null.
			if (hash != null) {
				uniformPathToHashMapping.put(uniformPath, hash);
			}
		}
		return uniformPathToHashMapping;
	}

	private static List<TokenElementChurnWithOriginInfo> convertAll(List<RepositoryLogFileHistoryEntry> entries) {
		return CollectionUtils.map(entries, entry -> {
			CommitDescriptor commitToOpenAt = entry.getCommit();
			// A deleted file only exists up to the commit before the delete, so the file is opened
			// one timestamp earlier. The original commit is still kept as the second argument.
			if (entry.getChangeType() == EElementHistoryChangeType.DELETE) {
				// Decrementing the timestamp by one here is important because one commit *before* a delete
				// the file does still exist. If we open it at the commit where it was deleted, it does not.
				commitToOpenAt = commitToOpenAt.cloneWithDecrementedTimestamp();
			}

			return new TokenElementChurnWithOriginInfo(commitToOpenAt, entry.getCommit(), entry);
		});
	}

	/**
	 * Aggregates a collection of {@link TokenElementChurnWithOriginInfo} which may contain multiple changes
	 * to the same file. We employ the changeType hierarchy specified in
	 * {@link AffectedFilesUtils#CHANGE_TYPE_ORDER}.
	 *
	 * Example: If we find entries a.java [EDIT] and a.java [DELETE], we create entry a.java [DELETE].
	 */
	public static List<TokenElementChurnWithOriginInfo> aggregateChurnEntries(
			Collection<TokenElementChurnWithOriginInfo> logFileEntries
	) {
		Map<String, TokenElementChurnWithOriginInfo> aggregatedEntriesByPath = new HashMap<>();
		// Entries are replayed in timestamp order so that each change sees the aggregate of all
		// earlier changes to the same path.
		for (TokenElementChurnWithOriginInfo entry : CollectionUtils.sort(
				logFileEntries, TokenElementChurnWithOriginInfo.TIMESTAMP_COMPARATOR
		)) {
			String predecessorPath = entry.getUniformPath();
			// For ORIGIN_CHANGE types the earlier state of the file sits under the origin path, so
			// the predecessor lookup goes there instead of the current path.
			if (EElementHistoryChangeType.ORIGIN_CHANGE.contains(entry.getChangeType())) {
				predecessorPath = entry.getOriginPath();
			}

			TokenElementChurnWithOriginInfo predecessorInfo = aggregatedEntriesByPath.get(predecessorPath);
			if (predecessorInfo == null) {
				aggregatedEntriesByPath.put(entry.getUniformPath(), entry);
				continue;
			}

			// A file that first appears in the range (ADD, COPY or MOVE) and is then deleted
			// leaves no net change, so its entry is dropped rather than kept as DELETE.
			if (
					entry.getChangeType() == EElementHistoryChangeType.DELETE && EnumSet.of(
							EElementHistoryChangeType.ADD,
							EElementHistoryChangeType.COPY,
							EElementHistoryChangeType.MOVE
					).contains(predecessorInfo.getChangeType())
			) {
				aggregatedEntriesByPath.remove(entry.getUniformPath());
				continue;
			}

			TokenElementChurnWithOriginInfo aggregatedInfo = aggregateLogFileEntryChangeType(entry, predecessorInfo);
			// A MOVE keys the aggregate under the new path. The entry kept under the origin path
			// would otherwise be reported as a second, stale file.
			if (entry.getChangeType() == EElementHistoryChangeType.MOVE) {
				// Delete the origin file info since it is no longer valid.
				// Otherwise, it could lead to incorrect results.
				aggregatedEntriesByPath.remove(entry.getOriginPath());
			}

			aggregatedEntriesByPath.put(entry.getUniformPath(), aggregatedInfo);
		}

		// The result is sorted by path, so the order does not depend on HashMap iteration.
		return CollectionUtils.sort(aggregatedEntriesByPath.values(), TokenElementChurnWithOriginInfo.PATH_COMPARATOR);
	}

	private static TokenElementChurnWithOriginInfo aggregateLogFileEntryChangeType(
			TokenElementChurnWithOriginInfo currentEntry, TokenElementChurnWithOriginInfo predecessorEntry
	) {
		EElementHistoryChangeType currentAggregatedChangeType = currentEntry.getChangeType();
		EElementHistoryChangeType predecessorChangeType = predecessorEntry.getChangeType();

		// The check is true when the current type is the same as, or less decisive than, the
		// predecessor's. In that case the predecessor's type, origin and introduction commit carry
		// over. Example: EDIT (index 4) after ADD (index 1) stays ADD.
		boolean shouldOverwriteTypeCode =
				CHANGE_TYPE_ORDER.indexOf(currentAggregatedChangeType) >= CHANGE_TYPE_ORDER.indexOf(predecessorChangeType);
		if (shouldOverwriteTypeCode) {
			// The MOVE ... EDIT pattern appears when a file is moved and changed within the same commit:
			// [ MOVE a.java -> b.java; edit line xyz in b.java ]
			// In the commit history, we would see the following pattern
			// b.java MOVE a.java
			// b.java EDIT
			//
			// In this case, we should not take on the originPath that the later EDIT entry carries.
			if (
					predecessorChangeType == EElementHistoryChangeType.MOVE && currentEntry.getUniformPath().equals(
							predecessorEntry.getOriginPath()
					)
			) {
				return new TokenElementChurnWithOriginInfo(
						currentEntry.getCommit(),
						currentEntry.getLatestCommitWithFilePresent(),
						predecessorEntry.getIntroductionCommit(),
						currentEntry.getUniformPath(),
						EElementHistoryChangeType.EDIT,
						currentEntry.getChangeEntryOrigin(),
						null,
						null
				);
			} else {
				return new TokenElementChurnWithOriginInfo(
						currentEntry.getCommit(),
						currentEntry.getLatestCommitWithFilePresent(),
						predecessorEntry.getIntroductionCommit(),
						currentEntry.getUniformPath(),
						predecessorChangeType,
						currentEntry.getChangeEntryOrigin(),
						predecessorEntry.getOriginPath(),
						predecessorEntry.getOriginCommit()
				);
			}
		} else {
			// The current type outranks the predecessor, for example DELETE after EDIT, so the
			// current entry replaces it unchanged.
			return currentEntry;
		}
	}

	private static boolean isMergeCommit(CommitDescriptor commit, ProjectStorageSystem storageSystem)
			throws StorageException {
		// the commit descriptor might be an artificial (unresolved) commit, so we need to resolve it
		// before determining if it is a merge commit or not (the determination relies on the parent information
		// from the commit history index).
		Optional<ParentedCommitDescriptor> parentedCommitDescriptorOptional = new CommitResolver().getFirstActualCommitBeforeOrAt
				(commit, storageSystem);
		// A commit that cannot be resolved to an actual commit is treated as not a merge, and so
		// it is kept.
		return parentedCommitDescriptorOptional.isPresent() && parentedCommitDescriptorOptional.get().isMergeCommit();
	}

}
