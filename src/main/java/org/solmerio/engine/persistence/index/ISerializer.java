package org.solmerio.engine.persistence.index;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.IStorageAbbreviator;
import org.solmerio.engine.persistence.store.util.StorageAbbreviation;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Converts values of type <code>T</code> to their stored form <code>S</code> (usually a byte array) and back.
 */
public interface ISerializer<T, S> {

	/** Converts the value to its stored form. */
	S serialize(T value) throws StorageException;

	/** Converts a stored form back to the value. */
	T deserialize(S serialized) throws StorageException;

	/** Serializes each of the values, keeping their order. */
	default List<S> serializeAll(Collection<? extends T> values) throws StorageException {
		List<S> result = new ArrayList<>(values.size());
		for (T value : values) {
			result.add(serialize(value));
		}
		return result;
	}

	/** Deserializes each of the stored forms, keeping their order. */
	default List<T> deserializeAll(Collection<? extends S> serializedValues) throws StorageException {
		List<T> result = new ArrayList<>(serializedValues.size());
		for (S serialized : serializedValues) {
			result.add(deserialize(serialized));
		}
		return result;
	}

	/** Returns a serializer that applies this serializer and then the given one to the result. */
	default <U> ISerializer<T, U> andThen(ISerializer<S, U> next) {
		ISerializer<T, S> first = this;
		return new ISerializer<>() {
			@Override
			public U serialize(T value) throws StorageException {
				return next.serialize(first.serialize(value));
			}

			@Override
			public T deserialize(U serialized) throws StorageException {
				return first.deserialize(next.deserialize(serialized));
			}
		};
	}

	/** Returns a serializer from a pair of conversion functions. */
	static <T, S> ISerializer<T, S> of(Function<? super T, ? extends S> serializer,
			Function<? super S, ? extends T> deserializer) {
		return new ISerializer<>() {
			@Override
			public S serialize(T value) {
				return serializer.apply(value);
			}

			@Override
			public T deserialize(S serialized) {
				return deserializer.apply(serialized);
			}
		};
	}

	/** Returns a serializer that leaves values unchanged. */
	static <T> ISerializer<T, T> identity() {
		return of(Function.identity(), Function.identity());
	}

	/** Returns a serializer storing strings as UTF-8 bytes. */
	static ISerializer<String, byte[]> forString() {
		return of(value -> value.getBytes(StandardCharsets.UTF_8), bytes -> new String(bytes, StandardCharsets.UTF_8));
	}

	/** Returns a serializer storing strings as the 4 bytes of their abbreviation by the given abbreviator. */
	static ISerializer<String, byte[]> forAbbreviatedString(IStorageAbbreviator abbreviator) {
		return new ISerializer<>() {
			@Override
			public byte[] serialize(String value) throws StorageException {
				return abbreviator.abbreviate(value).toByteArray();
			}

			@Override
			public String deserialize(byte[] serialized) throws StorageException {
				return abbreviator.unabbreviateAll(List.of(StorageAbbreviation.readFrom(serialized, 0))).get(0);
			}
		};
	}

	/** Returns a serializer storing longs as 8 big-endian bytes, so the byte order equals the order of positive values. */
	static ISerializer<Long, byte[]> forLong() {
		return of(value -> ByteBuffer.allocate(Long.BYTES).putLong(value).array(),
				bytes -> ByteBuffer.wrap(bytes).getLong());
	}

	/** Returns a serializer storing integers as 4 big-endian bytes. */
	static ISerializer<Integer, byte[]> forInteger() {
		return of(value -> ByteBuffer.allocate(Integer.BYTES).putInt(value).array(),
				bytes -> ByteBuffer.wrap(bytes).getInt());
	}

	/** Returns a serializer storing UUIDs as 16 bytes. */
	static ISerializer<UUID, byte[]> forUUID() {
		return of(value -> ByteBuffer.allocate(2 * Long.BYTES).putLong(value.getMostSignificantBits())
				.putLong(value.getLeastSignificantBits()).array(), bytes -> {
					ByteBuffer buffer = ByteBuffer.wrap(bytes);
					return new UUID(buffer.getLong(), buffer.getLong());
				});
	}

	/** Returns a serializer storing enum constants by their ordinal as 4 bytes. */
	static <E extends Enum<E>> ISerializer<E, byte[]> forEnumOrdinal(Class<E> enumClass) {
		E[] constants = enumClass.getEnumConstants();
		return ISerializer.<E, Integer> of(Enum::ordinal, ordinal -> constants[ordinal]).andThen(forInteger());
	}

	/** Returns a serializer using Java serialization. */
	@SuppressWarnings("unchecked")
	static <T> ISerializer<T, byte[]> forSerializable() {
		return new ISerializer<>() {
			@Override
			public byte[] serialize(T value) throws StorageException {
				return StorageUtils.serialize(value);
			}

			@Override
			public T deserialize(byte[] serialized) throws StorageException {
				return (T) StorageUtils.deserialize(serialized);
			}
		};
	}

	/**
	 * Returns a serializer for lists whose elements are stored with the given serializer, each preceded by its
	 * length.
	 */
	static <T> ISerializer<List<T>, byte[]> forList(ISerializer<T, byte[]> elementSerializer) {
		return new ISerializer<>() {
			@Override
			public byte[] serialize(List<T> value) throws StorageException {
				return writeElements(value, elementSerializer);
			}

			@Override
			public List<T> deserialize(byte[] serialized) throws StorageException {
				return readElements(serialized, elementSerializer, new ArrayList<>());
			}
		};
	}

	/**
	 * Returns a serializer for sets whose elements are stored with the given serializer, each preceded by its length.
	 */
	static <T> ISerializer<Set<T>, byte[]> forSet(ISerializer<T, byte[]> elementSerializer) {
		return new ISerializer<>() {
			@Override
			public byte[] serialize(Set<T> value) throws StorageException {
				return writeElements(value, elementSerializer);
			}

			@Override
			public Set<T> deserialize(byte[] serialized) throws StorageException {
				return readElements(serialized, elementSerializer, new HashSet<>());
			}
		};
	}

	/** Writes the element count, then each element's length and bytes. */
	private static <T> byte[] writeElements(Collection<T> elements, ISerializer<T, byte[]> elementSerializer)
			throws StorageException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			out.writeInt(elements.size());
			for (T element : elements) {
				byte[] serialized = elementSerializer.serialize(element);
				out.writeInt(serialized.length);
				out.write(serialized);
			}
		} catch (IOException e) {
			throw new StorageException("Could not serialize collection", e);
		}
		return bytes.toByteArray();
	}

	/** Reads elements written by {@link #writeElements(Collection, ISerializer)} into the given collection. */
	private static <T, C extends Collection<T>> C readElements(byte[] serialized,
			ISerializer<T, byte[]> elementSerializer, C result) throws StorageException {
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(serialized))) {
			int size = in.readInt();
			for (int i = 0; i < size; i++) {
				result.add(elementSerializer.deserialize(in.readNBytes(in.readInt())));
			}
		} catch (IOException e) {
			throw new StorageException("Could not deserialize collection", e);
		}
		return result;
	}
}
