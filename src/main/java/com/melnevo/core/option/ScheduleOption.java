package com.melnevo.core.option;

import com.melnevo.core.analysis.trigger.OptionScheduledTriggerBase;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation that marks a string option field as holding a schedule. The schedule determines when the trigger given
 * by {@link #triggerClass()} is scheduled and the runnable given by {@link #runnableClass()} is run for the option.
 */
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Target({ElementType.FIELD})
public @interface ScheduleOption {

	/**
	 * The trigger that is scheduled according to the schedule of the annotated field. The default
	 * {@link OptionScheduledTriggerBase} itself denotes that no trigger is scheduled.
	 */
	Class<? extends OptionScheduledTriggerBase> triggerClass() default OptionScheduledTriggerBase.class;

	/**
	 * The runnable that is run in the server process according to the schedule of the annotated field. The default
	 * {@link OptionScheduledRunnable} itself denotes that no runnable is run.
	 */
	Class<? extends OptionScheduledRunnable> runnableClass() default OptionScheduledRunnable.class;

	/** The schedule that is used if the annotated field holds no schedule. Empty if there is none. */
	String schedule() default "";

	/**
	 * Name of the boolean field of the option that enables the schedule. Empty if the schedule is always enabled.
	 */
	String enablementOption() default "";
}
