package org.solmerio.lib.commons.serialization.classes;

import java.io.ObjectStreamConstants;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;

/**
 * A serialized class description: name, serialVersionUID, flags, the declared (serialized)
 * fields and the handle of the super class description. Changing the fields here changes only the
 * description; the values of existing objects must be adjusted separately (see
 * {@link org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator}).
 */
public class SerializedClass extends SerializedEntityBase {

	/** Flag of a serializable class. */
	public static final byte SC_SERIALIZABLE = ObjectStreamConstants.SC_SERIALIZABLE;

	/** Name of the common super class of all enums. */
	private static final String ENUM_BASE_CLASS = Enum.class.getName();

	/** The class name, e.g. {@code java.util.ArrayList} or {@code [I}. */
	private String name;

	/** The serialVersionUID. */
	private long serialVersionUid;

	/** The flags as defined in {@link ObjectStreamConstants}, e.g. {@code SC_SERIALIZABLE}. */
	private final byte flags;

	/** The fields in serialization order. */
	private final List<SerializedFieldBase> fields = new ArrayList<>();

	/** Handle of the super class description, 0 if there is none. */
	private int superClassHandle;

	/** Constructor for a class without fields and without super class. */
	public SerializedClass(String name, long serialVersionUid, byte flags, SerializedEntityPool pool) {
		super(pool);
		this.name = name;
		this.serialVersionUid = serialVersionUid;
		this.flags = flags;
	}

	/**
	 * Creates the description of an enum class with the given name (serialVersionUID 0, no
	 * constants described). Its super class is the {@link Enum} description of the pool, which is
	 * created if missing.
	 */
	public static SerializedClass createSimpleEnum(SerializedEntityPool pool, String enumClassName) {
		byte enumFlags = (byte) (ObjectStreamConstants.SC_SERIALIZABLE | ObjectStreamConstants.SC_ENUM);
		SerializedClass enumBaseClass = pool.findClass(ENUM_BASE_CLASS);
		if (enumBaseClass == null) {
			enumBaseClass = new SerializedClass(ENUM_BASE_CLASS, 0L, enumFlags, pool);
		}
		SerializedClass enumClass = new SerializedClass(enumClassName, 0L, enumFlags, pool);
		enumClass.setSuperClassHandle(enumBaseClass.getHandle());
		return enumClass;
	}

	/** Returns the class name. */
	public String getName() {
		return name;
	}

	/** Sets the class name. */
	public void setName(String name) {
		this.name = name;
	}

	/** Returns the serialVersionUID. */
	public long getSerialVersionUid() {
		return serialVersionUid;
	}

	/** Sets the serialVersionUID. */
	public void setSerialVersionUid(long serialVersionUid) {
		this.serialVersionUid = serialVersionUid;
	}

	/** Returns the flags as defined in {@link ObjectStreamConstants}. */
	public byte getFlags() {
		return flags;
	}

	/** Returns whether the given flag (see {@link ObjectStreamConstants}) is set. */
	public boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	/** Returns the fields in serialization order (unmodifiable). */
	public List<SerializedFieldBase> getFields() {
		return Collections.unmodifiableList(fields);
	}

	/** Returns the field with the given name, or <code>null</code> if there is none. */
	public @Nullable SerializedFieldBase getField(String fieldName) {
		for (SerializedFieldBase field : fields) {
			if (field.getName().equals(fieldName)) {
				return field;
			}
		}
		return null;
	}

	/** Returns whether the class has a field with the given name. */
	public boolean containsField(String fieldName) {
		return getField(fieldName) != null;
	}

	/** Appends the given field to the fields of the class. */
	public void addField(SerializedFieldBase field) {
		fields.add(field);
	}

	/** Removes the field with the given name, if present. */
	public void removeField(String fieldName) {
		fields.removeIf(field -> field.getName().equals(fieldName));
	}

	/** Renames the field with the given name, if present. */
	public void renameField(String oldName, String newName) {
		SerializedFieldBase field = getField(oldName);
		if (field != null) {
			field.setName(newName);
		}
	}

	/** Returns the handle of the super class description, 0 if there is none. */
	public int getSuperClassHandle() {
		return superClassHandle;
	}

	/** Sets the handle of the super class description, 0 for none. */
	public void setSuperClassHandle(int superClassHandle) {
		this.superClassHandle = superClassHandle;
	}
}
