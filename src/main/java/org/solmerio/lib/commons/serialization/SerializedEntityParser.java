package org.solmerio.lib.commons.serialization;

import static java.io.ObjectStreamConstants.SC_BLOCK_DATA;
import static java.io.ObjectStreamConstants.SC_EXTERNALIZABLE;
import static java.io.ObjectStreamConstants.SC_WRITE_METHOD;
import static java.io.ObjectStreamConstants.STREAM_MAGIC;
import static java.io.ObjectStreamConstants.STREAM_VERSION;
import static java.io.ObjectStreamConstants.TC_ARRAY;
import static java.io.ObjectStreamConstants.TC_BLOCKDATA;
import static java.io.ObjectStreamConstants.TC_BLOCKDATALONG;
import static java.io.ObjectStreamConstants.TC_CLASS;
import static java.io.ObjectStreamConstants.TC_CLASSDESC;
import static java.io.ObjectStreamConstants.TC_ENDBLOCKDATA;
import static java.io.ObjectStreamConstants.TC_ENUM;
import static java.io.ObjectStreamConstants.TC_LONGSTRING;
import static java.io.ObjectStreamConstants.TC_NULL;
import static java.io.ObjectStreamConstants.TC_OBJECT;
import static java.io.ObjectStreamConstants.TC_REFERENCE;
import static java.io.ObjectStreamConstants.TC_STRING;
import static java.io.ObjectStreamConstants.baseWireHandle;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.io.UTFDataFormatException;
import java.lang.reflect.Array;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.serialization.classes.SerializedBooleanField;
import org.solmerio.lib.commons.serialization.classes.SerializedByteField;
import org.solmerio.lib.commons.serialization.classes.SerializedCharField;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedDoubleField;
import org.solmerio.lib.commons.serialization.classes.SerializedFieldBase;
import org.solmerio.lib.commons.serialization.classes.SerializedFloatField;
import org.solmerio.lib.commons.serialization.classes.SerializedIntField;
import org.solmerio.lib.commons.serialization.classes.SerializedLongField;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.classes.SerializedShortField;
import org.solmerio.lib.commons.serialization.objects.SerializedArrayObject;
import org.solmerio.lib.commons.serialization.objects.SerializedClassObject;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedEnumLiteral;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;

/**
 * Parses a Java object serialization stream (as written by {@link java.io.ObjectOutputStream})
 * into a {@link SerializedEntityPool} without loading any of the serialized classes. The objects
 * at the top level of the stream become the root entities of the pool. Proxy classes, class
 * annotations, exceptions and resets in the stream are not supported.
 */
public class SerializedEntityParser {

	/** The stream data. */
	private final ByteBuffer buffer;

	/** The pool that is filled. */
	private final SerializedEntityPool pool = new SerializedEntityPool();

	/**
	 * The content of each stream handle (index = wire handle - {@code baseWireHandle}): an entity
	 * or a {@link String} read as field type or enum constant name.
	 */
	private final List<Object> streamHandles = new ArrayList<>();

	/** Constructor. */
	private SerializedEntityParser(byte[] data) {
		this.buffer = ByteBuffer.wrap(data);
	}

	/** Parses the given serialized data. */
	public static SerializedEntityPool parse(byte[] data) throws IOException {
		SerializedEntityParser parser = new SerializedEntityParser(data);
		try {
			parser.parseStream();
		} catch (BufferUnderflowException | IndexOutOfBoundsException e) {
			throw new IOException("Unexpected end of serialized data", e);
		}
		return parser.pool;
	}

	/** Parses the stream header and the top-level objects. */
	private void parseStream() throws IOException {
		if (buffer.getShort() != STREAM_MAGIC || buffer.getShort() != STREAM_VERSION) {
			throw new StreamCorruptedException("Invalid stream header");
		}
		while (buffer.hasRemaining()) {
			int handle = readObject();
			if (handle != 0) {
				pool.addRootHandle(handle);
			}
		}
	}

	/** Reads an object and returns its pool handle (0 for null). */
	private int readObject() throws IOException {
		byte typeCode = buffer.get();
		return switch (typeCode) {
			case TC_NULL -> 0;
			case TC_REFERENCE -> resolveObjectReference(readWireHandle());
			case TC_STRING -> readString(buffer.getShort() & 0xFFFF);
			case TC_LONGSTRING -> readString(Math.toIntExact(buffer.getLong()));
			case TC_CLASSDESC -> readClassDescriptor();
			case TC_OBJECT -> readOrdinaryObject();
			case TC_ARRAY -> readArray();
			case TC_ENUM -> readEnum();
			case TC_CLASS -> readClassObject();
			default -> throw new StreamCorruptedException("Unsupported type code " + typeCode);
		};
	}

	/** Reads a wire handle and returns its index in {@link #streamHandles}. */
	private int readWireHandle() throws IOException {
		int index = buffer.getInt() - baseWireHandle;
		if (index < 0 || index >= streamHandles.size()) {
			throw new StreamCorruptedException("Invalid handle " + index);
		}
		return index;
	}

	/**
	 * Returns the pool handle for a referenced stream handle. A referenced field type or enum name
	 * becomes a string entity.
	 */
	private int resolveObjectReference(int index) {
		Object content = streamHandles.get(index);
		if (content instanceof String string) {
			content = new SerializedStringObject(string, pool);
			streamHandles.set(index, content);
		}
		return ((SerializedEntityBase) content).getHandle();
	}

	/** Reads the characters of a string entity of the given encoded length. */
	private int readString(int length) throws IOException {
		SerializedStringObject string = new SerializedStringObject(readUtf(length), pool);
		streamHandles.add(string);
		return string.getHandle();
	}

	/** Reads a string that is not an object value (field type, enum constant name). */
	private String readPlainString() throws IOException {
		byte typeCode = buffer.get();
		String value;
		switch (typeCode) {
		case TC_STRING -> value = readUtf(buffer.getShort() & 0xFFFF);
		case TC_LONGSTRING -> value = readUtf(Math.toIntExact(buffer.getLong()));
		case TC_REFERENCE -> {
			Object content = streamHandles.get(readWireHandle());
			if (content instanceof SerializedStringObject string) {
				return string.getValue();
			}
			if (content instanceof String string) {
				return string;
			}
			throw new StreamCorruptedException("Reference to a non-string");
		}
		default -> throw new StreamCorruptedException("Expected a string but found type code " + typeCode);
		}
		streamHandles.add(value);
		return value;
	}

	/** Reads modified UTF-8 data of the given length. */
	private String readUtf(int length) throws IOException {
		byte[] bytes = new byte[length];
		buffer.get(bytes);
		StringBuilder builder = new StringBuilder(length);
		int i = 0;
		while (i < length) {
			int b = bytes[i++] & 0xFF;
			if (b < 0x80) {
				builder.append((char) b);
			} else if ((b & 0xE0) == 0xC0 && i < length) {
				builder.append((char) (((b & 0x1F) << 6) | (bytes[i++] & 0x3F)));
			} else if ((b & 0xF0) == 0xE0 && i + 1 < length) {
				builder.append((char) (((b & 0x0F) << 12) | ((bytes[i++] & 0x3F) << 6) | (bytes[i++] & 0x3F)));
			} else {
				throw new UTFDataFormatException("Malformed string data");
			}
		}
		return builder.toString();
	}

	/** Reads a class descriptor (after its type code) and returns its handle. */
	private int readClassDescriptor() throws IOException {
		String name = readUtf(buffer.getShort() & 0xFFFF);
		long serialVersionUid = buffer.getLong();
		// the stream handle is assigned before the flags are read
		int streamHandle = streamHandles.size();
		streamHandles.add(name);
		SerializedClass result = new SerializedClass(name, serialVersionUid, buffer.get(), pool);
		streamHandles.set(streamHandle, result);
		int fieldCount = buffer.getShort();
		for (int i = 0; i < fieldCount; i++) {
			result.addField(readField());
		}
		if (buffer.get() != TC_ENDBLOCKDATA) {
			throw new IOException("Class annotations are not supported (class " + name + ")");
		}
		result.setSuperClassHandle(readClassDescriptorReference());
		return result.getHandle();
	}

	/** Reads a field description of a class descriptor. */
	private SerializedFieldBase readField() throws IOException {
		char typeCode = (char) buffer.get();
		String name = readUtf(buffer.getShort() & 0xFFFF);
		return switch (typeCode) {
			case 'Z' -> new SerializedBooleanField(name);
			case 'B' -> new SerializedByteField(name);
			case 'C' -> new SerializedCharField(name);
			case 'S' -> new SerializedShortField(name);
			case 'I' -> new SerializedIntField(name);
			case 'J' -> new SerializedLongField(name);
			case 'F' -> new SerializedFloatField(name);
			case 'D' -> new SerializedDoubleField(name);
			case 'L', '[' -> new SerializedObjectField(name, readPlainString());
			default -> throw new StreamCorruptedException("Invalid field type code " + typeCode);
		};
	}

	/** Reads a class descriptor, a reference to one or null, and returns the class handle. */
	private int readClassDescriptorReference() throws IOException {
		byte typeCode = buffer.get();
		return switch (typeCode) {
			case TC_NULL -> 0;
			case TC_CLASSDESC -> readClassDescriptor();
			case TC_REFERENCE -> {
				if (!(streamHandles.get(readWireHandle()) instanceof SerializedClass serializedClass)) {
					throw new StreamCorruptedException("Reference to a non-class");
				}
				yield serializedClass.getHandle();
			}
			default -> throw new IOException("Unsupported class descriptor type code " + typeCode);
		};
	}

	/** Reads a class descriptor reference that must not be null. */
	private SerializedClass readNonNullClass() throws IOException {
		SerializedClass serializedClass = pool.getEntity(readClassDescriptorReference(), SerializedClass.class);
		if (serializedClass == null) {
			throw new StreamCorruptedException("Missing class descriptor");
		}
		return serializedClass;
	}

	/** Reads an object (after its type code) and returns its handle. */
	private int readOrdinaryObject() throws IOException {
		SerializedClass serializedClass = readNonNullClass();
		SerializedObject object = new SerializedObject(serializedClass.getHandle(), List.of(), pool);
		streamHandles.add(object);
		if (serializedClass.hasFlag(SC_EXTERNALIZABLE)) {
			if (!serializedClass.hasFlag(SC_BLOCK_DATA)) {
				throw new IOException("Externalizable data of protocol version 1 is not supported");
			}
			SerializedClassValues values = new SerializedClassValues(0);
			readCustomData(values.getPreFieldData());
			object.addFieldSet(values, 0);
			return object.getHandle();
		}
		for (SerializedClass hierarchyClass : object.getPlainClassHierarchy()) {
			object.addFieldSet(readClassValues(hierarchyClass), object.getFieldSetCount());
		}
		return object.getHandle();
	}

	/** Reads the data of an object for one class of its hierarchy. */
	private SerializedClassValues readClassValues(SerializedClass serializedClass) throws IOException {
		List<SerializedFieldBase> fields = serializedClass.getFields();
		SerializedClassValues values = new SerializedClassValues(fields.size());
		boolean hasWriteMethod = serializedClass.hasFlag(SC_WRITE_METHOD);
		if (hasWriteMethod && fields.isEmpty()) {
			readCustomData(values.getPreFieldData());
			return values;
		}
		for (int i = 0; i < fields.size(); i++) {
			values.setValue(i, readFieldValue(fields.get(i).getTypeCode()));
		}
		if (hasWriteMethod) {
			readCustomData(values.getPostFieldData());
		}
		return values;
	}

	/** Reads a field or array element value of the given type code. */
	private Object readFieldValue(char typeCode) throws IOException {
		return switch (typeCode) {
			case 'Z' -> buffer.get() != 0;
			case 'B' -> buffer.get();
			case 'C' -> buffer.getChar();
			case 'S' -> buffer.getShort();
			case 'I' -> buffer.getInt();
			case 'J' -> buffer.getLong();
			case 'F' -> buffer.getFloat();
			case 'D' -> buffer.getDouble();
			default -> readObject();
		};
	}

	/**
	 * Reads custom data up to the end block marker: consecutive block data is merged into one
	 * {@code byte[]}, objects are added as handles.
	 */
	private void readCustomData(List<Object> data) throws IOException {
		while (true) {
			byte typeCode = buffer.get(buffer.position());
			if (typeCode == TC_ENDBLOCKDATA) {
				buffer.get();
				return;
			}
			if (typeCode == TC_BLOCKDATA || typeCode == TC_BLOCKDATALONG) {
				buffer.get();
				byte[] block = new byte[typeCode == TC_BLOCKDATA ? buffer.get() & 0xFF : buffer.getInt()];
				buffer.get(block);
				if (!data.isEmpty() && data.getLast() instanceof byte[] previous) {
					byte[] merged = new byte[previous.length + block.length];
					System.arraycopy(previous, 0, merged, 0, previous.length);
					System.arraycopy(block, 0, merged, previous.length, block.length);
					data.set(data.size() - 1, merged);
				} else {
					data.add(block);
				}
			} else {
				data.add(readObject());
			}
		}
	}

	/** Reads an array (after its type code) and returns its handle. */
	private int readArray() throws IOException {
		SerializedClass arrayClass = readNonNullClass();
		int size = buffer.getInt();
		Object values = SerializedArrayObject.createValues(arrayClass.getName(), size);
		SerializedArrayObject array = new SerializedArrayObject(arrayClass.getHandle(), values, pool);
		streamHandles.add(array);
		char typeCode = arrayClass.getName().charAt(1);
		for (int i = 0; i < size; i++) {
			Array.set(values, i, readFieldValue(typeCode));
		}
		return array.getHandle();
	}

	/** Reads an enum constant (after its type code) and returns its handle. */
	private int readEnum() throws IOException {
		SerializedClass enumClass = readNonNullClass();
		SerializedEnumLiteral literal = new SerializedEnumLiteral(pool, enumClass.getHandle(), "");
		streamHandles.add(literal);
		literal.setLiteralName(readPlainString());
		return literal.getHandle();
	}

	/** Reads a class object (after its type code) and returns its handle. */
	private int readClassObject() throws IOException {
		SerializedClassObject classObject = new SerializedClassObject(readNonNullClass().getHandle(), pool);
		streamHandles.add(classObject);
		return classObject.getHandle();
	}
}
