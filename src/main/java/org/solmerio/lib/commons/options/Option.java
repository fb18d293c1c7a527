package org.solmerio.lib.commons.options;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a {@link CommandLineBase} (or of an object in an {@link OptionHandler} field) as command line
 * option. The method is called for each occurrence of the option. A method without parameter is a flag; a method
 * with one parameter takes the next argument as value, converted to the parameter type ({@link String},
 * {@code int}, {@code long}, {@code boolean} ({@code true}/{@code false}), an enum (constant name, ignoring case) or
 * {@link java.io.File}).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Option {

	/** The single-character name, used as {@code -x}; the default {@code 0} means the option has no short name. */
	char shortName() default 0;

	/** The long name, used as {@code --name} (a value may also be given as {@code --name=value}). */
	String longName();

	/** The description shown in the usage. */
	String description();
}
