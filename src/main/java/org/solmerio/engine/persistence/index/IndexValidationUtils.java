package org.solmerio.engine.persistence.index;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Checks index classes when they are added to a schema, so that an index which could not be opened later is rejected
 * early.
 */
public class IndexValidationUtils {

	private IndexValidationUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Validates that the given index class can be opened on a store: it must be annotated with {@link Index}, be a
	 * concrete class and have a public constructor that takes the store as its first argument.
	 *
	 * @throws IllegalArgumentException if the index class is not valid.
	 */
	public static void validateIndexClass(Class<? extends IStorageIndex> indexClass) {
		IStorageIndex.getIndexAnnotation(indexClass);
		if (indexClass.isInterface() || Modifier.isAbstract(indexClass.getModifiers())) {
			throw new IllegalArgumentException("Index class " + indexClass.getName() + " is not a concrete class");
		}
		for (Constructor<?> constructor : indexClass.getConstructors()) {
			Class<?>[] parameterTypes = constructor.getParameterTypes();
			if (parameterTypes.length > 0 && parameterTypes[0].isAssignableFrom(IStore.class)) {
				return;
			}
		}
		throw new IllegalArgumentException(
				"Index class " + indexClass.getName() + " has no public constructor taking a store");
	}
}
