package eu.galriro.check.framework.core;

import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.scanner.ELanguage;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.atteo.classindex.IndexAnnotated;

/**
 * Marks a class extending {@link CheckImplementationBase} as a check. The class index lists all
 * such classes, so that the check registry finds them without scanning the class path.
 */
@IndexAnnotated
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Check {

	/** The id of the check; if empty, the id is derived from the readable name. */
	String id() default "";

	/** The readable name of the check; if empty, the id is used. */
	String name() default "";

	/** The name of the group the check belongs to. */
	String groupName() default "";

	/** The description of the check's findings. */
	String description() default "";

	/** The enablement of the check when a profile does not configure it. */
	EFindingEnablement defaultEnablement() default EFindingEnablement.UNDECIDED;

	/** The languages of the files the check runs on. */
	ELanguage[] languages();

	/** The context parameters the check needs prepared. */
	ECheckParameter[] parameters() default {};

	/** The global extraction phases whose results the check reads. */
	Class<? extends IGlobalExtractionPhase<?, ?>>[] phases() default {};

	/** The kinds of code the check runs on. */
	ECheckTarget[] targets() default { ECheckTarget.PRODUCTION_CODE, ECheckTarget.TEST_CODE };
}
