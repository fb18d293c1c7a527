package com.melnevo.commons.lang;

import com.google.common.base.MoreObjects;
import com.google.common.base.MoreObjects.ToStringHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Builds {@link ToStringHelper}s that list the fields of an object found by reflection, for use in
 * {@link Object#toString()} implementations and log messages.
 */
public class ToStringHelpers {

	private ToStringHelpers() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns a helper that lists all non-static, non-transient fields of the given object (including
	 * those of its super classes), leaving out fields whose value is <code>null</code>.
	 */
	public static ToStringHelper toReflectiveStringHelper(Object object) {
		return toReflectiveStringHelper(object, true);
	}

	/**
	 * Returns a helper that lists all non-static, non-transient fields of the given object (including
	 * those of its super classes). Fields declared in super classes come first. Fields that cannot be
	 * made accessible (e.g. in JDK classes) are left out.
	 *
	 * @param omitNullValues whether fields whose value is <code>null</code> are left out
	 */
	public static ToStringHelper toReflectiveStringHelper(Object object, boolean omitNullValues) {
		ToStringHelper helper = MoreObjects.toStringHelper(object);
		if (omitNullValues) {
			helper.omitNullValues();
		}
		appendFields(helper, object, object.getClass());
		return helper;
	}

	private static void appendFields(ToStringHelper helper, Object object, Class<?> type) {
		if (type == null || type == Object.class) {
			return;
		}
		appendFields(helper, object, type.getSuperclass());
		for (Field field : type.getDeclaredFields()) {
			int modifiers = field.getModifiers();
			if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
					|| !field.trySetAccessible()) {
				continue;
			}
			try {
				helper.add(field.getName(), field.get(object));
			} catch (IllegalAccessException e) {
				throw new IllegalStateException("Field " + field + " is not accessible", e);
			}
		}
	}
}
