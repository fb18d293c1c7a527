package com.melnevo.core.analysis.configuration.model.connectors;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a configuration that holds a {@link ConnectorModuleBase}. The options of the module are exposed as
 * options of the configuration, and a connector validates the module and lets it configure the project together with
 * itself. The field must be initialized on construction, before the configuration exposes its options.
 */
@Documented
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ExposeConnectorModule {
}
