package org.solmerio.lib.commons.serialization;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedFieldBase;
import org.solmerio.lib.commons.serialization.objects.SerializedArrayObject;
import org.solmerio.lib.commons.serialization.objects.SerializedClassObject;
import org.solmerio.lib.commons.serialization.objects.SerializedEnumLiteral;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;

/**
 * Holds all entities of a serialized object stream, addressed by their handles, and the handles of
 * the root entities, i.e. the objects written at the top level of the stream. Entities refer to
 * each other only by handle, so a migration can rename classes, change field values or replace
 * objects before the pool is written again with {@link SerializedEntitySerializer}.
 */
public class SerializedEntityPool {

	/** Prefix of the names of object array classes, e.g. {@code [Ljava.lang.String;}. */
	private static final String OBJECT_ARRAY_PREFIX = "[L";

	/** All entities by handle, in creation order. */
	private final Map<Integer, SerializedEntityBase> entities = new LinkedHashMap<>();

	/** The handles of the root entities, in stream order. */
	private final List<Integer> rootHandles = new ArrayList<>();

	/** The handle for the next new entity. */
	private int nextHandle = 1;

	/** Registers a new entity and returns its handle. */
	int addEntity(SerializedEntityBase entity) {
		int handle = nextHandle++;
		entities.put(handle, entity);
		return handle;
	}

	/** Marks the entity with the given handle as root entity. */
	void addRootHandle(int handle) {
		rootHandles.add(handle);
	}

	/**
	 * Returns the entity with the given handle, or <code>null</code> for handle 0 and for an entity
	 * that is not of the given type.
	 *
	 * @throws IOException
	 *             if the pool holds no entity with this handle.
	 */
	public <T extends SerializedEntityBase> @Nullable T getEntity(int handle, Class<T> type) throws IOException {
		if (handle == 0) {
			return null;
		}
		SerializedEntityBase entity = entities.get(handle);
		if (entity == null) {
			throw new IOException("No entity with handle " + handle + " in the pool");
		}
		if (!type.isInstance(entity)) {
			return null;
		}
		return type.cast(entity);
	}

	/** Returns all entities of the given type, in creation order. */
	public <T extends SerializedEntityBase> List<T> getEntities(Class<T> type) {
		List<T> result = new ArrayList<>();
		for (SerializedEntityBase entity : entities.values()) {
			if (type.isInstance(entity)) {
				result.add(type.cast(entity));
			}
		}
		return result;
	}

	/** Returns all objects whose class is exactly the given class. */
	public List<SerializedObject> getEntities(SerializedClass serializedClass) {
		List<SerializedObject> result = new ArrayList<>();
		for (SerializedObject object : getEntities(SerializedObject.class)) {
			if (object.getClassHandle() == serializedClass.getHandle()) {
				result.add(object);
			}
		}
		return result;
	}

	/** Returns all class descriptions of the pool. */
	public List<SerializedClass> getClassEntities() {
		return getEntities(SerializedClass.class);
	}

	/** Returns the root entities, i.e. the top-level objects of the parsed stream. */
	public List<SerializedEntityBase> getRootEntities() {
		return getRootEntities(SerializedEntityBase.class);
	}

	/** Returns the root entities of the given type. */
	public <T extends SerializedEntityBase> List<T> getRootEntities(Class<T> type) {
		List<T> result = new ArrayList<>();
		for (int handle : rootHandles) {
			SerializedEntityBase entity = entities.get(handle);
			if (type.isInstance(entity)) {
				result.add(type.cast(entity));
			}
		}
		return result;
	}

	/** Returns the first class description with the given name, or <code>null</code> if there is none. */
	public @Nullable SerializedClass findClass(String className) {
		for (SerializedClass serializedClass : getClassEntities()) {
			if (serializedClass.getName().equals(className)) {
				return serializedClass;
			}
		}
		return null;
	}

	/**
	 * Returns the class with the given name. If the pool has none, a serializable class with
	 * serialVersionUID 1, no super class and the given fields is created.
	 */
	public SerializedClass getOrCreateClass(String className, SerializedFieldBase... fields) {
		SerializedClass serializedClass = findClass(className);
		if (serializedClass == null) {
			serializedClass = new SerializedClass(className, 1L, SerializedClass.SC_SERIALIZABLE, this);
			for (SerializedFieldBase field : fields) {
				serializedClass.addField(field);
			}
		}
		return serializedClass;
	}

	/**
	 * Renames all classes with the given name, including the classes of arrays of it (e.g.
	 * {@code [Lold.Name;}).
	 */
	public void renameClass(String oldName, String newName) {
		for (SerializedClass serializedClass : getClassEntities()) {
			String name = serializedClass.getName();
			if (name.equals(oldName)) {
				serializedClass.setName(newName);
			} else if (getPlainClassName(name).equals(oldName)) {
				String prefix = name.substring(0, name.indexOf(OBJECT_ARRAY_PREFIX) + OBJECT_ARRAY_PREFIX.length());
				serializedClass.setName(prefix + newName + ";");
			}
		}
	}

	/**
	 * Removes all objects, arrays and enum literals whose class has the given name. References to
	 * them must be removed by the caller, as they cannot be serialized anymore.
	 */
	public void removeEntitiesOfType(String className) {
		for (SerializedEntityBase entity : new ArrayList<>(entities.values())) {
			int classHandle = getClassHandle(entity);
			if (classHandle != 0 && entities.get(classHandle) instanceof SerializedClass serializedClass
					&& serializedClass.getName().equals(className)) {
				removeEntity(entity);
			}
		}
	}

	/**
	 * Removes the classes with the given name if no entity of the pool is an instance of it and
	 * no class has it as super class.
	 */
	public void removeClassIfUnused(String className) {
		for (SerializedClass serializedClass : getClassEntities()) {
			if (serializedClass.getName().equals(className) && !isUsed(serializedClass)) {
				removeEntity(serializedClass);
			}
		}
	}

	/** Returns whether the given class is the class or super class of any entity. */
	private boolean isUsed(SerializedClass serializedClass) {
		int handle = serializedClass.getHandle();
		for (SerializedEntityBase entity : entities.values()) {
			if (getClassHandle(entity) == handle) {
				return true;
			}
			if (entity instanceof SerializedClass other && other.getSuperClassHandle() == handle) {
				return true;
			}
		}
		return false;
	}

	/** Returns the handle of the class of the given entity, or 0 if it has no class. */
	private static int getClassHandle(SerializedEntityBase entity) {
		return switch (entity) {
			case SerializedObject object -> object.getClassHandle();
			case SerializedArrayObject array -> array.getClassHandle();
			case SerializedEnumLiteral literal -> literal.getClassHandle();
			case SerializedClassObject classObject -> classObject.getClassHandle();
			default -> 0;
		};
	}

	/** Removes the given entity from the pool (and from the root entities). */
	public void removeEntity(SerializedEntityBase entity) {
		entities.remove(entity.getHandle());
		rootHandles.remove(Integer.valueOf(entity.getHandle()));
	}

	/**
	 * Asserts that the plain names of all classes (the element class name for object arrays)
	 * match the given predicate.
	 */
	public void assertAllPlainClassNamesMatch(Predicate<String> predicate, String message) {
		for (SerializedClass serializedClass : getClassEntities()) {
			String plainName = getPlainClassName(serializedClass.getName());
			CCSMAssert.isTrue(predicate.test(plainName), () -> message + ": " + plainName);
		}
	}

	/**
	 * Returns the plain class name of the given class name: the element class name for object
	 * arrays (e.g. {@code java.lang.String} for {@code [[Ljava.lang.String;}), the name itself
	 * otherwise.
	 */
	private static String getPlainClassName(String className) {
		int index = className.indexOf(OBJECT_ARRAY_PREFIX);
		if (className.startsWith("[") && index >= 0 && className.endsWith(";")) {
			return className.substring(index + OBJECT_ARRAY_PREFIX.length(), className.length() - 1);
		}
		return className;
	}
}
