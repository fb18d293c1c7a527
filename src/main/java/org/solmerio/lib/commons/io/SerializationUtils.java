package org.solmerio.lib.commons.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Helpers for Java serialization. */
public class SerializationUtils {

	private SerializationUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Serializes the object with Java serialization. */
	public static byte[] serializeToByteArray(Serializable object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		return bytes.toByteArray();
	}

	/** Deserializes an object written by {@link #serializeToByteArray(Serializable)}. */
	public static Object deserializeFromByteArray(byte[] bytes) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return in.readObject();
		}
	}

	/**
	 * Returns a deep copy of the object made by serializing and deserializing it, or {@code null} for
	 * {@code null}.
	 *
	 * @throws IllegalArgumentException
	 *             if the object is not {@link Serializable}.
	 * @throws UncheckedIOException
	 *             if the object graph cannot be serialized.
	 */
	@SuppressWarnings("unchecked")
	public static <T> @Nullable T cloneBySerialization(@Nullable T object) {
		if (object == null) {
			return null;
		}
		if (!(object instanceof Serializable serializable)) {
			throw new IllegalArgumentException(object.getClass().getName() + " is not serializable");
		}
		try {
			return (T) deserializeFromByteArray(serializeToByteArray(serializable));
		} catch (IOException e) {
			throw new UncheckedIOException("Could not clone " + object.getClass().getName(), e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("Class of cloned object not found: " + e.getMessage(), e);
		}
	}

	/**
	 * To be called from {@code writeObject} of a class that must not be written with default Java
	 * serialization; always throws an {@link UnsupportedOperationException}.
	 */
	public static void unsupportedWriteObject(ObjectOutputStream out) {
		unsupportedWriteObject(out, "Default serialization is not supported");
	}

	/**
	 * To be called from {@code writeObject} of a class that must not be written with default Java
	 * serialization; always throws with the given message.
	 */
	public static void unsupportedWriteObject(ObjectOutputStream out, String message) {
		throw new UnsupportedOperationException(message);
	}

	/**
	 * To be called from {@code readObject} of a class that must not be read with default Java serialization;
	 * always throws an {@link UnsupportedOperationException}.
	 */
	public static void unsupportedReadObject(ObjectInputStream in) {
		unsupportedReadObject(in, "Default deserialization is not supported");
	}

	/**
	 * To be called from {@code readObject} of a class that must not be read with default Java serialization;
	 * always throws with the given message.
	 */
	public static void unsupportedReadObject(ObjectInputStream in, String message) {
		throw new UnsupportedOperationException(message);
	}
}
