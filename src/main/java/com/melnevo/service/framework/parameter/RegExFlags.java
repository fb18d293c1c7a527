package com.melnevo.service.framework.parameter;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Sets the flags with which a {@link java.util.regex.Pattern} parameter of a service is compiled, e.g.
 * {@link java.util.regex.Pattern#CASE_INSENSITIVE}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER, ElementType.FIELD, ElementType.METHOD })
public @interface RegExFlags {

	/** The flags of {@link java.util.regex.Pattern#compile(String, int)}, combined by bitwise or. */
	int value();
}
