package com.melnevo.core.analysis;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that accesses the global index, with the mode telling whether it is only read or
 * also written.
 */
@Target(ElementType.FIELD)
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface GlobalIndexAccess {

	/** The mode in which the global index is accessed. */
	EIndexAccessMode value();

}
