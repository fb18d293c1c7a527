package org.solmerio.lib.commons.serialization.utils;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for working with the entities of a {@link SerializedEntityPool}. */
public class SerializedEntityUtils {

	private SerializedEntityUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the objects whose class is exactly the given class. Returns an empty list if the
	 * class is <code>null</code> (e.g. because {@link SerializedEntityPool#findClass(String)}
	 * found nothing).
	 */
	public static List<SerializedObject> findInstancesOf(@Nullable SerializedClass serializedClass,
			SerializedEntityPool pool) {
		if (serializedClass == null) {
			return new ArrayList<>();
		}
		return pool.getEntities(serializedClass);
	}
}
