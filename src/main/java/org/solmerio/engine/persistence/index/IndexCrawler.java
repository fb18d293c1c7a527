package org.solmerio.engine.persistence.index;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.atteo.classindex.ClassIndex;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Finds the index classes on the class path: all concrete classes annotated with {@link Index}, as recorded at
 * compile time by the class index annotation processor.
 */
public class IndexCrawler {

	private IndexCrawler() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns all concrete global index classes. */
	public static List<Class<? extends IGlobalIndex>> collectGlobalIndices() {
		return collectIndices(IGlobalIndex.class);
	}

	/** Returns all concrete project index classes with a fixed name. */
	public static List<Class<? extends IProjectIndex>> collectProjectIndices() {
		return collectIndices(IProjectIndex.class);
	}

	/** Returns all concrete classes annotated with {@link Index} that implement the given interface. */
	private static <T> List<Class<? extends T>> collectIndices(Class<T> indexInterface) {
		List<Class<? extends T>> indices = new ArrayList<>();
		for (Class<?> annotatedClass : ClassIndex.getAnnotated(Index.class)) {
			if (indexInterface.isAssignableFrom(annotatedClass) && !annotatedClass.isInterface()
					&& !Modifier.isAbstract(annotatedClass.getModifiers())) {
				indices.add(annotatedClass.asSubclass(indexInterface));
			}
		}
		return indices;
	}
}
