package com.melnevo.core.option;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Describes the context of a field of an {@link IOption} type. */
@Documented
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface OptionFieldDescription {

	/** Returns the user interface name of this parameter. */
	String name();

	/** Returns a human-readable explanation for this parameter. */
	String description() default "";

	/**
	 * Optional. Returns the other options that should also be used together with
	 * this param.
	 */
	String[] dependentOptions() default {};

	/** Defines if this property should only be shown or used internally */
	boolean hidden() default false;
}
