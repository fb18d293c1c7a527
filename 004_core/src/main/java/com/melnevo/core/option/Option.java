package com.melnevo.core.option;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.atteo.classindex.IndexAnnotated;
import org.solmerio.engine.core.configuration.EFeatureToggle;

/**
 * Marks a class as an option type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Target(ElementType.TYPE)
@IndexAnnotated
public @interface Option {
	/** The name of the option type. */
	String name();

	/** The id of the option type. */
	String id();

	/** The human-readable description of the option type. */
	String description() default "";

	/**
	 * Whether the option should be configured and executed multiple times for a
	 * project (or server) or just once.
	 */
	boolean multiOption() default false;

	/**
	 * Whether this option should be hidden in the UI. Default is {@code false}.
	 */
	boolean hidden() default false;

	/**
	 * The feature toggle that controls visibility of the option.
	 */
	EFeatureToggle visibilityFeatureToggle() default EFeatureToggle.NONE;

	/**
	 * The type of option (either server-level or project-level or user-level).
	 */
	EOptionType type();

	/**
	 * The category to which this option belongs.
	 */
	EOptionCategory category();

	/**
	 * A hint for where to order it within the category.
	 */
	int orderingHint() default 1000;

	/**
	 * For a {@link #multiOption() multi-option}: the name of an entry that is created by default, or empty for none.
	 */
	String defaultMultiEntryName() default "";
}
