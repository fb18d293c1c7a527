package org.solmerio.engine.persistence.index;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.atteo.classindex.IndexAnnotated;
import org.solmerio.engine.persistence.index.schema.EStorageOption;

/**
 * Declares an index class: the name of the store holding its data and how that store is set up. The annotated classes
 * are recorded at compile time, so {@link IndexCrawler} can find them at runtime.
 */
@Documented
@IndexAnnotated
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Index {

	/**
	 * The name of the store of the index. Indexes with a dynamic name use a placeholder here and get their name when
	 * opened.
	 */
	String name();

	/** The options of the store of the index. */
	EStorageOption[] options() default {};

	/** The classes of the values stored in the index. */
	Class<?>[] valueClasses() default {};

	/** The names of value classes that can not be referenced from the index class. */
	String[] valueClassNames() default {};
}
