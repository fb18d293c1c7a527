package org.solmerio.engine.persistence.index;

/**
 * Base interface of all indexes, i.e. classes wrapping the store named in their {@link Index} annotation.
 */
public interface IStorageIndex {

	/** Returns the name of the store of this index, by default the name of its {@link Index} annotation. */
	default String getName() {
		return getIndexAnnotation(getClass()).name();
	}

	/**
	 * Returns the {@link Index} annotation of the given index class.
	 *
	 * @throws IllegalArgumentException
	 *             if the class is not annotated.
	 */
	static Index getIndexAnnotation(Class<? extends IStorageIndex> indexClass) {
		Index annotation = indexClass.getAnnotation(Index.class);
		if (annotation == null) {
			throw new IllegalArgumentException("Index class " + indexClass.getName() + " has no @Index annotation");
		}
		return annotation;
	}
}
