package com.melnevo.core.analysis.configuration.model.option;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.lang.Markdown;

/**
 * Annotation for exposing analysis profile option values
 * (as opposed to find option values while executing solmerio).
 * May not be applied to fields at the same time as an {@link org.solmerio.engine.core.bnd.InParameter} or
 * {@link org.solmerio.engine.core.bnd.ASolmeRioFieldParameter} annotation!
 * 
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigExposed {

	/** The name of this option. */
	String name();

	/** Whether the configurator needs to enter a value. */
	boolean required() default false;

	/** A description that describes this configuration option. */
	@Markdown
	String description();

	/** The visibility of the option... */
	EConfigVisibility visibility() default EConfigVisibility.DEFAULT;

	/**
	 * Validator class that checks that the value is entered correctly. Leave at default to preform no check. May not
	 * be an interface!
	 */
	Class<? extends IOptionValueValidator> validator() default IOptionValueValidator.class;

	/**
	 * Whether this option is suitable for entering a complex multi-line value, e.g., for a list of paths or some
	 * similar text.
	 */
	boolean multilineText() default false;

	/**
	 * Some changes to the options are only applied when we re-analyze things, e.g., when we change whether a metric
	 * is enabled. Other things only have an effect on the results, e.g., what the scope is named. In the latter
	 * case, we only need to run post processing, resulting in much faster execution times.
	 * <p>
	 * Note, that you always need to take care of your own post-processing. This flag only allows us to skip the
	 * default post-processing step in the case a full re-analysis is not required.
	 */
	boolean changeRequiresReAnalysis() default true;

	/**
	 * Some options do not work as expected if some other option is not set, e.g., the repository is not set for git or
	 * svn. We use this to automatically hide these dependent options.
	 */
	String[] dependentOptions() default {};

	/**
	 * Defines a custom ordering hint for um representing this option. By default, we prioritize listing all required
	 * options first, followed by all non-required options (while maintaining the order as defined in the code).
	 */
	int orderingHint() default Integer.MAX_VALUE;

	/**
	 * Defines a preview URL template that generates a preview link for this option value.
	 * The template should contain a placeholder "{@code ${value}}" that will be replaced with the option value.
	 * <p>
	 * <b>Example:</b><br>
	 * Template: "https://github.com/${value}"<br>
	 * Input value: "owner/repo"<br>
	 * Result: "https://github.com/owner/repo"
	 * <p>
	 * This field is optional and only effects the frontend. If not set (or empty), no preview link will be generated.
	 */
	String previewUrlTemplate() default "";

	/** Visibility options */
	@ExportToTypeScript
	enum EConfigVisibility {
		/** Should always be shown when setting up unless there is a tick on the show hidden button. */
		DEFAULT,

		/** Typically not needed but easy to configure, e.g., whether to include line-of-code metrics. */
		ADVANCED,

		/**
		 * Those options has an effect on the analysis outcome and only experts need to configure this.
		 */
		EXPERT,

		/**
		 * This SolmerioParam can be set but is one of the experimental or esoteric projects that most users are not very
		 * interested in.
		 */
		EXPERIMENTAL
	}

	/**
	 * Interface that must be implemented by an option value validator. An instance of this class will be created using
	 * its declared default constructor and thus needs to have one.
	 */
	interface IOptionValueValidator {
		/**
		 * The method to be executed when the option value changes. If the value does not suit your needs, simply 
		 * throw a ProjectConfigurationException.
		 */
		void validate(String optionValue) throws ProjectConfigurationException;
	}
}
