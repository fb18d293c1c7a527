package com.melnevo.index.quality_report.slides;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A marker annotation to indicate a property of a {@link SlideParametersBase}
 * that is a configurable slide parameter.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface SlideParameter {

	/** The name as it should appear in the UI */
	String formattedName();

	/** The type of the property */
	ESlideOptionType type();

	/** Text for the Hint that appears when the user hovers over a parameter */
	String inputHint() default "";
}
