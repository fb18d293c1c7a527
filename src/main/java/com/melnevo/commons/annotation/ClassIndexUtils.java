package com.melnevo.commons.annotation;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Streams;

import java.lang.annotation.Annotation;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.stream.Stream;

import org.atteo.classindex.ClassIndex;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Access to the classes recorded in the compile-time class index (see {@link ClassIndex}): the classes carrying an
 * indexed annotation and the subclasses of indexed types.
 */
public class ClassIndexUtils {

	private ClassIndexUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns all indexed classes annotated with the given annotation. */
	public static List<Class<?>> getAnnotated(Class<? extends Annotation> annotation) {
		return ImmutableList.copyOf(ClassIndex.getAnnotated(annotation));
	}

	/** Returns all indexed subclasses of the given type that are neither interfaces nor abstract. */
	public static <T> Stream<Class<? extends T>> getConcreteSubclasses(Class<T> type) {
		return Streams.stream(ClassIndex.getSubclasses(type))
				.filter(subclass -> !subclass.isInterface() && !Modifier.isAbstract(subclass.getModifiers()));
	}
}
