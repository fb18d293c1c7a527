package com.melnevo.core.analysis.configuration.model.option;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.intellij.lang.annotations.Language;

/**
 * Field annotation for configuration values of a
 * {@link ConfigurationBase}-subclass that should be exposed.
 * <p>
 * The fields are then accessed via reflection.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface ConfigExposed {

	/**
	 * The user-facing display name of the field.
	 */
	String name();

	/** Whether the configurator needs to enter a value. */
	boolean required() default false;

	/**
	 * A markdown-formatted description of what the field does. This is shown to the
	 * user, so use plain language that doesn't assume the user is technical.
	 */
	@Language("md")
	String description();

	/**
	 * The visibility of this config option.
	 */
	EConfigVisibility visibility() default EConfigVisibility.DEFAULT;

	/**
	 * A Validator used to validate the config input from a descriptor. If the
	 * interface itself is given, no validation takes place.
	 */
	@SuppressWarnings("rawtypes")
	Class<? extends IOptionValueValidator> validator() default IOptionValueValidator.class;

	/**
	 * Indicates that this is a large text content that should be displayed in
	 * multi-line fields by all GUI clients.
	 */
	public boolean multilineText() default false;

	/**
	 * Indicates whether a change in an option's value requires a new analysis run.
	 */
	boolean changeRequiresReAnalysis() default true;

	/** Names of options that depend on this option. **/
	String[] dependentOptions() default {};

	/** Enum for the visibility of a config option. */
	@ExportToTypeScript
	public enum EConfigVisibility {
		/** A default config option. Intended for most users. */
		DEFAULT,

		/** Config option for advanced users. */
		ADVANCED,

		/** Config option for expert users. */
		EXPERT,

		/**
		 * Experimental config options, these are exposed to users but may be unstable.
		 */
		EXPERIMENTAL
	}

	/** Generic validator interface. */
	interface IOptionValueValidator {

		/**
		 * Validates the given option value and throws an exception if the value isn't
		 * valid
		 */
		void validate(String optionValue) throws ProjectConfigurationException;
	}
}
