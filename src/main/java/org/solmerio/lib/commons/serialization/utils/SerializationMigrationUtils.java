package org.solmerio.lib.commons.serialization.utils;

import java.io.IOException;
import java.io.Serial;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedFieldBase;
import org.solmerio.lib.commons.serialization.classes.SerializedIntField;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedArrayObject;
import org.solmerio.lib.commons.serialization.objects.SerializedClassObject;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedEnumLiteral;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedObjectBase;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for migrations of serialized data: creating and reading serialized collections,
 * copying entities between pools and deserializing a pool.
 */
public class SerializationMigrationUtils {

	/** serialVersionUID of {@link ArrayList}. */
	private static final long ARRAY_LIST_SERIAL_VERSION_UID = 8683452581122892189L;

	/** Flags of the {@link ArrayList} class description: serializable with writeObject method. */
	private static final byte ARRAY_LIST_FLAGS = 3;

	/** Name of the size field of {@link ArrayList}. */
	private static final String ARRAY_LIST_SIZE_FIELD = "size";

	private SerializationMigrationUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Creates a serialized {@link ArrayList} with the given elements in the pool (<code>null</code>
	 * elements become null references). The ArrayList class description of the pool is reused or
	 * created.
	 */
	public static SerializedObject createSerializedArrayListObject(List<? extends @Nullable SerializedObjectBase> elements,
			SerializedEntityPool pool) {
		SerializedClass listClass = pool.findClass(ArrayList.class.getName());
		if (listClass == null) {
			listClass = new SerializedClass(ArrayList.class.getName(), ARRAY_LIST_SERIAL_VERSION_UID,
					ARRAY_LIST_FLAGS, pool);
			listClass.addField(new SerializedIntField(ARRAY_LIST_SIZE_FIELD));
		}
		SerializedClassValues values = new SerializedClassValues(1);
		values.setValue(0, elements.size());
		// ArrayList.writeObject writes the size (as capacity) and then the elements
		values.getPostFieldData().add(ByteBuffer.allocate(Integer.BYTES).putInt(elements.size()).array());
		for (SerializedObjectBase element : elements) {
			values.getPostFieldData().add(element == null ? 0 : element.getHandle());
		}
		return new SerializedObject(listClass.getHandle(), List.of(values), pool);
	}

	/**
	 * Returns a new (modifiable) list of the elements of the given serialized {@link ArrayList}
	 * (or subclass), i.e. the objects referenced from the post-field data of its ArrayList class
	 * level. Null elements are returned as <code>null</code>.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends SerializedObjectBase> List<T> getObjectsFromArrayList(SerializedObject list,
			SerializedEntityPool pool) throws IOException {
		SerializedClass listClass = findClassInHierarchy(list, ArrayList.class);
		if (listClass == null) {
			throw new IOException("Object with handle " + list.getHandle() + " is no ArrayList");
		}
		SerializedClassValues values = list.getFieldSet(list.getPlainClassHierarchy().indexOf(listClass));
		List<T> elements = new ArrayList<>();
		for (Object data : values.getPostFieldData()) {
			if (data instanceof Integer handle) {
				elements.add((T) pool.getEntity(handle, SerializedObjectBase.class));
			}
		}
		return elements;
	}

	/**
	 * Returns the class description with the name of the given class from the class hierarchy of
	 * the object, or <code>null</code> if it is not part of it.
	 */
	public static @Nullable SerializedClass findClassInHierarchy(SerializedObject object, Class<?> type)
			throws IOException {
		for (SerializedClass serializedClass : object.getPlainClassHierarchy()) {
			if (serializedClass.getName().equals(type.getName())) {
				return serializedClass;
			}
		}
		return null;
	}

	/**
	 * Creates a serialized {@link HashSet} of the given strings in the pool (by serializing a
	 * HashSet and copying the result into the pool).
	 */
	public static SerializedEntityBase createSerializedHashSet(Set<String> values, SerializedEntityPool pool)
			throws IOException {
		SerializedEntityPool temporaryPool = SerializedEntityParser
				.parse(SerializationUtils.serializeToByteArray(new HashSet<>(values)));
		return copy(temporaryPool, temporaryPool.getRootEntities().getFirst(), pool);
	}

	/**
	 * Serializes the root entities of the pool and deserializes them with Java serialization.
	 * Returns the first deserialized object. All classes of the pool must be on the class path.
	 */
	public static Object serializeRootEntities(SerializedEntityPool pool) throws IOException, ClassNotFoundException {
		return SerializationUtils.deserializeFromByteArray(SerializedEntitySerializer.serializeToBytes(pool.getRootEntities()));
	}

	/**
	 * Copies the given entity and all entities reachable from it from the source pool to the
	 * target pool and returns the copy. Classes that exist in the target pool under the same name
	 * are reused instead of copied, and {@link WrappedHandle} objects are replaced by the target
	 * pool entities they wrap.
	 */
	public static SerializedEntityBase copy(SerializedEntityPool sourcePool, SerializedEntityBase entity,
			SerializedEntityPool targetPool) throws IOException {
		int copyHandle = new EntityCopier(sourcePool, targetPool).copy(entity.getHandle());
		SerializedEntityBase copy = targetPool.getEntity(copyHandle, SerializedEntityBase.class);
		if (copy == null) {
			throw new IOException("Copy of entity " + entity.getHandle() + " is null");
		}
		return copy;
	}

	/** Copies entities from a source pool to a target pool. */
	private static class EntityCopier {

		/** The pool to copy from. */
		private final SerializedEntityPool sourcePool;

		/** The pool to copy to. */
		private final SerializedEntityPool targetPool;

		/** Handles of the copies by source handle. */
		private final Map<Integer, Integer> copies = new HashMap<>();

		/** Constructor. */
		private EntityCopier(SerializedEntityPool sourcePool, SerializedEntityPool targetPool) {
			this.sourcePool = sourcePool;
			this.targetPool = targetPool;
		}

		/** Copies the entity with the given handle and returns the handle of the copy. */
		private int copy(int handle) throws IOException {
			if (handle == 0) {
				return 0;
			}
			Integer copyHandle = copies.get(handle);
			if (copyHandle != null) {
				return copyHandle;
			}
			SerializedEntityBase entity = sourcePool.getEntity(handle, SerializedEntityBase.class);
			return switch (entity) {
				case SerializedClass serializedClass -> copyClass(serializedClass);
				case SerializedObject object -> copyObject(object);
				case SerializedStringObject string -> register(handle,
						new SerializedStringObject(string.getValue(), targetPool));
				case SerializedEnumLiteral literal -> register(handle,
						new SerializedEnumLiteral(targetPool, copy(literal.getClassHandle()), literal.getLiteralName()));
				case SerializedClassObject classObject -> register(handle,
						new SerializedClassObject(copy(classObject.getClassHandle()), targetPool));
				case SerializedArrayObject array -> copyArray(array);
				case null, default -> throw new IOException("Cannot copy entity with handle " + handle);
			};
		}

		/** Records the copy of the entity with the given source handle and returns its handle. */
		private int register(int sourceHandle, SerializedEntityBase copy) {
			copies.put(sourceHandle, copy.getHandle());
			return copy.getHandle();
		}

		/** Copies a class, reusing a class of the same name in the target pool. */
		private int copyClass(SerializedClass serializedClass) throws IOException {
			SerializedClass existingClass = targetPool.findClass(serializedClass.getName());
			if (existingClass != null) {
				return register(serializedClass.getHandle(), existingClass);
			}
			SerializedClass copy = new SerializedClass(serializedClass.getName(),
					serializedClass.getSerialVersionUid(), serializedClass.getFlags(), targetPool);
			register(serializedClass.getHandle(), copy);
			for (SerializedFieldBase field : serializedClass.getFields()) {
				copy.addField(field);
			}
			copy.setSuperClassHandle(copy(serializedClass.getSuperClassHandle()));
			return copy.getHandle();
		}

		/** Copies an object, or returns the handle wrapped by a {@link WrappedHandle}. */
		private int copyObject(SerializedObject object) throws IOException {
			if (object.getSerializedClass().getName().equals(WrappedHandle.class.getName())) {
				return (Integer) object.getFieldValue(WrappedHandle.HANDLE_FIELD);
			}
			SerializedObject copy = new SerializedObject(copy(object.getClassHandle()), List.of(), targetPool);
			register(object.getHandle(), copy);
			List<SerializedClass> hierarchy = object.getPlainClassHierarchy();
			for (int i = 0; i < object.getFieldSetCount(); i++) {
				SerializedClassValues values = object.getFieldSet(i);
				List<SerializedFieldBase> fields = hierarchy.get(i).getFields();
				SerializedClassValues copiedValues = new SerializedClassValues(fields.size());
				for (int j = 0; j < fields.size(); j++) {
					Object value = values.getValue(j);
					if (fields.get(j) instanceof SerializedObjectField && value instanceof Integer valueHandle) {
						value = copy(valueHandle);
					}
					copiedValues.setValue(j, value);
				}
				copyCustomData(values.getPreFieldData(), copiedValues.getPreFieldData());
				copyCustomData(values.getPostFieldData(), copiedValues.getPostFieldData());
				copy.addFieldSet(copiedValues, i);
			}
			return copy.getHandle();
		}

		/** Copies custom data, copying the referenced entities. */
		private void copyCustomData(List<Object> source, List<Object> target) throws IOException {
			for (Object data : source) {
				if (data instanceof Integer handle) {
					target.add(copy(handle));
				} else {
					target.add(data);
				}
			}
		}

		/** Copies an array and its elements. */
		private int copyArray(SerializedArrayObject array) throws IOException {
			SerializedClass arrayClass = sourcePool.getEntity(array.getClassHandle(), SerializedClass.class);
			if (arrayClass == null) {
				throw new IOException("Array with handle " + array.getHandle() + " has no class");
			}
			Object values = SerializedArrayObject.createValues(arrayClass.getName(), array.size());
			SerializedArrayObject copy = new SerializedArrayObject(copy(arrayClass.getHandle()), values, targetPool);
			register(array.getHandle(), copy);
			boolean isObjectArray = arrayClass.getName().charAt(1) == 'L' || arrayClass.getName().charAt(1) == '[';
			for (int i = 0; i < array.size(); i++) {
				Object value = array.getValue(i);
				Array.set(values, i, isObjectArray ? copy((Integer) value) : value);
			}
			return copy.getHandle();
		}
	}

	/**
	 * A serializable placeholder for an entity of a pool. It can be put into an object that is
	 * serialized with Java serialization and parsed into a temporary pool; when the result is
	 * copied into the pool of the wrapped entity with
	 * {@link SerializationMigrationUtils#copy(SerializedEntityPool, SerializedEntityBase, SerializedEntityPool)},
	 * references to the placeholder become references to the wrapped entity.
	 */
	public static final class WrappedHandle implements Serializable {

		@Serial
		private static final long serialVersionUID = 1L;

		/** Name of the field holding the handle. */
		private static final String HANDLE_FIELD = "handle";

		/** The handle of the wrapped entity. */
		private final int handle;

		/** Constructor. */
		private WrappedHandle(int handle) {
			this.handle = handle;
		}

		/** Creates a placeholder for the given entity. */
		public static WrappedHandle of(SerializedEntityBase entity) {
			return new WrappedHandle(entity.getHandle());
		}
	}
}
