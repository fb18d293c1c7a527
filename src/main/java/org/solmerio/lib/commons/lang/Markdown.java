package org.solmerio.lib.commons.lang;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a string (field, parameter, record component or the return value of a method) as Markdown text, i.e. it is
 * rendered as Markdown and special characters must be escaped when inserting plain text.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD, ElementType.RECORD_COMPONENT,
		ElementType.LOCAL_VARIABLE })
public @interface Markdown {
	// Marker annotation
}
