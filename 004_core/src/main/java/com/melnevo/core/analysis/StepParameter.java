package com.melnevo.core.analysis;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Annotation to identify simple step parameters. */
@Documented
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface StepParameter {

	/** The name of the parameter. */
	String value();

	/** Whether this step parameter is optional */
	boolean optional() default false;
}
