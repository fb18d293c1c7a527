package org.solmerio.lib.commons.reflect;

import java.lang.reflect.Field;
import java.util.List;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Helpers for reflection.
 */
public class ReflectionUtils {

	private ReflectionUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns all fields declared in the given class and its superclasses (of any visibility, including static ones),
	 * those of the class itself first, each class's fields in declaration order.
	 */
	public static List<Field> getAllFields(Class<?> type) {
		return FieldUtils.getAllFieldsList(type);
	}

	/**
	 * Returns the field with the given name declared in the given class or, if it has none, in the nearest superclass
	 * declaring it; {@code null} if there is none.
	 */
	public static @Nullable Field getField(Class<?> type, String name) {
		for (Field field : getAllFields(type)) {
			if (field.getName().equals(name)) {
				return field;
			}
		}
		return null;
	}

	/** Returns the object cast to the given type if it is an instance of it, otherwise {@code null}. */
	public static <T> @Nullable T castIfPossible(@Nullable Object object, Class<T> type) {
		if (type.isInstance(object)) {
			return type.cast(object);
		}
		return null;
	}
}
