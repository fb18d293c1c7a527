package com.melnevo.index.repository;

import com.melnevo.core.utils.XXHashUtils;
import com.melnevo.index.repository.history.EChangeEntryOrigin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Index of changes for a repository, by repository path, revision and branch.
 * File keys in this index are {@code files:path;-;revision;-;branch} and values
 * {@code change_type;-;commit;-;change_origin}, optionally followed by the
 * origin commit and the origin path.
 */
public abstract class RepositoryChangeIndexBase extends IndexBase implements IRollbackableIndex {

	private static final String SEPARATOR = ";-;";
	private static final String FILES_KEY_PREFIX = "files:";
	private static final byte[] ROLLBACK_KEY_PREFIX = StringUtils.stringToBytes("rollback:");

	/**
	 * Creates a new index with the given store.
	 */
	protected RepositoryChangeIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Converts the list of received keys to a list of path-revision pairs.
	 */
	public static List<String> getPathAndRevisionsFromKeys(List<String> keys) {
		// Keys without the file prefix, such as rollback keys, are dropped rather than mapped.
		return CollectionUtils.filterAndMap(keys, key -> key.startsWith(FILES_KEY_PREFIX),
				key -> StringUtils.stripPrefix(key, FILES_KEY_PREFIX));
	}

	/**
	 * Adds changes to the index.
	 */
	public void addChangedFiles(List<RepositoryChangeEntry> entries) throws StorageException {
		PairList<byte[], byte[]> values = new PairList<>();

		for (RepositoryChangeEntry entry : entries) {
			UniformPath originPath = entry.getOriginPath();

			String valueAsString = entry.getChangeType().name() + SEPARATOR + entry.getCommit() + SEPARATOR
											+ entry.getChangeEntryOrigin().name();

			// Origin commit and path are appended only together; a missing origin commit with a
			// present origin path fails here, and buildEntry relies on exactly five parts.
			if (originPath != null) {
				valueAsString += SEPARATOR + Objects.requireNonNull(entry.getOriginCommit()) + SEPARATOR + originPath;
			}

			byte[] fileKey = StringUtils.stringToBytes(
					makeFileKey(entry.getRepositoryPath(), entry.getRevision(), entry.getCommit().getBranchName()));
			values.add(
					fileKey,
					StringUtils.stringToBytes(valueAsString));
			// The rollback key maps back to the file key, so a rollback can find every file entry
			// written by commits after a given timestamp without scanning all file keys.
			values.add(makeRollbackKey(entry.getCommit(), fileKey), fileKey);
		}
		store.put(values);
	}

	/**
	 * Returns a unique key for a commit and a file key, to allow for easy rollbacks by date.
	 */
	private static byte[] makeRollbackKey(CommitDescriptor commit, byte[] fileKey) {
		// Hashing the file key keeps every rollback key the same length (prefix, branch timestamp
		// key, 8 byte hash) while staying distinct for different files in one commit.
		return ByteArrayUtils.concat(ROLLBACK_KEY_PREFIX, commit.toBranchTimestampKey(),
				ByteArrayUtils.longToByteArray(XXHashUtils.xxhash64(fileKey)));
	}

	/**
	 * Builds a unique key for a given path, revision and branch.
	 */
	public static String makeFileKey(UniformPath path, String revision, String branchName) {
		return FILES_KEY_PREFIX + path.toString() + SEPARATOR + revision + SEPARATOR + branchName;
	}

	/**
	 * Returns a list of {@link RepositoryChangeEntry}s for the given path-revision keys. The list
	 * will only contain {@code null} values on missing entries if {@code preserveNull} is {@code true}.
	 */
	public List<RepositoryChangeEntry> getEntries(List<String> pathAndRevisions, boolean preserveNull) throws StorageException {
		List<String> keys = new ArrayList<>();
		List<String> paths = new ArrayList<>();
		List<String> revisions = new ArrayList<>();
		for (String pathAndRevision : pathAndRevisions) {
			String revision = getRevisionPart(pathAndRevision);
			revisions.add(revision);

			String path = getPathPart(pathAndRevision);
			paths.add(path);

			keys.add(FILES_KEY_PREFIX + pathAndRevision);
		}

		// Results come back in key order, so index i still matches paths and revisions.
		List<byte[]> bytes = store.getWithStrings(keys);
		List<RepositoryChangeEntry> result = new ArrayList<>();
		// Without preserveNull, missing entries are dropped and result positions no longer match
		// the input.
		for (int i = 0; i < bytes.size(); i++) {
			if (bytes.get(i) != null) {
				result.add(buildEntry(paths.get(i), revisions.get(i), bytes.get(i)));
			} else if (preserveNull) {
				result.add(null);
			}
		}
		return result;
	}

	/**
	 * Returns a list of {@link RepositoryChangeEntry}s for the given {@link CommitDescriptor}.
	 */
	public List<RepositoryChangeEntry> getEntriesForCommit(CommitDescriptor commit) throws StorageException {
		List<byte[]> fileKeys = new ArrayList<>();
		// Scanning by the commit's branch timestamp key collects the file keys written for exactly
		// this commit.
		store.scan(ByteArrayUtils.concat(ROLLBACK_KEY_PREFIX, commit.toBranchTimestampKey()), (key, value) -> {
			synchronized (fileKeys) {
				fileKeys.add(value);
			}
		});
		List<byte[]> values = store.get(fileKeys);
		List<RepositoryChangeEntry> entries = new ArrayList<>();
		for (int i = 0; i < fileKeys.size(); ++i) {
			// Each file key is path, revision and branch; only the first two parts are needed to
			// rebuild the entry.
			String[] parts = org.apache.commons.lang3.StringUtils.splitByWholeSeparator(
					StringUtils.stripPrefix(StringUtils.bytesToString(fileKeys.get(i)), FILES_KEY_PREFIX), SEPARATOR);
			entries.add(buildEntry(parts[0], parts[1], values.get(i)));
		}
		return entries;
	}

	/**
	 * Gets the path part from a path-revision key.
	 */
	private static String getPathPart(String pathAndRevision) {
		// The limit of 2 keeps everything after the first separator together, so only the path is
		// cut off.
		return org.apache.commons.lang3.StringUtils.splitByWholeSeparator(pathAndRevision, SEPARATOR, 2)[0];
	}

	/**
	 * Gets the revision part from a key with a path, revision and branch name.
	 */
	private static String getRevisionPart(String pathAndRevision) {
		// The input is path, revision and branch, so index 1 is the revision; a key without a
		// separator throws here.
		return pathAndRevision.split(SEPARATOR, 3)[1];
	}

	/**
	 * Builds a {@link RepositoryChangeEntry} instance from the given raw parts.
	 */
	private static RepositoryChangeEntry buildEntry(String path, String revision, byte[] valueBytes) {
		String valueAsString = StringUtils.bytesToString(valueBytes);
		String[] parts = org.apache.commons.lang3.StringUtils.splitByWholeSeparator(valueAsString, SEPARATOR);
		ERepositoryChangeType changeType = Enum.valueOf(ERepositoryChangeType.class,
				parts[0]);
		CommitDescriptor commit = CommitDescriptor.fromStringRepresentation(parts[1]);
		EChangeEntryOrigin changeEntryOrigin = Enum.valueOf(EChangeEntryOrigin.class, parts[2]);
		CommitDescriptor originCommit = null;
		UniformPath originPath = null;
		// Three parts mean no origin; five mean origin commit and origin path were stored as well.
		if (parts.length == 5) {
			originCommit = CommitDescriptor.fromStringRepresentation(parts[3]);
			originPath = UniformPath.parse(parts[4]);
		}

		return new RepositoryChangeEntry(UniformPath.parse(path), revision, changeType, commit, originPath, originCommit,
				changeEntryOrigin);
	}

	/**
	 * Returns all changes in the index.
	 */
	public Set<RepositoryChangeEntry> getChanges() throws StorageException {
		HashSet<RepositoryChangeEntry> result = new HashSet<>();
		// Only file keys are read; rollback keys share the store but have another prefix.
		store.scan(FILES_KEY_PREFIX, (key, value) -> {
			String pathAndRevision = StringUtils.stripPrefix(StringUtils.bytesToString(key), FILES_KEY_PREFIX);
			// Scan callbacks may run concurrently, so additions to the set are synchronized.
			synchronized (result) {
				result.add(buildEntry(getPathPart(pathAndRevision), getRevisionPart(pathAndRevision), value));
			}
		});
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		// Scan callbacks may run concurrently, hence the synchronized list.
		List<byte[]> deleteKeys = Collections.synchronizedList(new ArrayList<>());

		for (Map.Entry<String, Long> branchAndPreserveTimestamp : timestampByBranch.entrySet()) {
			long preserveTimestamp = branchAndPreserveTimestamp.getValue();
			byte[] prefix = ByteArrayUtils.concat(ROLLBACK_KEY_PREFIX, StringUtils.stringToBytes(branchAndPreserveTimestamp.getKey()));
			// A matching key is the prefix, an 8 byte timestamp and an 8 byte hash; any other
			// length belongs to a different branch whose name merely starts with this one, so it
			// is skipped.
			int expectedLength = prefix.length + Long.BYTES * 2;
			store.scan(prefix, ((key, value) -> {
				// Keys newer than the preserve timestamp are removed together with the file key
				// stored as their value, so both index entries disappear at once.
				if (key.length == expectedLength && extractTimestampFromRollbackKey(key) > preserveTimestamp) {
					deleteKeys.add(key);
					deleteKeys.add(value);
				}
			}));
		}

		// Skips the store call when nothing on any branch is newer than its timestamp.
		if (!deleteKeys.isEmpty()) {
			store.remove(deleteKeys);
		}
	}

	/**
	 * The rollback keys end with an 8 byte timestamp followed by an 8 byte hash; this parses the timestamp.
	 */
	private static long extractTimestampFromRollbackKey(byte[] key) {
		// For a key of length 30, this copies bytes 14 to 21, the timestamp before the trailing
		// hash.
		byte[] part = Arrays.copyOfRange(key, key.length - Long.BYTES * 2, key.length - Long.BYTES);
		return ByteArrayUtils.byteArrayToLong(part);
	}
}
