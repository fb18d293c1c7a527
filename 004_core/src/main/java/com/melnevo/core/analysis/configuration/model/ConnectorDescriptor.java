package com.melnevo.core.analysis.configuration.model;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.atteo.classindex.IndexAnnotated;
import org.solmerio.engine.core.configuration.EFeatureToggle;

/**
 * Annotates all connector descriptors for auto-discovery using {@link org.atteo.classindex.ClassIndex}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@IndexAnnotated
public @interface ConnectorDescriptor {

	/**
	 * The {@link EFeatureToggle} that has to be enabled for the connector to be shown in the UI.
	 */
	EFeatureToggle enabledByFeatureToggle() default EFeatureToggle.NONE;

	/**
	 * The {@link EFeatureToggle} that must not be active for the connector to be shown in the UI.
	 */
	EFeatureToggle disabledByFeatureToggle() default EFeatureToggle.NONE;
}
