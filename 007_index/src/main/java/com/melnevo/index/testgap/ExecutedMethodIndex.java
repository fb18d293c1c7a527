package com.melnevo.index.testgap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * An index to store information on which methods are executed at which commit.
 * <p>
 * The index uses two types of keys:
 * <ul>
 * <li>Commit entry: the commit entry stores which methods were first recorded as executed at a certain commit</li>
 * <li>Method entry: the method entry marks a method with that particular signature at that particular location as
 * executed</li>
 * </ul>
 * To avoid collisions between these two entry types, they are separated by a prefix indicating their type
 */
@Index(name = ExecutedMethodIndex.INDEX_NAME, options = { EStorageOption.ABBREVIATE_STRINGS,
		EStorageOption.COMMIT_ISOLATED }, valueClasses = { byte[].class })
public class ExecutedMethodIndex extends IndexBase implements IProjectIndex, IRollbackableIndex {

	public static final String INDEX_NAME = "executed-methods";

	// Method entries store no data; only whether a key exists is checked.
	private static final byte[] EMPTY_VALUE = new byte[0];

	/** Creates a new instance. */
	public ExecutedMethodIndex(IStore store) {
		// The true flag is passed on to IndexBase.
		super(store, true);
	}

	/**
	 * Adds for the commit the given list of executed methods described by {@code infos} to the index.
	 */
	public void addExecutedMethods(CommitDescriptor commit, List<AssociatedMethodInfo> infos) throws StorageException {
		ArrayList<byte[]> methodEntryKeys = new ArrayList<>(infos.size());

		// Fetch the index entries for each executed method from the store, using the internal storage key format
		for (AssociatedMethodInfo info : infos) {
			byte[] methodEntryKey = new ExecutedMethodAccessKey(info.getUniformPath(), info)
					.toStoreInternalKey(store.getAbbreviator());
			methodEntryKeys.add(methodEntryKey);
		}
		// Values return in key order, so index i matches methodEntryKeys at i; null means the
		// method was never recorded.
		List<byte[]> methodEntryValues = store.get(methodEntryKeys);

		// Check for which methods this is the first execution
		HashSet<byte[]> newMethodEntryKeys = new HashSet<>();
		for (int i = 0; i < methodEntryKeys.size(); i++) {
			if (methodEntryValues.get(i) == null) {
				// This is the first execution of this method
				newMethodEntryKeys.add(methodEntryKeys.get(i));
			}
		}
		// If every method was already recorded, no commit entry is written, so a commit entry only
		// ever lists first executions.
		if (newMethodEntryKeys.isEmpty()) {
			return;
		}

		// Construct the list of store entries to add, consisting of (1) the method info keys marking the methods as
		// executed and (2) the commit entry pointing to all methods that were executed for the first time
		PairList<byte[], byte[]> addedEntries = new PairList<>();
		newMethodEntryKeys.forEach(
				newMethodEntryKey -> addedEntries.add(newMethodEntryKey, EMPTY_VALUE)
		);
		// The commit entry records which method keys this commit added, so rollback can delete
		// exactly those keys.
		addedEntries.add(makeCommitEntryKey(commit),
				StorageUtils.serialize(newMethodEntryKeys));

		store.put(addedEntries);
	}

	/**
	 * Checks whether the given method, or any method referenced by its cross annotation keys, has been recorded as
	 * executed.
	 */
	public boolean isMethodExecuted(AssociatedMethodInfo info) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		StorageStringAbbreviator abbreviator = this.store.getAbbreviator();

		keys.add(new ExecutedMethodAccessKey(info.getUniformPath(), info).toStoreInternalKey(abbreviator));
		// Cross annotation keys are cast to ExecutedMethodAccessKey; keys of any other type throw
		// ClassCastException.
		keys.addAll(CollectionUtils.mapWithException(info.getCrossAnnotationKeys(),
				key -> ((ExecutedMethodAccessKey) key).toStoreInternalKey(abbreviator)));

		// True if any key exists, whether it is the method's own key or a cross annotation key.
		return this.store.get(keys).stream().anyMatch(Objects::nonNull);
	}

	/**
	 * Generates a commit entry key based on the timestamp, using the prefix for that entry type
	 */
	private static byte[] makeCommitEntryKey(CommitDescriptor commitDescriptor) {
		return EEntryType.COMMIT_ENTRY.prefixKey(commitDescriptor.toBranchTimestampKey());
	}

	@Override
	public void performRollback(Map<String, @org.checkerframework.checker.nullness.qual.Nullable Long> timestampByBranch,
			UUID rollbackId) throws StorageException {
		List<byte[]> keysToDelete = new ArrayList<>();
		for (String branch : timestampByBranch.keySet()) {
			keysToDelete.addAll(determineKeysToDelete(timestampByBranch, branch));
		}
		store.remove(keysToDelete);
	}

	/**
	 * Determines all the keys to be deleted from our vanilla store
	 *
	 * @param timestampByBranch branch to timestamp mapping
	 * @param branch            branch to check for keys to delete
	 */
	private List<byte[]> determineKeysToDelete(Map<String, Long> timestampByBranch, String branch)
			throws StorageException {
		List<byte[]> keysToDelete = new ArrayList<>();
		List<byte[]> serializedMethodInfoKeysForCommit = new ArrayList<>();

		// Unboxing throws NullPointerException if the map holds null for this branch, although the
		// parameter allows null values.
		long timestamp = timestampByBranch.get(branch);
		// Starts one past the rollback timestamp, so commits at exactly that timestamp are kept.
		byte[] beginCommitKey = makeCommitEntryKey(new CommitDescriptor(branch, timestamp + 1));
		byte[] endCommitKey = makeCommitEntryKey(CommitDescriptor.latestOnBranch(branch));

		store.setAllowRangeQueries(true);
		// The callback may run concurrently, hence the synchronized block; the filter guards
		// against keys the range hands back for other branches or older timestamps.
		store.scan(beginCommitKey, endCommitKey, (key, value) -> {
			CommitDescriptor targetCommit = extractCommitFromPrefixedKey(key);
			if (timestampByBranch.containsKey(targetCommit.getBranchName()) &&
					targetCommit.getTimestamp() > timestampByBranch.get(targetCommit.getBranchName())) {
				synchronized (keysToDelete) {
					keysToDelete.add(key);
					serializedMethodInfoKeysForCommit.add(value);
				}
			}
		});
		// Method keys are read after the scan so the deserialized list is not built inside the
		// callback.
		for (byte[] methodInfoKeys : serializedMethodInfoKeysForCommit) {
			keysToDelete
					.addAll((Collection<byte[]>) StorageUtils.deserialize(methodInfoKeys));
		}
		return keysToDelete;
	}

	/**
	 * Helper method which extracts a {@link CommitDescriptor} from a key previously prefixed using
	 * {@link EEntryType#prefixKey(byte[])}. Invalid usage, that is calling this with a key that was not correctly
	 * prefixed beforehand, will lead to a garbage {@link CommitDescriptor}.
	 *
	 * @param rawKey the prefixed commit entry key
	 */
	private static CommitDescriptor extractCommitFromPrefixedKey(byte[] rawKey) {
		return CommitDescriptor.fromBranchTimestampKey(EEntryType.COMMIT_ENTRY.removePrefixFromKey(rawKey));
	}

	/**
	 * Helper enum to keep track of the different entry types and manage their key prefix values
	 */
	private enum EEntryType {
		/**
		 * Single-byte prefixes keep commit entries and method entries in separate key ranges, so
		 * commit range scans never hit method entries.
		 */
		COMMIT_ENTRY(0), METHOD_INFO_ENTRY(1);

		private final byte[] entryTypePrefix;

		EEntryType(int entryTypePrefix) {
			this.entryTypePrefix = new byte[] { (byte) entryTypePrefix };
		}

		/**
		 * Prefixes the given key. Concatenates the given unprefixed key with this enums's prefix and returns the result
		 */
		private byte[] prefixKey(byte[] unprefixedKey) {
			return ByteArrayUtils.concat(this.entryTypePrefix, unprefixedKey);
		}

		/**
		 * Removes the prefix of this enum value from the given key, assuming that is starts with that prefix (does not
		 * check for that). Returns the key truncated to start after the prefix. For invalid usage of this function, i.e.
		 * calling it with a key that did not start with the given prefix, the resulting key is most likely garbage.
		 */
		private byte[] removePrefixFromKey(byte[] prefixedKey) {
			// Drops the first prefix byte, e.g. a 9-byte key becomes 8 bytes.
			return Arrays.copyOfRange(prefixedKey, entryTypePrefix.length, prefixedKey.length);
		}

	}

	/**
	 * A key used to look up all known coverages for a particular method at a particular file region. To construct an
	 * instance, it is sufficient to parse an {@link AssociatedMethodInfo}. Be aware, however, that depending on the
	 * intended use case, the corresponding {@link MethodInfo} case may be better suited in which case only a part of the
	 * fields is used during construction.
	 * <p>
	 * For that use case {@link #toMethodEntryKey()} method allows easy serialization.
	 */
	@IndexValueClass
	public static final class ExecutedMethodAccessKey implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String uniformPath;
		private final String methodName;
		private final String hash;

		/**
		 * Creates a new key. See {@link ExecutedMethodAccessKey} for details on the parameter semantics
		 */
		public ExecutedMethodAccessKey(String uniformPath, MethodInfo info) {
			this(uniformPath, info.getMethodName(), info.getHash());
		}

		ExecutedMethodAccessKey(String uniformPath, String methodName, String hash) {
			this.uniformPath = uniformPath;
			this.methodName = methodName;
			this.hash = hash;
		}

		public String toMethodEntryKey() {
			String[] parts = { uniformPath, methodName, hash };
			// The result can only be split back by fromMethodEntryKey if no part contains "#!#";
			// otherwise the three-part check fails.
			return StringUtils.concat(parts, "#!#");
		}

		/**
		 * Generates a store-internal key for this access key
		 */
		private byte[] toStoreInternalKey(StorageStringAbbreviator abbreviator) throws StorageException {
			// Layout: prefix byte, 4-byte path id, 4-byte name id, then the hash bytes, so lookups
			// need the same abbreviator.
			return EEntryType.METHOD_INFO_ENTRY.prefixKey(ByteArrayUtils.concat(
					ByteArrayUtils.intToByteArray(abbreviator.abbreviate(uniformPath)),
					ByteArrayUtils.intToByteArray(abbreviator.abbreviate(methodName)),
					StringUtils.stringToBytes(hash)));
		}

		public static ExecutedMethodAccessKey fromMethodEntryKey(String entryKey) {
			String[] parts = entryKey.split("#!#");
			// Fails unless there are exactly three parts; trailing empty parts are dropped by
			// split, so an empty hash fails too.
			CCSMAssert.isTrue(parts.length == 3,
					"Entry key must consist of three parts, as constructed in ExecutedMethodAccessKey#toMethodEntryKey()");
			return new ExecutedMethodAccessKey(parts[0], parts[1], parts[2]);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			ExecutedMethodAccessKey that = (ExecutedMethodAccessKey) o;
			return Objects.equals(uniformPath, that.uniformPath)
					&& Objects.equals(methodName, that.methodName)
					&& Objects.equals(hash, that.hash);
		}

		@Override
		public int hashCode() {
			return Objects.hash(uniformPath, methodName, hash);
		}
	}
}
