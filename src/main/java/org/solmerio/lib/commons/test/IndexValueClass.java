package org.solmerio.lib.commons.test;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose instances are stored as values in an index (and thus persisted in serialized form).
 * Changing the structure of such a class may break reading stored data.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IndexValueClass {

	/**
	 * Whether instances are also contained in backups, so that changes additionally affect importing older
	 * backups.
	 */
	boolean containedInBackup() default false;
}
