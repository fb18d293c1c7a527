package com.melnevo.core.analysis;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.persistence.index.IStorageIndex;

/**
 * Indicates that the annotated field accesses a {@link IStorageIndex} named by {@link #value()} for which
 * the delta should be accessed.
 */
@Documented
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DeltaSource {

	/** The type of the accessed index. */
	Class<? extends IStorageIndex> value();

	/** The name of the accessed index. */
	String indexName() default "";

	/** Indicates that the annotated field accesses the delta of the index of the given type under the given name. */
	@Documented
	@Target(ElementType.FIELD)
	@Retention(RetentionPolicy.RUNTIME)
	@interface Named {

		/** The type of the accessed index. */
		Class<? extends IStorageIndex> index();

		/** The name of the accessed index. */
		String name();
	}
}
