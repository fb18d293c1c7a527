package org.solmerio.lib.commons.serialization.objects;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedFieldBase;

/**
 * A serialized object of a (non-enum, non-array) class. It holds one {@link SerializedClassValues}
 * field set per class of its class hierarchy, ordered from the top-most serializable super class
 * to the object's own class (the order of {@link #getPlainClassHierarchy()}). Objects of
 * externalizable classes hold a single field set whose pre-field data is the external data.
 */
public class SerializedObject extends SerializedObjectBase {

	/** The pool used to resolve the class hierarchy. */
	private final SerializedEntityPool pool;

	/** Handle of the class description. */
	private int classHandle;

	/** The field sets, super class first. */
	private final List<SerializedClassValues> fieldSets;

	/** Constructor. Registers the object in the given pool. */
	public SerializedObject(int classHandle, List<SerializedClassValues> fieldSets, SerializedEntityPool pool) {
		super(pool);
		this.pool = pool;
		this.classHandle = classHandle;
		this.fieldSets = new ArrayList<>(fieldSets);
	}

	/** Returns the handle of the class description. */
	public int getClassHandle() {
		return classHandle;
	}

	/** Sets the handle of the class description. The field sets must match the new hierarchy. */
	public void setClassHandle(int classHandle) {
		this.classHandle = classHandle;
	}

	/** Returns the class description of this object. */
	public SerializedClass getSerializedClass() throws IOException {
		return getClass(classHandle);
	}

	/** Returns the class with the given handle, failing if there is none. */
	private SerializedClass getClass(int handle) throws IOException {
		SerializedClass serializedClass = pool.getEntity(handle, SerializedClass.class);
		if (serializedClass == null) {
			throw new IOException("Handle " + handle + " does not denote a class");
		}
		return serializedClass;
	}

	/**
	 * Returns the class descriptions of the object's class and its super classes, starting with
	 * the top-most super class, so index i belongs to field set i.
	 */
	public List<SerializedClass> getPlainClassHierarchy() throws IOException {
		List<SerializedClass> hierarchy = new ArrayList<>();
		int handle = classHandle;
		while (handle != 0) {
			SerializedClass serializedClass = getClass(handle);
			hierarchy.addFirst(serializedClass);
			handle = serializedClass.getSuperClassHandle();
		}
		return hierarchy;
	}

	/** Returns the number of field sets. */
	public int getFieldSetCount() {
		return fieldSets.size();
	}

	/** Returns the field set at the given index. */
	public SerializedClassValues getFieldSet(int index) {
		return fieldSets.get(index);
	}

	/** Inserts the given field set at the given index. */
	public void addFieldSet(SerializedClassValues fieldSet, int index) {
		fieldSets.add(index, fieldSet);
	}

	/** Removes the field set at the given index. */
	public void removeFieldSet(int index) {
		fieldSets.remove(index);
	}

	/**
	 * Returns the field set holding the value of the field with the given name and the index of
	 * the value in it, or <code>null</code> if no class of the hierarchy declares the field. The
	 * object's own class is searched first.
	 */
	public @Nullable Pair<SerializedClassValues, Integer> getFieldSetAndIndex(String fieldName) throws IOException {
		List<SerializedClass> hierarchy = getPlainClassHierarchy();
		for (int i = hierarchy.size() - 1; i >= 0; i--) {
			SerializedClass serializedClass = hierarchy.get(i);
			SerializedFieldBase field = serializedClass.getField(fieldName);
			if (field != null) {
				return new Pair<>(fieldSets.get(i), serializedClass.getFields().indexOf(field));
			}
		}
		return null;
	}

	/**
	 * Returns the value of the field with the given name (boxed primitive or handle), or
	 * <code>null</code> if the field or its value is missing.
	 */
	public @Nullable Object getFieldValue(String fieldName) throws IOException {
		Pair<SerializedClassValues, Integer> fieldSetAndIndex = getFieldSetAndIndex(fieldName);
		if (fieldSetAndIndex == null) {
			return null;
		}
		return fieldSetAndIndex.getFirst().getValue(fieldSetAndIndex.getSecond());
	}

	/**
	 * Sets the value of the field with the given name (boxed primitive or handle).
	 *
	 * @throws IOException
	 *             if no class of the hierarchy declares the field.
	 */
	public void setFieldValue(String fieldName, @Nullable Object value) throws IOException {
		Pair<SerializedClassValues, Integer> fieldSetAndIndex = getFieldSetAndIndex(fieldName);
		if (fieldSetAndIndex == null) {
			throw new IOException("No field " + fieldName + " in class " + getSerializedClass().getName());
		}
		fieldSetAndIndex.getFirst().setValue(fieldSetAndIndex.getSecond(), value);
	}

	/**
	 * Removes the value of the field with the given name, if the field exists. The field itself
	 * must be removed from the class afterwards to keep values and fields aligned.
	 */
	public void removeFieldValue(String fieldName) throws IOException {
		Pair<SerializedClassValues, Integer> fieldSetAndIndex = getFieldSetAndIndex(fieldName);
		if (fieldSetAndIndex != null) {
			fieldSetAndIndex.getFirst().removeValue(fieldSetAndIndex.getSecond());
		}
	}
}
