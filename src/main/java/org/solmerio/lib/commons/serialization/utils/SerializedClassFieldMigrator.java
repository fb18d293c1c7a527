package org.solmerio.lib.commons.serialization.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntFunction;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedBooleanField;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedFieldBase;
import org.solmerio.lib.commons.serialization.classes.SerializedIntField;
import org.solmerio.lib.commons.serialization.classes.SerializedLongField;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;

/**
 * Adds, removes, renames and updates fields of a class in a {@link SerializedEntityPool}, keeping
 * the values of all objects that have the class in their hierarchy (instances of the class and of
 * its subclasses) aligned with the class description. All methods do nothing if the pool has no
 * class of the given name.
 */
public class SerializedClassFieldMigrator {

	/** The pool to migrate. */
	private final SerializedEntityPool pool;

	/** Constructor. */
	public SerializedClassFieldMigrator(SerializedEntityPool pool) {
		this.pool = pool;
	}

	/** Adds an int field with the given value for all existing objects. */
	public void addIntField(String className, String fieldName, int value) throws IOException {
		addField(className, new SerializedIntField(fieldName), index -> value);
	}

	/** Adds a long field with the given value for all existing objects. */
	public void addLongField(String className, String fieldName, long value) throws IOException {
		addField(className, new SerializedLongField(fieldName), index -> value);
	}

	/** Adds a boolean field with the given value for all existing objects. */
	public void addBooleanField(String className, String fieldName, boolean value) throws IOException {
		addField(className, new SerializedBooleanField(fieldName), index -> value);
	}

	/**
	 * Adds a String field with the given value for all existing objects. Each object gets its own
	 * string entity.
	 */
	public void addStringField(String className, String fieldName, String value) throws IOException {
		addField(className, new SerializedObjectField(fieldName, SerializedObjectField.STRING_TYPE),
				index -> new SerializedStringObject(value, pool).getHandle());
	}

	/**
	 * Adds a {@link List} field whose value is the given list handle for all existing objects (so
	 * they all share this list entity).
	 */
	public void addListField(String className, String fieldName, int listHandle) throws IOException {
		addField(className, new SerializedObjectField(fieldName, SerializedObjectField.LIST_TYPE), index -> listHandle);
	}

	/** Adds the field to the class and sets the value created for each object. */
	private void addField(String className, SerializedFieldBase field, IntFunction<Object> valueFactory)
			throws IOException {
		SerializedClass serializedClass = pool.findClass(className);
		if (serializedClass == null) {
			return;
		}
		serializedClass.addField(field);
		List<SerializedObject> objects = getObjectsWithClassInHierarchy(serializedClass);
		for (int i = 0; i < objects.size(); i++) {
			objects.get(i).setFieldValue(field.getName(), valueFactory.apply(i));
		}
	}

	/** Removes the field from the class and its values from all objects. */
	public void removeField(String className, String fieldName) throws IOException {
		SerializedClass serializedClass = pool.findClass(className);
		if (serializedClass == null || !serializedClass.containsField(fieldName)) {
			return;
		}
		for (SerializedObject object : getObjectsWithClassInHierarchy(serializedClass)) {
			object.removeFieldValue(fieldName);
		}
		serializedClass.removeField(fieldName);
	}

	/** Renames the field of the class (the values need no change). */
	public void renameField(String className, String oldFieldName, String newFieldName) {
		SerializedClass serializedClass = pool.findClass(className);
		if (serializedClass != null) {
			serializedClass.renameField(oldFieldName, newFieldName);
		}
	}

	/**
	 * Replaces the value of the given String field of all objects by the result of the update
	 * function, which receives <code>null</code> for a null value and may return
	 * <code>null</code>. New values are stored as new string entities, so strings shared with
	 * other references stay unchanged.
	 */
	public void updateStringFieldValue(String className, String fieldName,
			Function<@Nullable String, @Nullable String> update) throws IOException {
		SerializedClass serializedClass = pool.findClass(className);
		if (serializedClass == null || !serializedClass.containsField(fieldName)) {
			return;
		}
		for (SerializedObject object : getObjectsWithClassInHierarchy(serializedClass)) {
			Object handle = object.getFieldValue(fieldName);
			SerializedStringObject oldValue = null;
			if (handle instanceof Integer stringHandle) {
				oldValue = pool.getEntity(stringHandle, SerializedStringObject.class);
			}
			String newValue = update.apply(oldValue == null ? null : oldValue.getValue());
			int newHandle = 0;
			if (newValue != null) {
				newHandle = new SerializedStringObject(newValue, pool).getHandle();
			}
			object.setFieldValue(fieldName, newHandle);
		}
	}

	/** Returns all objects that have the given class in their class hierarchy. */
	private List<SerializedObject> getObjectsWithClassInHierarchy(SerializedClass serializedClass)
			throws IOException {
		List<SerializedObject> result = new ArrayList<>();
		for (SerializedObject object : pool.getEntities(SerializedObject.class)) {
			if (object.getPlainClassHierarchy().contains(serializedClass)) {
				result.add(object);
			}
		}
		return result;
	}
}
