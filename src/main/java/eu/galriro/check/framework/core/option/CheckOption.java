package eu.galriro.check.framework.core.option;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a check as a configurable option; the field's initial value is the option's
 * default.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CheckOption {

	/** The readable name of the option, unique among the options of a check. */
	String name();

	/** The description of the option. */
	String description() default "";

	/** Whether a string (or string collection) option is edited as multi-line text. */
	boolean multilineText() default false;
}
