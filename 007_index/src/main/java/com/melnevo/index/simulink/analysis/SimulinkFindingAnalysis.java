package com.melnevo.index.simulink.analysis;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation which is used to declare a Simulink finding analysis.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SimulinkFindingAnalysis {

	/** The finding name. */
	String name();

	/** The finding description. */
	String description();

	/** The {@link EFindingEnablement} used to display findings of this analysis. */
	public EFindingEnablement enablement() default EFindingEnablement.YELLOW;

	/** The finding group. */
	String group();

	/** The quality indicator. */
	String qualityIndicator();

}
