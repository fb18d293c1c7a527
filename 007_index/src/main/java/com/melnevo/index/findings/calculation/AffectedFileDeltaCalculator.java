package com.melnevo.index.findings.calculation;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.index.repository.history.EChangeEntryOrigin;
import com.melnevo.index.repository.history.EElementHistoryChangeType;
import com.melnevo.index.repository.history.ElementHistoryEntry;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import com.melnevo.index.resource.ContainerIndex;
import com.melnevo.index.resource.ContainerInfo;
import com.melnevo.index.resource.ResourceServiceUtils;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Provides methods to find all affected files in given time range and their change types */
public class AffectedFileDeltaCalculator {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Finds the token element churn between {@code start} and {@code end} by traversing the MelnevoProject's store, starting at
	 * {@code end} going back until the timestamp of {@code start}. It considers the project's complete history between the two commits.
	 * <p>
	 * <b>NOTE: this method can take some time, depending on the size of the relevant commit's contents, if
	 * you are trying to call it multiple times while traversing the history, use
	 * {@link #calculateTokenElementChurnWithOriginInfo(ProjectStorageSystem, Map, Map, CommitDescriptor, CommitDescriptor, List, EChangeEntryOrigin)}
	 * instead.</b>
	 * <p>
	 * This method returns the latest created TokenElementChurnWithOriginInfo for a token element if it changed multiple times between the commits. This means for a
	 * deleted token element, the last used name is returned instead of the first one. For a moved or copied/added token element the last used path is
	 * returned instead of the one at start time.
	 *
	 * @param uniformPath
	 * 		a directory or file at which only token elements under the given path (or the file) are considered
	 * @param start
	 * 		the start commit
	 * @param end
	 * 		the end commit
	 * @throws StorageException
	 * 		iff loading the project's indices at the given commit fails
	 */
	public static @NonNull List<TokenElementChurnWithOriginInfo> calculateTokenElementChurnWithOriginInfo(
			UniformPath uniformPath, CommitDescriptor start, CommitDescriptor end, EChangeEntryOrigin modifiedChangeOrigin,
			ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		// Both snapshots are read under the same path so that added, removed and edited paths can
		// be derived by comparing their key sets.
		Map<String, String> startPathToContentHash = getUniformPathToHashMapping(projectStorageSystem, uniformPath, start);
		Map<String, String> endPathToContentHash = getUniformPathToHashMapping(projectStorageSystem, uniformPath, end);

		return calculateTokenElementChurnWithOriginInfo(projectStorageSystem, startPathToContentHash, endPathToContentHash,
				start, end, modifiedChangeOrigin);
	}

	/**
	 * See {@link #calculateTokenElementChurnWithOriginInfo(UniformPath, CommitDescriptor, CommitDescriptor, EChangeEntryOrigin, ProjectStorageSystem)}, but will perform retrieval of complete
	 * commit history prior to calling
	 * {@link #calculateTokenElementChurnWithOriginInfo(ProjectStorageSystem, Map, Map, CommitDescriptor, CommitDescriptor, List, EChangeEntryOrigin)}.
	 */
	public static @NonNull List<TokenElementChurnWithOriginInfo> calculateTokenElementChurnWithOriginInfo(
			ProjectStorageSystem projectStorageSystem, Map<String, String> startPathToContentHash,
			Map<String, String> endPathToContentHash, CommitDescriptor startCommit, CommitDescriptor endCommit,
			EChangeEntryOrigin modifiedChangeOrigin)
			throws StorageException {
		CommitDescriptorIndex commitIndex = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null);
		// The end commit may not be an actual commit, so the history walk starts from the nearest
		// real commit at or before it, bounded by the start timestamp; with none in range the
		// churn is empty.
		Optional<CommitDescriptor> actualEnd = commitIndex.getFirstActualCommitBeforeOrAt(endCommit,
				startCommit.getTimestamp());
		if (actualEnd.isEmpty()) {
			return new ArrayList<>();
		}

		// Only first-parent history within the time range is walked, so changes made only on
		// merged side branches are seen through the merge commit.
		List<ParentedCommitDescriptor> commitsInTimeRange =
				commitIndex.getCommitHistoryWithFirstParentCommits(actualEnd.get(), startCommit.getTimestamp());

		return calculateTokenElementChurnWithOriginInfo(projectStorageSystem, startPathToContentHash, endPathToContentHash,
				startCommit, endCommit, commitsInTimeRange, modifiedChangeOrigin);
	}

	/**
	 * Finds the token element churn between {@code startCommit} and {@code endCommit} using the given {@code commitsInTimeRange}. Returns a
	 * sorted list of {@link TokenElementChurnWithOriginInfo}s.
	 * <p>
	 * This method returns the latest created TokenElementChurnWithOriginInfo for a token element if it changed multiple times between the commits. This means for a
	 * deleted token element, the last used name is returned instead of the first one. For a moved or copied/added token element the last used path is
	 * returned instead of the one at start time
	 *
	 * @param startCommit
	 * 		the start commit
	 * @param endCommit
	 * 		the end commit
	 * @param commitsInTimeRange
	 * 		a list of commits between or including the given start and end commits
	 * @throws StorageException
	 * 		iff loading the project's indices at the given commit fails
	 */
	public static @NonNull List<TokenElementChurnWithOriginInfo> calculateTokenElementChurnWithOriginInfo(
			ProjectStorageSystem projectStorageSystem, Map<String, String> startPathToContentHash,
			Map<String, String> endPathToContentHash, CommitDescriptor startCommit, CommitDescriptor endCommit,
			List<ParentedCommitDescriptor> commitsInTimeRange, EChangeEntryOrigin modifiedChangeOrigin)
			throws StorageException {
		Set<String> startPaths = startPathToContentHash.keySet();
		Set<String> endPaths = endPathToContentHash.keySet();

		Set<String> addedPaths = CollectionUtils.differenceSet(endPaths, startPaths);
		Set<String> removedPaths = CollectionUtils.differenceSet(startPaths, endPaths);

		PairList<String, ElementHistoryEntry> movedPathsWithElementHistory = new PairList<>();
		PairList<String, ElementHistoryEntry> copiedPathsWithElementHistory = new PairList<>();

		// Note: if a path is marked as moved or copied, it is removed from the added paths, because otherwise it would be listed as a move and as an
		// add in the churn result
		setMovedAndCopiedPaths(projectStorageSystem, startPaths, addedPaths, removedPaths, movedPathsWithElementHistory,
				copiedPathsWithElementHistory, commitsInTimeRange);
		// Moved and copied targets leave the added set here, after setMovedAndCopiedPaths has read
		// it, so each such path yields one MOVE or COPY entry instead of also an ADD entry.
		CollectionUtils.removeAll(addedPaths, CollectionUtils.unionList(movedPathsWithElementHistory.extractFirstList(),
				copiedPathsWithElementHistory.extractFirstList()));

		List<TokenElementChurnWithOriginInfo> result = new ArrayList<>();

		PairList<String, ElementHistoryEntry> addedPathsWithElementHistory =
				PairList.fromMap(buildAddedPathToFirstEntryMapping(projectStorageSystem, addedPaths, commitsInTimeRange));
		// Removed paths still in this set are the ones not consumed as a move origin, so they
		// become DELETE entries.
		PairList<String, ElementHistoryEntry> removedPathsWithElementHistory =
				PairList.fromMap(buildAddedPathToFirstEntryMapping(projectStorageSystem, removedPaths, commitsInTimeRange));

		// A path in addedPaths that has no history entry in any commit is missing from this pair
		// list and so produces no ADD entry.
		addAddedOrDeletedPaths(result, startCommit, endCommit, addedPathsWithElementHistory, EElementHistoryChangeType.ADD);
		addAddedOrDeletedPaths(result, startCommit, endCommit, removedPathsWithElementHistory,
				EElementHistoryChangeType.DELETE);

		addMovedOrCopiedPaths(result, startCommit, endCommit, movedPathsWithElementHistory, EElementHistoryChangeType.MOVE);
		addMovedOrCopiedPaths(result, startCommit, endCommit, copiedPathsWithElementHistory, EElementHistoryChangeType.COPY);

		addEditedPaths(result, startPathToContentHash, endPathToContentHash, startCommit, endCommit, startPaths, endPaths,
				modifiedChangeOrigin);

		// Entries are built in groups by change type, so sorting gives the caller a single order
		// independent of that grouping.
		Collections.sort(result);
		return result;
	}

	/**
	 * Returns the hash of the given uniform path from its parent container or {@code null} if the parent container does not exist at this
	 * revision.
	 */
	public static @Nullable String getHashFromParentContainer(String uniformPath, ContainerIndex containerIndex,
			CommitDescriptor commit) throws StorageException {
		String parentPath = UniformPathUtils.getParentPath(uniformPath);
		ContainerInfo parentContainer = containerIndex.getContainer(parentPath);
		if (parentContainer == null) {
			LOGGER.debug("Could not find parent container for path '{}' (commit '{}')", uniformPath, commit);
			return null;
		}

		return getHash(uniformPath, parentContainer, containerIndex);
	}

	/**
	 * Returns the hash of the given path in the given container, following a redirect to another path if present. Returns null if no hash is
	 * found or the redirect target has no parent path.
	 */
	public static @Nullable String getHash(String uniformPath, ContainerInfo container, ContainerIndex containerIndex)
			throws StorageException {
		@Nullable String hash = container.getHash(uniformPath);
		// A redirect hash names another path; its hash is read from that path's parent container.
		// Only one redirect is followed, so a hash that is itself a redirect is returned as is.
		if (hash != null && hash.startsWith("redirect:")) {
			uniformPath = StringUtils.stripPrefix(hash, "redirect:");
			String parentPath = UniformPathUtils.getParentPath(uniformPath);
			// A redirect target without a parent path has no container to read from, so no hash is
			// reported.
			if (StringUtils.isEmpty(parentPath)) {
				return null;
			}
			return containerIndex.getContainer(parentPath).getHash(uniformPath);
		}
		return hash;
	}

	/** Adds a {@link TokenElementChurnWithOriginInfo} for each added or deleted path to the output list. */
	private static void addAddedOrDeletedPaths(Collection<TokenElementChurnWithOriginInfo> churnInfos,
			CommitDescriptor startCommit, CommitDescriptor endCommit, PairList<String, ElementHistoryEntry> paths,
			EElementHistoryChangeType changeType) {

		for (Pair<String, ElementHistoryEntry> path : paths) {
			CommitDescriptor latestExistingCommit;
			// A deleted path last existed at the start commit, while an added path exists at the
			// end commit.
			if (changeType == EElementHistoryChangeType.DELETE) {
				latestExistingCommit = startCommit;
			} else {
				latestExistingCommit = endCommit;
			}

			churnInfos.add(new TokenElementChurnWithOriginInfo(endCommit, latestExistingCommit, startCommit,
					path.getFirst(), changeType, path.getSecond().getChangeEntryOrigin(),
					null, null));
		}
	}

	/**
	 * Adds a {@link TokenElementChurnWithOriginInfo} for each moved or copied path to the output list. The change list type (
	 * {@link EElementHistoryChangeType#MOVE} or {@link EElementHistoryChangeType#COPY}) must be given.
	 */
	private static void addMovedOrCopiedPaths(Collection<TokenElementChurnWithOriginInfo> churnInfos,
			CommitDescriptor startCommit, CommitDescriptor endCommit, PairList<String, ElementHistoryEntry> paths, EElementHistoryChangeType moveOrCopy) {
		for (Pair<String, ElementHistoryEntry> path : paths) {
			ElementHistoryEntry entry = path.getSecond();
			churnInfos.add(
					new TokenElementChurnWithOriginInfo(endCommit, endCommit, startCommit, path.getFirst(), moveOrCopy,
							entry.getChangeEntryOrigin(), entry.getOriginPath(),
							entry.getOriginCommit()));
		}
	}

	/**
	 * Adds a {@link TokenElementChurnWithOriginInfo} for each edited path to the output list.
	 */
	private static void addEditedPaths(List<TokenElementChurnWithOriginInfo> result,
			Map<String, String> startPathToContentHash, Map<String, String> endPathToContentHash,
			CommitDescriptor startCommit, CommitDescriptor endCommit, Set<String> startPaths, Set<String> endPaths,
			EChangeEntryOrigin modifiedChangeOrigin) {
		Set<String> commonPaths = CollectionUtils.intersectionSet(startPaths, endPaths);
		for (String path : commonPaths) {
			// A path present at both ends counts as edited only when its content hash differs;
			// equal hashes, including both null, produce no entry.
			if (!Objects.equals(startPathToContentHash.get(path), endPathToContentHash.get(path))) {
				result.add(new TokenElementChurnWithOriginInfo(endCommit, endCommit, startCommit, path,
						EElementHistoryChangeType.EDIT, modifiedChangeOrigin, null, null));
			}
		}
	}

	/**
	 * Sets moved and copied paths to the given outputs. Also removes the origins of moved paths from the removed paths, so that they are not
	 * output also as a removal.
	 * <p>
	 * An added path is considered moved if its first history entry is an {@link EElementHistoryChangeType#ORIGIN_CHANGE} whose origin path was
	 * removed between the relevant commits. It is considered copied if the origin path still exists at the start commit.
	 */
	private static void setMovedAndCopiedPaths(ProjectStorageSystem projectStorageSystem, Set<String> startPaths,
			Set<String> addedPaths, Set<String> removedPaths, PairList<String, ElementHistoryEntry> movedPaths,
			PairList<String, ElementHistoryEntry> copiedPaths, List<ParentedCommitDescriptor> commits)
			throws StorageException {

		Map<String, ElementHistoryEntry> pathToFirstHistoryEntry =
				buildAddedPathToFirstEntryMapping(projectStorageSystem, addedPaths,
						commits);

		Set<String> toBeRemoved = new HashSet<>();
		for (Map.Entry<String, ElementHistoryEntry> entry : pathToFirstHistoryEntry.entrySet()) {
			ElementHistoryEntry historyEntry = entry.getValue();
			if (EElementHistoryChangeType.ORIGIN_CHANGE.contains(historyEntry.getChangeType())) {
				String originPath = historyEntry.getOriginPath();
				// An origin that vanished by the end commit makes this a move; the origin is then
				// dropped from the removed paths so it is not also listed as a deletion.
				if (removedPaths.contains(originPath)) {
					toBeRemoved.add(originPath);
					movedPaths.add(entry.getKey(), historyEntry);
				} else if (startPaths.contains(originPath)) {
					copiedPaths.add(entry.getKey(), historyEntry);
				}
			}
		}
		// Removal is deferred until after the loop, and several moved paths sharing one origin
		// simply remove it once.
		removedPaths.removeAll(toBeRemoved);
	}

	/**
	 * Looks for the history entries of a list of provided paths. The commits are traversed in the given order, and for each path the entry
	 * from the first commit in which it has one is kept.
	 *
	 * @return a mapping between the provided paths and the {@link ElementHistoryEntry} found for them.
	 */
	private static Map<String, ElementHistoryEntry> buildAddedPathToFirstEntryMapping(
			ProjectStorageSystem projectStorageSystem, Set<String> addedPaths, List<ParentedCommitDescriptor> commits)
			throws StorageException {

		// Used for both added and removed paths despite the name; an empty input set still opens
		// the index of the first commit before the loop can stop.
		Map<String, ElementHistoryEntry> pathToFirstHistoryEntry = new HashMap<>();

		List<String> addedPathsList = new ArrayList<>(addedPaths);
		for (CommitDescriptor commitDescriptor : commits) {
			ElementHistoryIndex historyIndex = projectStorageSystem.openProjectIndex(
					ElementHistoryIndex.class, HistoryAccessOption.readCommit(commitDescriptor));

			List<ElementHistoryEntry> values = historyIndex.getHistoryEntries(addedPathsList);
			// The index is queried with the shrinking list, so its results line up with that list
			// and not with the full set; a snapshot is needed because found paths are removed from
			// addedPathsList inside the loop.
			List<String> addedPathsCopy = new ArrayList<>(addedPathsList);
			// Zip paths and related entries
			for (int i = 0; i < addedPathsCopy.size(); i++) {
				String path = addedPathsCopy.get(i);
				ElementHistoryEntry historyEntry = values.get(i);
				if (historyEntry != null) {
					pathToFirstHistoryEntry.put(path, historyEntry);
					// Once a path has an entry it is no longer queried, so the kept entry comes
					// from the earliest commit in the given order that has one for it, and later
					// commits cannot overwrite it.
					addedPathsList.remove(path);
				}
			}

			// Stops reading further commits once every path has an entry; paths that never get one
			// are absent from the returned map.
			if (addedPathsList.isEmpty()) {
				break;
			}
		}

		return pathToFirstHistoryEntry;
	}

	/**
	 * Builds a mapping between the uniform paths and their hash values. If the given uniform pathname is that of a file, the returned map will
	 * contain only that file's path and hash. If a directory, it will traverse all of its children, considering only the children
	 * that are files.
	 */
	private static Map<String, String> getUniformPathToHashMapping(ProjectStorageSystem projectStorageSystem,
			UniformPath path,
			CommitDescriptor commit)
			throws StorageException {
		String uniformPath = path.toString();
		ContainerIndex containerIndex = projectStorageSystem.openProjectIndex(ContainerIndex.class, "dir",
				HistoryAccessOption.readCommit(commit));

		if (containerIndex.isFile(uniformPath)) {
			// A single file yields a one-entry map, and its hash may be null when the parent
			// container is missing, whereas the directory branch drops null hashes.
			return Collections.singletonMap(ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath),
					getHashFromParentContainer(uniformPath, containerIndex, commit));
		}
		return getUniformPathToHashMappingForDirectory(uniformPath, containerIndex);
	}

	/**
	 * Returns a mapping between the non-container children of the given directory and of all containers under its prefix and their hashes.
	 */
	private static Map<String, String> getUniformPathToHashMappingForDirectory(String uniformPath,
			ContainerIndex containerIndex)
			throws StorageException {
		Map<String, String> pathToHash = new HashMap<>();

		List<ContainerInfo> containers = new ArrayList<>();
		ContainerInfo directoryContainer = containerIndex.getContainer(uniformPath);
		if (directoryContainer != null) {
			containers.add(directoryContainer);
		}

		// The prefix lookup also picks up nested containers, so files in all subdirectories are
		// included, not only direct children.
		String prefix = ResourceServiceUtils.getUniformPathPrefixContainerAware(containerIndex, uniformPath);
		containers.addAll(containerIndex.getContainersByPathPrefix(prefix).getSecondList());

		for (ContainerInfo container : containers) {
			for (String child : container.getChildren()) {
				// Child containers are skipped because their own files come from the containers
				// found by prefix.
				if (!container.childIsAContainer(child) && !shouldBeIgnored(uniformPath, child)) {
					String hash = getHash(child, container, containerIndex);
					if (hash != null) {
						// The architecture prefix is removed from keys so start and end maps
						// compare paths in the same form.
						pathToHash.put(ArchitectureMetricsUtils.removeArchitecturePathPrefix(child), hash);
					}
				}
			}
		}
		return pathToHash;
	}

	/** Architecture children are ignored unless the requested path is itself an architecture path. */
	private static boolean shouldBeIgnored(String uniformPath, String child) {
		// Example: for a requested path without the architecture prefix, a child with that prefix
		// is ignored; when the requested path has it, nothing is ignored.
		return !uniformPath.startsWith(UniformPath.EType.ARCHITECTURE.getPrefix())
				&& child.startsWith(UniformPath.EType.ARCHITECTURE.getPrefix());
	}

}
