package org.solmerio.lib.commons.serialization;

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

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedFieldBase;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedArrayObject;
import org.solmerio.lib.commons.serialization.objects.SerializedClassObject;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedEnumLiteral;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;

/**
 * Writes entities of a {@link SerializedEntityPool} as a Java object serialization stream that
 * {@link java.io.ObjectInputStream} and {@link SerializedEntityParser} can read. Each given entity
 * becomes a top-level object; all entities reachable from it are written along with it. Field
 * descriptions are written primitives first (as the stream format requires), and missing field
 * values are written as 0, <code>false</code> or <code>null</code>.
 */
public class SerializedEntitySerializer {

	/** Maximal length of a single block data record, as used by {@link java.io.ObjectOutputStream}. */
	private static final int MAX_BLOCK_SIZE = 1024;

	/** The output. */
	private final DataOutputStream out;

	/** The pool of the written entities. */
	private final SerializedEntityPool pool;

	/** Stream handle index of each written entity, by pool handle. */
	private final Map<Integer, Integer> writtenEntities = new HashMap<>();

	/** Stream handle index of each written field type string. */
	private final Map<String, Integer> writtenTypeStrings = new HashMap<>();

	/** The number of assigned stream handles. */
	private int streamHandleCount;

	/** Constructor. */
	private SerializedEntitySerializer(DataOutputStream out, SerializedEntityPool pool) {
		this.out = out;
		this.pool = pool;
	}

	/** Serializes the given entities (which must belong to one pool) as top-level objects. */
	public static byte[] serializeToBytes(List<? extends SerializedEntityBase> entities) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			out.writeShort(STREAM_MAGIC);
			out.writeShort(STREAM_VERSION);
			if (!entities.isEmpty()) {
				SerializedEntitySerializer serializer = new SerializedEntitySerializer(out,
						entities.getFirst().getPool());
				for (SerializedEntityBase entity : entities) {
					serializer.writeObject(entity.getHandle());
				}
			}
		}
		return bytes.toByteArray();
	}

	/** Assigns the next stream handle to the entity with the given pool handle. */
	private void assignHandle(int poolHandle) {
		writtenEntities.put(poolHandle, streamHandleCount++);
	}

	/** Writes the entity with the given handle, a reference to it if already written, or null for 0. */
	private void writeObject(int handle) throws IOException {
		if (writeNullOrReference(handle)) {
			return;
		}
		SerializedEntityBase entity = pool.getEntity(handle, SerializedEntityBase.class);
		switch (entity) {
		case SerializedStringObject string -> {
			assignHandle(handle);
			writeString(string.getValue());
		}
		case SerializedClass serializedClass -> writeClassDescriptor(serializedClass.getHandle());
		case SerializedObject object -> writeOrdinaryObject(object);
		case SerializedArrayObject array -> writeArray(array);
		case SerializedEnumLiteral literal -> {
			out.writeByte(TC_ENUM);
			writeClassDescriptor(literal.getClassHandle());
			assignHandle(handle);
			streamHandleCount++;
			writeString(literal.getLiteralName());
		}
		case SerializedClassObject classObject -> {
			out.writeByte(TC_CLASS);
			writeClassDescriptor(classObject.getClassHandle());
			assignHandle(handle);
		}
		case null, default -> throw new IOException("Cannot serialize entity with handle " + handle);
		}
	}

	/**
	 * Writes null for handle 0 or a reference to an already written entity and returns whether
	 * anything was written.
	 */
	private boolean writeNullOrReference(int handle) throws IOException {
		if (handle == 0) {
			out.writeByte(TC_NULL);
			return true;
		}
		Integer streamHandle = writtenEntities.get(handle);
		if (streamHandle == null) {
			return false;
		}
		out.writeByte(TC_REFERENCE);
		out.writeInt(baseWireHandle + streamHandle);
		return true;
	}

	/** Writes a new string record (the handle must already be assigned). */
	private void writeString(String value) throws IOException {
		byte[] data = encodeUtf(value);
		if (data.length <= 0xFFFF) {
			out.writeByte(TC_STRING);
			out.writeShort(data.length);
		} else {
			out.writeByte(TC_LONGSTRING);
			out.writeLong(data.length);
		}
		out.write(data);
	}

	/** Writes a string in modified UTF-8 with a short length prefix. */
	private void writeShortUtf(String value) throws IOException {
		byte[] data = encodeUtf(value);
		out.writeShort(data.length);
		out.write(data);
	}

	/** Encodes the given string in modified UTF-8. */
	private static byte[] encodeUtf(String value) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c != 0 && c < 0x80) {
				bytes.write(c);
			} else if (c < 0x800) {
				bytes.write(0xC0 | (c >> 6));
				bytes.write(0x80 | (c & 0x3F));
			} else {
				bytes.write(0xE0 | (c >> 12));
				bytes.write(0x80 | ((c >> 6) & 0x3F));
				bytes.write(0x80 | (c & 0x3F));
			}
		}
		return bytes.toByteArray();
	}

	/** Writes the class descriptor with the given handle (including its super classes). */
	private void writeClassDescriptor(int handle) throws IOException {
		if (writeNullOrReference(handle)) {
			return;
		}
		SerializedClass serializedClass = getClass(handle);
		out.writeByte(TC_CLASSDESC);
		assignHandle(handle);
		writeShortUtf(serializedClass.getName());
		out.writeLong(serializedClass.getSerialVersionUid());
		out.writeByte(serializedClass.getFlags());
		List<Integer> fieldOrder = getFieldWriteOrder(serializedClass);
		out.writeShort(fieldOrder.size());
		for (int index : fieldOrder) {
			SerializedFieldBase field = serializedClass.getFields().get(index);
			out.writeByte(field.getTypeCode());
			writeShortUtf(field.getName());
			if (field instanceof SerializedObjectField objectField) {
				writeTypeString(objectField.getType());
			}
		}
		out.writeByte(TC_ENDBLOCKDATA);
		writeClassDescriptor(serializedClass.getSuperClassHandle());
	}

	/** Returns the class with the given handle, failing if there is none. */
	private SerializedClass getClass(int handle) throws IOException {
		SerializedClass serializedClass = pool.getEntity(handle, SerializedClass.class);
		if (serializedClass == null) {
			throw new IOException("Handle " + handle + " does not denote a class");
		}
		return serializedClass;
	}

	/** Returns the field indexes of the class in stream order: primitive fields first. */
	private static List<Integer> getFieldWriteOrder(SerializedClass serializedClass) {
		List<Integer> primitiveFields = new ArrayList<>();
		List<Integer> objectFields = new ArrayList<>();
		List<SerializedFieldBase> fields = serializedClass.getFields();
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i) instanceof SerializedObjectField) {
				objectFields.add(i);
			} else {
				primitiveFields.add(i);
			}
		}
		primitiveFields.addAll(objectFields);
		return primitiveFields;
	}

	/** Writes a field type string, as a reference if the same type was written before. */
	private void writeTypeString(String type) throws IOException {
		Integer streamHandle = writtenTypeStrings.get(type);
		if (streamHandle != null) {
			out.writeByte(TC_REFERENCE);
			out.writeInt(baseWireHandle + streamHandle);
			return;
		}
		writtenTypeStrings.put(type, streamHandleCount++);
		writeString(type);
	}

	/** Writes an object with its class data. */
	private void writeOrdinaryObject(SerializedObject object) throws IOException {
		out.writeByte(TC_OBJECT);
		writeClassDescriptor(object.getClassHandle());
		assignHandle(object.getHandle());
		if (object.getSerializedClass().hasFlag(SC_EXTERNALIZABLE)) {
			writeCustomData(object.getFieldSet(0).getPreFieldData());
			out.writeByte(TC_ENDBLOCKDATA);
			return;
		}
		List<SerializedClass> hierarchy = object.getPlainClassHierarchy();
		if (hierarchy.size() != object.getFieldSetCount()) {
			throw new IOException("Object with handle " + object.getHandle() + " has " + object.getFieldSetCount()
					+ " field sets for " + hierarchy.size() + " classes");
		}
		for (int i = 0; i < hierarchy.size(); i++) {
			writeClassValues(hierarchy.get(i), object.getFieldSet(i));
		}
	}

	/** Writes the data of an object for one class of its hierarchy. */
	private void writeClassValues(SerializedClass serializedClass, SerializedClassValues values) throws IOException {
		boolean hasWriteMethod = serializedClass.hasFlag(SC_WRITE_METHOD);
		if (hasWriteMethod) {
			writeCustomData(values.getPreFieldData());
		}
		List<SerializedFieldBase> fields = serializedClass.getFields();
		for (int index : getFieldWriteOrder(serializedClass)) {
			writeValue(fields.get(index).getTypeCode(), values.getValue(index));
		}
		if (hasWriteMethod) {
			writeCustomData(values.getPostFieldData());
			out.writeByte(TC_ENDBLOCKDATA);
		}
	}

	/** Writes a field or array element value of the given type code; null is written as default. */
	private void writeValue(char typeCode, @Nullable Object value) throws IOException {
		switch (typeCode) {
		case 'Z' -> out.writeBoolean(value != null && (Boolean) value);
		case 'B' -> out.writeByte(value == null ? 0 : (Byte) value);
		case 'C' -> out.writeChar(value == null ? 0 : (Character) value);
		case 'S' -> out.writeShort(value == null ? 0 : (Short) value);
		case 'I' -> out.writeInt(value == null ? 0 : (Integer) value);
		case 'J' -> out.writeLong(value == null ? 0 : (Long) value);
		case 'F' -> out.writeFloat(value == null ? 0 : (Float) value);
		case 'D' -> out.writeDouble(value == null ? 0 : (Double) value);
		default -> writeObject(value == null ? 0 : (Integer) value);
		}
	}

	/** Writes custom data: {@code byte[]} as block data, handles as objects. */
	private void writeCustomData(List<Object> data) throws IOException {
		for (Object item : data) {
			if (item instanceof byte[] block) {
				writeBlockData(block);
			} else {
				writeObject((Integer) item);
			}
		}
	}

	/** Writes the given bytes as block data records of at most {@link #MAX_BLOCK_SIZE} bytes. */
	private void writeBlockData(byte[] data) throws IOException {
		for (int offset = 0; offset < data.length; offset += MAX_BLOCK_SIZE) {
			int length = Math.min(MAX_BLOCK_SIZE, data.length - offset);
			if (length <= 0xFF) {
				out.writeByte(TC_BLOCKDATA);
				out.writeByte(length);
			} else {
				out.writeByte(TC_BLOCKDATALONG);
				out.writeInt(length);
			}
			out.write(data, offset, length);
		}
	}

	/** Writes an array with its elements. */
	private void writeArray(SerializedArrayObject array) throws IOException {
		out.writeByte(TC_ARRAY);
		writeClassDescriptor(array.getClassHandle());
		assignHandle(array.getHandle());
		char typeCode = getClass(array.getClassHandle()).getName().charAt(1);
		out.writeInt(array.size());
		for (int i = 0; i < array.size(); i++) {
			writeValue(typeCode, array.getValue(i));
		}
	}
}
