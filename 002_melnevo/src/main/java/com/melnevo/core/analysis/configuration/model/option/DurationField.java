package com.melnevo.core.analysis.configuration.model.option;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.lib.commons.date.EDurationUnit;

/**
 * Marks a SolmerioParam containing a time duration.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DurationField {

	/** The duration unit that is used if the user only enters a number without unit. */
	public EDurationUnit defaultUnit();

	/** Whether to allow the duration to be disabled by blanking the input. */
	public boolean allowDisable() default false;
}
