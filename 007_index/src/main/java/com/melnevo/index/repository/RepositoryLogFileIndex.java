package com.melnevo.index.repository;

import com.melnevo.index.external.status.EExternalAnalysisResultType;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * An index that provides access to every path at every commit which is (or at least was once) part of any analysis
 * result. In the following we call it simply Log
 */
@Index(name = RepositoryLogFileIndex.INDEX_NAME, options = {EStorageOption.COMMIT_ISOLATED,
		EStorageOption.ABBREVIATE_STRINGS},
		valueClasses = {RepositoryLogFileEntry.class})
public class RepositoryLogFileIndex extends IndexBase implements IRollbackableIndex, IProjectIndex {

	public static final String INDEX_NAME = "repository-log-file";

	// Written as the last byte of every serialized entry; any other value reads back as not
	// deleted.
	private static final byte IS_DELETED_BYTE = (byte) 1;
	private static final byte IS_NOT_DELETED_BYTE = (byte) 0;

	public RepositoryLogFileIndex(IStore store) {
		super(store);
	}

	/**
	 * Inserts the given entries into the log.
	 */
	public void insertEntries(Collection<RepositoryLogFileEntry> entries) throws StorageException {
		// Skips taking the store lock when there is nothing to write.
		if (entries.isEmpty()) {
			return;
		}
		Map<CommitDescriptor, List<RepositoryLogFileEntry>> newEntriesGroupedByCommit = entries.stream().collect(
				Collectors.groupingBy(RepositoryLogFileEntry::getCommit));
		List<CommitDescriptor> commits = new ArrayList<>(newEntriesGroupedByCommit.keySet());

		PairList<byte[], byte[]> insertions = new PairList<>();
		// Reads and writes inside one lock so a concurrent insert for the same commit cannot be
		// lost between reading old entries and putting the merged list.
		RunnableWithException<StorageException> insertionRunnable = () -> {
			ListMap<CommitDescriptor, RepositoryLogFileEntry> entriesForCommits = getEntriesForCommits(commits);
			for (Map.Entry<CommitDescriptor, List<RepositoryLogFileEntry>> newEntry : newEntriesGroupedByCommit.entrySet()) {
				// Keyed by path and commit type, so each file holds at most one entry per type per
				// commit; a new entry of the same path and type replaces the old one.
				TwoDimHashMap<UniformPath, ECommitType, RepositoryLogFileEntry> mergedResults = new TwoDimHashMap<>();
				// Add all old results so if types are the same and new results are added at the end,
				// old entries will be overwritten
				List<RepositoryLogFileEntry> oldResults = entriesForCommits.getCollection(newEntry.getKey());
				if (oldResults != null) {
					for (RepositoryLogFileEntry oldResult : oldResults) {
						mergedResults.putValue(oldResult.getUniformPath(), oldResult.getCommitType(), oldResult);
					}
				}
				for (RepositoryLogFileEntry newResult : newEntry.getValue()) {
					mergedResults.putValue(newResult.getUniformPath(), newResult.getCommitType(), newResult);
				}
				// Merged results are never empty because each group has at least one new entry;
				// the check only guards the put.
				if (!mergedResults.isEmpty()) {
					insertions.add(serializeKey(newEntry.getKey()), serializeEntry(mergedResults.getValues()));
				}
			}
			// One value per commit key holds all entries, so a put replaces the full list stored
			// for that commit.
			store.put(insertions);
		};
		// This might be CPU intense due to multiple serializations and may cause lock contention, but a certain level
		// of required consistency can probably only be guaranteed this way
		store.performWithLock(insertionRunnable);
	}

	/**
	 * Extracts all abbreviations used in the given data so it can later be unabbreviated efficiently.
	 */
	private static Set<Integer> extractAbbreviations(List<byte[]> results) {
		Set<Integer> abbreviations = new HashSet<>();
		for (byte[] bytes : results) {
			if (bytes == null) {
				continue;
			}
			// Value layout is a 4-byte count, then 13 bytes per entry: path abbreviation, commit
			// type ordinal, sub type ordinal (-1 for none), deleted flag. For example 2 entries
			// take 4 + 2 * 13 = 30 bytes.
			int numEntries = ByteArrayUtils.readIntFromStartOfArray(bytes);
			int offset = 4;
			// path abbreviation, commit type and sub type (one int each) plus the deleted flag (one byte)
			final int sizePerEntry = 13;
			for (int i = 0; i < numEntries; i++) {
				// Only the path abbreviation, the first int of each entry, needs unabbreviating;
				// the next two ints are ordinals.
				abbreviations.add(ByteArrayUtils.getIntFromByteArray(bytes, offset));
				offset += sizePerEntry;
			}
		}
		return abbreviations;
	}

	@Contract("null, _, _ -> null; !null, _, _ -> !null")
	private static @Nullable List<RepositoryLogFileEntry> deserializeEntry(byte @Nullable [] bytes,
																		   CommitDescriptor commitDescriptor,
																		   Map<Integer, String> abbreviationMap) {
		if (bytes == null) {
			return null;
		}
		List<RepositoryLogFileEntry> entries = new ArrayList<>();
		int numEntries = ByteArrayUtils.readIntFromStartOfArray(bytes);
		int offset = 4;
		for (int i = 0; i < numEntries; i++) {
			UniformPath path = UniformPath.parse(abbreviationMap.get(ByteArrayUtils.getIntFromByteArray(bytes, offset)));
			offset += 4;

			int commitTypeOrdinal = ByteArrayUtils.getIntFromByteArray(bytes, offset);
			offset += 4;

			int subTypeOrdinal = ByteArrayUtils.getIntFromByteArray(bytes, offset);
			offset += 4;

			boolean isDeleted = bytes[offset] == IS_DELETED_BYTE;
			offset += 1;

			// A negative ordinal means no sub type, matching the -1 written by serializeEntry.
			EExternalAnalysisResultType subType = subTypeOrdinal >= 0 ?
					EExternalAnalysisResultType.values()[subTypeOrdinal] :
					null;

			entries.add(new RepositoryLogFileEntry(commitDescriptor, path, ECommitType.values()[commitTypeOrdinal],
					subType, isDeleted));
		}
		return entries;
	}

	// Must write fields in exactly the order deserializeEntry and extractAbbreviations read them.
	private byte[] serializeEntry(Collection<RepositoryLogFileEntry> values) throws StorageException {
		StorageStringAbbreviator abbreviator = store.getAbbreviator();

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		outputStream.writeBytes(ByteArrayUtils.intToByteArray(values.size()));
		for (RepositoryLogFileEntry entry : values) {
			outputStream.writeBytes(
					ByteArrayUtils.intToByteArray(abbreviator.abbreviate(entry.getUniformPath().toString()))
			);
			outputStream.writeBytes(ByteArrayUtils.intToByteArray(entry.commitType.ordinal()));
			outputStream.writeBytes(
					ByteArrayUtils.intToByteArray(entry.subType != null ? entry.subType.ordinal() : -1)
			);
			if (entry.isDeleted()) {
				outputStream.write(IS_DELETED_BYTE);
			} else {
				outputStream.write(IS_NOT_DELETED_BYTE);
			}
		}
		return outputStream.toByteArray();
	}

	/**
	 * Constructs the key to be used for {@link RepositoryLogFileEntry}s for the given {@link CommitDescriptor}.
	 */
	private byte[] serializeKey(CommitDescriptor commit) throws StorageException {
		StorageStringAbbreviator abbreviator = store.getAbbreviator();
		// Key is a 4-byte branch abbreviation followed by an 8-byte timestamp; getAllValues and
		// the rollback range scan depend on this layout.
		return ByteArrayUtils.concat(
				ByteArrayUtils.intToByteArray(abbreviator.abbreviate(commit.getBranchName())),
				ByteArrayUtils.longToByteArray(commit.getTimestamp())
		);
	}

	/**
	 * Retrieves data from the log database for a list of commits.
	 *
	 * @return A Mapping from the commit to a set of entries for that commit.
	 */
	private ListMap<CommitDescriptor, RepositoryLogFileEntry> getEntriesForCommits(
			List<? extends CommitDescriptor> commits) throws StorageException {
		// Results from the store come back in the same order as the keys, so index i pairs each
		// value with commits.get(i); missing commits yield null and are skipped.
		List<byte[]> serializedCommits = CollectionUtils.mapWithException(commits, this::serializeKey);
		List<byte[]> results = store.get(serializedCommits);
		StorageStringAbbreviator abbreviator = store.getAbbreviator();
		// Builds one lookup for all paths in all fetched values instead of resolving each
		// abbreviation separately.
		Map<Integer, String> abbreviationMap = abbreviator.buildUnabbreviationMap(extractAbbreviations(results));

		ListMap<CommitDescriptor, RepositoryLogFileEntry> result = new ListMap<>();
		for (int i = 0; i < serializedCommits.size(); i++) {
			List<RepositoryLogFileEntry> entries = deserializeEntry(results.get(i), commits.get(i), abbreviationMap);
			if (entries != null) {
				result.addAll(commits.get(i), entries);
			}
		}
		return result;
	}

	/**
	 * Returns all entries that reference a code commit whose uniform path starts with the field value.
	 */
	public SetMap<CommitDescriptor, String> getCodePathsByCommits(List<? extends CommitDescriptor> commits,
																  String path) throws StorageException {
		ListMap<CommitDescriptor, RepositoryLogFileEntry> entriesForCommits = getEntriesForCommits(commits);

		SetMap<CommitDescriptor, String> result = new SetMap<>();

		for (Map.Entry<CommitDescriptor, List<RepositoryLogFileEntry>> entryForCommit : entriesForCommits) {
			for (RepositoryLogFileEntry entry : entryForCommit.getValue()) {
				if (entry.commitType == ECommitType.CODE_COMMIT &&
						entry.getUniformPath().toStringAsMigrationFrontier().startsWith(path)) {
					result.add(entryForCommit.getKey(), entry.getUniformPath().toStringAsMigrationFrontier());
				}
			}
		}
		return result;
	}

	/**
	 * Returns all commits that contain an entry below one of the given path prefixes.
	 */
	public Set<CommitDescriptor> getCommitsWithEntriesAtPaths(List<CommitDescriptor> commits,
															  List<String> pathPrefixes) throws StorageException {
		ListMap<CommitDescriptor, RepositoryLogFileEntry> entriesForCommits = getEntriesForCommits(commits);

		Set<CommitDescriptor> keysFromStore = new HashSet<>();
		for (Map.Entry<CommitDescriptor, List<RepositoryLogFileEntry>> entryForCommit : entriesForCommits) {
			for (RepositoryLogFileEntry entry : entryForCommit.getValue()) {
				// A commit is added once per entry at most; the break stops checking further
				// prefixes after the first match.
				for (String path : pathPrefixes) {
					if (entry.getUniformPath().toStringAsMigrationFrontier().startsWith(path)) {
						keysFromStore.add(entry.getCommit());
						break;
					}
				}
			}
		}
		return keysFromStore;
	}

	/**
	 * Returns all entries for one commit.
	 */
	public List<RepositoryLogFileEntry> getEntriesByCommit(CommitDescriptor commit) throws StorageException {
		return getEntriesByCommits(List.of(commit));
	}

	public List<RepositoryLogFileEntry> getEntriesByDeltaKey(byte[] key,
															 @Nullable CommitDescriptor schedulingCommit) throws StorageException {
		// Fails with an exception if the key has no stored value.
		byte[] value = Objects.requireNonNull(store.get(key));
		Map<Integer, String> abbreviationMap = store.getAbbreviator().buildUnabbreviationMap(extractAbbreviations(List.of(value)));
		// Entries are tagged with the scheduling commit, not with the commit encoded in the key.
		return new ArrayList<>(deserializeEntry(value, schedulingCommit, abbreviationMap));
	}

	/**
	 * Retrieves all elements for a given commit with the given uniform path types.
	 */
	public List<RepositoryLogFileEntry> getEntriesByCommitAndEntryTypes(CommitDescriptor commit,
																		EnumSet<UniformPath.EType> types) throws StorageException {
		List<RepositoryLogFileEntry> entries = getEntriesByCommit(commit);
		return CollectionUtils.filter(entries, entry -> {
			UniformPath uniformPath = entry.getUniformPath();
			return types.contains(uniformPath.getType());
		});
	}

	/** Returns all log entries for the given commits. */
	public List<RepositoryLogFileEntry> getEntriesByCommits(List<? extends CommitDescriptor> commits) throws StorageException {
		ListMap<CommitDescriptor, RepositoryLogFileEntry> entriesForCommits = getEntriesForCommits(commits);
		return entriesForCommits.getValues();
	}

	/**
	 * Returns all entries for one commit whose uniform path has a given uniform path as its ancestors.
	 */
	@VisibleForTesting
	public List<RepositoryLogFileEntry> getEntriesByCommitAndPath(CommitDescriptor commit,
																  UniformPath pathPrefix) throws StorageException {
		ListMap<CommitDescriptor, RepositoryLogFileEntry> entriesForCommits = getEntriesForCommits(List.of(commit));
		List<RepositoryLogFileEntry> result = new ArrayList<>();
		for (Map.Entry<CommitDescriptor, List<RepositoryLogFileEntry>> entryForCommit : entriesForCommits) {
			for (RepositoryLogFileEntry entry : entryForCommit.getValue()) {
				if (entry.getUniformPath().hasAncestor(pathPrefix)) {
					result.add(entry);
				}
			}
		}
		return result;
	}

	/** Retrieves the earliest commit among the given commits in which a file starting with the specified path exists. */
	public CommitDescriptor getOldestCommitForPath(List<? extends CommitDescriptor> commits,
												   String path) throws StorageException {
		// Throws NoSuchElementException if no given commit has a code path starting with the path.
		return Collections.min(getCodePathsByCommits(commits, path).getKeys());
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		// Keys above the rollback timestamp are deleted, since the scan starts one millisecond
		// after it; entries at the timestamp itself are kept.
		store.setAllowRangeQueries(true);
		// Synchronized because the scan callback may add keys from several threads.
		List<byte[]> deleteKeys = Collections.synchronizedList(new ArrayList<>());
		for (Map.Entry<String, Long> entry : timestampByBranch.entrySet()) {
			store.scanKeys(
					serializeKey(new CommitDescriptor(entry.getKey(), entry.getValue() + 1)),
					serializeKey(new CommitDescriptor(entry.getKey(), Long.MAX_VALUE)),
					(key, value) -> deleteKeys.add(key));
		}
		store.remove(deleteKeys);
	}

	/** Returns all values in the index. */
	@TestOnly
	List<RepositoryLogFileEntry> getAllValues() throws StorageException {
		store.setAllowRangeQueries(true);
		PairList<byte[], byte[]> allEntries = store.getEntriesStartingWith(ByteArrayUtils.EMPTY_ARRAY);
		StorageStringAbbreviator abbreviator = store.getAbbreviator();
		Map<Integer, String> abbreviationMap = abbreviator.buildUnabbreviationMap(
				extractAbbreviations(allEntries.extractSecondList()));
		List<RepositoryLogFileEntry> result = new ArrayList<>();
		for (Pair<byte[], byte[]> entry : allEntries) {
			byte[] key = entry.getFirst();
			byte[] value = entry.getSecond();
			// Decodes the key layout from serializeKey: branch abbreviation in the first 4 bytes,
			// timestamp from offset 4.
			CommitDescriptor commit =
					new CommitDescriptor(abbreviator.unabbreviate(ByteArrayUtils.readIntFromStartOfArray(key)),
							ByteArrayUtils.getLongFromByteArray(key, 4));
			List<RepositoryLogFileEntry> logEntry = deserializeEntry(value, commit, abbreviationMap);
			if (logEntry != null) {
				result.addAll(logEntry);
			}
		}
		return result;
	}

}
