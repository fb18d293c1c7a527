package com.melnevo.core.analysis;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that accesses a named index; the mode sets whether it is read, written or read
 * from parent revisions.
 */
@Target(ElementType.FIELD)
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface IndexAccess {

	EIndexAccessMode value();

	/**
	 * The name of the accessed index.
	 */
	String indexName() default "";

	/**
	 * Whether the given index should be excluded from the delta creation.
	 */
	boolean skipDeltaCreation() default false;

}
