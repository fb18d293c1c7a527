package com.melnevo.core.analysis.configuration.model.connectors;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Field annotation for a configuration (e.g. a connector module) that takes the value of an option of the
 * configuration embedding it. The field is not exposed as an option of its own: after the options are set, the value
 * of the option named by {@link #value()} is written into the field via reflection.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InheritedConfig {

	/** The name of the option whose value is injected into the annotated field. */
	String value();
}
