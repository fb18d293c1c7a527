package com.melnevo.core.option;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation that explicitly sets the {@link EOptionParameterType} of an option field. It overrides the parameter type
 * which would otherwise be derived from the Java type of the field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Target({ElementType.FIELD})
public @interface OptionParameterType {

	/** The parameter type of the annotated option field. */
	EOptionParameterType value();
}
