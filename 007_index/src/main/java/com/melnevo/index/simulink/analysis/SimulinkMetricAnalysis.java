package com.melnevo.index.simulink.analysis;

import com.melnevo.core.metrics.schema.EMetricProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.values.EMetricValueType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation which is used to declare a Simulink metric analysis.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SimulinkMetricAnalysis {

	/** UI name */
	public String name();

	/** UI description */
	public String description();

	/** Internal name for use in metrics database and analyses */
	public String internalName();

	/** EMetricValueType */
	public EMetricValueType valueType() default EMetricValueType.NUMERIC;

	/** EAggregation */
	public MetricDirectorySchemaEntry.EAggregation aggregation() default MetricDirectorySchemaEntry.EAggregation.SUM;

	/** EMetricProperty */
	public EMetricProperty[] metricProperties();

	/** Quality indicator id */
	public String qualityIndicator();

}
