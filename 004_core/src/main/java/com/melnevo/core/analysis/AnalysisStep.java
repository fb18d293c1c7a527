/*
 * Runtime annotation for types that marks them as analysis steps. It carries optional hints and a
 * nested concurrency limit, which holds a fixed maximum (default 0) and the name of a property for
 * that maximum.
 */
package com.melnevo.core.analysis;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface AnalysisStep {

	EAnalysisStepParameter[] hints() default {};

	ConcurrencyLimit concurrencyLimit() default @ConcurrencyLimit;

	@interface ConcurrencyLimit {
		int maxConcurrency() default 0;

		String maxConcurrencyProperty() default "org.solmerio.engine.index.core.annotations.AnalysisStep.LimitConcurrentScheduling.maxConcurrencyProperty";
	}
}
