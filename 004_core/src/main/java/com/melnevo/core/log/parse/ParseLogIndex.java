package com.melnevo.core.log.parse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * An index, which contains messages about parsing or scanning of files which
 * cannot fully be parsed.
 */
@Index(name = ParseLogIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK,
		EStorageOption.COMMIT_ISOLATED }, valueClasses = { ParseLogEntry.class })
public class ParseLogIndex extends IndexBase implements IProjectIndex {

	/** Index name */
	public static final String INDEX_NAME = "parse-log";

	/** Separator for key */
	private static final String KEY_SEPARATOR = ";#;";

	/** Key name for the size of the index */
	private static final String SIZE_KEY = "size";

	/** Key name for the size of the index in bytes */
	private static final byte[] SIZE_KEY_BYTES = StringUtils.stringToBytes(SIZE_KEY);

	/** Lock name for inserting */
	private static final String INSERT_LOCK = "insert";

	/** Constructor */
	public ParseLogIndex(IStore store) {
		super(store);
	}

	/** Returns the number of entries */
	public int getNumberOfEntries() throws StorageException {
		byte[] value = store.getWithString(SIZE_KEY);
		if (value == null) {
			return 0;
		}
		return ByteArrayUtils.byteArrayToInt(value);
	}

	/**
	 * Persists the given {@link ParseLogEntry}s and updates the stored number of
	 * entries.
	 */
	public void persistLogEntries(List<ParseLogEntry> entries) throws StorageException {

		// Returning early on an empty list avoids taking the lock and rewriting an unchanged size.
		if (entries.isEmpty()) {
			return;
		}

		PairList<String, byte[]> keysValues = new PairList<>();
		for (ParseLogEntry entry : entries) {
			keysValues.add(makeKey(entry), StorageUtils.serialize(entry));
		}

		// we need to lock for reading and writing of the size
		Lock lock = store.obtainLock(INSERT_LOCK);
		lock.lock();

		// contains all values that are already in the store
		List<byte[]> containedValues;

		try {
			// One value is returned per key, with null for keys not yet stored. Only the non-null
			// ones are existing entries that will be overwritten.
			containedValues = this.store.getWithStrings(keysValues.extractFirstList());
			int existing = Math.toIntExact(containedValues.stream().filter(Objects::nonNull).count());

			int oldSize = getNumberOfEntries();
			// Example: with a stored size of 10 and 4 new entries, 1 of which already exists, the
			// new size is 10 + 4 - 1 = 13. The read of the old size and the write of the new size
			// must stay under the same lock, or concurrent inserts would lose counts.
			int newSize = oldSize + keysValues.size() - existing;
			// The size is written in the same put as the entries, so the stored count and the
			// entries change together.
			keysValues.add(SIZE_KEY, ByteArrayUtils.intToByteArray(newSize));
			this.store.putWithStrings(keysValues);

		} finally {
			lock.unlock();
		}

	}

	/** Creates the key from a given {@link ParseLogEntry} */
	private static String makeKey(ParseLogEntry entry) {
		// The key leaves out origin and message, so two entries with the same path, commit and
		// line overwrite each other. The size count below treats such an entry as existing, so it
		// is not counted twice.
		return entry.getUniformPath() + KEY_SEPARATOR + entry.getCommit().toServiceCallFormat() + KEY_SEPARATOR
				+ entry.getLineNumber();
	}

	/**
	 * Return all {@link ParseLogEntry}s from the given commit and uniform file
	 * path
	 */
	public List<ParseLogEntry> getParseLogEntries(String uniformPath, CommitDescriptor commit) throws StorageException {
		// The trailing separator keeps a commit from matching another commit whose service-call
		// format starts with the same text.
		String prefix = uniformPath + KEY_SEPARATOR + commit.toServiceCallFormat() + KEY_SEPARATOR;
		return getAllWithKeyPrefix(prefix);
	}

	/** Return all {@link ParseLogEntry}s in this index instance */
	public List<ParseLogEntry> getAllParseLogEntries() throws StorageException {
		// An empty prefix also matches the size key, which the callback filters out.
		return getAllWithKeyPrefix("");
	}

	/**
	 * Iterates over all entries in the index and returns the requested
	 * {@link ParseLogEntry}s.
	 */
	private List<ParseLogEntry> getAllWithKeyPrefix(String prefix) throws StorageException {
		List<ParseLogEntry> result = new ArrayList<>();
		ExceptionHandlingKeyValueCallbackBase callback = new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {

			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				// size key is not a message
				if (!Arrays.equals(SIZE_KEY_BYTES, key)) {
					result.add((ParseLogEntry) StorageUtils.deserialize(value));
				}
			}
		};

		store.scan(prefix, callback);

		// The callback stores failures instead of throwing them during the scan. They are rethrown
		// here, after the scan, so deserialization errors are not lost.
		callback.throwCaughtException();

		return result;
	}
}
