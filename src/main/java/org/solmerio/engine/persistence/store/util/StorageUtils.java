package org.solmerio.engine.persistence.store.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for working with {@link IStore}s.
 */
public class StorageUtils {

	/** Number of entries written per batch when copying or importing. */
	private static final int BATCH_SIZE = 1000;

	/** Marks the end of the entries in the format of {@link #exportStore(IStore, DataOutputStream)}. */
	private static final int END_OF_STORE = -1;

	/** Compact object type: <code>null</code>. */
	private static final byte COMPACT_NULL = 0;

	/** Compact object type: UTF-8 string. */
	private static final byte COMPACT_STRING = 1;

	/** Compact object type: int. */
	private static final byte COMPACT_INT = 2;

	/** Compact object type: long. */
	private static final byte COMPACT_LONG = 3;

	/** Compact object type: double. */
	private static final byte COMPACT_DOUBLE = 4;

	/** Compact object type: boolean. */
	private static final byte COMPACT_BOOLEAN = 5;

	/** Compact object type: Java-serialized object. */
	private static final byte COMPACT_SERIALIZED = 6;

	private StorageUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the smallest key greater than all keys starting with the given prefix, or <code>null</code> if there is
	 * none (the prefix is empty or consists of 0xFF bytes only), meaning the scan runs to the end of the store.
	 */
	public static byte @Nullable [] generatePrefixEndKey(byte[] prefix) {
		for (int i = prefix.length - 1; i >= 0; i--) {
			if (prefix[i] != (byte) 0xFF) {
				byte[] endKey = Arrays.copyOf(prefix, i + 1);
				endKey[i]++;
				return endKey;
			}
		}
		return null;
	}

	/** Lists all keys of the store starting with the given prefix, in key order. */
	public static List<byte[]> listKeysStartingWith(byte[] prefix, IStore store) throws StorageException {
		List<byte[]> keys = Collections.synchronizedList(new ArrayList<>());
		store.scanKeys(prefix, (key, value) -> keys.add(key));
		return new ArrayList<>(keys);
	}

	/** Lists all keys of the store, in key order. */
	public static List<byte[]> listKeys(IStore store) throws StorageException {
		return listKeysStartingWith(new byte[0], store);
	}

	/** Returns the number of keys in the store. */
	public static long keyCount(IStore store) throws StorageException {
		AtomicLong count = new AtomicLong();
		store.scanKeys(new byte[0], (key, value) -> count.incrementAndGet());
		return count.get();
	}

	/** Removes all entries from the store. */
	public static void clearStore(IStore store) throws StorageException {
		store.removeByPrefix(new byte[0]);
	}

	/** Copies all entries of the source store into the target store, keeping existing other entries of the target. */
	public static void copyStore(IStore source, IStore target) throws StorageException {
		PairList<byte[], byte[]> entries = listKeysAndValues(source);
		for (int start = 0; start < entries.size(); start += BATCH_SIZE) {
			PairList<byte[], byte[]> batch = new PairList<>();
			for (int i = start; i < Math.min(entries.size(), start + BATCH_SIZE); i++) {
				batch.add(entries.getFirst(i), entries.getSecond(i));
			}
			target.put(batch);
		}
	}

	/** Reads all entries of the store, in key order. */
	private static PairList<byte[], byte[]> listKeysAndValues(IStore store) throws StorageException {
		PairList<byte[], byte[]> entries = new PairList<>();
		store.scan(new byte[0], (key, value) -> {
			synchronized (entries) {
				entries.add(key, value);
			}
		});
		return entries;
	}

	/**
	 * Writes all entries of the store to the stream as length-prefixed keys and values, followed by an end marker.
	 * Returns the number of entries written.
	 */
	public static int exportStore(IStore store, DataOutputStream out) throws StorageException, IOException {
		PairList<byte[], byte[]> entries = listKeysAndValues(store);
		for (int i = 0; i < entries.size(); i++) {
			writeByteArray(entries.getFirst(i), out);
			writeByteArray(entries.getSecond(i), out);
		}
		out.writeInt(END_OF_STORE);
		return entries.size();
	}

	private static void writeByteArray(byte[] array, DataOutput out) throws IOException {
		out.writeInt(array.length);
		out.write(array);
	}

	/**
	 * Reads entries written by {@link #exportStore(IStore, DataOutputStream)} and puts them into the store. Returns the
	 * number of entries read.
	 */
	public static int importStore(IStore store, DataInputStream in) throws StorageException, IOException {
		return importStore(store, in, () -> {
			// nothing to check before a batch
		});
	}

	/**
	 * Like {@link #importStore(IStore, DataInputStream)}, but checks before each batch of entries whether the import
	 * was canceled.
	 */
	public static int importStore(IStore store, DataInputStream in, ICancelable cancelable)
			throws StorageException, IOException, ExecutionCanceledException {
		return importStore(store, in, cancelable::verifyNotCanceled);
	}

	/** Imports the entries, running the check before each batch is stored. */
	private static <E extends Exception> int importStore(IStore store, DataInputStream in,
			RunnableWithException<E> batchCheck) throws StorageException, IOException, E {
		int count = 0;
		PairList<byte[], byte[]> batch = new PairList<>();
		int keyLength = in.readInt();
		while (keyLength != END_OF_STORE) {
			byte[] key = in.readNBytes(keyLength);
			byte[] value = in.readNBytes(in.readInt());
			batch.add(key, value);
			count++;
			if (batch.size() >= BATCH_SIZE) {
				batchCheck.run();
				store.put(batch);
				batch = new PairList<>();
			}
			keyLength = in.readInt();
		}
		batchCheck.run();
		store.put(batch);
		return count;
	}

	/** Reads all entries written by {@link #exportStore(IStore, DataOutputStream)} without storing them. */
	public static PairList<byte[], byte[]> readStore(DataInputStream in) throws IOException {
		PairList<byte[], byte[]> entries = new PairList<>();
		int keyLength = in.readInt();
		while (keyLength != END_OF_STORE) {
			byte[] key = in.readNBytes(keyLength);
			entries.add(key, in.readNBytes(in.readInt()));
			keyLength = in.readInt();
		}
		return entries;
	}

	/** Lists all keys of the store decoded as UTF-8, in key order. */
	public static List<String> listStringKeys(IStore store) throws StorageException {
		List<String> keys = new ArrayList<>();
		for (byte[] key : listKeys(store)) {
			keys.add(StringUtils.bytesToString(key));
		}
		return keys;
	}

	/** Reads all entries of the store with the keys decoded as UTF-8, in key order. */
	public static PairList<String, byte[]> listStringKeysAndValues(IStore store) throws StorageException {
		return listKeysAndValues(store).map(StringUtils::bytesToString, value -> value);
	}

	/** Removes all keys in [beginKey, endKey) from the store. */
	public static void deleteRange(IStore store, byte[] beginKey, byte @Nullable [] endKey) throws StorageException {
		deleteRange(store, beginKey, endKey, key -> true);
	}

	/** Removes the keys in [beginKey, endKey) accepted by the filter from the store. */
	public static void deleteRange(IStore store, byte[] beginKey, byte @Nullable [] endKey, Predicate<byte[]> filter)
			throws StorageException {
		List<byte[]> keys = Collections.synchronizedList(new ArrayList<>());
		store.scanKeys(beginKey, endKey, (key, value) -> {
			if (filter.test(key)) {
				keys.add(key);
			}
		});
		store.remove(new ArrayList<>(keys));
	}

	/**
	 * Writes the object in a compact form read by {@link #readCompactObject(DataInput)}: a type byte followed by
	 * the value for <code>null</code>, strings, booleans and boxed primitive numbers, and Java serialization for all
	 * other objects.
	 */
	public static void writeCompactObject(@Nullable Object object, DataOutput out) throws IOException {
		switch (object) {
			case null -> out.writeByte(COMPACT_NULL);
			case String string -> {
				out.writeByte(COMPACT_STRING);
				writeByteArray(StringUtils.stringToBytes(string), out);
			}
			case Integer value -> {
				out.writeByte(COMPACT_INT);
				out.writeInt(value);
			}
			case Long value -> {
				out.writeByte(COMPACT_LONG);
				out.writeLong(value);
			}
			case Double value -> {
				out.writeByte(COMPACT_DOUBLE);
				out.writeDouble(value);
			}
			case Boolean value -> {
				out.writeByte(COMPACT_BOOLEAN);
				out.writeBoolean(value);
			}
			default -> {
				out.writeByte(COMPACT_SERIALIZED);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (ObjectOutputStream objectOut = new ObjectOutputStream(bytes)) {
					objectOut.writeObject(object);
				}
				writeByteArray(bytes.toByteArray(), out);
			}
		}
	}

	/** Reads an object written by {@link #writeCompactObject(Object, DataOutput)}. */
	public static @Nullable Object readCompactObject(DataInput in) throws IOException {
		byte type = in.readByte();
		return switch (type) {
			case COMPACT_NULL -> null;
			case COMPACT_STRING -> StringUtils.bytesToString(readBytes(in));
			case COMPACT_INT -> in.readInt();
			case COMPACT_LONG -> in.readLong();
			case COMPACT_DOUBLE -> in.readDouble();
			case COMPACT_BOOLEAN -> in.readBoolean();
			case COMPACT_SERIALIZED -> {
				try (ObjectInputStream objectIn = new ObjectInputStream(
						new ByteArrayInputStream(readBytes(in)))) {
					yield objectIn.readObject();
				} catch (ClassNotFoundException e) {
					throw new IOException("Unknown class of compact object", e);
				}
			}
			default -> throw new IOException("Unknown compact object type " + type);
		};
	}

	/** Reads a byte array written by {@link #writeByteArray(byte[], DataOutput)}. */
	private static byte[] readBytes(DataInput in) throws IOException {
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		return bytes;
	}

	/** Returns the compact form of the object (see {@link #writeCompactObject(Object, DataOutput)}). */
	public static byte[] serializeCompactObject(@Nullable Object object) throws StorageException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			writeCompactObject(object, out);
		} catch (IOException e) {
			throw new StorageException("Could not serialize " + object, e);
		}
		return bytes.toByteArray();
	}

	/**
	 * Reads an object from its compact form (see {@link #writeCompactObject(Object, DataOutput)}); null for no value
	 * (e.g. a key that a store holds no value for).
	 */
	public static @Nullable Object deserializeCompactObject(byte @Nullable [] value) throws StorageException {
		if (value == null) {
			return null;
		}
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(value))) {
			return readCompactObject(in);
		} catch (IOException e) {
			throw new StorageException("Could not deserialize compact object", e);
		}
	}

	/** Serializes the given object with Java serialization. */
	public static byte[] serialize(Object object) throws StorageException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		} catch (IOException e) {
			throw new StorageException("Could not serialize " + object.getClass().getName(), e);
		}
		return bytes.toByteArray();
	}

	/**
	 * Deserializes an object written by {@link #serialize(Object)}. Returns <code>null</code> for a <code>null</code>
	 * value, i.e. a missing entry.
	 */
	@SuppressWarnings("unchecked")
	public static <T> @Nullable T deserialize(byte @Nullable [] value) throws StorageException {
		if (value == null) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(value))) {
			return (T) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new StorageException("Could not deserialize value", e);
		}
	}

	/** Deserializes each of the values, keeping <code>null</code> for missing values. */
	public static <T> List<T> deserializeValues(List<byte @Nullable []> values) throws StorageException {
		List<T> result = new ArrayList<>(values.size());
		for (byte[] value : values) {
			result.add(StorageUtils.<T> deserialize(value));
		}
		return result;
	}

	/** Deserializes a list of strings, or returns <code>null</code> for a missing value. */
	public static @Nullable ArrayList<String> deserializeStringList(byte @Nullable [] value) throws StorageException {
		return StorageUtils.<ArrayList<String>> deserialize(value);
	}
}
