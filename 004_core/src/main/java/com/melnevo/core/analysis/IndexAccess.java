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

	/** Marks a field that accesses an index with a dynamic name under the name given here. */
	@Target(ElementType.FIELD)
	@Documented
	@Retention(RetentionPolicy.RUNTIME)
	@interface Named {

		/** Whether the index is read, written or read from parent revisions. */
		EIndexAccessMode mode();

		/** The name of the accessed index. */
		String name();

		/** Whether the given index should be excluded from the delta creation. */
		boolean skipDeltaCreation() default false;
	}

	/**
	 * Marks a field that accesses an index with a dynamic name, which the analysis pass resolves from the placeholder
	 * of the index class.
	 */
	@Target(ElementType.FIELD)
	@Documented
	@Retention(RetentionPolicy.RUNTIME)
	@interface Dynamic {

		/** Whether the index is read, written or read from parent revisions. */
		EIndexAccessMode value();

		/** The placeholder of the index name; empty for the one of the index class. */
		String placeholder() default "";

		/** Whether the given index should be excluded from the delta creation. */
		boolean skipDeltaCreation() default false;
	}
}
