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

}
