package com.melnevo.index.issues;

import com.melnevo.core.analysis.IDeltaTranslatingIndex;
import com.melnevo.core.analysis.IIndexDelta;
import com.melnevo.core.analysis.IndexDelta;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.index.utils.MelnevoIssueIdDeserializer;
import com.melnevo.index.utils.MelnevoIssueIdSerializer;
import com.melnevo.wia.MelnevoIssueId;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.StoreWithAbbreviationSupport;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Index mapping all Melnevo issues to the file paths that they affect and the reverse.
 *
 * The index is represented internally by two maps:
 * <ul>
 *   <li>{@link #ISSUE_TO_PATH_MAPPING_PREFIX}-<i>issueIdString</i> -> <i>listOfAffectedFilePaths</i>
 *   <li>{@link #PATH_TO_ISSUE_MAPPING_PREFIX}-<i>uniformPathString</i> -> <i>listOfAffectedIssueIds</i>
 * </ul>
 */
@Index(name = PathIssueIndex.INDEX_NAME, options = {
		EStorageOption.BRANCHED,
		EStorageOption.ABBREVIATE_STRINGS
}, valueClasses = {
		byte[].class
})
public class PathIssueIndex implements IProjectIndex, IDeltaTranslatingIndex<PathIssueIndex.Delta> {

	public static final String INDEX_NAME = "issues-paths";

	private static final String ISSUE_TO_PATH_MAPPING_PREFIX = "#0#";
	private static final String PATH_TO_ISSUE_MAPPING_PREFIX = "#1#";

	/** The prefix that the keys of the issue to path mapping carry in the store of this index. */
	private static final byte[] ISSUE_TO_PATH_STORE_KEY_PREFIX = DelegatingPartitionStore
			.buildStoragePathPrefix(ISSUE_TO_PATH_MAPPING_PREFIX);

	private final ValueIndex<List<String>> issueToPathDelegate;
	private final ValueIndex<List<MelnevoIssueId>> pathToIssueDelegate;

	public PathIssueIndex(IStore store) {
		// Both delegates need the store's string abbreviator, so any other kind of store is
		// rejected here instead of failing later.
		if (store instanceof StoreWithAbbreviationSupport) {
			StoreWithAbbreviationSupport abbreviatedStore = (StoreWithAbbreviationSupport) store;
			// Both mappings share one store and are kept apart only by the key prefixes "#0#" and
			// "#1#". Changing either prefix hides entries that were already written.
			this.issueToPathDelegate = ValueIndex.forStringListWithAbbreviation(new DelegatingPartitionStore(store,
					ISSUE_TO_PATH_MAPPING_PREFIX), abbreviatedStore.getStringAbbreviator());
			this.pathToIssueDelegate = ValueIndex
					.of(new DelegatingPartitionStore(store, PATH_TO_ISSUE_MAPPING_PREFIX),
							new IssueIdSerializerWithAbbreviation(abbreviatedStore.getStringAbbreviator()));
		} else {
			throw new IllegalArgumentException(
					"Provided store '%s' does not have string abbreviation support".formatted(store));
		}
	}

	/**
	 * Translates a store delta to the issues whose referenced paths were added, changed or deleted, i.e. the changed
	 * keys of the issue to path mapping.
	 */
	@Override
	public @NonNull Delta resolveDelta(@NonNull KeyDelta delta) {
		return new Delta(new IndexDelta<>(toIssueIds(delta.getAddedOrChangedKeysAsBytes()),
				toIssueIds(delta.getDeletedKeysAsBytes())));
	}

	/** Returns the issue ids (in their string form) of the given store keys of the issue to path mapping. */
	private static List<String> toIssueIds(List<byte[]> storeKeys) {
		return storeKeys.stream().filter(key -> ByteArrayUtils.isPrefix(ISSUE_TO_PATH_STORE_KEY_PREFIX, key))
				.map(key -> StringUtils.bytesToString(key, ISSUE_TO_PATH_STORE_KEY_PREFIX.length)).toList();
	}

	/**
	 * Delta of the {@link PathIssueIndex}: wraps an {@link IndexDelta} of the ids (string form) of the issues whose
	 * referenced paths changed.
	 */
	@IndexValueClass
	public record Delta(IndexDelta<String> issueIdDelta) implements IIndexDelta {

		@Override
		public int size() {
			return issueIdDelta.size();
		}

		@Override
		public List<Delta> split(int maxDeltaSize) {
			return issueIdDelta.split(maxDeltaSize).stream().map(Delta::new).toList();
		}

		/** Combines the issue id deltas; a later delta wins over an earlier one for the same issue. */
		@Override
		public Delta combine(Collection<? extends IIndexDelta> deltas) {
			return new Delta(issueIdDelta.combine(CollectionUtils.map(deltas, delta -> {
				if (delta instanceof Delta pathIssueDelta) {
					return pathIssueDelta.issueIdDelta;
				}
				throw new IllegalArgumentException(
						"Unexpected delta type '" + delta.getClass() + "', expected '" + Delta.class + "'");
			})));
		}

		@Override
		public IndexDelta<String> asLogDelta() {
			return issueIdDelta.asLogDelta();
		}

		/** Returns the issues whose referenced paths were added, changed or deleted. */
		public Set<MelnevoIssueId> changedIssues() {
			return Stream.concat(issueIdDelta.getAddedOrChangedKeys().stream(), issueIdDelta.getDeletedKeys().stream())
					.map(MelnevoIssueId::fromInternalId).collect(Collectors.toSet());
		}
	}

	/**
	 * Model to hold a uniform path to issueIds mapping.
	 *
	 * @param uniformPath
	 * 		uniform path
	 * @param referencedIssues
	 * 		The issueIds that affect the uniform path
	 */
	public record PathToIssuesMapping(String uniformPath, @NonNull List<MelnevoIssueId> referencedIssues) {
	}

	// addedIssues is null when the move brings no new issues. Every consumer checks for that
	// before reading it.
	public record PathMove(String oldPath, String newPath, @Nullable List<MelnevoIssueId> addedIssues) {
	}

	/**
	 * Updates the path to issue mapping and the issue to path mapping in the persistent index.
	 *
	 * @param addedPaths
	 * 		paths that were added in the file system index
	 * @param editedAndDeletedPaths
	 * 		paths that were either edited or deleted in the file system index
	 * @param movedPaths
	 * 		paths that were moved in the file system index.
	 */
	public void updateMappings(List<PathToIssuesMapping> addedPaths, List<PathToIssuesMapping> editedAndDeletedPaths,
							   List<PathMove> movedPaths) throws StorageException {
		// The issue-to-paths side has to run first. It reads the stored path-to-issues entries of
		// the old move paths, and the second call then overwrites those entries for edited paths.
		updateIssueToPathsMappings(addedPaths, editedAndDeletedPaths, movedPaths);
		updatePathToIssuesMappings(addedPaths, editedAndDeletedPaths, movedPaths);
	}

	/** Updates the path to issue mapping in the persistent index. */
	public void updatePathToIssuesMappings(Map<String, @NonNull List<MelnevoIssueId>> updatedPathToIssuesMapping) throws StorageException {
		// Fetch current state of mapping
		Map<String, @NonNull List<MelnevoIssueId>> existingPathToIssuesMapping = getPathToIssuesMapping(updatedPathToIssuesMapping.keySet());

		// Merge new mapping with existing mapping
		HashMap<String, @NonNull HashSet<MelnevoIssueId>> updatedAffectedIssuesByPath = new HashMap<>();
		for (Map.Entry<String, @NonNull List<MelnevoIssueId>> affectedIssuesForPath : updatedPathToIssuesMapping.entrySet()) {
			String uniformPath = affectedIssuesForPath.getKey();
			HashSet<MelnevoIssueId> affectedIssues = new HashSet<>(affectedIssuesForPath.getValue());
			// The stored issues are merged into the given ones, so this call only ever adds issues
			// to a path and never removes any.
			if (existingPathToIssuesMapping.containsKey(uniformPath)) {
				affectedIssues.addAll(existingPathToIssuesMapping.get(uniformPath));
			}
			updatedAffectedIssuesByPath.put(uniformPath, affectedIssues);
		}
		storePathToIssuesMapping(updatedAffectedIssuesByPath);
	}

	/** Updates the issue to path mapping in the persistent index. */
	public void updateIssueToPathsMappings(Map<MelnevoIssueId, @NonNull List<String>> updatedIssueToPathsMapping) throws StorageException {
		// Fetch existing issue to path mapping
		Map<MelnevoIssueId, @NonNull List<String>> existingIssueToPathsMapping = getIssueToPathsMapping(updatedIssueToPathsMapping.keySet());

		// Merge new mapping with existing mapping
		HashMap<MelnevoIssueId, @NonNull HashSet<String>> updatedPathsByIssue = new HashMap<>();
		for (Map.Entry<MelnevoIssueId, @NonNull List<String>> affectedPathsForIssue : updatedIssueToPathsMapping
				.entrySet()) {
			MelnevoIssueId issueId = affectedPathsForIssue.getKey();
			List<String> updatedAffectedPaths = affectedPathsForIssue.getValue();
			HashSet<String> mergedAffectedPaths = new HashSet<>(updatedAffectedPaths);
			// The stored paths are unioned in, so paths can only accumulate. Duplicates between
			// the new and stored lists collapse into one.
			if (existingIssueToPathsMapping.containsKey(issueId)) {
				mergedAffectedPaths.addAll(existingIssueToPathsMapping.get(issueId));
			}
			updatedPathsByIssue.put(issueId, mergedAffectedPaths);
		}
		storeIssueToPathsMapping(updatedPathsByIssue);
	}

	/** Fetches the issues that affect the given uniform paths. */
	public Map<String, @NonNull List<MelnevoIssueId>> getPathToIssuesMapping(Collection<String> uniformPaths) throws StorageException {
		// Paths without a stored entry are absent from the result instead of being mapped to an
		// empty list.
		return pathToIssueDelegate.getValuesByKeys(uniformPaths);
	}

	/** Fetches the paths that are affected by the issues of the given uniform paths. */
	public Map<MelnevoIssueId, @NonNull List<String>> getIssueToPathsMappingsForUniformPaths(
			Collection<String> uniformPaths) throws StorageException {
		Map<String, @NonNull List<MelnevoIssueId>> pathToIssuesMapping = getPathToIssuesMapping(uniformPaths);

		// Issues shared by several paths are looked up only once.
		Set<MelnevoIssueId> issueIds = pathToIssuesMapping.values().stream().flatMap(Collection::stream)
				.collect(Collectors.toSet());

		return getIssueToPathsMapping(issueIds);
	}

	/**
	 * Maps uniform paths to affected issues, but only to a given set of issues that affect these paths.
	 */
	public SetMap<String, MelnevoIssueId> getPathToIssueMappingForAffectedIssues(Set<String> uniformPaths,
																				   List<MelnevoIssueId> issueIds)
			throws StorageException {
		Map<String, @NonNull List<MelnevoIssueId>> allAffectedIssuesByPath = getPathToIssuesMapping(uniformPaths);
		SetMap<String, MelnevoIssueId> affectedIssuesByPath = new SetMap<>();

		for (Map.Entry<String, @NonNull List<MelnevoIssueId>> allAffectedIssuesByPathEntry : allAffectedIssuesByPath
				.entrySet()) {
			String uniformPath = allAffectedIssuesByPathEntry.getKey();
			Set<MelnevoIssueId> allAffectedIssueIds = new HashSet<>(allAffectedIssuesByPathEntry.getValue());
			// Only ids from the given issueIds list that the path actually references are kept.
			// Paths with no such id never appear in the result.
			for (MelnevoIssueId affectedIssueId : issueIds) {
				if (allAffectedIssueIds.contains(affectedIssueId)) {
					affectedIssuesByPath.add(uniformPath, affectedIssueId);
				}
			}
		}
		return affectedIssuesByPath;
	}

	/** Fetches the paths that are referenced by the given issueId. */
	public @Nullable List<String> getReferencedPaths(MelnevoIssueId issueId) throws StorageException {
		// Returns null when no paths are stored for the issue.
		return issueToPathDelegate.getValue(issueId.toString());
	}

	/** Updates the {@link #issueToPathDelegate}. */
	private void updateIssueToPathsMappings(List<PathToIssuesMapping> addedPaths,
											List<PathToIssuesMapping> editedAndDeletedPaths,
											List<PathMove> movedPaths)
			throws StorageException {
		// The stored issues of each old move path are read before anything is written. Both the
		// preload step and the move processing depend on this same snapshot.
		UnmodifiableMap<String, @NonNull List<MelnevoIssueId>> pathsToIssuesMappingsForMovesAndDeletes = getStoredPathToIssuesMappingForMoves(
						movedPaths.stream().map(movedPath -> movedPath.oldPath).collect(Collectors.toSet()));

		Map<MelnevoIssueId, @NonNull HashSet<String>> issueToPathsMappings = preloadExistingIssueToPathsMappings(addedPaths, editedAndDeletedPaths, movedPaths, pathsToIssuesMappingsForMovesAndDeletes);

		processAddedEditedDeletedPathsForIssueToPathsMappings(issueToPathsMappings, addedPaths, editedAndDeletedPaths);
		processMovedPathsForIssueToPathsMappings(movedPaths, pathsToIssuesMappingsForMovesAndDeletes, issueToPathsMappings);

		storeIssueToPathsMapping(issueToPathsMappings);
	}

	/** Fetches the issues that affect the deleted or moved paths. */
	private UnmodifiableMap<String, @NonNull List<MelnevoIssueId>> getStoredPathToIssuesMappingForMoves(
			Set<String> deletedPaths)
			throws StorageException {
		return CollectionUtils.asUnmodifiable(getPathToIssuesMapping(deletedPaths));
	}

	/**
	 * Since we have to append new issues or paths to the existing list of issues that affect or paths that are
	 * affected by an issue, we preload these mappings here.
	 */
	private Map<MelnevoIssueId, @NonNull HashSet<String>> preloadExistingIssueToPathsMappings(List<PathToIssuesMapping> addedPaths,
																								List<PathToIssuesMapping> editedAndDeletedPaths,
																								List<PathMove> movedPaths,
																								UnmodifiableMap<String, @NonNull List<MelnevoIssueId>> pathToIssuesMappingsForMovesAndDeletes)
			throws StorageException {
		Stream<MelnevoIssueId> newlyAddedIssueIdsFromAddedPaths = addedPaths.stream()
				.flatMap(editedPath -> editedPath.referencedIssues.stream());

		Stream<MelnevoIssueId> newlyAddedIssueIdsFromEditedPaths = editedAndDeletedPaths.stream()
				.flatMap(editedPath -> editedPath.referencedIssues.stream());

		// A move may carry no new issues at all, in which case addedIssues is null, so those moves
		// are skipped here.
		Stream<MelnevoIssueId> newlyAddedIssueIdsFromMovedPaths = movedPaths.stream().filter(movedPath -> movedPath.addedIssues != null).flatMap(movedPath -> movedPath.addedIssues.stream());

		// Issues found on the stored old move paths are preloaded too. Without them, writing a new
		// path for such an issue would replace its stored path list instead of extending it.
		Stream<MelnevoIssueId> issueIdsReferencedByOldAndDeletedPaths = pathToIssuesMappingsForMovesAndDeletes
				.values().stream().flatMap(Collection::stream);

		Set<MelnevoIssueId> issueIdsReferencedByEditedAndMovedPaths = Stream.of(newlyAddedIssueIdsFromAddedPaths,
						newlyAddedIssueIdsFromEditedPaths, newlyAddedIssueIdsFromMovedPaths,
						issueIdsReferencedByOldAndDeletedPaths).flatMap(Function.identity())
				.collect(Collectors.toSet());

		// Issues with no stored entry are simply absent from the result, and later steps start
		// them with an empty set.
		Map<MelnevoIssueId, @NonNull List<String>> storedIssueToPathsMappings = getIssueToPathsMapping(issueIdsReferencedByEditedAndMovedPaths);

		Map<MelnevoIssueId, @NonNull HashSet<String>> issueToPaths = new HashMap<>();
		// The values are copied into mutable sets so that later steps can add paths without
		// creating duplicates.
		storedIssueToPathsMappings.forEach((issueId, paths) -> issueToPaths.put(issueId, new HashSet<>(paths)));

		return issueToPaths;
	}

	/** Creates the issueId to path(s) mapping for edited and added paths. */
	private static void processAddedEditedDeletedPathsForIssueToPathsMappings(Map<MelnevoIssueId, @NonNull HashSet<String>> issueToPathsMappings,
																			  List<PathToIssuesMapping> addedPaths,
																			  List<PathToIssuesMapping> editedAndDeletedPaths) {
		List<PathToIssuesMapping> addedAndEditedPaths = new ArrayList<>(addedPaths);
		addedAndEditedPaths.addAll(editedAndDeletedPaths);
		for (PathToIssuesMapping pathToIssuesMapping : addedAndEditedPaths) {
			// This asserts that every added, edited or deleted path names at least one issue. A
			// path whose list is empty is treated as a broken precondition, not as an entry to
			// remove.
			assertAffectedIssuesNotEmpty(pathToIssuesMapping);
			for (MelnevoIssueId addedIssueId : pathToIssuesMapping.referencedIssues) {
				if (!issueToPathsMappings.containsKey(addedIssueId)) {
					issueToPathsMappings.put(addedIssueId, new HashSet<>());
				}
				// Paths are only ever added here. Issues no longer referenced by an edited or
				// deleted path keep the stored path.
				issueToPathsMappings.get(addedIssueId).add(pathToIssuesMapping.uniformPath);
			}
		}
	}

	/** Creates the issueId to path(s) mapping for the moved paths. */
	private static void processMovedPathsForIssueToPathsMappings(List<PathMove> movedPaths,
																 UnmodifiableMap<String, @NonNull List<MelnevoIssueId>> pathsToIssuesMappingsForMovesAndDeletes,
																 Map<MelnevoIssueId, @NonNull HashSet<String>> issueToPathsMappings) {
		for (PathMove movedPath : movedPaths) {
			HashSet<MelnevoIssueId> affectedIssueIds = new HashSet<>();

			List<MelnevoIssueId> affectedIssueIdsFromExistingPathToIssueMappings = pathsToIssuesMappingsForMovesAndDeletes
					.get(movedPath.oldPath);

			if (affectedIssueIdsFromExistingPathToIssueMappings != null) {
				affectedIssueIds.addAll(affectedIssueIdsFromExistingPathToIssueMappings);
			}

			if (movedPath.addedIssues != null) {
				affectedIssueIds.addAll(movedPath.addedIssues);
			}
			// When a move has no stored issues and no added issues, it leaves the issue-to-paths
			// side untouched.
			if (affectedIssueIds.isEmpty()) {
				continue;
			}

			for (MelnevoIssueId affectedIssueId : affectedIssueIds) {
				HashSet<String> updatedPaths = new HashSet<>();
				// The new path is added next to the existing paths, and the old path stays in the
				// set. For example, an issue stored with {a} whose file moves from a to b ends up
				// with {a, b}.
				updatedPaths.add(movedPath.newPath);
				if (issueToPathsMappings.containsKey(affectedIssueId)) {
					updatedPaths.addAll(issueToPathsMappings.get(affectedIssueId));
				}
				issueToPathsMappings.put(affectedIssueId, updatedPaths);
			}
		}
	}

	/** Updates the {@link #pathToIssueDelegate}. */
	private void updatePathToIssuesMappings(List<PathToIssuesMapping> addedPaths,
											List<PathToIssuesMapping> editedAndDeletedPaths, List<PathMove> movedPaths)
			throws StorageException {
		Map<String, @NonNull HashSet<MelnevoIssueId>> pathToIssuesMapping = new HashMap<>();

		// Added paths are written from their given issues alone, and any stored value for the same
		// path is overwritten. An edited or moved path that has the same key replaces this entry
		// later, because put keeps the last value.
		processAddedPathForPathToIssuesMapping(addedPaths, pathToIssuesMapping);

		Map<String, @NonNull List<MelnevoIssueId>> storedPathToIssueMappings = preloadExistingPathToIssuesMapping(editedAndDeletedPaths, movedPaths);

		processEditedAndDeletedPathsForPathToIssuesMapping(editedAndDeletedPaths, storedPathToIssueMappings, pathToIssuesMapping);
		processMovedPathsForPathToIssuesMapping(movedPaths, storedPathToIssueMappings, pathToIssuesMapping);

		storePathToIssuesMapping(pathToIssuesMapping);
	}

	/** Creates the {@link #pathToIssueDelegate} for added paths. */
	private static void processAddedPathForPathToIssuesMapping(List<PathToIssuesMapping> addedPaths,
															   Map<String, @NonNull HashSet<MelnevoIssueId>> pathToIssuesMapping) {
		for (PathToIssuesMapping pathAddition : addedPaths) {
			assertAffectedIssuesNotEmpty(pathAddition);
			pathToIssuesMapping.put(pathAddition.uniformPath, new HashSet<>(pathAddition.referencedIssues));
		}
	}

	/** Preloads all issueIds that affect the edited and moved paths. */
	private Map<String, @NonNull List<MelnevoIssueId>> preloadExistingPathToIssuesMapping(
			List<PathToIssuesMapping> editedAndDeletedPaths,
			List<PathMove> movedPaths)
			throws StorageException {
		List<String> editedAndMovedPath = Stream.concat(
				editedAndDeletedPaths.stream().map(PathToIssuesMapping::uniformPath),
				movedPaths.stream().map(PathMove::oldPath)).toList();
		// Paths that have no stored entry are missing from the returned map, and a get on them
		// returns null.
		return getPathToIssuesMapping(editedAndMovedPath);
	}

	/** Creates the {@link #pathToIssueDelegate} for edited and deleted paths. */
	private static void processEditedAndDeletedPathsForPathToIssuesMapping(
			List<PathToIssuesMapping> editedAndDeletedPaths,
			Map<String, @NonNull List<MelnevoIssueId>> storedPathToIssueMappings,
			Map<String, @NonNull HashSet<MelnevoIssueId>> pathToIssuesMapping) {
		for (PathToIssuesMapping editedPath : editedAndDeletedPaths) {
			assertAffectedIssuesNotEmpty(editedPath);

			// A path with no stored entry gets null here, and unionSet receives that null as one
			// of its operands. The result only grows, so deleted paths keep their old issues as
			// well.
			HashSet<MelnevoIssueId> oldAndNewIssueIds = CollectionUtils.unionSet(
					storedPathToIssueMappings.get(editedPath.uniformPath),
					editedPath.referencedIssues
			);
			pathToIssuesMapping.put(editedPath.uniformPath, oldAndNewIssueIds);
		}
	}

	/** Creates the {@link #pathToIssueDelegate} for moved paths. */
	private static void processMovedPathsForPathToIssuesMapping(List<PathMove> movedPaths,
																Map<String, @NonNull List<MelnevoIssueId>> storedPathToIssueMappings,
																Map<String, @NonNull HashSet<MelnevoIssueId>> pathToIssuesMapping) {
		for (PathMove movedPath : movedPaths) {
			HashSet<MelnevoIssueId> referencedIssueIds = new HashSet<>();

			// The new path inherits the old path's stored issues plus any added ones. The old
			// path's entry is left in place.
			if (storedPathToIssueMappings.containsKey(movedPath.oldPath)) {
				referencedIssueIds.addAll(storedPathToIssueMappings.get(movedPath.oldPath));
			}
			if (movedPath.addedIssues != null) {
				referencedIssueIds.addAll(movedPath.addedIssues);
			}

			// This is written even when the set is empty, so a move with no issues stores an empty
			// list for newPath.
			pathToIssuesMapping.put(movedPath.newPath, referencedIssueIds);
		}
	}

	/** Fetches all paths affected by the given issues. */
	private Map<MelnevoIssueId, @NonNull List<String>> getIssueToPathsMapping(Collection<MelnevoIssueId> issueIds)
			throws StorageException {
		// Keys in the delegate are the issue ids' toString form. fromInternalId has to turn that
		// form back into an equal id, otherwise lookups by id miss.
		Map<String, @NonNull List<String>> pathsByStringIssues = issueToPathDelegate.getValuesByKeys(issueIds.stream()
				.map(MelnevoIssueId::toString).toList());

		Map<MelnevoIssueId, @NonNull List<String>> pathByIssues = new HashMap<>();
		for (Map.Entry<String, @NonNull List<String>> pathByStringIssue : pathsByStringIssues.entrySet()) {
			pathByIssues.put(MelnevoIssueId.fromInternalId(pathByStringIssue.getKey()), pathByStringIssue.getValue());
		}
		return pathByIssues;
	}

	private static void assertAffectedIssuesNotEmpty(PathToIssuesMapping uniformPath) {
		CCSMAssert.isNotEmpty(uniformPath.referencedIssues, "expected at least one affected issue, but the affected issues of the added path '%s' where empty.".formatted(
						uniformPath.uniformPath));
	}

	/** Persists the provided path to affected-issues mapping to the {@link #pathToIssueDelegate}. */
	private void storePathToIssuesMapping(Map<String, @NonNull HashSet<MelnevoIssueId>> affectedIssuesByPath)
			throws StorageException {
		PairList<String, List<MelnevoIssueId>> mappingToStore = new PairList<>();
		for (Map.Entry<String, @NonNull HashSet<MelnevoIssueId>> affectedIssueByPath : affectedIssuesByPath
				.entrySet()) {
			// Converting from a set removes duplicate ids, but it leaves the stored order
			// undefined.
			mappingToStore.add(affectedIssueByPath.getKey(), affectedIssueByPath.getValue().stream().toList());
		}
		// setValues replaces each stored value for the given keys with the merged list. Keys that
		// are not given are left alone.
		pathToIssueDelegate.setValues(mappingToStore);
	}

	/** Persists the provided issue to affected-paths mapping to the {@link #issueToPathDelegate}. */
	private void storeIssueToPathsMapping(Map<MelnevoIssueId, @NonNull HashSet<String>> affectedPathsByIssue)
			throws StorageException {
		PairList<String, List<String>> mappingToStore = new PairList<>();
		for (Map.Entry<MelnevoIssueId, @NonNull HashSet<String>> affectedPathByIssue : affectedPathsByIssue
				.entrySet()) {
			mappingToStore.add(affectedPathByIssue.getKey().toString(),
					affectedPathByIssue.getValue().stream().toList());
		}
		issueToPathDelegate.setValues(mappingToStore);
	}

	/**
	 * An {@link ISerializer} that serializes lists of {@link MelnevoIssueId}s with string abbreviation.
	 */
	private record IssueIdSerializerWithAbbreviation(
			StorageStringAbbreviator stringAbbreviator) implements ISerializer<List<MelnevoIssueId>, byte[]> {
		@Override
		public byte @NonNull [] serialize(@NonNull List<MelnevoIssueId> issueIds) throws StorageException {
			// The serializer is built from the whole list before any id is written, so it can
			// prepare abbreviations for every id at once. The output is a plain concatenation of
			// entries, with no count or separator between them, and an empty list gives an empty
			// array.
			MelnevoIssueIdSerializer issueIdSerializer = new MelnevoIssueIdSerializer(stringAbbreviator, issueIds);
			ByteArrayOutputStream serializedIssueIds = new ByteArrayOutputStream();
			for (MelnevoIssueId issueId : issueIds) {
				serializedIssueIds.writeBytes(issueIdSerializer.serialize(issueId));
			}
			return serializedIssueIds.toByteArray();
		}

		@Override
		public @NonNull List<MelnevoIssueId> deserialize(byte @NonNull [] serializedIssueIds)
				throws StorageException {
			// Deserialization takes two passes over the same bytes. The first pass only gathers
			// the abbreviated string ids, so the abbreviator can resolve them all together. The
			// second pass then builds the ids, and by that point every abbreviation is already
			// loaded. Both loops step forward by getEntryLength, so the entry layout has to match
			// what MelnevoIssueIdSerializer writes.
			MelnevoIssueIdDeserializer issueIdDeserializer = new MelnevoIssueIdDeserializer(stringAbbreviator);
			for (int offset = 0; offset < serializedIssueIds.length; offset += MelnevoIssueIdDeserializer
					.getEntryLength(serializedIssueIds, offset)) {
				issueIdDeserializer.extractStringIdsToLoadIntoUnAbbreviationMap(serializedIssueIds, offset);
			}
			List<MelnevoIssueId> deserializedIssueIds = new ArrayList<>();
			for (int offset = 0; offset < serializedIssueIds.length; offset += MelnevoIssueIdDeserializer
					.getEntryLength(serializedIssueIds, offset)) {
				MelnevoIssueId issueId = issueIdDeserializer.deserialize(serializedIssueIds, offset);
				deserializedIssueIds.add(issueId);
			}
			return deserializedIssueIds;
		}
	}
}
