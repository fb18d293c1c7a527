package com.melnevo.core.option;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.core.configuration.EFeatureToggle;

/**
 * Annotation for fields for {@link IOption} classes
 */
@Documented
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OptionFieldDescription {

	/** Display name. */
	String name();

	/** Mouse-over hint for the field. */
	String description() default "";

	/**
	 * If defined, these options show when this one is set to a corresponding value and hidden otherwise.
	 */
	String[] dependentOptions() default {};

	/**
	 * If true, this option is not shown, but instead {@link #visibilityFeatureToggle()} can be used to show/hide an
	 * option.
	 */
	boolean hidden() default false;

	/**
	 * If set, this option is only visible in UI, if and only if the feature toggle is enabled.
	 */
	EFeatureToggle visibilityFeatureToggle() default EFeatureToggle.NONE;
}
